/*
 * Maps bracketed emoji text to drawable ids, filled once when the class loads; the LinkedHashMap
 * returns the entries in the order they are put here.
 */
package chat.icloudsoft.userwebchatlib.utils;

import chat.icloudsoft.userwebchatlib.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 表情文字和表情图片的对应
 */
public class InitEmojiUtils {
    public static Map<String, Integer> mFaceMap = new LinkedHashMap<>();

    static {
        // ChatExample's first pushed message contains this key.
        mFaceMap.put("[微笑]", R.drawable.emoji_smile);
        mFaceMap.put("[撇嘴]", R.drawable.emoji_pout);
        mFaceMap.put("[色]", R.drawable.emoji_love);
        mFaceMap.put("[发呆]", R.drawable.emoji_daze);
        mFaceMap.put("[得意]", R.drawable.emoji_proud);
        mFaceMap.put("[流泪]", R.drawable.emoji_tears);
        mFaceMap.put("[害羞]", R.drawable.emoji_shy);
        mFaceMap.put("[大哭]", R.drawable.emoji_cry);
    }
}
