/*
 * Runs the chat library end to end under Robolectric. The test starts a ChatServer, points
 * Constant's two URLs at it, and builds a screen with a RecyclerView bound to SessionDetailAdapter
 * above an attachment fragment. It then registers a SendMessage2Impl session listener whose
 * onSuccess appends each incoming message to the adapter. The server pushes a text, an image and a
 * file, and the test waits after each for the adapter to grow by one. It prints the attachment
 * button labels and how every row was rendered, and await pumps the main looper so that work
 * posted to the main thread runs while the test thread waits.
 */
package chat.icloudsoft.userwebchatlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import chat.icloudsoft.userwebchatlib.adapter.SessionDetailAdapter;
import chat.icloudsoft.userwebchatlib.bean.messBean;
import chat.icloudsoft.userwebchatlib.callback.RequestCallBack;
import chat.icloudsoft.userwebchatlib.fragment.AttachmentOneFragment;
import chat.icloudsoft.userwebchatlib.request.WebSocketManager;
import chat.icloudsoft.userwebchatlib.service.SendMessage2Impl;
import chat.icloudsoft.userwebchatlib.utils.Constant;
import chat.icloudsoft.userwebchatlib.utils.ContextHelper;
import chatserver.ChatServer;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's caller: a chat screen fed by SendMessage2Impl from the chat server stand-in.
 * Run: mvn -B -q test -Dtest=ChatExample
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {
    private Activity activity;
    private RecyclerView rv;
    private SessionDetailAdapter adapter;

    @Test
    public void chat() throws Exception {
        // The URLs below are built from the ports the server reports after start(), so they can
        // only be set once it has started.
        ChatServer server = new ChatServer(0, 0);
        server.start();
        // WebSocketManager.getInstance reads the static SocketUrl at connect time, so both
        // addresses must be set before the listener is registered.
        Constant.SocketUrl = "ws://127.0.0.1:" + server.getPort() + "/";
        Constant.DownloadFileUrl = "http://127.0.0.1:" + server.httpPort + "/";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // DbMessTransUtils opens its database through ContextHelper.getContext(), so the context
        // has to be set before any library call.
        ContextHelper.init(activity);

        LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter starts empty and only grows through the onSuccess callback below.
        adapter = new SessionDetailAdapter(activity, new ArrayList<messBean>(), rv);
        rv.setAdapter(adapter);
        // Width -1 is MATCH_PARENT; zero height with weight 1 makes the list fill whatever space
        // the attachments frame leaves.
        screen.addView(rv, new LinearLayout.LayoutParams(-1, 0, 1));
        FrameLayout attachments = new FrameLayout(activity);
        // The fragment transaction needs a container id, so one is generated at run time.
        attachments.setId(View.generateViewId());
        screen.addView(attachments);
        activity.setContentView(screen);
        // commitNow builds the fragment's views at once, so its button labels can be read later
        // without idling first.
        activity.getFragmentManager().beginTransaction()
                .add(attachments.getId(), new AttachmentOneFragment()).commitNow();

        SendMessage2Impl.getInstance().getSessionListListener(new RequestCallBack<messBean>() {
            @Override
            public void onSuccess(messBean bean) {
                adapter.getDataList().add(bean);
                // After the add, the count minus one is the new item's position; for the first
                // message the count is 1, so position 0 is announced.
                adapter.notifyItemInserted(adapter.getItemCount() - 1);
            }

            @Override
            public void onFaile(int code, String msg) {
            }
        });
        // Waits for the library's socket to report connected before the server pushes anything.
        await(WebSocketManager::getConnectStatus);

        server.push("你好[微笑]，请问有什么可以帮您？");
        // Each push is followed by a wait for exactly one more item, so the rows arrive in the
        // order text, image, file.
        await(() -> adapter.getItemCount() == 1);
        server.pushImage("photo.png");
        await(() -> adapter.getItemCount() == 2);
        server.pushFile("notes.txt");
        await(() -> adapter.getItemCount() == 3);

        System.out.println("attachment buttons: " + text(attachments, R.id.session_detail_attache_gallery_tv)
                + " " + text(attachments, R.id.session_detail_attache_pic_tv)
                + " " + text(attachments, R.id.session_detail_attache_file_tv));
        for (int i = 0; i < adapter.getItemCount(); i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            // View type 1 is printed as left; any other type is printed as right.
            String show = "row " + i + (adapter.getItemViewType(i) == 1 ? " left " : " right ");
            if (row.findViewById(R.id.type_session_text_time).getVisibility() == View.VISIBLE) {
                show += "[" + text(row, R.id.type_session_text_time) + "] ";
            }
            // The row kind is taken from which content view is visible: text first, then image,
            // and otherwise file.
            if (row.findViewById(R.id.type_session_text_content).getVisibility() == View.VISIBLE) {
                Spanned sp = (Spanned) ((TextView) row.findViewById(R.id.type_session_text_gif_desc)).getText();
                // Counting the ImageSpans in the spanned text shows how many emoji texts were
                // drawn as pictures.
                show += "text: " + sp + ", emoji images: " + sp.getSpans(0, sp.length(), ImageSpan.class).length;
            } else if (row.findViewById(R.id.type_session_img_content).getVisibility() == View.VISIBLE) {
                // The image path comes from the bean rather than the view, because the ImageView
                // does not expose it.
                show += "image: " + adapter.getDataList().get(i).getImcc().getRequest().getimgPath();
            } else {
                show += "file: " + text(row, R.id.type_session_detail_file_name_tv) + " "
                        + text(row, R.id.type_session_detail_file_size_tv);
            }
            System.out.println(show);
        }
        server.stop();
    }

    /**
     * Casts to TextView, so an id that belongs to another kind of view throws ClassCastException.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Gives the condition up to 200 rounds of idling and a 25 ms sleep, about 5 seconds in
        // all.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle runs callbacks posted during the final sleep before the result is decided.
        shadowOf(Looper.getMainLooper()).idle();
        if (!done.getAsBoolean()) {
            throw new AssertionError("the chat server stand-in did not answer");
        }
    }
}
