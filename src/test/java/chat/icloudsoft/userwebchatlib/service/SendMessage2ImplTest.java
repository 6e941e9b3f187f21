/*
 * Exercises SendMessage2Impl over a real WebSocket against a local ChatServer, under Robolectric,
 * where main-looper work runs only when the test idles it. Each setup registers listeners that
 * collect incoming messages in heard and reply outcomes in replies, then waits until
 * WebSocketManager reports a connection. Tests make the server push or broadcast packets. They
 * then poll with await until the listeners, the server's received log or the messtrans table catch
 * up, and assert on what they find.
 */
package chat.icloudsoft.userwebchatlib.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Looper;

import chat.icloudsoft.userwebchatlib.bean.messBean;
import chat.icloudsoft.userwebchatlib.callback.RequestCallBack;
import chat.icloudsoft.userwebchatlib.db.DbMessTransUtils;
import chat.icloudsoft.userwebchatlib.request.WebSocketManager;
import chat.icloudsoft.userwebchatlib.utils.Constant;
import chat.icloudsoft.userwebchatlib.utils.ContextHelper;
import chat.icloudsoft.userwebchatlib.utils.SPUtil;
import chat.icloudsoft.userwebchatlib.utils.TimeUtil;
import chat.icloudsoft.userwebchatlib.utils.XmlTool;
import chatserver.ChatServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Against the chat server stand-in; the disconnecting test sorts last by name, as the library doesn't reconnect. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SendMessage2ImplTest {
    /**
     * Static, so one server and its ports outlive each test instance, while the instance lists
     * below start empty for every test.
     */
    private static ChatServer server;
    /**
     * Concurrent list, so await's polling can read it while callbacks add to it.
     */
    private final List<messBean> heard = new CopyOnWriteArrayList<>();
    private final List<String> replies = new CopyOnWriteArrayList<>();
    private SendMessage2Impl impl;

    @Before
    public void connect() throws Exception {
        // The ports the server picked are read back, so the library's socket and download URLs
        // point at this server before getInstance is first used.
        if (server == null) {
            server = new ChatServer(0, 0);
            server.start();
            Constant.SocketUrl = "ws://127.0.0.1:" + server.getPort() + "/";
            Constant.DownloadFileUrl = "http://127.0.0.1:" + server.httpPort + "/";
        }
        ContextHelper.init(RuntimeEnvironment.getApplication());
        impl = SendMessage2Impl.getInstance();
        // Listeners are registered on every setup, so callbacks land in this test instance's fresh
        // lists.
        impl.getSessionListListener(new RequestCallBack<messBean>() {
            public void onSuccess(messBean bean) {
                heard.add(bean);
            }

            public void onFaile(int code, String msg) {
            }
        });
        impl.getBackPackMessListener(new RequestCallBack<String>() {
            public void onSuccess(String msgID) {
                replies.add(msgID);
            }

            public void onFaile(int code, String msg) {
                // Failures are recorded as "code msg", so one list keeps both outcomes in order;
                // the reply test expects "-1 fail".
                replies.add(code + " " + msg);
            }
        });
        // Setup blocks until the socket is connected and fails after roughly 200 rounds of 25 ms,
        // about 5 s.
        await(WebSocketManager::getConnectStatus);
    }

    /**
     * Each round idles the main looper so posted callbacks run, then sleeps 25 ms. A final idle
     * and check catch a condition that turned true during the last sleep.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * Opens the database read-only on each call and returns [content, datetime, imgPath] per row,
     * ordered by sequence.
     */
    private static List<String[]> rows() {
        String path = RuntimeEnvironment.getApplication().getDatabasePath(DbMessTransUtils.DB_NAME).getPath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT content, datetime, imgPath FROM messtrans ORDER BY sequence", null);
        List<String[]> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            rows.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
        }
        db.close();
        return rows;
    }

    /**
     * Counts the packets the server received that carry this sequence element; the tests treat
     * each one as an acknowledgement.
     */
    private static long acks(String sequence) {
        return server.received.stream().filter(p -> p.contains("<sequence>" + sequence + "</sequence>")).count();
    }

    @Test
    public void textIsAcknowledgedStoredAndHeardOnce() throws Exception {
        // The content includes '&' and angle brackets, so the listener and database assertions
        // check that XML escaping survives the round trip.
        String packet = server.push("你好&<再见>");
        String sequence = XmlTool.analyzeNodeText(packet, "sequence");
        await(() -> heard.size() == 1 && acks(sequence) == 1);
        assertEquals("你好&<再见>", heard.get(0).getImcc().getRequest().getMessage().getContent());
        // The last sequence seen is persisted in shared preferences under Sequence_Key.
        assertEquals(sequence, SPUtil.getString(RuntimeEnvironment.getApplication(), Constant.Sp_Name_Ucc, Constant.Sequence_Key, null));

        // Rebroadcasting the same packet must be acknowledged again (two acks) yet not delivered
        // or stored a second time.
        server.broadcast(packet);
        await(() -> acks(sequence) == 2);
        assertEquals(1, heard.size());
        assertEquals(1, rows().size());
        assertEquals("你好&<再见>", rows().get(0)[0]);
        // The datetime column holds the packet's datetime text converted to a long by TimeUtil,
        // stored as a string.
        long time = TimeUtil.stringToLong(XmlTool.analyzeNodeText(packet, "datetime"), "yyyy-MM-dd HH:mm:ss");
        assertEquals(time + "", rows().get(0)[1]);
    }

    @Test
    public void imageAndFileAreDownloadedAndStoredWithTheirPaths() throws Exception {
        // the image the listener is handed is already the scaled copy
        List<byte[]> shown = new CopyOnWriteArrayList<>();
        impl.getSessionListListener(new RequestCallBack<messBean>() {
            public void onSuccess(messBean bean) {
                heard.add(bean);
                String path = bean.getImcc().getRequest().getimgPath();
                try {
                    if (path != null) {
                        shown.add(Files.readAllBytes(new File(path).toPath()));
                    }
                } catch (IOException e) {
                    shown.add(new byte[0]);
                }
            }

            public void onFaile(int code, String msg) {
            }
        });
        // Three pushes, but the wait and the final check expect two rows, so row 0 must be the
        // photo and row 1 the text file.
        server.pushImage("missing.png");
        server.pushImage("photo.png");
        server.pushFile("notes.txt");
        await(() -> heard.size() == 2 && rows().size() == 2 && rows().get(1)[2] != null);
        File image = new File(rows().get(0)[2]);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // inJustDecodeBounds fills outWidth and outHeight without decoding pixels; the stored
        // image must measure 300 by 400.
        await(() -> BitmapFactory.decodeFile(image.getPath(), bounds) != null && bounds.outWidth == 300);
        assertEquals(400, bounds.outHeight);
        assertArrayEquals(shown.get(0), Files.readAllBytes(image.toPath()));
        File file = new File(rows().get(1)[2]);
        assertEquals("notes.txt", file.getName());
        assertEquals("会话记录\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(2, rows().size());
    }

    @Test
    public void replyPacketsReportSuccessOrFailure() throws Exception {
        // A client-sent request is reported with its own msgID (m1). Response packets then report
        // m2 for code 0 and "-1 fail" for code 500.
        impl.sendMessageToServer("<imcc><request><msgID>m1</msgID><message><content>在吗</content></message></request></imcc>");
        await(() -> replies.size() == 1);
        server.broadcast("<imcc><response><code>0</code><msgID>m2</msgID></response></imcc>");
        await(() -> replies.size() == 2);
        server.broadcast("<imcc><response><code>500</code><msgID>m3</msgID></response></imcc>");
        await(() -> replies.size() == 3);
        assertEquals("[m1, m2, -1 fail]", replies.toString());
    }

    @Test
    public void whileConnectedOnlyAreMessagesSent() throws Exception {
        impl.sendMessageToServer("<imcc><request><content>一</content></request></imcc>");
        await(() -> server.received.toString().contains("一"));
        // After the drop, a later send must not reach the server.
        server.dropClients();
        await(() -> !WebSocketManager.getConnectStatus());
        impl.sendMessageToServer("<imcc><request><content>二</content></request></imcc>");
        // The 300 ms sleep gives a wrongly sent packet time to arrive, so its absence means
        // something.
        Thread.sleep(300);
        assertFalse(server.received.toString().contains("二"));
    }
}
