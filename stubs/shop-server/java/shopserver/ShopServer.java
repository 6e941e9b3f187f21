// Stand-in for the shop API server (the app's backend): a small working replacement on loopback, not the
// real service. Captcha codes are printed in its log (no SMS); users, captchas and orders live in memory
// for the run. Answers are JSON {"header":{"succeed":..,"errMsg":..},"body":..}.
// Alone: java stubs/shop-server/java/shopserver/ShopServer.java [port]   (default 8090, the app's default)
// In tests: ShopServer.shared() starts one on a free port and points the app's setting at it.
package shopserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ShopServer {
	/** The app's server address setting, read by ApiUtil. */
	public static final String SETTING = "albeza.shop.server";
	private static ShopServer shared;

	final HttpServer http;
	final Random random = new Random();
	/** phone + "/" + type -> captcha code */
	final Map<String, String> captchas = new ConcurrentHashMap<>();
	/** ticket handed out by a captcha check -> phone + "/" + type */
	final Map<String, String> tickets = new ConcurrentHashMap<>();
	/** phone -> user: user_id, user_name, mobilephone, pwd, merStatus, entity_id (merchant number), customer */
	final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
	/** The merchant categories' data file, read on each request. */
	public volatile String merchantTypes = "stubs/shop-server/merchant_types.json";
	final AtomicInteger serial = new AtomicInteger();
	/** While set, every request is dropped unanswered, as if the network were down. */
	public volatile boolean offline;

	interface Api {
		String answer(Map<String, String> params) throws Exception;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("shop stand-in on " + new ShopServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090).url());
	}

	public static synchronized ShopServer shared() throws IOException {
		if (shared == null) {
			shared = new ShopServer(0);
			System.setProperty(SETTING, shared.url());
		}
		return shared;
	}

	public ShopServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		accountApi();
		orderApi();
		http.start();
	}

	public String url() {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
	}

	/** The last captcha code issued for the phone and type (what the log printed). */
	public String captcha(String phone, String type) {
		return captchas.get(phone + "/" + type);
	}

	/** The user whose merchant number this is, or null. */
	public Map<String, String> merchant(String merchantNo) {
		for (Map<String, String> user : users.values()) {
			if (user.get("entity_id").equals(merchantNo)) {
				return user;
			}
		}
		return null;
	}

	// Account screens: captcha, captcha check, set password, login, customer-service flag, phone change.
	void accountApi() {
		route("captcha/get", p -> {
			String code = String.format("%06d", random.nextInt(1000000));
			captchas.put(p.get("mobile") + "/" + p.get("type"), code);
			System.out.println("captcha for " + p.get("mobile") + " (type " + p.get("type") + "): " + code);
			return ok("null");
		});
		route("captcha/check", p -> {
			String key = p.get("mobile") + "/" + p.get("type");
			if (p.get("code") == null || !p.get("code").equals(captchas.get(key))) {
				return fail("验证码错误");
			}
			boolean known = users.containsKey(p.get("mobile"));
			if ("100010".equals(p.get("type")) && known) {
				return fail("该手机号已注册");
			}
			if ("100021".equals(p.get("type")) && !known) {
				return fail("该手机号未注册");
			}
			captchas.remove(key);
			String ticket = UUID.randomUUID().toString();
			tickets.put(ticket, key);
			return ok(quote(ticket));
		});
		route("user/setPwd", p -> {
			String phone = p.get("mobile"), key = tickets.get(String.valueOf(p.get("code")));
			if (key == null || !key.startsWith(phone + "/")) {
				return fail("验证码已失效，请重新获取");
			}
			tickets.remove(p.get("code"));
			Map<String, String> user = users.get(phone);
			if (user == null) {
				user = new ConcurrentHashMap<>();
				user.put("user_id", String.valueOf(10001 + users.size()));
				user.put("user_name", phone);
				user.put("mobilephone", phone);
				user.put("merStatus", "0");
				user.put("entity_id", String.format("8880%08d", users.size() + 1));
				user.put("customer", "true");
				users.put(phone, user);
			}
			user.put("pwd", p.get("password"));
			return ok("null");
		});
		route("user/login", p -> {
			Map<String, String> user = users.get(String.valueOf(p.get("mobile")));
			if (user == null || !user.get("pwd").equals(p.get("password"))) {
				return fail("手机号或密码错误");
			}
			return ok(json(user, "user_id", "user_name", "mobilephone", "merStatus", "entity_id"));
		});
		route("merchant/customer", p -> {
			Map<String, String> user = merchant(p.get("merchantNo"));
			if (user == null) {
				return fail("商户不存在");
			}
			return "true".equals(user.get("customer")) ? ok("null") : fail("");
		});
		route("user/updatePhone", p -> {
			Map<String, String> user = users.get(String.valueOf(p.get("mobile")));
			String newPhone = p.get("newMobile"), key = newPhone + "/100030";
			if (user == null || !user.get("entity_id").equals(p.get("merchantNo")) || !user.get("pwd").equals(p.get("pwd"))) {
				return fail("密码错误");
			}
			if (p.get("code") == null || !p.get("code").equals(captchas.get(key))) {
				return fail("验证码错误");
			}
			if (users.containsKey(newPhone)) {
				return fail("该手机号已注册");
			}
			captchas.remove(key);
			users.remove(user.get("mobilephone"));
			user.put("mobilephone", newPhone);
			users.put(newPhone, user);
			return ok("null");
		});
	}

	// Card payment: merchant categories (from the data file merchantTypes), shop order, bill number.
	void orderApi() {
		route("merchant/types", p -> {
			if (merchant(p.get("merchantNo")) == null) {
				return fail("商户不存在");
			}
			return ok(new String(Files.readAllBytes(Paths.get(merchantTypes)), StandardCharsets.UTF_8));
		});
		route("order/create", p -> {
			Map<String, String> user = merchant(p.get("merchantNo")), order = new HashMap<>();
			if (user == null) {
				return fail("商户不存在");
			}
			order.put("amount", new BigDecimal(p.get("amount")).setScale(2, RoundingMode.HALF_UP).toPlainString());
			order.put("accountName", user.get("user_name"));
			order.put("merchantNo", user.get("entity_id"));
			order.put("orderId", serialNo("SO"));
			order.put("mobile", user.get("mobilephone"));
			return ok(json(order, "amount", "accountName", "merchantNo", "orderId", "mobile"));
		});
		route("order/billNo", p -> {
			Map<String, String> user = merchant(p.get("merchantNo"));
			if (user == null || !user.get("mobilephone").equals(p.get("userName"))) {
				return fail("商户不存在");
			}
			return ok("{\"orderId\":" + quote(serialNo("")) + "}");
		});
	}

	/** A new number: prefix, time and a running count. */
	String serialNo(String prefix) {
		return prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", serial.incrementAndGet());
	}

	void route(String path, Api api) {
		http.createContext("/" + path, exchange -> {
			if (offline) {
				exchange.close();
				return;
			}
			String answer;
			try {
				answer = api.answer(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			} catch (Exception e) {
				answer = fail("服务器异常: " + e);
			}
			System.out.println("/" + path + " -> " + answer);
			byte[] out = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
	}

	static Map<String, String> form(String body) {
		Map<String, String> params = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	static String ok(String bodyJson) {
		return "{\"header\":{\"succeed\":true,\"errMsg\":\"\"},\"body\":" + bodyJson + "}";
	}

	static String fail(String errMsg) {
		return "{\"header\":{\"succeed\":false,\"errMsg\":" + quote(errMsg) + "},\"body\":null}";
	}

	static String quote(String s) {
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** A JSON object of the given keys of a map. */
	static String json(Map<String, String> map, String... keys) {
		StringBuilder sb = new StringBuilder("{");
		for (String key : keys) {
			sb.append(sb.length() > 1 ? "," : "").append(quote(key)).append(':').append(quote(map.get(key)));
		}
		return sb.append('}').toString();
	}
}
