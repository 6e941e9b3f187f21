/*
 * Writes and reads one string in a named private SharedPreferences file. Writes use apply, which
 * updates memory at once and saves to disk in the background.
 */
package chat.icloudsoft.userwebchatlib.utils;

import android.content.Context;

public class SPUtil {
    public static void putString(Context context, String spName, String key, String value) {
        context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String spName, String key, String defValue) {
        return context.getSharedPreferences(spName, Context.MODE_PRIVATE).getString(key, defValue);
    }
}
