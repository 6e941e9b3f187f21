/*
 * Title bar inflated from a layout with left, centre and right text views. The centre text is read
 * from the android:text attribute on the XML tag. The left view calls the listener that was set
 * or, with none set, finishes the host activity; the right view does nothing until a listener is
 * set. Both listeners are read at click time, so they can be set or replaced at any point after
 * construction.
 */
package com.albeza.shop_library.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albeza.albeza_shop.R;

/**
 * 标题栏：左边返回，中间标题（布局里的 android:text），右边文字按钮
 */
public class TitleBar extends LinearLayout {
    private TextView tv_left, tv_center, tv_right;
    private LeftBtnOnClickListener leftListener;
    private RightBtnOnClickListener rightListener;

    public interface LeftBtnOnClickListener {
        void onClick(View view);
    }

    public interface RightBtnOnClickListener {
        void onClick(View view);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_title_bar, this);
        tv_left = (TextView) findViewById(R.id.tv_title_left);
        tv_center = (TextView) findViewById(R.id.tv_title_center);
        tv_right = (TextView) findViewById(R.id.tv_title_right);
        // Reads android:text from the tag's attributes. If the attribute is absent, getText gives
        // null and the centre starts empty. recycle must come after the read.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        tv_center.setText(a.getText(0));
        a.recycle();
        tv_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default back action needs the context to be an Activity, or the cast throws.
                if (leftListener != null) {
                    leftListener.onClick(v);
                } else {
                    ((Activity) getContext()).finish();
                }
            }
        });
        tv_right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rightListener != null) {
                    rightListener.onClick(v);
                }
            }
        });
    }

    public void setTitleText(String text) {
        tv_center.setText(text);
    }

    public String getCenterText() {
        return tv_center.getText().toString();
    }

    public void setShowRight(int visibility) {
        tv_right.setVisibility(visibility);
    }

    /**
     * Setting the text also makes the view visible, so setShowRight is needed only to hide it or
     * toggle it.
     */
    public void setRightText(String text) {
        tv_right.setText(text);
        tv_right.setVisibility(VISIBLE);
    }

    public void setLeftBtnOnClickListener(LeftBtnOnClickListener listener) {
        leftListener = listener;
    }

    public void setRightBtnOnClickListener(RightBtnOnClickListener listener) {
        rightListener = listener;
    }
}
