/*
 * Handles text frames pushed over the chat WebSocket and sends replies on the same connection. A
 * lazily built singleton registers itself with WebSocketManager, so every text frame reaches
 * DisposeSendMessage2. That method splits frames by whether they carry a sequence node: frames
 * without one are server answers to a sent message and go to the back-pack listener, and frames
 * with one are incoming messages. An incoming message is acknowledged at once, and any image or
 * file in it is downloaded. It is then written to the database and passed to the session listener.
 */
package chat.icloudsoft.userwebchatlib.service;

import android.graphics.Bitmap;
import android.os.Environment;

import chat.icloudsoft.userwebchatlib.bean.messBean;
import chat.icloudsoft.userwebchatlib.callback.FinishDownImageCallBack;
import chat.icloudsoft.userwebchatlib.callback.RequestCallBack;
import chat.icloudsoft.userwebchatlib.db.DbMessTransUtils;
import chat.icloudsoft.userwebchatlib.request.WebSocketManager;
import chat.icloudsoft.userwebchatlib.utils.Constant;
import chat.icloudsoft.userwebchatlib.utils.ContextHelper;
import chat.icloudsoft.userwebchatlib.utils.HttpUtil;
import chat.icloudsoft.userwebchatlib.utils.LogUtil;
import chat.icloudsoft.userwebchatlib.utils.SPUtil;
import chat.icloudsoft.userwebchatlib.utils.ScaleBitmapUtil;
import chat.icloudsoft.userwebchatlib.utils.TimeUtil;
import chat.icloudsoft.userwebchatlib.utils.XmlTool;

import com.google.gson.Gson;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.dom4j.DocumentException;

public class SendMessage2Impl {
    public static final String TAG = "SendMessage2Impl";
    static WebSocketConnection conn;
    private static SendMessage2Impl instance;
    public static Gson gson = new Gson();

    private RequestCallBack<messBean> SessionListener;
    private RequestCallBack<String> BackPackMessListener;


