/*
 * Opens a file in another app with an ACTION_VIEW intent, choosing the MIME type from the file's
 * extension.
 */
package chat.icloudsoft.userwebchatlib.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * 调取第三方应用打开文件
 */
public class CallOtherOpenFile {

    public static void openFile(Context context, File file) {
        String name = file.getName();
        // The text after the last dot, lowercased; a name without a dot gives the whole name, for
        // example "README" gives "readme".
        String end = name.substring(name.lastIndexOf(".") + 1).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed when the context is not an Activity, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
        context.startActivity(intent);
    }
}
