// Part of the Twitter API stand-in (see TwitterStub): one HTTP exchange, its request read up front and the answer to send.
package twitterstub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HTTP exchange: the request read up front (query and form parameters, multipart parts, a
 * JSON body), the authenticated user once OAuth has checked it, and the answer to send.
 */
final class Call {

	/** An error answer a handler throws: Twitter's {"errors":[...]} or, with code 0, {"request","error"}. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status, code;

		Fail(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private static final Pattern PART_NAME = Pattern.compile("name=\"?([^\";\\r\\n]*)\"?");

	final HttpExchange exchange;
	final String method, path;
	/** Query and urlencoded form parameters, each name with its values, as received. */
	final Map<String, List<String>> params = new LinkedHashMap<>();
	/** The urlencoded form body parameters alone, which OAuth signs. */
	final Map<String, List<String>> formParams = new LinkedHashMap<>();
	final Map<String, byte[]> files = new LinkedHashMap<>();
	final byte[] body;
	/** Path parameters of the matched route, e.g. the id in /statuses/show/:id.json. */
	final Map<String, String> pathParams = new LinkedHashMap<>();
	State.User user;
	State.Token token;

	private int status = 200;
	private String contentType = "application/json;charset=utf-8";
	private byte[] answer = new byte[0];

	Call(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		method = exchange.getRequestMethod();
		path = exchange.getRequestURI().getRawPath();
		body = exchange.getRequestBody().readAllBytes();
		decodeForm(exchange.getRequestURI().getRawQuery(), params);
		String type = contentType();
		if (type.startsWith("application/x-www-form-urlencoded")) {
			decodeForm(new String(body, StandardCharsets.UTF_8), formParams);
			for (Map.Entry<String, List<String>> e : formParams.entrySet()) {
				params.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).addAll(e.getValue());
			}
		} else if (type.startsWith("multipart/form-data")) {
			readParts(exchange.getRequestHeaders().getFirst("Content-Type").replaceFirst("(?i).*boundary=", "").replace("\"", ""));
		}
	}

	String contentType() {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		return type == null ? "" : type.toLowerCase();
	}

	static void decodeForm(String form, Map<String, List<String>> into) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.computeIfAbsent(decode(name), k -> new ArrayList<>()).add(decode(value));
		}
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** Text parts become parameters, parts with a file name or binary content become files. */
	private void readParts(String boundary) {
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(Pattern.quote("--" + boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String head = part.substring(0, split);
			String content = part.substring(split + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			Matcher m = PART_NAME.matcher(head.replaceAll("filename=\"?[^\";\\r\\n]*\"?", ""));
			if (!m.find()) {
				continue;
			}
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (head.contains("filename=") || head.toLowerCase().contains("application/octet-stream")) {
				files.put(m.group(1), bytes);
			} else {
				params.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	String param(String name) {
		if (pathParams.containsKey(name)) {
			return pathParams.get(name);
		}
		List<String> values = params.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	long longParam(String name, long dflt) {
		try {
			String v = param(name);
			return v == null || v.isEmpty() ? dflt : Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/** count, cut to what Twitter allows; the default when missing or not a number. */
	int count(int dflt, int max) {
		long c = longParam("count", dflt);
		return (int) Math.max(1, Math.min(c, max));
	}

	boolean flag(String name, boolean dflt) {
		String v = param(name);
		if (v == null) {
			return dflt;
		}
		return v.equals("true") || v.equals("t") || v.equals("1");
	}

	/** Whether the answer gets full_text (tweet_mode=extended) or the 140 character text. */
	boolean extended() {
		return "extended".equals(param("tweet_mode"));
	}

	void header(String name, String value) {
		exchange.getResponseHeaders().set(name, value);
	}

	void json(Object value) {
		json(200, value);
	}

	void json(int status, Object value) {
		this.status = status;
		answer = Json.write(value).getBytes(StandardCharsets.UTF_8);
	}

	void fail(Fail f) {
		if (f.code == 0) {
			json(f.status, Json.obj("request", path, "error", f.getMessage()));
		} else {
			json(f.status, Json.obj("errors", List.of(Json.obj("code", f.code, "message", f.getMessage()))));
		}
	}

	void text(int status, String type, String text) {
		this.status = status;
		contentType = type;
		answer = text.getBytes(StandardCharsets.UTF_8);
	}

	void bytes(String type, byte[] data) {
		contentType = type;
		answer = data;
	}

	void empty(int status) {
		this.status = status;
		answer = null;
	}

	void redirect(String location) {
		header("Location", location);
		empty(302);
	}

	void send() throws IOException {
		if (answer == null) {
			exchange.sendResponseHeaders(status, -1);
		} else {
			header("Content-Type", contentType);
			exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		}
		exchange.close();
	}
}
