package com.albeza.albeza_shop.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.albeza.albeza_shop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class RecordDetailActivityTest {

	private RecordDetailActivity open(String title, String... extras) {
		Bundle b = new Bundle();
		b.putString("title", title);
		b.putString("money", "100");
		b.putString("merchant_fee", "0.60");
		for (int i = 0; i < extras.length; i += 2) {
			b.putString(extras[i], extras[i + 1]);
		}
		HashMap<String, String> datas = new HashMap<>();
		datas.put("结算卡号", "6222021001122334455");
		datas.put("交易时间", "2026-12-17 10:00");
		b.putSerializable("datas", datas);
		b.putSerializable("keyDatas", new ArrayList<>(Arrays.asList("结算卡号", "交易时间", "备注")));
		return Robolectric.buildActivity(RecordDetailActivity.class, new Intent().putExtras(b)).setup().get();
	}

	private static String text(RecordDetailActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void assertHead(int drawable, boolean ticket, RecordDetailActivity a) {
		assertEquals(drawable, shadowOf(((ImageView) a.findViewById(R.id.iv_head)).getDrawable()).getCreatedFromResId());
		assertEquals(ticket, a.findViewById(R.id.btn_get_ticket).getVisibility() == View.VISIBLE);
	}

	@Test
	public void cardPaymentShowsRowsAndOpensTicket() {
		RecordDetailActivity a = open("收款详情", "pay_method", "1");
		assertHead(R.drawable.shuaka_big_img, true, a);
		assertEquals("¥ 100.00", text(a, R.id.tv_money));
		assertEquals("手续费：0.60", text(a, R.id.tv_fee));
		ViewGroup rows = (ViewGroup) a.findViewById(R.id.record_detail_content);
		String[] shown = {"结算卡号", "622202*********4455", "交易时间", "2026-12-17 10:00", "备注", ""};
		for (int i = 0; i < shown.length; i++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(i / 2);
			assertEquals(shown[i], ((TextView) row.getChildAt(i % 2)).getText().toString());
		}
		a.findViewById(R.id.btn_get_ticket).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(TicketActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1", next.getStringExtra("pay_method"));
		assertEquals("100", next.getStringExtra("money"));
	}

	@Test
	public void iconPerPayMethodAndSettleType() {
		assertHead(R.drawable.alipay_120x120_icon, false, open("收款详情", "pay_method", "2"));
		assertHead(R.drawable.weixin_big_img, false, open("收款详情", "pay_method", "3"));
		assertHead(R.drawable.quick_img, false, open("收款详情", "pay_method", "4"));
		assertHead(R.drawable.t0_big_img, false, open("到账详情", "settle_type", "1"));
		assertHead(R.drawable.tx_big_img, false, open("到账详情", "settle_type", "2"));
		assertHead(R.drawable.t1_big_img, false, open("到账详情"));
	}

	@Test
	public void feeLineRules() {
		String incentive = "原手续费：0.60元，鼓励金抵扣手续费0.60元";
		assertEquals(incentive, text(open("到账详情", "settle_type", "1", "verification_fee", "0.60"), R.id.tv_fee));
		assertEquals("手续费：0.60", text(open("到账详情", "settle_type", "1", "verification_fee", "0.00"), R.id.tv_fee));
		assertEquals("手续费：0.60", text(open("到账详情", "settle_type", "2", "verification_fee", "0.60"), R.id.tv_fee));
		assertEquals(incentive, text(open("收款详情", "pay_method", "3", "verification_fee", "0.60", "deduction_fee", "0"), R.id.tv_fee));
		RecordDetailActivity a = open("收款详情", "pay_method", "3", "verification_fee", "0.60", "deduction_fee", "0.20", "actual_fee", "0.40");
		TextView fee = (TextView) a.findViewById(R.id.tv_fee);
		assertEquals("原手续费：0.60元，积分抵扣0.20元，实际0.40元", fee.getText().toString());
		assertEquals(a.getResources().getColor(R.color.recharge_fee_text_color), fee.getCurrentTextColor());
	}
}
