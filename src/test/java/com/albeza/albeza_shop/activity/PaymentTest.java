/*
 * Checks the payment screens under Robolectric: CardActivity's keypad, settlement modes and
 * merchant-category list, and RecordDetailActivity's icon, fee line and detail rows. Setup
 * registers one merchant over HTTP against the shared ShopServer, once for the class because the
 * ids are static. It also points the app at the reader described by a properties file. Helpers
 * open screens and press buttons, then wait while a progress dialog is showing. next reads the
 * started intent and joins the chosen extras with spaces, so a test compares a single string.
 */
package com.albeza.albeza_shop.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.albeza.albeza_shop.R;
import com.albeza.albeza_shop.model.UserData;
import com.squareup.okhttp.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	/**
	 * Static, so registration happens only once across the tests of this class.
	 */
	private static String phone, merchantNo;
	private final Properties reader = new Properties();
	private ShopServer server;

	/** The app opens the reader whose MAC is the setting albeza.reader.mac. */
	@Before
	public void setUp() throws Exception {
		server = ShopServer.shared();
		if (merchantNo == null) {
			// Built from nanoTime, so each run registers a number not used before.
			phone = "139" + System.nanoTime() % 100000000;
			post("captcha/get", "type=100010");
			// Exchanges the code the server issued for a ticket, which setPwd then takes as its
			// code.
			String ticket = post("captcha/check", "type=100010&code=" + server.captcha(phone, "100010")).getString("body");
			post("user/setPwd", "code=" + ticket + "&password=abc123");
			// The login response's entity_id becomes the merchant number used by every test.
			merchantNo = post("user/login", "password=abc123").getJSONObject("body").getString("entity_id");
		}
		UserData.getInstance().setPhone(phone);
		UserData.getInstance().setMerchantNo(merchantNo);
		// Falls back to stubs/itron/reader.properties when itron.reader.file is unset.
		reader.load(new FileInputStream(System.getProperty("itron.reader.file", "stubs/itron/reader.properties")));
		System.setProperty("albeza.reader.mac", reader.getProperty("terminal.mac"));
	}

	private JSONObject post(String path, String form) throws Exception {
		// Every form is prefixed with this merchant's mobile, and the response body is parsed as
		// JSON.
		RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), "mobile=" + phone + "&" + form);
		return new JSONObject(new OkHttpClient().newCall(new Request.Builder().url(server.url() + path).post(body).build()).execute().body().string());
	}

	private static <T extends Activity> T open(Class<T> screen, String... extras) throws Exception {
		Intent intent = new Intent();
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		// RecordDetailActivity needs money, fee and a detail map. keyDatas orders the rows and may
		// name a key missing from datas, such as 备注.
		if (screen == RecordDetailActivity.class) {
			HashMap<String, String> datas = new HashMap<>();
			datas.put("结算卡号", "6222021001122334455");
			intent.putExtra("money", "100").putExtra("merchant_fee", "0.60").putExtra("datas", datas)
					.putExtra("keyDatas", (java.io.Serializable) Arrays.asList("备注", "结算卡号"));
		}
		T a = Robolectric.buildActivity(screen, intent).setup().get();
		awaitServer();
		return a;
	}

	private static void awaitServer() throws Exception {
		// Up to 300 rounds while any ProgressDialog is showing, advancing the looper clock 20 ms
		// each round so delayed posts fire; with no dialog shown it returns at once.
		for (int i = 0; i < 300 && ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Digits, '.', '<' delete, '=' pay. */
	private static void tap(Activity a, String keys) throws Exception {
		for (char c : keys.toCharArray()) {
			// Ids are resolved by name at run time; for example '5' looks up numpad_5 in the
			// activity's package.
			String name = c == '.' ? "point" : c == '<' ? "delete" : c == '=' ? "pay" : String.valueOf(c);
			a.findViewById(a.getResources().getIdentifier("numpad_" + name, "id", a.getPackageName())).performClick();
		}
		awaitServer();
	}

	private static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		awaitServer();
	}

	private static String next(Activity a, Class<?> screen, String... keys) {
		// Consumes the started intent. A missing extra appears as "null" in the joined string, as
		// the returns case expects.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			sb.append(next.getStringExtra(key)).append(' ');
		}
		return sb.toString().trim();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static View item(Activity a, int position) {
		// Idles 100 ms first so the RecyclerView has a laid-out holder at that position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return ((RecyclerView) a.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(position).itemView;
	}

	@Test
	public void swipePayCreatesOrderAndBillNo() throws Exception {
		CardActivity a = open(CardActivity.class, "settleMent", "3");
		// 12.5 becomes amount 12.50. Choosing category item 2 after the title dialog is dismissed
		// yields acqMerchantType 5812.
		tap(a, "12.5");
		click(a, R.id.tv_title_right);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_know).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		item(a, 2).performClick();
		tap(a, "=");
		// orderId and billno come from the server, so only their shape is checked.
		assertTrue(next(a, SwipeHintActivity.class, "amount", "receiveType", "acqMerchantType", "deviceName", "accountName", "mobile", "merchantName", "orderId", "billno")
				.matches("12\\.50 1 5812 " + reader.getProperty("terminal.ksn") + " " + phone + " " + phone + " " + merchantNo + " SO\\d+ \\d+"));
	}

	@Test
	public void quickPayHandsAmountOn() throws Exception {
		CardActivity a = open(CardActivity.class, "intent_flag", "3", "settleMent", "1");
		// 7 then pay passes on 7.00 and closes the keypad. '.5' shows as ¥0.5 but is passed on as
		// 0.50.
		tap(a, "7=");
		assertEquals("7.00", next(a, QuickPay1Activity.class, "amount"));
		assertTrue(a.isFinishing());
		a = open(CardActivity.class, "intent_flag", "3", "settleMent", "1");
		tap(a, ".5");
		assertEquals("¥0.5", text(a, R.id.et_money));
		tap(a, "=");
		assertEquals("0.50", next(a, QuickPay1Activity.class, "amount"));
	}

	@Test
	public void activationsPayFrozenMoney() throws Exception {
		// Activation flows take the amount from frozen_money and start with btn_swipe. settleMent
		// 2 gives receiveType 1 and settleMent 1 gives 0.
		CardActivity send = open(CardActivity.class, "intent_flag", "connect_happy_send", "settleMent", "2", "frozen_money", "99");
		click(send, R.id.btn_swipe);
		assertEquals("99.00 1", next(send, SwipeHintActivity.class, "amount", "receiveType"));
		CardActivity returns = open(CardActivity.class, "intent_flag", "connect_happy_returns", "settleMent", "1", "frozen_money", "199");
		assertEquals(View.VISIBLE, returns.findViewById(R.id.ll_merchant_category).getVisibility());
		click(returns, R.id.btn_swipe);
		// The returns flow sends no merchant type even though its category row is visible.
		assertEquals("199.00 0 null", next(returns, SwipeHintActivity.class, "amount", "receiveType", "acqMerchantType"));
	}

	@Test
	public void invalidAmountRefusedAndFixedT0() throws Exception {
		CardActivity a = open(CardActivity.class, "settleMent", "1");
		assertEquals(a.getString(R.string.t0), text(a, R.id.tv_title_center));
		assertEquals(View.GONE, a.findViewById(R.id.tv_title_right).getVisibility());
		// Refused in turn: empty, a lone point, zero, and 1.234 with three decimals. Leading
		// deletes clear what the previous round left.
		for (String keys : new String[]{"=", ".=", "<0=", "<<<<1.234="}) {
			ShadowToast.reset();
			tap(a, keys);
			assertEquals(keys, "请输入正确金额", ShadowToast.getTextOfLatestToast());
		}
		// Deleting the 4 leaves 1.23, which passes; settleMent 1 gives receiveType 0.
		tap(a, "<=");
		assertEquals("1.23 0", next(a, SwipeHintActivity.class, "amount", "receiveType"));
	}

	@Test
	public void fixedT1AndSwitch() throws Exception {
		CardActivity a = open(CardActivity.class, "settleMent", "2");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(a.getString(R.string.t1), text(a, R.id.tv_title_center));
		assertEquals(View.GONE, a.findViewById(R.id.tv_title_right).getVisibility());
		tap(a, "1=");
		assertEquals("1", next(a, SwipeHintActivity.class, "receiveType"));
		a = open(CardActivity.class, "settleMent", "3");
		// Two clicks on the title's right item end in T0, announced by a toast.
		click(a, R.id.tv_title_right);
		click(a, R.id.tv_title_right);
		assertEquals(a.getString(R.string.t0), text(a, R.id.tv_title_center));
		assertEquals("您的交易已切换为T0结算", ShadowToast.getTextOfLatestToast());
	}

	private static int[] backgrounds(Activity a) {
		int[] ids = new int[3];
		for (int i = 0; i < 3; i++) {
			ids[i] = shadowOf(item(a, i).getBackground()).getCreatedFromResId();
		}
		return ids;
	}

	@Test
	public void categoryChoiceRestylesItemsAndEmptyListHidesRow() throws Exception {
		CardActivity a = open(CardActivity.class, "settleMent", "1");
		// Item 0 is "all" and starts highlighted. Picking item 2 moves the highlight to it, and
		// picking 0 restores the start.
		int all = R.drawable.quanbu_btn_nor, allOn = R.drawable.quanbu_btn_pree, one = R.drawable.tongyong_btn_nor;
		assertArrayEquals(new int[]{allOn, one, one}, backgrounds(a));
		item(a, 2).performClick();
		assertArrayEquals(new int[]{all, one, R.drawable.tongyong_btn_pree}, backgrounds(a));
		item(a, 0).performClick();
		assertArrayEquals(new int[]{allOn, one, one}, backgrounds(a));
		// An empty merchant-type list served from a temp file hides the category row. The path is
		// restored right after opening, before any assertion, so later tests get the default list
		// even if this one fails.
		server.merchantTypes = Files.writeString(Files.createTempFile("types", ".json"), "[]").toString();
		a = open(CardActivity.class, "settleMent", "1");
		server.merchantTypes = "stubs/shop-server/merchant_types.json";
		assertEquals(View.GONE, a.findViewById(R.id.ll_merchant_category).getVisibility());
	}

	/**
	 * Checks the head icon, that the ticket button shows only with the card icon, and the fee
	 * text, whose colour depends on whether it mentions 积分.
	 */
	private static RecordDetailActivity record(int icon, String fee, String... extras) throws Exception {
		RecordDetailActivity a = open(RecordDetailActivity.class, extras);
		assertEquals(icon, shadowOf(((ImageView) a.findViewById(R.id.iv_head)).getDrawable()).getCreatedFromResId());
		assertEquals(icon == R.drawable.shuaka_big_img, a.findViewById(R.id.btn_get_ticket).getVisibility() == View.VISIBLE);
		TextView tv_fee = (TextView) a.findViewById(R.id.tv_fee);
		assertEquals(fee, tv_fee.getText().toString());
		assertEquals(a.getColor(fee.contains("积分") ? R.color.recharge_fee_text_color : R.color.discount_text_color), tv_fee.getCurrentTextColor());
		return a;
	}

	@Test
	public void cardRecordShowsRowsAndOpensTicket() throws Exception {
		RecordDetailActivity a = record(R.drawable.shuaka_big_img, "手续费：0.60", "title", "收款详情", "pay_method", "1");
		assertEquals("¥ 100.00", text(a, R.id.tv_money));
		ViewGroup rows = (ViewGroup) a.findViewById(R.id.record_detail_content);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			// Rows hold label/value pairs: i/2 picks the row and i%2 the column. The 19-digit card
			// number keeps its first six and last four digits with nine masked, and the absent 备注
			// shows empty.
			shown.append(((TextView) ((ViewGroup) rows.getChildAt(i / 2)).getChildAt(i % 2)).getText()).append('|');
		}
		assertEquals("备注||结算卡号|622202*********4455|", shown.toString());
		click(a, R.id.btn_get_ticket);
		assertEquals("1 100", next(a, TicketActivity.class, "pay_method", "money"));
	}

	@Test
	public void recordIconAndFeeLinePerKind() throws Exception {
		// pay_method picks the icon on payment details and settle_type on settlement details. A
		// deduction_fee of 0.20 gives the points line.
		String incentive = "原手续费：0.60元，鼓励金抵扣手续费0.60元", plain = "手续费：0.60", pay = "收款详情", settle = "到账详情";
		record(R.drawable.alipay_120x120_icon, incentive, "title", pay, "pay_method", "2", "verification_fee", "0.60", "deduction_fee", "0");
		record(R.drawable.weixin_big_img, "原手续费：0.60元，积分抵扣0.20元，实际0.40元", "title", pay, "pay_method", "3",
				"verification_fee", "0.60", "deduction_fee", "0.20", "actual_fee", "0.40");
		record(R.drawable.quick_img, plain, "title", pay, "pay_method", "4");
		// For settle_type 1, verification_fee 0.60 gives the incentive line but 0.00 the plain
		// one. settle_type 2 stays plain even with a fee, and no type gives the t1 icon.
		record(R.drawable.t0_big_img, incentive, "title", settle, "settle_type", "1", "verification_fee", "0.60");
		record(R.drawable.t0_big_img, plain, "title", settle, "settle_type", "1", "verification_fee", "0.00");
		record(R.drawable.tx_big_img, plain, "title", settle, "settle_type", "2", "verification_fee", "0.60");
		record(R.drawable.t1_big_img, plain, "title", settle);
	}
}
