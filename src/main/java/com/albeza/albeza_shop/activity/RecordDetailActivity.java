/*
 * Shows the details of one record using only values passed in the activity's bundle. initView
 * picks the header image from the title and then either settle_type or pay_method. It sets a
 * default fee line that setDiscount and setRechargeFee may then replace, formats the amount, and
 * adds one KeyValueView row per entry of the keyDatas list, looking each value up in the datas
 * map. The ticket button is shown only for pay_method "1" outside the "到账详情" branch, and clicking
 * it forwards the same bundle to TicketActivity.
 */
package com.albeza.albeza_shop.activity;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albeza.albeza_shop.R;
import com.albeza.albeza_shop.application.BaseActivity;
import com.albeza.albeza_shop.utils.CardTools;
import com.albeza.albeza_shop.utils.MathUtil;
import com.albeza.albeza_shop.view.KeyValueView;
import com.albeza.shop_library.view.TitleBar;

import java.util.HashMap;
import java.util.List;

public class RecordDetailActivity extends BaseActivity {
    private TitleBar titleBar;
    private ImageView iv_head;
    private TextView tv_money;
    private TextView tv_fee;
    private Button btn_getTicket;
    LinearLayout layout_content;
    Resources resource;
    ColorStateList csl;
    String strStatus;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_record_detail;
    }

    @Override
    protected void initView() {
        resource = this.getBaseContext().getResources();
        titleBar = (TitleBar) getViewById(R.id.title_bar);
        iv_head = (ImageView) getViewById(R.id.iv_head);
        tv_money = (TextView) getViewById(R.id.tv_money);
        tv_fee = (TextView) getViewById(R.id.tv_fee);
        btn_getTicket = (Button) getViewById(R.id.btn_get_ticket);
        layout_content = (LinearLayout) getViewById(R.id.record_detail_content);
        // The default fee text is set before the helper calls below, which overwrite it only when
        // their fee is non-zero, so this line must stay first.
        tv_fee.setText("手续费：" + bundle.getString("merchant_fee"));
        tv_fee.setTextColor(getResColor(R.color.discount_text_color));
        String title = bundle.getString("title");
        titleBar.setTitleText(title);
        // Only an exact match of this title takes the settlement branch; any other title,
        // including null, goes to the payment branch.
        if ("到账详情".equals(title)) {
            String settleType = bundle.getString("settle_type");
            if ("1".equals(settleType)) {
                iv_head.setImageResource(R.drawable.t0_big_img);
                // Only settle_type "1" can show the incentive-fund discount text; the other
                // settlement types keep the plain fee line.
                setDiscount();
            } else if ("2".equals(settleType)) {//提现
                iv_head.setImageResource(R.drawable.tx_big_img);
            } else {//默认为T1
                iv_head.setImageResource(R.drawable.t1_big_img);
            }

            // Every settlement record hides the ticket button.
            btn_getTicket.setVisibility(View.GONE);
        } else {
            // A pay_method outside "1" to "4" sets neither the image nor the button, leaving both
            // as the layout defines them.
            String payMethod = bundle.getString("pay_method");
            if ("3".equals(payMethod)) {
                iv_head.setImageResource(R.drawable.weixin_big_img);
                btn_getTicket.setVisibility(View.GONE);
            } else if ("1".equals(payMethod)) {
                iv_head.setImageResource(R.drawable.shuaka_big_img);
                btn_getTicket.setVisibility(View.VISIBLE);
            } else if ("4".equals(payMethod)) {
                iv_head.setImageResource(R.drawable.quick_img);
                btn_getTicket.setVisibility(View.GONE);
            } else if ("2".equals(payMethod)) {
                iv_head.setImageResource(R.drawable.alipay_120x120_icon);
                btn_getTicket.setVisibility(View.GONE);
            }

            setDiscount();
            // Runs after setDiscount, so when both fees are non-zero the points-deduction text
            // replaces the discount text and the colour changes too.
            setRechargeFee();
        }

        tv_money.setText("¥ " + MathUtil.twoNumber(bundle.getString("money")));
        HashMap<String, String> datas = (HashMap<String, String>) bundle.getSerializable("datas");
        List<String> keyDatas = (List<String>) bundle.getSerializable("keyDatas");


        // Rows appear in keyDatas order; each key is also the lookup key into datas, and only the
        // "结算卡号" value is passed through CardTools.hideCardNumWithStar before display.
        int keySize = keyDatas.size();
        for (int i = 0; i < keySize; i++) {
            KeyValueView keyValueView = new KeyValueView(mContext);
            keyValueView.setTextKey(keyDatas.get(i));
            if ("结算卡号".equals(keyDatas.get(i))) {
                keyValueView.setTextValue(CardTools.hideCardNumWithStar(datas.get(keyDatas.get(i))));
            } else {
                keyValueView.setTextValue(datas.get(keyDatas.get(i)));
            }
            layout_content.addView(keyValueView);
        }
    }

    /**
     * Rewrites the fee line only when verification_fee is non-empty and parses to a non-zero
     * number, e.g. "0.50" shows the text but "0" or "0.00" leaves it as set. A non-numeric value
     * makes Double.valueOf throw NumberFormatException.
     */
    public void setDiscount() {
        String verification_fee = bundle.getString("verification_fee");
        if (!TextUtils.isEmpty(verification_fee) && Double.valueOf(verification_fee) != 0) {
            tv_fee.setText("原手续费：" + bundle.getString("merchant_fee") + "元，鼓励金抵扣手续费" + verification_fee + "元");
        }
    }

    /**
     * Uses the same non-empty and non-zero test as setDiscount, but on deduction_fee. When it
     * passes, it also switches the fee colour from the discount colour set in initView.
     */
    private void setRechargeFee() {
        String actual_fee = bundle.getString("actual_fee");
        String deduction_fee = bundle.getString("deduction_fee");
        if (!TextUtils.isEmpty(deduction_fee) && Double.valueOf(deduction_fee) != 0) {
            tv_fee.setText("原手续费：" + bundle.getString("merchant_fee") + "元，积分抵扣" + deduction_fee + "元，实际" + actual_fee + "元");
            tv_fee.setTextColor(getResColor(R.color.recharge_fee_text_color));
        }
    }

    @Override
    protected void eventOnClick() {
        btn_getTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The incoming bundle is passed on unchanged, so TicketActivity receives every key
                // this screen read.
                goActivity(TicketActivity.class, bundle);
            }
        });
    }

}
