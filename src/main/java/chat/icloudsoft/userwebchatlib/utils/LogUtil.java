/*
 * Passes messages to android.util.Log at info level; HttpUtil logs download failures here.
 */
package chat.icloudsoft.userwebchatlib.utils;

import android.util.Log;

public class LogUtil {
    public static void showLogI(String tag, String msg) {
        Log.i(tag, msg);
    }
}
