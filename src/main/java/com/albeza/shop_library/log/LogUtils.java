/*
 * Debug logging through android.util.Log; the tag defaults to albeza_shop when only a message is
 * given.
 */
package com.albeza.shop_library.log;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "albeza_shop";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
