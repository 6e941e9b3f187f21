/*
 * Thin android.util.Log wrappers for the swiper code, plus a formatter that turns a byte array
 * into hex text.
 */
package com.torbezo.blxswipersdk;

import android.util.Log;

public class LogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    // 打印调用者的方法名
    public static void logFunc(String tag) {
        // Index 0 of the stack trace is logFunc itself, so index 1 names the method that called
        // it.
        Log.d(tag, new Throwable().getStackTrace()[1].getMethodName());
    }

    // 小写十六进制串
    public static String hexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
