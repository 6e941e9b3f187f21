/*
 * Finishes the activity behind a context; the context must be an Activity, or the cast throws.
 */
package com.albeza.shop_library.utils;

import android.app.Activity;
import android.content.Context;

public class ScreenSwitch {
    public static void finish(Context context) {
        ((Activity) context).finish();
    }
}
