/*
 * Callback contract for swiper trade commands, with separate methods for BLX and ANF results. It
 * covers response codes, COS version, device info, serial numbers, MAC, IC processing steps, swipe
 * and trade data passed as string maps with a card type, and swipe cancellation.
 */
package com.torbezo.blxswipersdk;

import java.util.Map;

public interface BlxTradeCommandListener {
    void onDidResponse(int code, int op);

    void onDidResponseAnf(int code, int op);

    void onDidGetCosVersion(int cosVersion, byte[] data);

    void onDidGetDeviceInfo(byte[] info);

    void onDidGetDeviceInfoAnf(byte[] info);

    void onDidGetSerialNumber(byte[] serial);

    void onDidGetSerialNumberInner(String serial);

    void onDidGetMac(byte[] mac);

    void onDidProcessIc(int step);

    void onDidSwiper(Map<String, String> data, int cardType);

    void onDidTradeAnf(Map<String, String> data, int cardType);

    void onDidTradeResponseAnf(int code);

    void onDidCanelSwiper(boolean success);
}
