// Stand-in for the long-text servers the app expands tweets from: tmi.me (a post's page, whose
// og:description holds the full text) and Twitlonger's read API (/api_read/ID, XML). Tests start
// it and point the app at it with the settings bridavik.tmi.url and bridavik.twitlonger.url.
package longtextstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LongTextStub {

	private final HttpServer server;
	private final Map<String, String> tmiPosts = new ConcurrentHashMap<>();
	private final Map<String, String> twitlongerPosts = new ConcurrentHashMap<>();

	private LongTextStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api_read/", ex -> {
			String text = twitlongerPosts.get(id(ex, "/api_read/"));
			send(ex, text == null ? null : "<?xml version=\"1.0\" encoding=\"UTF-8\"?><twitlonger><post><id>" + id(ex, "/api_read/")
					+ "</id><content>" + escape(text) + "</content></post></twitlonger>", "application/xml");
		});
		server.createContext("/", ex -> {
			String text = tmiPosts.get(id(ex, "/"));
			send(ex, text == null ? null : "<html><head><meta property=\"og:description\" content=\"" + escape(text)
					+ "\"><title>tmi.me</title></head><body><p>" + escape(text) + "</p></body></html>", "text/html");
		});
		server.start();
	}

	public static LongTextStub start(int port) throws IOException {
		return new LongTextStub(port);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** A tmi.me post: tmi.me/ID then expands to the text. */
	public void tmi(String id, String text) {
		tmiPosts.put(id, text);
	}

	/** A Twitlonger post: tl.gd/ID and twitlonger.com/show/ID then expand to the text. */
	public void twitlonger(String id, String text) {
		twitlongerPosts.put(id, text);
	}

	private static String id(HttpExchange ex, String prefix) {
		return ex.getRequestURI().getPath().substring(prefix.length());
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, String body, String type) throws IOException {
		byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
