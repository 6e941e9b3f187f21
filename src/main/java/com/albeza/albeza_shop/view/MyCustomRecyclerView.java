/*
 * Subclasses RecyclerView with only the code and XML-inflation constructors, each passed straight
 * to the parent, so it adds no behaviour of its own.
 */
package com.albeza.albeza_shop.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class MyCustomRecyclerView extends RecyclerView {

    public MyCustomRecyclerView(Context context) {
        super(context);
    }

    public MyCustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
