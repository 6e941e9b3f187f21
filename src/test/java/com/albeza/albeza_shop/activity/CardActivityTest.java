package com.albeza.albeza_shop.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.albeza.albeza_shop.R;
import com.albeza.albeza_shop.app.MyApplication;
import com.albeza.albeza_shop.model.UserData;
import com.albeza.shop_library.dialog.CustomDialog;
import com.jaltevo.pos.RequestPos;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Properties;
import java.util.Random;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class CardActivityTest {
	private static String phone, merchantNo;
	private ShopServer server;
	private final Properties reader = new Properties();

	@Before
	public void setUp() throws Exception {
		server = ShopServer.shared();
		if (merchantNo == null) {
			phone = "139" + (10000000 + new Random().nextInt(90000000));
			post("captcha/get", "mobile=" + phone + "&type=100010");
			String ticket = new JSONObject(post("captcha/check", "mobile=" + phone + "&type=100010&code=" + server.captcha(phone, "100010"))).getString("body");
			post("user/setPwd", "mobile=" + phone + "&code=" + ticket + "&password=abc123");
			merchantNo = new JSONObject(post("user/login", "mobile=" + phone + "&password=abc123")).getJSONObject("body").getString("entity_id");
		}
		UserData.getInstance().setPhone(phone);
		UserData.getInstance().setMerchantNo(merchantNo);
		reader.load(new FileInputStream("stubs/itron/reader.properties"));
		MyApplication.getInstance().getPayMangerUtil().getPayManger();
		RequestPos.getControllerInstance(RuntimeEnvironment.getApplication()).requestOpenDevice(0, reader.getProperty("terminal.mac"), 0);
	}

	private String post(String path, String form) throws Exception {
		RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), form);
		return new OkHttpClient().newCall(new Request.Builder().url(server.url() + path).post(body).build()).execute().body().string();
	}

	private static CardActivity open(String... extras) throws Exception {
		Intent intent = new Intent();
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		CardActivity a = Robolectric.buildActivity(CardActivity.class, intent).setup().get();
		awaitServer();
		return a;
	}

	/** Lets the stand-in answer until the progress dialog is gone. */
	private static void awaitServer() throws Exception {
		for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private static void tap(Activity a, String keys) throws Exception {
		for (char c : keys.toCharArray()) {
			String name = c == '.' ? "point" : c == '<' ? "delete" : c == '=' ? "pay" : String.valueOf(c);
			a.findViewById(a.getResources().getIdentifier("numpad_" + name, "id", a.getPackageName())).performClick();
		}
		awaitServer();
	}

	private static Intent next(Activity a, Class<?> screen) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	private static View item(Activity a, int position) {
		RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler_view);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.tv_title_center)).getText().toString();
	}

	@Test
	public void swipePayCreatesOrderAndBillNo() throws Exception {
		CardActivity a = open("settleMent", "3");
		tap(a, "12.5");
		assertEquals("¥12.5", ((TextView) a.findViewById(R.id.et_money)).getText().toString());
		a.findViewById(R.id.tv_title_right).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CustomDialog && dialog.isShowing());
		dialog.findViewById(R.id.btn_know).performClick();
		assertFalse(dialog.isShowing());
		item(a, 2).performClick();
		tap(a, "=");
		Intent swipe = next(a, SwipeHintActivity.class);
		assertEquals("12.50", swipe.getStringExtra("amount"));
		assertTrue(swipe.getStringExtra("orderId").startsWith("SO"));
		assertEquals(phone, swipe.getStringExtra("accountName"));
		assertEquals(phone, swipe.getStringExtra("mobile"));
		assertEquals(merchantNo, swipe.getStringExtra("merchantName"));
		assertFalse(swipe.getStringExtra("billno").isEmpty());
		assertEquals("1", swipe.getStringExtra("receiveType"));
		assertEquals("5812", swipe.getStringExtra("acqMerchantType"));
		assertEquals(reader.getProperty("terminal.ksn"), swipe.getStringExtra("deviceName"));
	}

	@Test
	public void quickPayHandsAmountOn() throws Exception {
		CardActivity a = open("intent_flag", "3", "settleMent", "1");
		assertEquals(View.GONE, a.findViewById(R.id.ll_merchant_category).getVisibility());
		tap(a, "7=");
		assertEquals("7.00", next(a, QuickPay1Activity.class).getStringExtra("amount"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void activationsPayFrozenMoney() throws Exception {
		CardActivity send = open("intent_flag", "connect_happy_send", "settleMent", "2", "frozen_money", "99");
		assertEquals("¥99", ((TextView) send.findViewById(R.id.et_money)).getText().toString());
		send.findViewById(R.id.btn_swipe).performClick();
		awaitServer();
		Intent swipe = next(send, SwipeHintActivity.class);
		assertEquals("99.00", swipe.getStringExtra("amount"));
		assertEquals("1", swipe.getStringExtra("receiveType"));
		CardActivity returns = open("intent_flag", "connect_happy_returns", "settleMent", "1", "frozen_money", "199");
		assertEquals(View.VISIBLE, returns.findViewById(R.id.ll_merchant_category).getVisibility());
		returns.findViewById(R.id.btn_swipe).performClick();
		awaitServer();
		swipe = next(returns, SwipeHintActivity.class);
		assertEquals("199.00", swipe.getStringExtra("amount"));
		assertEquals("0", swipe.getStringExtra("receiveType"));
		assertNull(swipe.getStringExtra("acqMerchantType"));
	}

	@Test
	public void emptyOrInvalidAmountIsRefused() throws Exception {
		CardActivity a = open("settleMent", "1");
		for (String keys : new String[]{"=", ".=", "<0=", "<0.00=", "<<<<1.234="}) {
			ShadowToast.reset();
			tap(a, keys);
			assertEquals(keys, "请输入正确金额", ShadowToast.getTextOfLatestToast());
		}
		assertEquals("¥1.234", ((TextView) a.findViewById(R.id.et_money)).getText().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
