/*
 * Checks plain helpers: MatchUtils finds bracketed emoji codes and maps the known ones to
 * drawables, TextUtil formats byte sizes, and FileType picks file icons.
 */
package chat.icloudsoft.userwebchatlib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import chat.icloudsoft.userwebchatlib.R;
import chat.icloudsoft.userwebchatlib.bean.MatchBean;

import java.util.List;

import org.junit.Test;

public class ChatScreenUtilsTest {

    @Test
    public void matchDescMarksKnownEmojiAndLeavesUnknownWords() {
        // Offsets are char indices with an exclusive end. '你好' fills 0–1, so '[微笑]' spans 2 to 6,
        // and the unknown '[abc]' still matches at 7 but gets a null desc.
        List<MatchBean> list = MatchUtils.matchDesc("\\[[0-9a-zA-Z\\u4e00-\\u9fa5]+\\]",
                "你好[微笑]和[abc]", InitEmojiUtils.mFaceMap);
        assertEquals(2, list.size());
        assertEquals("[微笑]", list.get(0).desc);
        assertEquals(R.drawable.emoji_smile, list.get(0).drawable_id);
        assertEquals(2, list.get(0).start);
        assertEquals(6, list.get(0).end);
        assertNull(list.get(1).desc);
        assertEquals(7, list.get(1).start);
    }

    @Test
    public void sizeTextAndFileTypeFollowTheirRules() {
        // Below 1024 the size stays in bytes; 1536 is 1.5 KB, shown with two decimals.
        assertEquals("1023B", TextUtil.getSizeSting(1023));
        assertEquals("1.50KB", TextUtil.getSizeSting(1536));
        assertEquals("2.00MB", TextUtil.getSizeSting(2 * 1024 * 1024));
        // Extension matching ignores case, and a dot in a directory name is not taken as an
        // extension.
        assertEquals(R.drawable.file_type_word, FileType.getResuorceIdByPath("/a/b.DOCX"));
        assertEquals(R.drawable.file_type_pdf, FileType.getResuorceIdByPath("/a/b.pdf"));
        assertEquals(R.drawable.file_type_other, FileType.getResuorceIdByPath("/a.d/noext"));
    }
}
