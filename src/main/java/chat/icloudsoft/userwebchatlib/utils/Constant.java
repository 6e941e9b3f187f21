package chat.icloudsoft.userwebchatlib.utils;

/**
 * The chat server's addresses are settings (system properties, or set by the caller), on this machine unless set.
 */
public class Constant {
    public static final String Sp_Name_Ucc = "ucc";
    public static final String Sequence_Key = "sequence";
    public static String SocketUrl = System.getProperty("webchat.socket", "ws://127.0.0.1:18470/");
    public static String DownloadFileUrl = System.getProperty("webchat.down", "http://127.0.0.1:18471/");
    public static final String SaveFilePath = "/webchat/file/";
    public static final String SaveImgPath = "/webchat/img/";
}
