/*
 * Request side of the same controller. setCallBack registers the ICallBackPosInteface receiver.
 * The other methods ask for device, card, EMV, print and MAC operations, and most of them have a
 * matching result method on that callback.
 */
package com.jaltevo.pos;

public interface IRequestPosInteface {

	void setCallBack(ICallBackPosInteface callBack);

	void checkCard(int line, byte[] memoryAddr, String amoutUnit, String fontPackage, byte overTime);

	void emvOnlineDataProcess(int line, String onlinestring, int mode);

	void emvStop();

	void emvUpdateParam(int line, int model, byte[] bTradeNo, int encrypType);

	void requestCloseDevice();

	void requestDeviceInfo(int line);

	void requestGetCardCode(int line, int cardType);

	void requestPosSignUp(String wk1, String wk2, int wk3);

	void requestOpenDevice(int line, String mac, int typeRec);

	void requestPrintData(String[] printString, int typeRec);

	void requestMacDataEnc(byte[] origindata, byte[] mac, int line);
}
