/*
 * Callback contract for a POS card-reader controller, with one method per kind of result: device
 * open and close, device info with KSN and terminal number, card data, EMV online processing,
 * parameter update, sign-up, card code, MAC encryption and errors.
 */
package com.jaltevo.pos;

public interface ICallBackPosInteface {

	void onReceiveOpenDevice(boolean open);

	void onReceiveCloseDevice(boolean close);

	void onReceiveDeviceInfo(String ksn, String terminalNo);

	void onReceiveCardInfo(String cardType, String ksn, String terminalNo, String track1, String track2,
			String track3, String pinBlock, String random, String cardNo, String expiryDate,
			String serviceCode, String cardSerial, String icData);

	void onReceiveTwentyOneInfo(DeviceTwentyOneEntity device);

	void onReceiveEMVOnlineDataProcessResult(String icData, String scriptResult);

	void onReceiveUpdateParam(boolean success);

	void onReceiveSignUp(boolean success);

	void onReceiveCardCode(String cardNo);

	void onReceiveMacDataEnc(String mac, String macTail);

	void onReceiveError(String code, int category, String message);
}
