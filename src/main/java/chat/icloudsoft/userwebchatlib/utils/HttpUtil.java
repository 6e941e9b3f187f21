/*
 * Downloads a URL into a file. Both public methods call down, which starts a new thread for each
 * call; that thread streams the URL into the file through an 8 KB buffer and then posts the
 * callback to the main looper. On IOException the failure is only logged through LogUtil and the
 * callback never runs.
 */
package chat.icloudsoft.userwebchatlib.utils;

import android.os.Handler;
import android.os.Looper;

import chat.icloudsoft.userwebchatlib.callback.FinishDownImageCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads into the given file on a thread of its own; on success the callback runs on the main thread.
 */
public class HttpUtil {
    private static final String TAG = "HttpUtil";

    public static void DownFileThread(File file, String url, FinishDownImageCallBack call) {
        down(file, url, call);
    }

    public static void DownLoadImageThread(File file, String url, FinishDownImageCallBack call) {
        down(file, url, call);
    }

    private static void down(final File file, final String url, final FinishDownImageCallBack call) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // openStream follows the URL's protocol, for example an http address from
                    // Constant.DownloadFileUrl.
                    InputStream in = new URL(url).openStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int len;
                    // read returns -1 at the end of the stream, which ends the copy.
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                    out.close();
                    in.close();
                    // Posting to the main looper lets the callback touch views.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            call.FinishDownLoad(file);
                        }
                    });
                } catch (IOException e) {
                    // When this runs, the file may already hold part of the download.
                    LogUtil.showLogI(TAG, "下载失败 " + url + " " + e);
                }
            }
        }).start();
    }
}
