/*
 * Static wrapper over one private SharedPreferences file named albeza_shop. init must run before
 * any save or get, because those methods use the field directly. Saves are written with apply, and
 * getParam returns null for a missing key.
 */
package com.albeza.shop_library.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {
    private static SharedPreferences sp;

    public static void init(Context context) {
        sp = context.getSharedPreferences("albeza_shop", Context.MODE_PRIVATE);
    }

    public static void saveParam(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public static void saveParam(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public static String getParam(String key) {
        return sp.getString(key, null);
    }
}
