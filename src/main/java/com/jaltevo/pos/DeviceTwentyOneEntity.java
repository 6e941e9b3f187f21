/*
 * Holds four string properties describing a terminal: serial number, type, model and an encrypted
 * serial number. It has plain getters and setters. A card read fills one and hands it to the
 * callback when the device flags extra terminal data.
 */
package com.jaltevo.pos;

public class DeviceTwentyOneEntity {
	private  String deviceSerialNum;
	private  String deviceType;
	private  String deviceModel;
	private  String deviceEncryptNum;
	
	public String getDeviceEncryptNum() {
		return deviceEncryptNum;
	}
	public String getDeviceModel() {
		return deviceModel;
	}
	public String getDeviceSerialNum() {
		return deviceSerialNum;
	}
	public String getDeviceType() {
		return deviceType;
	}
	 
	public void setDeviceEncryptNum(String deviceEncryptNum) {
		this.deviceEncryptNum = deviceEncryptNum;
	}
	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}
	public void setDeviceSerialNum(String deviceSerialNum) {
		this.deviceSerialNum = deviceSerialNum;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	 
	
}
