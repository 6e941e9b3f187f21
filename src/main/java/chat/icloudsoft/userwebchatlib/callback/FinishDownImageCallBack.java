/*
 * HttpUtil runs FinishDownLoad on the main thread after a download completes.
 */
package chat.icloudsoft.userwebchatlib.callback;

import java.io.File;

public interface FinishDownImageCallBack {
    void FinishDownLoad(File file);
}
