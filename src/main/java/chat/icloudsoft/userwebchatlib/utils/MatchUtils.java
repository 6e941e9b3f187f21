/*
 * Scans text with a regular expression and records where each match starts and ends. When a match
 * is a key of the supplied map, it also gets the match text and the mapped drawable id.
 */
package chat.icloudsoft.userwebchatlib.utils;

import chat.icloudsoft.userwebchatlib.bean.MatchBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchUtils {

    /**
     * 找出 content 中符合 regex 的每一段；在 map 中的段带上表情文字和图片，其余的 desc 为 null
     */
    public static List<MatchBean> matchDesc(String regex, String content, Map<String, Integer> map) {
        List<MatchBean> list = new ArrayList<>();
        // The pattern is compiled on every call. Start and end are the matcher's offsets, with end
        // exclusive: for content "a[ok]b" and a match on "[ok]", the bean holds 1 and 5.
        Matcher matcher = Pattern.compile(regex).matcher(content);
        while (matcher.find()) {
            MatchBean bean = new MatchBean();
            String key = matcher.group();
            // Matches missing from the map keep desc null and drawable_id unset, but they are
            // still added to the list.
            if (map.containsKey(key)) {
                bean.desc = key;
                bean.drawable_id = map.get(key);
            }
            bean.start = matcher.start();
            bean.end = matcher.end();
            list.add(bean);
        }
        return list;
    }
}
