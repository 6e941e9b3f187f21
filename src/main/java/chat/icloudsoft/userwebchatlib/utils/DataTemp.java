/*
 * Static data shared between screens; PreViewActivitiy reads mImageList when it is created.
 */
package chat.icloudsoft.userwebchatlib.utils;

import chat.icloudsoft.userwebchatlib.bean.ImageBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 界面之间传递的临时数据
 */
public class DataTemp {
    public static List<ImageBean> mImageList = new ArrayList<>();
}
