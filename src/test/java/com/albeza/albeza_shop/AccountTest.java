/*
 * Drives the shop app's account screens end to end under Robolectric against a shared ShopServer:
 * login, captcha registration, setting and resetting the password, the post-registration screen
 * and changing the phone number. Tests start activities from intents, type into views and click
 * them, then follow the intent each screen starts through next, which checks its target class.
 * Waiting is done by polling: await sleeps and idles the main looper until a toast, a started
 * activity or some other condition appears. Fresh random phone numbers keep registrations apart on
 * the shared server.
 */
package com.albeza.albeza_shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.albeza.albeza_shop.activity.ChangePhone2Activity;
import com.albeza.albeza_shop.activity.HomeActivity;
import com.albeza.albeza_shop.activity.IntoRegActivity;
import com.albeza.albeza_shop.activity.LoginActivity;
import com.albeza.albeza_shop.activity.RegSucceedActivity;
import com.albeza.albeza_shop.activity.RegisterActivity;
import com.albeza.albeza_shop.activity.SetPwdActivity;
import com.albeza.albeza_shop.activity.WebViewActivity;
import com.albeza.albeza_shop.model.UserData;
import com.albeza.shop_library.view.TitleBar;

import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private ShopServer server;

	@Before
	public void setUp() throws Exception {
		server = ShopServer.shared();
		// Clears the saved user, so each test starts without a phone or password left by an
		// earlier one.
		UserData.removeUserInfo();
	}

	@Test
	public void launcherShowsSavedPhoneAndOpensRegisterAndReset() {
		UserData.getInstance().setPhone("13800000000");
		UserData.getInstance().saveUserInfo();
		// The launch intent of the package opens the login screen, which must prefill the saved
		// phone.
		Activity login = open(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.albeza.albeza_shop"));
		assertEquals("13800000000", text(login, R.id.et_phone));
		click(login, R.id.tv_register);
		// Register and forget-password open the same RegisterActivity, told apart only by the
		// intent_flag extra.
		assertEquals("register", next(login, RegisterActivity.class).getStringExtra("intent_flag"));
		click(login, R.id.tv_forget_pwd);
		assertEquals("reset_pwd", next(login, RegisterActivity.class).getStringExtra("intent_flag"));
	}

	@Test
	public void registerVerifiesCaptchaAndHandsOnToSetPwd() {
		String phone = newPhone();
		Intent setPwd = verify("register", phone);
		assertEquals("register", setPwd.getStringExtra("intent_flag"));
		assertEquals(phone, setPwd.getStringExtra("phone"));
		// Only checks that SetPwdActivity receives some non-empty code.
		assertFalse(setPwd.getStringExtra("code").isEmpty());
	}

	@Test
	public void registerRejectsBadPhoneEmptyCaptchaNoAgreementAndWrongCode() {
		Activity a = start(RegisterActivity.class, "intent_flag", "register");
		// Eleven digits but still rejected; the captcha button stays enabled, so no countdown
		// started.
		type(a, R.id.et_phone, "12345678901");
		click(a, R.id.tv_get_captcha);
		assertEquals("不是正确的手机号", ShadowToast.getTextOfLatestToast());
		assertTrue(a.findViewById(R.id.tv_get_captcha).isEnabled());
		type(a, R.id.et_phone, newPhone());
		click(a, R.id.btn_next_step);
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		type(a, R.id.et_captcha, "000000");
		// One click leaves cb_xy unchecked, so it starts out checked.
		click(a, R.id.cb_xy);
		assertFalse(((CheckedTextView) a.findViewById(R.id.cb_xy)).isChecked());
		click(a, R.id.btn_next_step);
		assertEquals("请先同意服务协议", ShadowToast.getTextOfLatestToast());
		click(a, R.id.cb_xy);
		// With the agreement checked again, the unissued code is rejected by toast and no screen
		// is started.
		assertEquals("验证码错误", toastAfter(a, R.id.btn_next_step));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void agreementOpensXyPage() throws Exception {
		Activity a = start(RegisterActivity.class, "intent_flag", "register");
		click(a, R.id.tv_xy);
		Activity web = open(next(a, WebViewActivity.class));
		// The agreement page is a bundled asset loaded through a file URL.
		assertEquals("file:///android_asset/xy.html", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
		assertEquals("用户协议", ((TitleBar) web.findViewById(R.id.title_bar)).getCenterText());
		assertTrue(new String(web.getAssets().open("xy.html").readAllBytes(), "UTF-8").contains("用户服务协议"));
	}

	@Test
	public void setPwdStoresUserThenSucceedsOrReturnsToLogin() {
		String phone = registered("abc123");
		assertEquals(phone, UserData.getUserDataInSP().getPhone());
		assertEquals("abc123", UserData.getUserDataInSP().getPwd());
		// Reset reuses verify with the other captcha type. Confirming returns to login and
		// overwrites pwd in the albeza_shop preferences.
		Activity reset = open(verify("reset_pwd", phone));
		assertEquals("重置密码", ((TitleBar) reset.findViewById(R.id.title_bar)).getCenterText());
		type(reset, R.id.et_pwd, "xyz789");
		click(reset, R.id.btn_confirm);
		next(reset, LoginActivity.class);
		assertEquals("xyz789", RuntimeEnvironment.getApplication().getSharedPreferences("albeza_shop", Context.MODE_PRIVATE).getString("pwd", null));
	}

	@Test
	public void regSucceedLogsInAndAsksForCustomerService() {
		String phone = registered("pw4");
		Activity go = start(RegSucceedActivity.class);
		// Go must open Home and finish. Afterwards the server holds a merchant with this phone and
		// customerkey is saved as true.
		click(go, R.id.btn_go);
		next(go, HomeActivity.class);
		assertTrue(go.isFinishing());
		String merchantNo = UserData.getInstance().getMerchantNo();
		assertEquals(phone, server.merchant(merchantNo).get("mobilephone"));
		assertTrue(prefs().getBoolean("customerkey", false));

		// Setting the server-side customer field to "false" makes the perfect-info path store
		// customerkey as false.
		server.merchant(merchantNo).put("customer", "false");
		Activity perfect = start(RegSucceedActivity.class);
		click(perfect, R.id.btn_perfect);
		next(perfect, IntoRegActivity.class);
		assertFalse(prefs().getBoolean("customerkey", true));

		Activity back = start(RegSucceedActivity.class);
		// The title bar's left item closes the screen.
		click(back, R.id.tv_title_left);
		assertTrue(back.isFinishing());
	}

	@Test
	public void customerFlagIsOffForTheZhbPackageAndNetworkErrorsAreShown() {
		registered("pw");
		Activity go = start(RegSucceedActivity.class);
		click(go, R.id.btn_go);
		next(go, HomeActivity.class);
		// The subclass changes only getPackageName, so this checks that the package name alone
		// makes customerkey false.
		Activity zhb = start(ZhbRegSucceedActivity.class);
		click(zhb, R.id.btn_perfect);
		next(zhb, IntoRegActivity.class);
		assertFalse(prefs().getBoolean("customerkey", true));

		server.offline = true;
		try {
			Activity a = start(RegSucceedActivity.class);
			assertEquals("网络连接失败，请检查网络", toastAfter(a, R.id.btn_go));
			assertFalse(a.isFinishing());
		} finally {
			// Reset in finally because the server is shared with every later test.
			server.offline = false;
		}
	}

	@Test
	public void changePhoneSavesItClosesScreensAndLoginShowsIt() {
		registered("pw5");
		Activity go = start(RegSucceedActivity.class);
		click(go, R.id.btn_go);
		next(go, HomeActivity.class);
		Activity home = start(HomeActivity.class);
		Activity c = start(ChangePhone2Activity.class, "encPwd", "pw5");
		// Too short to be a phone number, so the code request is refused before reaching the
		// server.
		type(c, R.id.et_phone, "1380000");
		click(c, R.id.btn_msg);
		assertEquals("不是正确的手机号", ShadowToast.getTextOfLatestToast());
		String phone = newPhone();
		type(c, R.id.et_phone, phone);
		assertEquals("获取验证码成功", toastAfter(c, R.id.btn_msg));
		assertFalse(c.findViewById(R.id.btn_msg).isEnabled());
		String code = server.captcha(phone, "100030");
		type(c, R.id.et_msgcode, code);
		// Changing the phone after requesting a code clears the code field and demands a new
		// request, so a code cannot be reused for another number.
		type(c, R.id.et_phone, newPhone());
		click(c, R.id.btn_next);
		assertEquals("请获取验证码", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(c, R.id.et_msgcode));

		type(c, R.id.et_phone, phone);
		type(c, R.id.et_msgcode, code);
		click(c, R.id.btn_next);
		Intent login = next(c, LoginActivity.class);
		idle();
		// Home was opened before this screen and must be finishing too, so the change closes more
		// than its own screen.
		assertTrue(home.isFinishing() && c.isFinishing());
		assertEquals(phone, prefs().getString("phone", null));
		assertEquals(phone, text(open(login), R.id.et_phone));
	}

	/**
	 * Same screen, but it reports another package name.
	 */
	public static class ZhbRegSucceedActivity extends RegSucceedActivity {
		@Override
		public String getPackageName() {
			return "com.albeza.albeza_shop_zhb";
		}
	}

	/** Registers a new phone with the captcha the stand-in issued and sets its password. */
	private String registered(String pwd) {
		String phone = newPhone();
		Activity setPwd = open(verify("register", phone));
		type(setPwd, R.id.et_pwd, pwd);
		click(setPwd, R.id.btn_confirm);
		next(setPwd, RegSucceedActivity.class);
		return phone;
	}

	/**
	 * Runs RegisterActivity for a flag and returns the SetPwdActivity intent. The captcha type
	 * read from the server depends on whether the flag is "register".
	 */
	private Intent verify(String flag, String phone) {
		Activity a = start(RegisterActivity.class, "intent_flag", flag);
		type(a, R.id.et_phone, phone);
		assertEquals("获取验证码成功", toastAfter(a, R.id.tv_get_captcha));
		assertFalse(a.findViewById(R.id.tv_get_captcha).isEnabled());
		type(a, R.id.et_captcha, server.captcha(phone, "register".equals(flag) ? "100010" : "100021"));
		click(a, R.id.btn_next_step);
		return next(a, SetPwdActivity.class);
	}

	private static String newPhone() {
		// Zero-padded eight-digit suffix; for example nextInt returning 42 gives 13700000042.
		return "137" + String.format("%08d", new Random().nextInt(100000000));
	}

	/**
	 * extras are key/value pairs in sequence; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static Activity start(Class<? extends Activity> cls, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return open(intent);
	}

	private static Activity open(Intent intent) {
		try {
			// Builds whatever activity the intent's component names, so intents returned by next
			// can be reopened; setup takes it through create, start and resume to visible.
			return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static Intent next(Activity a, Class<?> expected) {
		// Peeks first so the wait does not consume the intent; getNextStartedActivity then removes
		// it, so the next call sees the following start.
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String toastAfter(Activity a, int id) {
		// Compares toast counts rather than text, since the new toast may repeat the previous
		// one's text.
		int shown = ShadowToast.shownToastCount();
		click(a, id);
		await(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	private static void await(BooleanSupplier done) {
		// Up to 500 rounds of 10 ms, about 5 s, idling the main looper after each sleep so
		// responses posted back to it are handled.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static android.content.SharedPreferences prefs() {
		// The preferences file whose phone, pwd and customerkey entries these tests assert on.
		return RuntimeEnvironment.getApplication().getSharedPreferences("albeza_shop", Context.MODE_PRIVATE);
	}
}
