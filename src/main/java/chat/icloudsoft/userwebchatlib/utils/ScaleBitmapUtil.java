/*
 * Decodes images at reduced size, writes bitmaps as JPEG files, and resolves a file or content Uri
 * to a filesystem path. getSmallBitmap first reads only the image bounds, then decodes once with
 * the chosen sample size.
 */
package chat.icloudsoft.userwebchatlib.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScaleBitmapUtil {
    /**
     * Decoded at a power-of-two fraction of its size that fits within 480 x 800.
     */
    public static Bitmap getSmallBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // In this bounds-only pass decodeFile returns no pixels but fills outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // The sample size doubles until both scaled sides fit. For a 2000 x 1500 image, 4 gives
        // 500 x 375, which is still too wide, and 8 gives 250 x 187, so 8 is used.
        while (options.outWidth / options.inSampleSize > 480 || options.outHeight / options.inSampleSize > 800) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static void saveFile(Bitmap bitmap, String fileName, String path) throws IOException {
        File dir = new File(path);
        if (!dir.exists()) {
            // If the directory cannot be created, opening the stream below throws
            // FileNotFoundException, which is an IOException.
            dir.mkdirs();
        }
        saveFile(bitmap, new File(dir, fileName));
    }

    public static void saveFile(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        // JPEG at quality 80 of 100, so any alpha channel in the bitmap is lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.close();
    }

    public static String getRealFilePath(Context context, Uri uri) {
        // Null, scheme-less and file Uris need no lookup, because the Uri's path is the file path.
        // A null Uri yields null.
        if (uri == null || uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri == null ? null : uri.getPath();
        }
        String path = null;
        // Other schemes are queried for the media DATA column. The result stays null when the
        // cursor is null or has no rows.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }
}
