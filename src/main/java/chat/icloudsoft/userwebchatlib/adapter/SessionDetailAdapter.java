/*
 * Renders a chat conversation in a RecyclerView, one row per messBean, with a left layout when the
 * request has no positionFlag and a right layout otherwise. onBindViewHolder shows exactly one of
 * three panels (image, file or emoji text), shows a time header when the gap from the previous row
 * is at least 180000 datetime units, and sets the send-status progress view. The data list belongs
 * to the caller and is changed in place by the remove methods. The image preview gets its data
 * through the static DataTemp.mImageList. A failed send reported by a progress view is written to
 * the database and the bean, and then every row is redrawn.
 */
package chat.icloudsoft.userwebchatlib.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.icloudsoft.userwebchatlib.R;
import chat.icloudsoft.userwebchatlib.activity.PreViewActivitiy;
import chat.icloudsoft.userwebchatlib.bean.ImageBean;
import chat.icloudsoft.userwebchatlib.bean.MatchBean;
import chat.icloudsoft.userwebchatlib.bean.messBean;
import chat.icloudsoft.userwebchatlib.db.DbMessTransUtils;
import chat.icloudsoft.userwebchatlib.utils.CallOtherOpenFile;
import chat.icloudsoft.userwebchatlib.utils.DataTemp;
import chat.icloudsoft.userwebchatlib.utils.FileType;
import chat.icloudsoft.userwebchatlib.utils.InitEmojiUtils;
import chat.icloudsoft.userwebchatlib.utils.LogUtil;
import chat.icloudsoft.userwebchatlib.utils.MatchUtils;
import chat.icloudsoft.userwebchatlib.utils.TextUtil;
import chat.icloudsoft.userwebchatlib.utils.TimeUtil;
import chat.icloudsoft.userwebchatlib.widget.CustomProgressView;
import chat.icloudsoft.userwebchatlib.widget.GifTextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SessionDetailAdapter extends RecyclerView.Adapter<SessionDetailAdapter.SessionViewHolder> {
    private Context mContext;
    private List<messBean> mData;


    /**
     * Both callbacks receive holder.getLayoutPosition(); OnLongItemClick gets it widened to long,
     * so its ID argument is a row position.
     */
    public interface OnItemClickListener {
        void OnItemClick(View view, int position);

        void OnLongItemClick(View view, long ID);
    }

    /**
     * Click handlers are attached only while this listener is non-null at bind time, so rows bound
     * before it is set get handlers only when they are next bound.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    private OnItemClickListener mOnItemClickListener;
    private final RecyclerView lv;

    /**
     * Returns the adapter's own list, not a copy, so any change made through it needs a matching
     * notify call.
     */
    public List<messBean> getDataList() {
        return mData;
    }

    private LayoutInflater inflater;

    /**
     * The list is kept by reference, and its size is logged at once, so a null list fails here.
     */
    public SessionDetailAdapter(Context context, List<messBean> data, RecyclerView lv) {
        this.mContext = context;
        this.mData = data;
        this.lv = lv;
        LogUtil.showLogI(TAG, "" + mData.size());
        inflater = LayoutInflater.from(context);

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Bounds are fractions of the screen width; for a 1080px-wide display the maximum is 648px
        // and the minimum 162px.
        mMaxItemWidth = (int) (outMetrics.widthPixels * 0.6f);
        mMinItemWidth = (int) (outMetrics.widthPixels * 0.15f);
    }

    private int mMaxItemWidth;
    private int mMinItemWidth;

    @Override
    public int getItemViewType(int position) {
        // The bean chain is followed without null checks. A null positionFlag gives type 1 (left
        // layout) and any non-null value gives type 2 (right layout), so onCreateViewHolder's
        // default branch is not reached.
        messBean messageBean = mData.get(position);
        messBean.ImccBean imcc = messageBean.getImcc();
        messBean.ImccBean.RequestBean request = imcc.getRequest();
        String positionStr = request.getpositionFlag();
        if (positionStr == null) {
            return 1;
        }
        return 2;
    }

    @Override
    public SessionViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View v = null;

        switch (type) {
            case 1:
                v = View.inflate(mContext, R.layout.type_session_left_layout, null);
                break;
            case 2:
                v = View.inflate(mContext, R.layout.type_session_right_layout, null);
                break;
            default:
                break;
        }
        return new SessionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final SessionViewHolder holder, final int position) {
        // Positions are read when the click happens rather than captured at bind, so they stay
        // correct after rows are inserted or removed.
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.OnItemClick(holder.itemView, holder.getLayoutPosition());
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mOnItemClickListener.OnLongItemClick(holder.itemView, holder.getLayoutPosition());
                    // Returning true consumes the long press, so the plain click listener does not
                    // also fire.
                    return true;
                }
            });
        }
        messBean.ImccBean.RequestBean request = mData.get(position).getImcc().getRequest();
        messBean.ImccBean.RequestBean.MessageBean message = request.getMessage();
        messBean.ImccBean.RequestBean.MessageBean preMsgBean = null;
        if (position > 0) {
            preMsgBean = mData.get(position - 1).getImcc().getRequest().getMessage();
        }
        // recordTime returns a non-negative value when the gap is at least three minutes, and also
        // returns 0 for the first row or when either time is missing. For example, times of
        // 1000000 and then 1150000 give -30000, so the header is hidden.
        if (recordTime(message, preMsgBean) >= 0 && !TextUtils.isEmpty(message.getDatetime())) {
            holder.mItemTime.setVisibility(View.VISIBLE);
            // datetime must be a numeric string; anything else makes Long.valueOf throw
            // NumberFormatException.
            String time = TimeUtil.getTime(Long.valueOf(message.getDatetime()));
            holder.mItemTime.setText(time);
        } else {
            // INVISIBLE rather than GONE keeps the header's space, so rows with and without a time
            // have the same height.
            holder.mItemTime.setVisibility(View.INVISIBLE);
        }
        String imgPath = request.getimgPath();
        LogUtil.showLogI(TAG, "CONTENT:~~~~~~~~~~~~~~~~~~~~~~~~~~" + message.getContent());
        LogUtil.showLogI(TAG, "imgPath:~~~~~~~~~~~~~~~~~~~~~~~~~~" + imgPath);

        //图片item的点击

        if (message.getContent().contains("img") && imgPath != null) {
            // Holders are recycled, so the click listener and all three panel visibilities are set
            // again on every bind.
            initImageEvent(request, holder.mIvDetail);
            holder.mTextContent.setVisibility(View.GONE);
            holder.mImgContent.setVisibility(View.VISIBLE);
            holder.mFileContent.setVisibility(View.GONE);

            if (imgPath == null || TextUtils.isEmpty(imgPath)) {
                //TODO Picasso场下加载默认图片
            } else {
                Picasso.with(mContext).load("file://" + imgPath).into(holder.mIvDetail);
            }

            //判断发送是否成功和失败
            initMessStatus(holder.mCustomImgProgressView, request);
        } else if (message.getContent().contains("file") && imgPath != null) {

            holder.mTextContent.setVisibility(View.GONE);
            holder.mImgContent.setVisibility(View.GONE);
            holder.mFileContent.setVisibility(View.VISIBLE);

            if (imgPath == null || TextUtil.isEmpty(imgPath)) {
                //TODO 设置默认图片
            } else {
                // java.io.File.length() returns 0 for a file that does not exist, so a missing
                // file shows the size of zero bytes.
                File file = new File(imgPath);
                initFileEvent(file, holder.mFileDetail);
                //根据文件后缀名选择图片
                int logoId = FileType.getResuorceIdByPath(imgPath);
                String size = TextUtil.getSizeSting(file.length());
                String name = file.getName();
                holder.mFileLogo.setBackgroundResource(logoId);
                holder.mFileName.setText(name);
                holder.mFileSize.setText(size);
            }

            //判断发送是否成功和失败
            initMessStatus(holder.mCustomFileProgressView, request);
        } else {
            holder.mTextContent.setVisibility(View.VISIBLE);
            holder.mImgContent.setVisibility(View.GONE);
            holder.mFileContent.setVisibility(View.GONE);
            SpannableString sp = new SpannableString(message.getContent());
            // The pattern matches bracketed tokens made of ASCII letters, digits or CJK
            // ideographs, such as "[smile]". Only results with a non-null desc are given an image.
            List<MatchBean> matchList = MatchUtils.matchDesc("\\[[0-9a-zA-Z\\u4e00-\\u9fa5]+\\]",
                    message.getContent(), InitEmojiUtils.mFaceMap);

            for (int i = 0; i < matchList.size(); i++) {
                MatchBean matchBean = matchList.get(i);
                if (matchBean.desc != null) {
                    // The emoji bitmap is decoded from resources on every bind of a text row.
                    Bitmap bitmap = BitmapFactory.decodeResource(
                            mContext.getResources(),
                            matchBean.drawable_id
                    );
                    if (bitmap != null) {
                        ImageSpan span = new ImageSpan(mContext, bitmap);
                        // Each ImageSpan covers start to end, so the image is drawn in place of
                        // the bracket token. EXCLUSIVE_EXCLUSIVE keeps text inserted at either
                        // edge out of the span.
                        sp.setSpan(span, matchBean.start, matchBean.end, Spannable
                                .SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            holder.mDescText.setText(sp);


            initMessStatus(holder.mCustomMsgProgressView, request);
        }

    }


    /**
     * A status of "1" shows success, "2" shows failure and null shows sending. Any other value
     * leaves the view as it was. The delay listener is attached in every case.
     */
    private void initMessStatus(CustomProgressView pb, messBean.ImccBean.RequestBean request) {
        if (request.getsendStatus() != null) {
            if (request.getsendStatus().equals("1")) {
                pb.SendMessageSuccess();
            } else if (request.getsendStatus().equals("2")) {
                pb.SendMessageFail();
            }
        } else {
            pb.SendMessageing();
        }

        initFailEvent(pb, request);
    }


    /**
     * setOnFailSendMessageListener
     */
    private FailSendMessageListener mFailSendMessageListener;

    public void setOnFailSendMessageListener(FailSendMessageListener failSendMessageListener) {
        mFailSendMessageListener = failSendMessageListener;
    }

    private DelaySendMessageListener mDelaySendMessageListener;

    public void setOnDelaySendMessageListenerr(DelaySendMessageListener delaySendMsgListener) {
        mDelaySendMessageListener = delaySendMsgListener;
    }


    public interface FailSendMessageListener {

        public void sendMessage(final int position, final String content, Dialog dialog, float
                progress);
    }


    public interface DelaySendMessageListener {
        public void onDelay();
    }

    /**
     * @param requestBean 内层数据
     * @param ivDetail    详细图片
     */
    private void initImageEvent(final messBean.ImccBean.RequestBean requestBean, ImageView
            ivDetail) {
        // Each click builds a new one-item list and stores it in the static DataTemp.mImageList
        // before starting the preview, so the list is set before the activity launches.
        ivDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<ImageBean> list = new ArrayList<>();
                ImageBean imgBean = null;
                list.clear();
                imgBean = new ImageBean();
                imgBean.path = requestBean.getimgPath();
                imgBean.imgPositionFlag = requestBean.getpositionFlag();

                list.add(imgBean);
                DataTemp.mImageList = list;
                Intent imgInt = new Intent(mContext, PreViewActivitiy.class);
                mContext.startActivity(imgInt);
            }
        });
    }

    private void initFileEvent(final File file, RelativeLayout fileDetail) {
        // The File captured at bind time is the one opened, so a rebind with another path replaces
        // the listener.
        fileDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //调取第三方来打开文件
                CallOtherOpenFile.openFile(mContext, file);
            }
        });
    }

    private void initFailEvent(final CustomProgressView failView, final messBean.ImccBean
            .RequestBean requestInfo) {
        // On a delay, the database row is marked "2" by msgID and the in-memory bean is marked to
        // match. notifyDataSetChanged then rebinds the rows, and initMessStatus shows the failure
        // from the bean.
        failView.setSendDelayListener(new CustomProgressView.SendDelayListener() {
            @Override
            public void delay() {
                //将DB的发送状态设置为失败，默认发送中
                DbMessTransUtils.UpdateUserSendStatus(requestInfo.getmsgID(), "2");
                requestInfo.setsendStatus("2");
                notifyDataSetChanged();
                failView.setFlag(true);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count always follows the live size of the shared list.
        return mData.size();
    }

    /**
     * 表情转义
     */
    public static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");

    /**
     * Takes the text after the last slash and drops its last four characters;
     * "res/drawable/smile.png" gives "smile". With no slash, lastIndexOf returns -1 and the cut
     * starts at 0. A name shorter than four characters makes subSequence throw.
     */
    private CharSequence fileBaseName(String inputStr) {
        int slashIndex = inputStr.lastIndexOf("/");
        return inputStr.subSequence(slashIndex + 1, inputStr.length() - 4);
    }

    /**
     * A trailing space is appended when the message is wrapped in brackets, but only for matching.
     * Replacements are applied to the original message, so the returned String has no added space.
     * Each face key found in mFaceMap is replaced by the base name of its string resource.
     */
    private String convertNormalStringToSpannableString(String message) {
        String hackTxt;
        if (message.startsWith("[") && message
                .endsWith("]")) {
            hackTxt = message + " ";
        } else {
            hackTxt = message;
        }
        Matcher matcher = EMOTION_URL.matcher(hackTxt);
        while (matcher.find()) {
            String face = matcher.group(0);
            if (InitEmojiUtils.mFaceMap.containsKey(face)) {
                String value = mContext.getResources().getString(InitEmojiUtils.mFaceMap.get(face));
                CharSequence emotion = fileBaseName(value);
                message = message.replace(face, emotion);
            }
        }
        return message;
    }

    /**
     * Removes the row with an item-removed notification, which animates only that row. An index
     * out of range throws.
     */
    public void removePositionView(int position) {
        mData.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Removes the row and rebinds every item, with no removal animation.
     */
    public void removePositionItem(int position) {
        mData.remove(position);
        notifyDataSetChanged();
    }

    private int scrollStatus;

    /**
     * Only stores the scroll state; the idle branch takes no action.
     */
    public void setScollStatus(int status) {
        this.scrollStatus = status;
        if (scrollStatus == RecyclerView.SCROLL_STATE_IDLE) {
        }
    }


    /**
     * Returns 0 when either bean or either datetime is missing; otherwise it returns curr - pre -
     * 180000. For example, 500000 and 200000 give 120000, so the time header is shown.
     */
    public long recordTime(messBean.ImccBean.RequestBean.MessageBean currBean,
                           messBean.ImccBean.RequestBean.MessageBean preBean) {
        long diffValue = 0;
        long timeSpan = 180000;
        if (currBean == null || preBean == null) {
            return diffValue;
        }
        String currTime = currBean.getDatetime();
        String preTime = preBean.getDatetime();
        if ((currTime == null || TextUtils.isEmpty(currTime))
                || (preTime == null || TextUtils.isEmpty(preTime))) {
            return diffValue;
        }
        long curr = Long.valueOf(currTime);
        long pre = Long.valueOf(preTime);
        diffValue = curr - pre - timeSpan;
        return diffValue;
    }

    private static Gson gson = new Gson();
    private static final String TAG = "SessionDetailAdapter";


    /**
     * One holder class serves both view types, so the left and the right layout must each define
     * every id looked up here for binding to work.
     */
    public class SessionViewHolder extends RecyclerView.ViewHolder {

        TextView mItemTime;
        RelativeLayout mTextContent;
        RelativeLayout mImgContent;
        RelativeLayout mFileContent;

        GifTextView mDescText;   //文本内容


        CustomProgressView mCustomImgProgressView;
        CustomProgressView mCustomMsgProgressView;
        CustomProgressView mCustomFileProgressView;

        ImageView mLogoText;  //头像
        ImageView mImgHead;
        ImageView mFileHead;

        ImageView mIvDetail; //主题图片

        RelativeLayout mFileDetail;
        ImageView mFileLogo;
        TextView mFileName;
        TextView mFileSize;


        public SessionViewHolder(View v) {
            super(v);
            mItemTime = (TextView) v.findViewById(R.id.type_session_text_time);

            mTextContent = (RelativeLayout) v.findViewById(R.id.type_session_text_content);
            mDescText = (GifTextView) v.findViewById(R.id.type_session_text_gif_desc);
            mLogoText = (ImageView) v.findViewById(R.id.type_session_text_head);

            mImgContent = (RelativeLayout) v.findViewById(R.id.type_session_img_content);
            mImgHead = (ImageView) v.findViewById(R.id.type_session_img_head);
            mCustomMsgProgressView = (CustomProgressView) v.findViewById(R.id
                    .type_session_text_item_custom_progress);
            mCustomImgProgressView = (CustomProgressView) v.findViewById(R.id
                    .type_session_img_custom_progress);

            mIvDetail = (ImageView) v.findViewById(R.id.type_session_detail_iV);

            mFileContent = (RelativeLayout) v.findViewById(R.id.type_session_file_content);
            mFileDetail = (RelativeLayout) v.findViewById(R.id.type_session_detail_file_vv);
            mFileHead = (ImageView) v.findViewById(R.id.type_session_file_head);
            mCustomFileProgressView = (CustomProgressView) v.findViewById(R.id
                    .type_session_file_custom_progress);
            mFileLogo = (ImageView) v.findViewById(R.id.type_session_detail_file_logo_iv);
            mFileName = (TextView) v.findViewById(R.id.type_session_detail_file_name_tv);
            mFileSize = (TextView) v.findViewById(R.id.type_session_detail_file_size_tv);

        }
    }

    private static int mOnClickPosition = -1;

}
