package chat.icloudsoft.userwebchatlib.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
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
    private static final long T = 1700000000000L;
    private final List<messBean> data = new ArrayList<>();
    private Activity activity;
    private RecyclerView rv;
    private SessionDetailAdapter adapter;

    static messBean msg(String msgID, String content, long time, String imgPath, String positionFlag) {
        Map<String, Object> request = new HashMap<>();
        request.put("msgID", msgID);
        request.put("message", Map.of("content", content, "datetime", "" + time));
        request.put("imgPath", imgPath);
        request.put("positionFlag", positionFlag);
        String json = new Gson().toJson(Map.of("imcc", Map.of("request", request)));
        return new Gson().fromJson(json, messBean.class);
    }

    private SessionDetailAdapter.SessionViewHolder show() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new SessionDetailAdapter(activity, data, rv);
        rv.setAdapter(adapter);
        activity.setContentView(rv);
        shadowOf(Looper.getMainLooper()).idle();
        return holder(0);
    }

    private SessionDetailAdapter.SessionViewHolder holder(int position) {
        return (SessionDetailAdapter.SessionViewHolder) rv.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void rowsShowBubblesTimesEmojiImagesAndFiles() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File img = new File(dir, "a.jpg");
        File pdf = new File(dir, "doc.pdf");
        new RandomAccessFile(img, "rw").setLength(10);
        new RandomAccessFile(pdf, "rw").setLength(2048);
        data.add(msg("1", "你好[微笑]", T, null, null));
        data.add(msg("2", "在吗", T + 60000, null, "1"));
        data.add(msg("3", "<weixin><img>a.jpg</img></weixin>", T + 240000, img.getPath(), null));
        data.add(msg("4", "<weixin><file>x</file><name>doc.pdf</name></weixin>", T + 250000, pdf.getPath(), null));
        SessionDetailAdapter.SessionViewHolder text = show();

        assertEquals(View.VISIBLE, text.mItemTime.getVisibility());
        assertEquals(TimeUtil.getTime(T), text.mItemTime.getText().toString());
        assertEquals(View.INVISIBLE, holder(1).mItemTime.getVisibility());
        assertEquals(View.VISIBLE, holder(2).mItemTime.getVisibility());
        assertEquals(R.drawable.chat_head_service, shadowOf(text.mLogoText.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.chat_head_user, shadowOf(holder(1).mLogoText.getDrawable()).getCreatedFromResId());
        Spanned sp = (Spanned) text.mDescText.getText();
        ImageSpan[] spans = sp.getSpans(0, sp.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals(2, sp.getSpanStart(spans[0]));
        assertEquals(6, sp.getSpanEnd(spans[0]));

        SessionDetailAdapter.SessionViewHolder image = holder(2);
        assertEquals(View.GONE, image.mTextContent.getVisibility());
        assertEquals(View.VISIBLE, image.mImgContent.getVisibility());
        image.mIvDetail.performClick();
        assertEquals(PreViewActivitiy.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(img.getPath(), DataTemp.mImageList.get(0).path);

        SessionDetailAdapter.SessionViewHolder file = holder(3);
        assertEquals(View.VISIBLE, file.mFileContent.getVisibility());
        assertEquals("doc.pdf", file.mFileName.getText().toString());
        assertEquals("2.00KB", file.mFileSize.getText().toString());
        assertEquals(R.drawable.file_type_pdf, shadowOf(file.mFileLogo.getBackground()).getCreatedFromResId());
        file.mFileDetail.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(pdf.getPath(), view.getData().getPath());

        adapter.removePositionItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, adapter.getItemCount());
        assertEquals(View.VISIBLE, holder(0).mItemTime.getVisibility());
        adapter.removePositionView(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adapter.getItemCount());
        assertEquals("3", data.get(0).getImcc().getRequest().getmsgID());
    }

    @Test
    public void sendingTooLongMarksTheMessageFailedInTheStore() {
        ContextHelper.init(RuntimeEnvironment.getApplication());
        messBean sending = msg("7", "在吗", T, null, "1");
        DbMessTransUtils.AddMT(sending);
        data.add(sending);
        show();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CustomProgressView.SEND_DELAY));
        assertEquals("2", sending.getImcc().getRequest().getsendStatus());
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase(DbMessTransUtils.DB_NAME, 0, null);
        Cursor c = db.rawQuery("SELECT sendStatus FROM messtrans WHERE msgID = '7'", null);
        assertTrue(c.moveToFirst());
        assertEquals("2", c.getString(0));
        c.close();
        db.close();
    }

    @Test
    public void recordTimeShowsTheLabelFromThreeMinutesOn() {
        SessionDetailAdapter a = new SessionDetailAdapter(RuntimeEnvironment.getApplication(), data, null);
        messBean.ImccBean.RequestBean.MessageBean pre = msg("1", "a", 1000, null, null).getImcc().getRequest().getMessage();
        assertEquals(0, a.recordTime(msg("2", "b", 181000, null, null).getImcc().getRequest().getMessage(), pre));
        assertEquals(-1, a.recordTime(msg("3", "c", 180999, null, null).getImcc().getRequest().getMessage(), pre));
        assertEquals(0, a.recordTime(pre, null));
        pre.setDatetime("");
        assertEquals(0, a.recordTime(pre, pre));
    }
}
