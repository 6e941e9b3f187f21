/*
 * Shows three attachment actions and turns two of them into a scaled JPEG on disk that is handed
 * to a listener. A gallery or camera click first runs init, which creates an empty, uniquely named
 * file in the image folder and keeps it in the shared file field. onActivityResult then scales the
 * chosen or captured image into that same file and passes it to the matching listener. The third
 * action only opens FileActivity. initEvent reads the views set in onCreateView, so it runs from
 * onActivityCreated, after the view exists.
 */
package chat.icloudsoft.userwebchatlib.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import chat.icloudsoft.userwebchatlib.R;
import chat.icloudsoft.userwebchatlib.file.activity.FileActivity;
import chat.icloudsoft.userwebchatlib.utils.Constant;
import chat.icloudsoft.userwebchatlib.utils.LogUtil;
import chat.icloudsoft.userwebchatlib.utils.ScaleBitmapUtil;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class AttachmentOneFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "AttachmentOneFragment";
    private ChoosePictureListener mChoosePicListener;
    private TakePictureListener mTakePicListener;
    TextView mTvGallery;
    TextView mTvPic;
    private TextView mTvFile;
    private String savePath;
    File file;
    View rootView;
    private Bitmap photo;

    // 拍照
    protected static final int TAKE_PHOTO = 111110;
    // 从相册中选择
    protected static final int CHOOSE_PHOTO = 111111;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = View.inflate(getActivity(), R.layout.attachment_one_view_pager_layout, null);
        mTvGallery = (TextView) rootView.findViewById(R.id.session_detail_attache_gallery_tv);
        mTvPic = (TextView) rootView.findViewById(R.id.session_detail_attache_pic_tv);
        mTvFile = (TextView) rootView.findViewById(R.id.session_detail_attache_file_tv);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initEvent();
    }

    /**
     * Picks the external storage folder when its state is "mounted" and the app files folder
     * otherwise, and creates the folder if needed. It then sets file to a new name made from a
     * random UUID, so every click gets its own target. If createNewFile throws, the error is only
     * printed and file still points at that path; onActivityResult acts only if the file exists by
     * then.
     */
    private void init() {
        //判断是否有sd卡
        if (Environment.getExternalStorageState().equals("mounted")) {
            // 创建File对象，用于存储拍照后的图片
            savePath = Environment.getExternalStorageDirectory() + Constant.SaveImgPath;
        } else {
            savePath = getActivity().getFilesDir() + Constant.SaveImgPath;
        }
        File filePath = new File(savePath);
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
        file = new File(savePath, UUID.randomUUID().toString() + ".jpg");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void initEvent() {
        mTvGallery.setOnClickListener(this);
        mTvPic.setOnClickListener(this);
        mTvFile.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result, or one that arrives before init has set file, is ignored;
        // getActivity().RESULT_OK is the static Activity.RESULT_OK.
        if (resultCode == getActivity().RESULT_OK && file != null && file.exists()) {
            if (requestCode == TAKE_PHOTO) {
                // 拍照
                photo = null;
                photo = ScaleBitmapUtil.getSmallBitmap(file.getPath());
                try {
                    // The name is cut off the absolute path to keep the folder with its trailing
                    // slash: for /a/b/x.jpg (10 chars) and x.jpg (5), substring(0, 5) gives /a/b/.
                    // The full-size capture is deleted and the scaled bitmap is saved under the
                    // same name there, so file ends up naming the scaled copy.
                    String imgName = file.getName();
                    // 获取到了图的路径
                    String imgPath = file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - imgName.length());
                    file.delete();
                    ScaleBitmapUtil.saveFile(photo, imgName,imgPath);
                    // Runs only when the scaled copy was saved; there is no null check, so the
                    // listener must be set first.
                    mTakePicListener.PicSuccess(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == CHOOSE_PHOTO) {
                // 选取相册
                try {
                    photo = null;
                    // If data is null this throws, and the catch below only prints it, so the
                    // listener is not called.
                    Uri selectedImageUri = data.getData();
                    String picPath = ScaleBitmapUtil.getRealFilePath(getActivity(), selectedImageUri);
                    photo = ScaleBitmapUtil.getSmallBitmap(picPath);
                    // The scaled copy goes into the file made by init, not back to the picked
                    // image's path.
                    ScaleBitmapUtil.saveFile(photo, file);
                    mChoosePicListener.PicSuccess(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.session_detail_attache_gallery_tv) {
            init();
            // 启动相册打开文件
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // 取得相片后返回本画面
            startActivityForResult(intent, CHOOSE_PHOTO);
        }
        if (v.getId() == R.id.session_detail_attache_pic_tv) {
            init();
            LogUtil.showLogI(TAG, "路径：" + file.getAbsolutePath() + "文件是否存在" + file.exists());
            // 启动照相
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 指定调用相机拍照后照片的储存路径
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            // The camera writes straight into the file from init through EXTRA_OUTPUT, which is
            // why the TAKE_PHOTO branch reads file rather than the returned intent.
            startActivityForResult(intent, TAKE_PHOTO);
        }
        // Only this action uses startActivity, so no result for it comes back to onActivityResult.
        if (v.getId() == R.id.session_detail_attache_file_tv) {
            Intent intent = new Intent(getActivity(), FileActivity.class);
            startActivity(intent);

        }

    }

    /**
     * Both listeners are plain fields. Set them before the picker or camera returns, since
     * onActivityResult calls them directly.
     */
    public void setOnTakePictureListener(TakePictureListener listener) {
        this.mTakePicListener = listener;
    }

    public void setOnChoosePictureListener(ChoosePictureListener listener) {
        this.mChoosePicListener = listener;
    }

    public interface TakePictureListener {
        public void PicSuccess(File file);
    }

    public interface ChoosePictureListener {
        public void PicSuccess(File file);
    }
}
