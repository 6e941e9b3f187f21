/*
 * Robolectric tests for SessionDetailAdapter showing messBean rows in a RecyclerView. msg builds a
 * bean by turning nested maps into JSON and reading it back with Gson. holder attaches the adapter
 * once, idles the main looper so layout runs, and returns the holder at a position. The tests
 * cover time labels, avatars, emoji spans, image and file rows, item removal, marking a send
 * timeout in the store, and the three-minute rule in recordTime.
 */
package chat.icloudsoft.userwebchatlib.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;

import chat.icloudsoft.userwebchatlib.R;
import chat.icloudsoft.userwebchatlib.activity.PreViewActivitiy;
import chat.icloudsoft.userwebchatlib.bean.messBean;
import chat.icloudsoft.userwebchatlib.bean.messBean.ImccBean.RequestBean.MessageBean;
import chat.icloudsoft.userwebchatlib.db.DbMessTransUtils;
import chat.icloudsoft.userwebchatlib.utils.ContextHelper;
import chat.icloudsoft.userwebchatlib.utils.DataTemp;
import chat.icloudsoft.userwebchatlib.utils.TimeUtil;
import chat.icloudsoft.userwebchatlib.widget.CustomProgressView;

import com.google.gson.Gson;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionDetailAdapterTest {
    /**
     * Base time in epoch milliseconds; the rows are offset from it by whole minutes or seconds.
     */
    private static final long T = 1700000000000L;
    private final List<messBean> data = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView rv = new RecyclerView(activity);
    /**
     * Rows are added to data after the adapter is built and before holder first attaches it, and
     * the tests then expect those rows to be bound.
     */
    private final SessionDetailAdapter adapter = new SessionDetailAdapter(activity, data, rv);

    static messBean msg(String msgID, String content, long time, String imgPath, String positionFlag) {
        Map<String, Object> request = new HashMap<>();
        request.put("msgID", msgID);
        request.put("message", Map.of("content", content, "datetime", "" + time));
        request.put("imgPath", imgPath);
        request.put("positionFlag", positionFlag);
        // The round trip through JSON fills the bean's fields by key name. Gson drops null map
        // entries by default, so a null imgPath or positionFlag leaves that field null.
        return new Gson().fromJson(new Gson().toJson(Map.of("imcc", Map.of("request", request))), messBean.class);
    }

    private SessionDetailAdapter.SessionViewHolder holder(int position) {
        // Attaching only once keeps the same RecyclerView and adapter across calls, so later calls
        // just run layout again.
        if (rv.getAdapter() == null) {
            rv.setLayoutManager(new LinearLayoutManager(activity));
            rv.setAdapter(adapter);
            activity.setContentView(rv);
        }
        // Idling runs the pending layout pass, so the view holders exist before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return (SessionDetailAdapter.SessionViewHolder) rv.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void rowsShowBubblesTimesEmojiImagesAndFiles() throws Exception {
        File img = new File(activity.getFilesDir(), "a.jpg");
        File pdf = new File(activity.getFilesDir(), "doc.pdf");
        new RandomAccessFile(pdf, "rw").setLength(2048);
        // Row 1 has no positionFlag and row 2 has "1". The avatar checks below show these as the
        // service side and the user side.
        data.add(msg("1", "你好[微笑]", T, null, null));
        data.add(msg("2", "在吗", T + 60000, null, "1"));
        data.add(msg("3", "<weixin><img>a.jpg</img></weixin>", T + 240000, img.getPath(), null));
        data.add(msg("4", "<weixin><file>x</file></weixin>", T + 250000, pdf.getPath(), null));

        SessionDetailAdapter.SessionViewHolder text = holder(0);
        // The first row shows its time. The second row, one minute later, hides its label as
        // INVISIBLE. The third row, three minutes after the second, shows its label.
        assertEquals(TimeUtil.getTime(T), text.mItemTime.getText().toString());
        assertEquals(View.INVISIBLE, holder(1).mItemTime.getVisibility());
        assertEquals(View.VISIBLE, holder(2).mItemTime.getVisibility());
        assertEquals(R.drawable.chat_head_service, shadowOf(text.mLogoText.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.chat_head_user, shadowOf(holder(1).mLogoText.getDrawable()).getCreatedFromResId());
        Spanned sp = (Spanned) text.mDescText.getText();
        ImageSpan span = sp.getSpans(0, sp.length(), ImageSpan.class)[0];
        // The code [微笑] sits at characters 2 to 6 of "你好[微笑]", so the ImageSpan covers exactly
        // those four characters.
        assertEquals(2, sp.getSpanStart(span));
        assertEquals(6, sp.getSpanEnd(span));

        // Image rows hide the text bubble. A click on the picture starts PreViewActivitiy and puts
        // the row's imgPath first in DataTemp.mImageList.
        assertEquals(View.GONE, holder(2).mTextContent.getVisibility());
        holder(2).mIvDetail.performClick();
        assertEquals(PreViewActivitiy.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(img.getPath(), DataTemp.mImageList.get(0).path);

        SessionDetailAdapter.SessionViewHolder file = holder(3);
        assertEquals(View.VISIBLE, file.mFileContent.getVisibility());
        // The file row takes its name and size from the path. The file holds 2048 bytes, which
        // reads as 2.00KB, and the pdf extension selects the pdf icon.
        assertEquals("doc.pdf 2.00KB", file.mFileName.getText() + " " + file.mFileSize.getText());
        assertEquals(R.drawable.file_type_pdf, shadowOf(file.mFileLogo.getBackground()).getCreatedFromResId());
        file.mFileDetail.performClick();
        // A click on the file starts an ACTION_VIEW intent whose data path is the file's own path.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(pdf.getPath(), view.getData().getPath());

        adapter.removePositionItem(0);
        // After row 0 is removed, the former second row is now first and shows its time.
        assertEquals(View.VISIBLE, holder(0).mItemTime.getVisibility());
        adapter.removePositionView(0);
        // removePositionView drops a row as well, leaving two of the original four.
        assertEquals(2, adapter.getItemCount());
    }

    @Test
    public void sendingTooLongMarksTheMessageFailedInTheStore() {
        ContextHelper.init(activity);
        // positionFlag "1" makes this a user-side row, and it gets a progress view that times out
        // after SEND_DELAY.
        messBean sending = msg("7", "在吗", T, null, "1");
        DbMessTransUtils.AddMT(sending);
        data.add(sending);
        holder(0);
        // Advancing the clock by SEND_DELAY with no reply sets sendStatus to "2" both on the bean
        // and in the messtrans table.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CustomProgressView.SEND_DELAY));
        assertEquals("2", sending.getImcc().getRequest().getsendStatus());
        SQLiteDatabase db = activity.openOrCreateDatabase(DbMessTransUtils.DB_NAME, 0, null);
        assertEquals("2", DatabaseUtils.stringForQuery(db, "SELECT sendStatus FROM messtrans WHERE msgID = '7'", null));
        CustomProgressView pb = holder(0).mCustomMsgProgressView;
        messBean next = msg("8", "还在吗", T + 1000, null, "1");
        DbMessTransUtils.AddMT(next);
        data.set(0, next);
        adapter.notifyDataSetChanged();
        // Rebinding position 0 to a new bean reuses the same progress view, and the timer must
        // then mark the new message id 8 as failed.
        assertSame(pb, holder(0).mCustomMsgProgressView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CustomProgressView.SEND_DELAY));
        assertEquals("2", DatabaseUtils.stringForQuery(db, "SELECT sendStatus FROM messtrans WHERE msgID = '8'", null));
        db.close();
    }

    private static MessageBean at(long time) {
        return msg("1", "a", time, null, null).getImcc().getRequest().getMessage();
    }

    @Test
    public void recordTimeShowsTheLabelFromThreeMinutesOn() {
        // recordTime gives 0, which shows the label, once the gap reaches 180000 ms, and -1 below
        // that. 181000 - 1000 = 180000 shows; 180999 - 1000 = 179999 hides.
        assertEquals(0, adapter.recordTime(at(181000), at(1000)));
        assertEquals(-1, adapter.recordTime(at(180999), at(1000)));
        // A missing or empty earlier time also shows the label.
        assertEquals(0, adapter.recordTime(at(1000), null));
        MessageBean empty = at(0);
        empty.setDatetime("");
        assertEquals(0, adapter.recordTime(at(1000), empty));
        data.add(msg("1", "a", 0, null, null));
        data.get(0).getImcc().getRequest().getMessage().setDatetime("");
        // A lone row with an empty datetime hides its label.
        assertEquals(View.INVISIBLE, holder(0).mItemTime.getVisibility());
    }
}
