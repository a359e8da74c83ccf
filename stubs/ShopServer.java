/*
 * Stand-in for the two HTTPS hosts that LoginActivity reaches (the SSL host and the shop host),
 * for tests on this machine. It is no sign-in service: a plain server, JDK only, on 127.0.0.1:443
 * with the keystore stubs/shop.p12, that computes every answer from the request and the members
 * in stubs/members.txt (lines of "id password").
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer {
	private final Map<String, String> members = new HashMap<>();
	/** "msecure_key|mkey" to the id and password that were posted with them. */
	private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
	private HttpsServer server;

	public static ShopServer start() throws Exception {
		ShopServer shop = new ShopServer();
		for (String line : Files.readAllLines(Paths.get("stubs/members.txt"))) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 2) {
				shop.members.put(fields[0], fields[1]);
			}
		}
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/shop.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		shop.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		shop.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		shop.server.createContext("/ssl/msecure_ssl.html", shop::sslAuth);
		shop.server.createContext("/list/API/powerapp_login.html", shop::login);
		shop.server.createContext("/list/API/powerapp_info.html", shop::info);
		shop.server.start();
		return shop;
	}

	public void stop() {
		server.stop(0);
	}

	private void sslAuth(HttpExchange exchange) throws IOException {
		Map<String, String> form = readForm(exchange);
		String secureKey = UUID.randomUUID().toString();
		String memberKey = UUID.randomUUID().toString();
		sessions.put(secureKey + "|" + memberKey, new String[] { form.get("id"), form.get("passwd") });
		reply(exchange, "Y|" + secureKey + "|" + memberKey);
	}

	private void login(HttpExchange exchange) throws IOException {
		Map<String, String> form = readForm(exchange);
		String[] credentials = sessions.remove(form.get("msecure_key") + "|" + form.get("mkey"));
		if (credentials == null || credentials[1] == null
				|| !credentials[1].equals(members.get(credentials[0]))) {
			reply(exchange, "{\"result\":\"false\",\"msg\":\"" + encode("The id or password is wrong.") + "\"}");
			return;
		}
		String invitedBy = URLDecoder.decode(decodeBase64(form.get("invite_user")), "EUC-KR");
		String msg = isOtherMember(invitedBy, credentials[0])
				? encode("The invite from " + invitedBy + " was recorded.") : "";
		reply(exchange, "{\"result\":\"true\",\"msg\":\"" + msg + "\",\"msecure_key\":\""
				+ UUID.randomUUID() + "\",\"mkey\":\"" + UUID.randomUUID() + "\"}");
	}

	private void info(HttpExchange exchange) throws IOException {
		Map<String, String> form = readForm(exchange);
		String type = form.get("type");
		if ("check_recommend_id".equals(type)) {
			String inviteId = decodeBase64(form.get("invite_id"));
			boolean accepted = isOtherMember(inviteId, decodeBase64(form.get("user_id")));
			String msg = accepted ? inviteId + " is recorded as the member who invited you."
					: inviteId + " can't invite you: no other member has that id.";
			reply(exchange, "{\"result\":\"true\",\"invite_result\":\"" + accepted + "\",\"msg\":\""
					+ encode(msg) + "\"}");
		} else if ("get_join_contract".equals(type)) {
			reply(exchange, "{\"data\":[\"Terms of use of the demo shop\",\"Collection and use of"
					+ " personal information\",\"Consent to receive shopping news\"]}");
		} else {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
		}
	}

	private boolean isOtherMember(String id, String userId) {
		return members.containsKey(id) && !id.equals(userId);
	}

	private static String decodeBase64(String value) {
		return value == null ? "" : new String(Base64.getMimeDecoder().decode(value), StandardCharsets.UTF_8);
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		System.out.println("stub served " + exchange.getRequestURI().getPath()
				+ (form.containsKey("type") ? " type=" + form.get("type") : ""));
		return form;
	}

	private static void reply(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
