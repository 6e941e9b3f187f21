/*
 * Amount keypad inflated from a layout. Every digit, point and delete key is routed to onClick,
 * which rebuilds the amount held as text after a one-character prefix in the TextView given by
 * setTextView. The pay button's label and listener come from the caller. setTextView must be
 * called before any key is pressed, since onClick reads the field without a null check.
 */
package com.albeza.albeza_shop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albeza.albeza_shop.R;

/**
 * 金额键盘：数字、小数点、删除和收款按钮，金额带"¥"写入 setTextView 给的 TextView
 */
public class Numpad extends LinearLayout implements View.OnClickListener {
    private static final int[] KEYS = {R.id.numpad_0, R.id.numpad_1, R.id.numpad_2, R.id.numpad_3, R.id.numpad_4,
            R.id.numpad_5, R.id.numpad_6, R.id.numpad_7, R.id.numpad_8, R.id.numpad_9, R.id.numpad_point, R.id.numpad_delete};
    private TextView textView;
    private Button btn_pay;

    public Numpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_numpad, this, true);
        for (int id : KEYS) {
            findViewById(id).setOnClickListener(this);
        }
        btn_pay = (Button) findViewById(R.id.numpad_pay);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setPayBtnText(String text) {
        btn_pay.setText(text);
    }

    public void setPayCardListener(OnClickListener listener) {
        btn_pay.setOnClickListener(listener);
    }

    @Override
    public void onClick(View v) {
        // The first character is the ¥ prefix and is stripped, so text of length 0 or 1 counts as
        // an empty amount.
        String money = textView.getText().length() > 1 ? textView.getText().toString().substring(1) : "";
        // Delete drops the last character; an empty amount stays empty.
        if (v.getId() == R.id.numpad_delete) {
            money = money.length() > 0 ? money.substring(0, money.length() - 1) : money;
        } else if (v.getId() == R.id.numpad_point && money.isEmpty()) {
            // A point pressed on an empty amount starts it as "0.", so pressing point and then 5
            // shows ¥0.5.
            money = "0.";
        } else if (v.getId() != R.id.numpad_point || !money.contains(".")) {
            // A second point is ignored because of the contains check. Digits append the button's
            // own label, so ¥12 followed by 3 becomes ¥123.
            money += ((Button) v).getText();
        }
        // An amount emptied by delete clears the TextView instead of leaving a bare ¥.
        textView.setText(money.length() > 0 ? "¥" + money : "");
    }
}