    /**
     * Text messages go to DisposeSendMessage2; the other callbacks are empty. If getting the
     * connection fails it is only logged, and conn stays null.
     */
    private SendMessage2Impl() {
        try {
            conn = WebSocketManager.getInstance(new WebSocketManager.WebSocketResultListener() {

                @Override
                public void open() {

                }

                @Override
                public void close(int code, String reason) {

                }

                @Override
                public void text(String result) {
                    DisposeSendMessage2(result);
                }
            });
        } catch (WebSocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Double-checked creation: the first call builds the instance, which also fetches the
     * connection and registers the text handler, and later calls return the same object.
     */
    public static SendMessage2Impl getInstance() {
        if (instance == null) {
            synchronized (SendMessage2Impl.class) {
                if (instance == null) {
                    instance = new SendMessage2Impl();
                }
            }
        }
        return instance;
    }

    /**
     * Both the JSON form and the raw XML are used: sequence is read from the XML to pick the path,
     * and the JSON is what disposeReceiverMess maps to messBean. Any exception in parsing or in
     * the listeners is caught and only printed.
     */
    public void DisposeSendMessage2(String src) {
        try {
            // 转JSON
            String jsonResult = XmlTool.xml2JSON(src);
            // 通过信息解析消息的类型
            String sequence = XmlTool.analyzeNodeText(src, "sequence");
            LogUtil.showLogI(TAG, "jsonResult~~~~~~~~~~~~~~~~~~~~~~~~~~:" + jsonResult);
            if (sequence == null) {
                String code = XmlTool.analyzeNodeText(src, "code");
                String msgid = XmlTool.analyzeNodeText(src, "msgID");
                // Codes "200" and "0" count as success and report the msgID, and any other code
                // reports onFaile(-1, "fail"). If code comes back null, equals throws and the
                // outer catch only prints it, so no listener is called.
                if (code.equals("200") || code.equals("0")) {
                    if (BackPackMessListener != null) {
                        BackPackMessListener.onSuccess(msgid);
                    }
                } else {
                    if (BackPackMessListener != null) {
                        BackPackMessListener.onFaile(-1, "fail");
                    }
                }

            } else {
                disposeReceiverMess(jsonResult, sequence);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disposeReceiverMess(String jsonResult, final String sequence) throws UnsupportedEncodingException, DocumentException {
        final messBean msgBean = gson.fromJson(jsonResult, messBean.class);
        final messBean.ImccBean.RequestBean requestBean = msgBean.getImcc().getRequest();
        // The latest received sequence is stored in shared preferences under Constant.Sp_Name_Ucc
        // before any download starts.
        SPUtil.putString(ContextHelper.getContext(), Constant.Sp_Name_Ucc, Constant.Sequence_Key, msgBean.getImcc().getRequest().getSequence() + "");

        /**
         * 返回给服务器 2 者 确认收到消息
         */
        String receiverPack = XmlTool.sendgetCacheXml(requestBean.getHostimnumber(), requestBean.getCustimnumber(),
                requestBean.getSequence(), "1");
        // The receipt goes out before the content is handled, so the server gets it even if a
        // later download or database step fails. When the socket is down, sendMessageToServer
        // drops it.
        sendMessageToServer(receiverPack);

        final String content = requestBean.getMessage().getContent();
        // 判断图片、文件
        if (content.contains("<weixin><img>")) {
            String imgXml = XmlTool.analyzeNode(content, "img");
            // The download base URL comes from the "webchat" preference downUrl, falling back to
            // Constant.DownloadFileUrl, and the img node text is appended to it.
            String downUrl = SPUtil.getString(ContextHelper.getContext(), "webchat", "downUrl", Constant.DownloadFileUrl);
            downImage(downUrl + imgXml, new FinishDownImageCallBack() {
                @Override
                public void FinishDownLoad(File file) {
                    LogUtil.showLogI(TAG, "file.getAbsolutePath():" + file.getAbsolutePath());
                    // imgPath is set before initDbData, so the stored record carries the local
                    // image path.
                    requestBean.setimgPath(file.getPath());
                    initDbData(sequence, msgBean, requestBean, content);
                }
            });


        } else if (content.contains("<weixin><file>")) {
            try {
                //获取文件名字以及文件存储的路径
                String url = XmlTool.analyzeNodeText(content, "file");
                String name = XmlTool.analyzeNodeText(content, "name");
                // 只保留文件名，防止路径穿越
                name = new File(name).getName();

                String imgPath = "";
                if (Environment.getExternalStorageState().equals("mounted")) {
                    // 创建文件存储路径
                    imgPath = Environment.getExternalStorageDirectory() + Constant.SaveFilePath;
                } else {
                    imgPath = ContextHelper.getContext().getFilesDir() + Constant.SaveFilePath;
                }
                File file = new File(imgPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                File file1 = new File(imgPath, name);
                if (!file1.exists()) {
                    file1.createNewFile();
                }

                HttpUtil.DownFileThread(file1, url, new FinishDownImageCallBack() {
                    @Override
                    public void FinishDownLoad(File file) {
                        // Here the record is inserted first, and the local path is written
                        // afterwards by UpdateUserFilePath, keyed by msgID.
                        initDbData(sequence, msgBean, requestBean, content);
                        requestBean.setimgPath(file.getAbsolutePath());
                        DbMessTransUtils.UpdateUserFilePath(requestBean.getmsgID(),file.getAbsolutePath());
                        LogUtil.showLogI(TAG, "下载完成");
                        LogUtil.showLogI(TAG, "地址" + file.getAbsolutePath());

                    }
                });


            } catch (IOException e1) {
                // If the folder or file can't be created, the error is only printed, the download
                // never starts and the message is not stored.
                e1.printStackTrace();
            }

        } else {
            initDbData(sequence, msgBean, requestBean, content);
        }


    }

    /**
     * 同步数据到数据库
     */
    private void initDbData(String sequence, messBean msgBean, messBean.ImccBean.RequestBean requestBean, String content) {
        // 转换时间
        String dataTime = msgBean.getImcc().getRequest().getMessage().getDatetime();
        // dataTime keeps the original string, and that string is what goes to judgeRepeatData; the
        // message object gets the converted number as a string before insertion.
        long dataLong = TimeUtil.stringToLong(dataTime, "yyy-MM-dd HH:mm:ss");
        // 将要存在数据库中的值修改，使在数据库中即时获取的时候不是string型，而是long型的
        requestBean.getMessage().setDatetime(dataLong + "");
        // 只存最新的消息
        boolean flag = DbMessTransUtils.judgeRepeatData(dataTime, sequence);

        // A message is stored and reported only when judgeRepeatData returns true and the content
        // lacks the text 接口调用失败. Otherwise it is dropped without any callback.
        if (flag && !content.contains("接口调用失败")) {
            LogUtil.showLogI(TAG, "IMAGE:" + msgBean.getImcc().getRequest().getimgPath());
            // 数据库插入消息记录
            DbMessTransUtils.AddMT(msgBean);
            if (SessionListener != null) {
                SessionListener.onSuccess(msgBean);
            }
        }
    }

    /**
     * 在连接可用时向服务器发送消息
     *
     * @param msg 要发送的xml信息
     */
    public void sendMessageToServer(String msg) {
        // Nothing is queued: if the manager has no connection or reports it as closed, msg is
        // dropped.
        WebSocketConnection mWebConn = WebSocketManager.getWebConnectInstance();
        boolean status = WebSocketManager.getConnectStatus();
        if (mWebConn != null && status) {
            mWebConn.sendTextMessage(msg);
        }
    }

    /**
     * Sets the listener that initDbData calls with each newly stored message; passing null stops
     * that reporting.
     */
    public void getSessionListListener(RequestCallBack<messBean> call) {
        SessionListener = call;
    }

    /**
     * Sets the listener that DisposeSendMessage2 calls with the msgID or a failure for each server
     * answer.
     */
    public void getBackPackMessListener(RequestCallBack<String> call) {
        this.BackPackMessListener = call;
    }

    /**
     * 下载图片
     */
    private void downImage(String downPath, final FinishDownImageCallBack call) {
        try {
            String imgPath = "";
            if (Environment.getExternalStorageState().equals("mounted")) {
                // 创建图片存储路径
                imgPath = Environment.getExternalStorageDirectory() + Constant.SaveImgPath;
            } else {
                imgPath = ContextHelper.getContext().getFilesDir() + Constant.SaveImgPath;
            }
            File file = new File(imgPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            // The name comes from the current time in milliseconds, so each download started in a
            // different millisecond gets its own file.
            File file1 = new File(imgPath, System.currentTimeMillis() + ".jpg");
            if (!file1.exists()) {
                file1.createNewFile();
            }
            if (file1.exists()) {
                LogUtil.showLogI(TAG, "file\u80fd\u6267\u884c\u5230\u8fd9\u91cc\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7");
                HttpUtil.DownLoadImageThread(file1, downPath, new FinishDownImageCallBack() {
                    @Override
                    public void FinishDownLoad(File file) {
                        try {
                            // The file is replaced at the same path by a scaled copy: it is deleted
                            // and saved again under the same name and folder. The caller gets the
                            // path after that.
                            // file是访问到的路径每次通过分割 是得不到地址的，所以需要拿绝对地址
                            Bitmap photo = ScaleBitmapUtil.getSmallBitmap(file.getPath());
                            String imgName = file.getName();
                            // 获取到了图的路径
                            String imgPath = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - imgName.length());
                            file.delete();
                            ScaleBitmapUtil.saveFile(photo, imgName,imgPath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // call is notified even when scaling or saving threw, so the message is
                        // still stored with this path.
                        call.FinishDownLoad(file);
                    }
                });
            }
        } catch (Exception e) {
            // Errors before the download starts are only printed; call is then never notified and
            // the image message is not stored.
            e.printStackTrace();
        }
    }
}
