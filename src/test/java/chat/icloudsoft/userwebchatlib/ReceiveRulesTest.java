/*
 * Robolectric tests for the chat library's packet handling. XmlTool turns an XML packet into JSON,
 * Gson binds that JSON to messBean, and node text is looked up by name. DbMessTransUtils decides
 * from a datetime and a sequence whether a message was already stored. A further test pins
 * TimeUtil's conversions from string to milliseconds and from milliseconds to string.
 */
package chat.icloudsoft.userwebchatlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import chat.icloudsoft.userwebchatlib.bean.messBean;
import chat.icloudsoft.userwebchatlib.db.DbMessTransUtils;
import chat.icloudsoft.userwebchatlib.utils.ContextHelper;
import chat.icloudsoft.userwebchatlib.utils.TimeUtil;
import chat.icloudsoft.userwebchatlib.utils.XmlTool;

import com.google.gson.Gson;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiveRulesTest {
    /**
     * The content is XML-escaped, so it travels as plain text inside the content node and is
     * compared in unescaped form after parsing.
     */
    private static final String PACKET = "<imcc><request><sequence>7</sequence><hostimnumber>1001</hostimnumber>"
            + "<custimnumber>2001</custimnumber><msgID>a1</msgID><message><content>&lt;weixin&gt;&lt;img&gt;a.png"
            + "&lt;/img&gt;&lt;/weixin&gt;</content><datetime>2026-12-17 10:30:00</datetime></message></request></imcc>";

    @Test
    public void packetsParseAndAbsentNodesAreNull() throws Exception {
        messBean.ImccBean.RequestBean request = new Gson().fromJson(XmlTool.xml2JSON(PACKET), messBean.class).getImcc().getRequest();
        assertEquals("7", request.getSequence());
        assertEquals("a1", request.getmsgID());
        assertEquals("2026-12-17 10:30:00", request.getMessage().getDatetime());
        assertEquals("<weixin><img>a.png</img></weixin>", request.getMessage().getContent());
        // The unescaped content is itself XML, so analyzeNode can read the img node out of it.
        assertEquals("a.png", XmlTool.analyzeNode(request.getMessage().getContent(), "img"));
        // A missing node gives null rather than an empty string: a request has no code node, and a
        // response has no sequence.
        assertNull(XmlTool.analyzeNodeText(PACKET, "code"));

        String reply = "<imcc><response><code>200</code><msgID>a1</msgID></response></imcc>";
        assertNull(XmlTool.analyzeNodeText(reply, "sequence"));
        assertEquals("200", XmlTool.analyzeNodeText(reply, "code"));

        // The cache request built from host, customer, sequence and a fourth argument carries the
        // sequence but no msgID.
        String ack = XmlTool.sendgetCacheXml("1001", "2001", "7", "1");
        assertEquals("7", XmlTool.analyzeNodeText(ack, "sequence"));
        assertNull(XmlTool.analyzeNodeText(ack, "msgID"));
    }

    @Test
    public void aRepeatHasTheSameSequenceAndTime() throws Exception {
        ContextHelper.init(RuntimeEnvironment.getApplication());
        messBean bean = new Gson().fromJson(XmlTool.xml2JSON(PACKET), messBean.class);
        // Before storing, the datetime is rewritten to epoch milliseconds as text, while
        // judgeRepeatData below takes the formatted string. true means the pair is not yet stored.
        bean.getImcc().getRequest().getMessage().setDatetime(TimeUtil.stringToLong("2026-12-17 10:30:00", "yyyy-MM-dd HH:mm:ss") + "");
        assertTrue(DbMessTransUtils.judgeRepeatData("2026-12-17 10:30:00", "7"));
        DbMessTransUtils.AddMT(bean);
        assertFalse(DbMessTransUtils.judgeRepeatData("2026-12-17 10:30:00", "7"));
        // A change in either the second or the sequence makes the pair new again, so both fields
        // form the key.
        assertTrue(DbMessTransUtils.judgeRepeatData("2026-12-17 10:30:01", "7"));
        assertTrue(DbMessTransUtils.judgeRepeatData("2026-12-17 10:30:00", "8"));
    }

    @Test
    public void timesConvertBothWays() {
        long time = new GregorianCalendar(2026, Calendar.DECEMBER, 17, 10, 30, 0).getTimeInMillis();
        assertEquals(time, TimeUtil.stringToLong("2026-12-17 10:30:00", "yyyy-MM-dd HH:mm:ss"));
        // A three-letter year pattern still reads the four-digit year as the same instant.
        assertEquals(time, TimeUtil.stringToLong("2026-12-17 10:30:00", "yyy-MM-dd HH:mm:ss"));
        // Text that cannot be parsed gives 0 instead of throwing.
        assertEquals(0, TimeUtil.stringToLong("昨天", "yyyy-MM-dd HH:mm:ss"));
        // getTime drops the seconds.
        assertEquals("2026-12-17 10:30", TimeUtil.getTime(time));
    }
}
