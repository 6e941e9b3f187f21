/*
 * Draws the send status of one message and times the sending state. SendMessageing starts a timer
 * and any status change cancels it. The delay callback therefore fires only when, at the end of
 * the delay, the view is still sending, setFlag has not marked the delay as reported, and the view
 * is shown.
 */
package chat.icloudsoft.userwebchatlib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 消息的发送状态：发送中为灰色圆环，失败为红底的感叹号，成功时不显示。
 * 每次发送中超过 SEND_DELAY 毫秒时回调一次 SendDelayListener，setFlag(true) 记下已回调过。
 */
public class CustomProgressView extends View {
    /**
     * Delay in milliseconds, that is 10 seconds, passed to postDelayed.
     */
    public static final long SEND_DELAY = 10000;
    private static final int SENDING = 0, SUCCESS = 1, FAIL = 2;
    private int status = SENDING;
    /**
     * Reset to false each time sending starts; setting it to true suppresses the delay callback
     * for the current send.
     */
    private boolean flag;
    private SendDelayListener mSendDelayListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Runnable delayRunnable = new Runnable() {
        @Override
        public void run() {
            // Each condition is checked again when the runnable runs, because status, flag or
            // visibility may have changed during the wait.
            if (status == SENDING && !flag && mSendDelayListener != null && isShown()) {
                mSendDelayListener.delay();
            }
        }
    };

    public interface SendDelayListener {
        void delay();
    }

    public CustomProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSendDelayListener(SendDelayListener listener) {
        mSendDelayListener = listener;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void SendMessageing() {
        setStatus(SENDING);
        // setStatus has already removed any pending runnable before the new one is posted, so
        // repeated calls leave one timer.
        flag = false;
        postDelayed(delayRunnable, SEND_DELAY);
    }

    public void SendMessageSuccess() {
        setStatus(SUCCESS);
    }

    public void SendMessageFail() {
        setStatus(FAIL);
    }

    private void setStatus(int status) {
        this.status = status;
        // Cancelling here stops the delay callback once a send succeeds or fails, and it also
        // clears the old timer when sending restarts.
        removeCallbacks(delayRunnable);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Radius of the largest circle that fits the view, taken from its shorter side.
        float r = Math.min(getWidth(), getHeight()) / 2f;
        if (status == SENDING) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r / 4);
            paint.setColor(Color.GRAY);
            // A stroke is centred on its path: a radius of 3r/4 with width r/4 covers 5r/8 to
            // 7r/8, inside the view. For a 40 px view, r is 20, the radius 15 and the stroke 5.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r * 3 / 4, paint);
        } else if (status == FAIL) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.RED);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(r * 1.5f);
            paint.setTextAlign(Paint.Align.CENTER);
            // drawText places text by its baseline, so the baseline is set r/2 below the centre.
            // The success status falls through and draws nothing.
            canvas.drawText("!", getWidth() / 2f, getHeight() / 2f + r / 2, paint);
        }
    }
}
