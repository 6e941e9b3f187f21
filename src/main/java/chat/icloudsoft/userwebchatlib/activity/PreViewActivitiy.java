/*
 * Shows every image in DataTemp.mImageList, in list order, as a vertical column of ImageViews
 * inside a ScrollView, with Picasso loading each one from its local path.
 */
package chat.icloudsoft.userwebchatlib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import chat.icloudsoft.userwebchatlib.bean.ImageBean;
import chat.icloudsoft.userwebchatlib.utils.DataTemp;

import com.squareup.picasso.Picasso;

/**
 * 预览 DataTemp.mImageList 中的图片
 */
public class PreViewActivitiy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The list is read only here in onCreate, so callers fill DataTemp.mImageList before
        // starting the activity; later changes do not show.
        for (ImageBean bean : DataTemp.mImageList) {
            ImageView iv = new ImageView(this);
            // adjustViewBounds lets each image keep its aspect ratio at the column's width.
            iv.setAdjustViewBounds(true);
            Picasso.with(this).load("file://" + bean.path).into(iv);
            layout.addView(iv);
        }
        scrollView.addView(layout);
        setContentView(scrollView);
    }
}
