/*
 * Title-less dialog whose root is a vertical LinearLayout holding one full-width container.
 * setView empties that container before adding the given view, so each call replaces the previous
 * content. getMessageGroup exposes the container so callers can add views to it directly.
 */
package com.albeza.shop_library.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

/**
 * 内容由 setView 给出的对话框
 */
public class CustomDialog extends Dialog {
    private LinearLayout messageGroup;

    public CustomDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        messageGroup = new LinearLayout(context);
        root.addView(messageGroup, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    public void setView(View view) {
        messageGroup.removeAllViews();
        messageGroup.addView(view);
    }

    public LinearLayout getMessageGroup() {
        return messageGroup;
    }
}
