package chat.icloudsoft.userwebchatlib.bean;

/**
 * 预览的图片：本地路径和所在的一侧
 */
public class ImageBean {
    public String path;
    public String imgPositionFlag;
}
