/*
 * Converts between date text and epoch milliseconds with SimpleDateFormat, in the default time
 * zone and locale.
 */
package chat.icloudsoft.userwebchatlib.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
    /**
     * 0 when the text doesn't match the format.
     */
    public static long stringToLong(String time, String format) {
        try {
            // A new formatter is made on each call. parse reads from the start of the text and may
            // ignore trailing characters after a valid date.
            return new SimpleDateFormat(format).parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static String getTime(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
    }
}
