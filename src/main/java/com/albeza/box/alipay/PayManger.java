/*
 * Wraps a card-reader controller obtained from RequestPos and registers itself as that
 * controller's callback, so device info arrives in onReceiveDeviceInfo. getKsn returns the cached
 * KSN. When nothing is cached, it asks the controller to open the device and report device info,
 * then returns the field as it stands after those calls, which is null unless the callback has set
 * it by then. Closing the device clears the cache, and the other callbacks do nothing.
 */
package com.albeza.box.alipay;

import android.content.Context;

import com.jaltevo.pos.DeviceTwentyOneEntity;
import com.jaltevo.pos.ICallBackPosInteface;
import com.jaltevo.pos.RequestPos;

/**
 * 刷卡器：经 RequestPos 取设备 KSN
 */
public class PayManger implements ICallBackPosInteface {
    private RequestPos requestPos;
    private String ksn;

    public PayManger(Context context) {
        requestPos = RequestPos.getControllerInstance(context);
        requestPos.setCallBack(this);
    }

    public String getKsn() {
        if (ksn == null) {
            // The mac argument is read from the system property albeza.reader.mac; line and type
            // are 0.
            requestPos.requestOpenDevice(0, System.getProperty("albeza.reader.mac"), 0);
            requestPos.requestDeviceInfo(0);
        }
        return ksn;
    }

    @Override
    public void onReceiveDeviceInfo(String ksn, String terminalNo) {
        this.ksn = ksn;
    }

    @Override
    public void onReceiveOpenDevice(boolean open) {
    }

    @Override
    public void onReceiveCloseDevice(boolean close) {
        // Clearing the KSN here makes the next getKsn reopen the device and ask for device info
        // again.
        ksn = null;
    }

    @Override
    public void onReceiveCardInfo(String cardType, String ksn, String terminalNo, String track1, String track2,
            String track3, String pinBlock, String random, String cardNo, String expiryDate,
            String serviceCode, String cardSerial, String icData) {
    }

    @Override
    public void onReceiveTwentyOneInfo(DeviceTwentyOneEntity device) {
    }

    @Override
    public void onReceiveEMVOnlineDataProcessResult(String icData, String scriptResult) {
    }

    @Override
    public void onReceiveUpdateParam(boolean success) {
    }

    @Override
    public void onReceiveSignUp(boolean success) {
    }

    @Override
    public void onReceiveCardCode(String cardNo) {
    }

    @Override
    public void onReceiveMacDataEnc(String mac, String macTail) {
    }

    @Override
    public void onReceiveError(String code, int category, String message) {
    }
}
