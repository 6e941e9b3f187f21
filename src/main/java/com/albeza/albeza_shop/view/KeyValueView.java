/*
 * Builds one horizontal row from two TextViews created in code. The key keeps its natural width on
 * the left. The value takes all the remaining width, because its width is 0 with weight 1, and its
 * text is pushed to the end edge.
 */
package com.albeza.albeza_shop.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 一行：左边名称，右边内容
 */
public class KeyValueView extends LinearLayout {
    private TextView tv_key, tv_value;

    public KeyValueView(Context context) {
        super(context);
        tv_key = new TextView(context);
        tv_value = new TextView(context);
        tv_value.setGravity(Gravity.END);
        addView(tv_key);
        addView(tv_value, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setTextKey(String key) {
        tv_key.setText(key);
    }

    public void setTextValue(String value) {
        tv_value.setText(value);
    }
}
