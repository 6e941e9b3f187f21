package chat.icloudsoft.userwebchatlib.utils;

import android.content.Context;

/**
 * Holds the application context; the library's caller sets it before using the library.
 */
public class ContextHelper {
    private static Context mContext;

    public static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }
}
