package chat.icloudsoft.userwebchatlib.bean;

/**
 * 文本中匹配到的一个表情：desc 为表情文字（未知时为 null），start 和 end 为它在文本中的位置
 */
public class MatchBean {
    public String desc;
    public int drawable_id;
    public int start;
    public int end;
}
