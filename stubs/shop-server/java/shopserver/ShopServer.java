// Stand-in for the shop API server (the app's backend): a small working replacement on loopback, not the
// real service. Captcha codes are printed in its log (no SMS); users, captchas and orders live in memory
// for the run. Answers are JSON {"header":{"succeed":..,"errMsg":..},"body":..}.
// Alone: java stubs/shop-server/java/shopserver/ShopServer.java [port]   (default 8090, the app's default)
// In tests: ShopServer.shared() starts one on a free port and points the app's setting at it.
package shopserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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
	}

	// Part 2's endpoints go here: merchant categories, shop order, bill number.
	void orderApi() {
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
