/* Stand-in for the itron reader SDK's CommandReturn (the SDK is not served): one answer of the terminal. */
package com.itron.protol.android;

public class CommandReturn {

	public int Return_Result;
	public int CardType;
	public byte[] Return_CardNo;
	public byte[] Return_ENCCardNo;
	public int[] orignalTrackLenghts;
	public int[] orignalTrackLengths;
	public int[] trackLengths;
	public byte[] Return_PSAMTrack;
	public byte[] Return_PSAMRandom;
	public byte[] Return_Track2;
	public byte[] Return_Track3;
	public byte[] Return_PAN;
	public byte[] Return_PinRandom;
	public byte[] Return_PSAMPIN;
	public byte[] Return_PSAMMAC;
	public byte[] Return_TerSerialNo;
	public byte[] Return_TerID;
	public byte[] Return_PSAMNo;
	public byte[] CardSerial;
	public byte[] cardexpiryDate;
	public byte[] emvDataInfo;
	public boolean Return_UNIONPAY21;
	public byte[] terminalSerialNo;
	public byte[] terminalSerialNoEnc;
	public int resultIC;
	public byte[] resuiltScriptIC;
	public byte[] resuiltDataIC;
	public String deviceType;
	public byte[] ksn;
}
