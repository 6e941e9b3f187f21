/*
 * String helpers: a blank check that treats whitespace-only text as empty, and a byte count
 * formatted in units of 1024.
 */
package chat.icloudsoft.userwebchatlib.utils;

import java.text.DecimalFormat;

public class TextUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * 文件大小：1024 以下为 B，其余保留两位小数的 KB、MB 或 GB
     */
    public static String getSizeSting(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            // For example, 1536 gives 1536 / 1024 = 1.5, printed as 1.50KB, while 1023 takes the
            // branch above and prints 1023B.
            return df.format(size / 1024d) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024d * 1024)) + "MB";
        }
        return df.format(size / (1024d * 1024 * 1024)) + "GB";
    }
}
