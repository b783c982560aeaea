// Part of the Twitter API stand-in (see TwitterStub): the OAuth 1.0a sign-in routes and the signature check of every API call.
package twitterstub;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0a as Twitter does it: the three-legged flow (/oauth/request_token, /oauth/authorize,
 * /oauth/access_token) and the HMAC-SHA1 check of every API call, whose access token names the
 * user it acts for.
 */
final class OAuth {

	private static final Pattern HEADER_PARAM = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");
	/** Twitter refuses timestamps further than this from its clock. */
	private static final long MAX_SKEW_SECONDS = 300;
	private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private final State state;
	private final SecureRandom random = new SecureRandom();
	/** Nonces seen, with their timestamp, so a replayed request is refused. */
	private final Map<String, Long> nonces = new HashMap<>();

	OAuth(State state) {
		this.state = state;
	}

	void register(TwitterStub.Router r) {
		r.on("POST", "/oauth/request_token", false, this::requestToken);
		r.on("GET", "/oauth/authorize", false, this::authorizePage);
		r.on("POST", "/oauth/authorize", false, this::authorizeDecision);
		r.on("POST", "/oauth/access_token", false, this::accessToken);
	}

	/** Checks an API call's Authorization header and sets the call's user. */
	void checkApi(Call c) {
		Map<String, String> oauth = authorization(c);
		State.Token t = state.tokens.get(oauth.get("oauth_token"));
		if (t == null || !t.access || !t.consumerKey.equals(oauth.get("oauth_consumer_key"))) {
			throw new Call.Fail(401, 89, "Invalid or expired token.");
		}
		verify(c, oauth, t.secret);
		c.token = t;
		c.user = state.user(t.userId);
	}

	private void requestToken(Call c) {
		Map<String, String> oauth = authorization(c);
		verify(c, oauth, "");
		String callback = oauth.containsKey("oauth_callback") ? oauth.get("oauth_callback") : c.param("oauth_callback");
		if (callback == null || callback.isEmpty()) {
			throw new Call.Fail(400, 215, "Bad Authentication data.");
		}
		State.Token t = new State.Token();
		t.token = randomString(32);
		t.secret = randomString(32);
		t.consumerKey = oauth.get("oauth_consumer_key");
		t.callback = callback;
		state.tokens.put(t.token, t);
		c.text(200, "text/html;charset=utf-8", "oauth_token=" + t.token + "&oauth_token_secret=" + t.secret + "&oauth_callback_confirmed=true");
	}

	private void authorizePage(Call c) {
		State.Token t = pendingRequestToken(c);
		if (t == null) {
			return;
		}
		State.User u = signingIn(c);
		String app = html(state.consumers.get(t.consumerKey).name);
		c.text(200, "text/html;charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>Twitter / Authorize an application</title></head><body>"
				+ "<h1>Authorize " + app + " to use your account?</h1>"
				+ "<p>Signed in as <b>@" + html(u.screenName) + "</b> (" + html(u.name) + ").</p>"
				+ "<p>This application will be able to read Tweets from your timeline, see who you follow, "
				+ "post Tweets, and read and send Direct Messages.</p>"
				+ "<form method=\"post\" action=\"/oauth/authorize\">"
				+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + html(t.token) + "\">"
				+ "<input type=\"hidden\" name=\"screen_name\" value=\"" + html(u.screenName) + "\">"
				+ "<input type=\"submit\" id=\"allow\" name=\"allow\" value=\"Authorize app\"> "
				+ "<input type=\"submit\" id=\"cancel\" name=\"cancel\" value=\"Cancel\">"
				+ "</form></body></html>");
	}

	private void authorizeDecision(Call c) {
		State.Token t = pendingRequestToken(c);
		if (t == null) {
			return;
		}
		boolean approve = c.param("cancel") == null;
		String location = decide(t, signingIn(c), approve);
		if (approve && "oob".equals(t.callback)) {
			c.text(200, "text/html;charset=utf-8", "<!DOCTYPE html><html><body><p>Next, return to "
					+ html(state.consumers.get(t.consumerKey).name) + " and enter this PIN to complete the authorization process:</p>"
					+ "<kbd id=\"oauth_pin\">" + t.verifier + "</kbd></body></html>");
		} else {
			c.redirect(location);
		}
	}

	/**
	 * The user's answer on the authorize page. Returns where Twitter sends the browser: the callback
	 * with oauth_token and oauth_verifier, or with denied.
	 */
	String decide(State.Token t, State.User u, boolean approve) {
		String sep = t.callback.contains("?") ? "&" : "?";
		if (!approve) {
			t.denied = true;
			return t.callback + sep + "denied=" + t.token;
		}
		t.userId = u.id;
		// With an oob callback, authorizeDecision shows this 32-letter string as the PIN, whereas
		// Twitter's PINs are seven digits.
		t.verifier = randomString(32);
		return t.callback + sep + "oauth_token=" + t.token + "&oauth_verifier=" + t.verifier;
	}

	private void accessToken(Call c) {
		Map<String, String> oauth = authorization(c);
		State.Token t = state.tokens.get(oauth.get("oauth_token"));
		if (t == null || t.access) {
			c.text(401, "text/plain;charset=utf-8", "Invalid request token.");
			return;
		}
		verify(c, oauth, t.secret);
		String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : c.param("oauth_verifier");
		if (t.denied || t.verifier == null || !t.verifier.equals(verifier)) {
			c.text(401, "text/plain;charset=utf-8", "Error processing your OAuth request: Invalid oauth_verifier parameter");
			return;
		}
		state.tokens.remove(t.token);
		State.Token access = accessToken(t.userId, t.consumerKey);
		State.User u = state.user(t.userId);
		c.text(200, "text/html;charset=utf-8", "oauth_token=" + access.token + "&oauth_token_secret=" + access.secret
				+ "&user_id=" + u.id + "&screen_name=" + u.screenName);
	}

	/** The user's access token for the consumer: the one issued before, or a new one. */
	State.Token accessToken(long userId, String consumerKey) {
		for (State.Token t : state.tokens.values()) {
			if (t.access && t.userId == userId && t.consumerKey.equals(consumerKey)) {
				return t;
			}
		}
		State.Token t = new State.Token();
		t.token = userId + "-" + randomString(40);
		t.secret = randomString(45);
		t.consumerKey = consumerKey;
		t.userId = userId;
		t.access = true;
		state.tokens.put(t.token, t);
		return t;
	}

	/** The request token of an authorize page, or null after answering that the page is stale. */
	private State.Token pendingRequestToken(Call c) {
		State.Token t = state.tokens.get(c.param("oauth_token"));
		if (t == null || t.access || t.denied || t.verifier != null) {
			c.text(403, "text/html;charset=utf-8", "<!DOCTYPE html><html><body><p>This page is no longer valid. "
					+ "It looks like someone already used the token information you provided.</p></body></html>");
			return null;
		}
		return t;
	}

	/** The account signing in on the authorize page: the one the app named, or the seed's. */
	private State.User signingIn(Call c) {
		// No password is asked here: the account is the one the screen_name parameter names, or
		// else the seed's sign-in user, whereas Twitter's authorize page makes the user log in
		// first.
		State.User u = state.byName(c.param("screen_name"));
		return u != null ? u : state.user(state.signInUserId);
	}

	private static Map<String, String> authorization(Call c) {
		String header = c.exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("OAuth ")) {
			throw new Call.Fail(400, 215, "Bad Authentication data.");
		}
		Map<String, String> oauth = new LinkedHashMap<>();
		Matcher m = HEADER_PARAM.matcher(header.substring(6));
		while (m.find()) {
			oauth.put(Call.decode(m.group(1)), Call.decode(m.group(2)));
		}
		return oauth;
	}

	/**
	 * Checks consumer, timestamp, nonce and the HMAC-SHA1 signature over the method, the URL and
	 * every query, urlencoded form and oauth_* parameter.
	 */
	private void verify(Call c, Map<String, String> oauth, String tokenSecret) {
		State.Consumer consumer = state.consumers.get(oauth.get("oauth_consumer_key"));
		String signature = oauth.get("oauth_signature");
		if (consumer == null || signature == null || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))
				|| (oauth.containsKey("oauth_version") && !"1.0".equals(oauth.get("oauth_version")))) {
			throw new Call.Fail(401, 32, "Could not authenticate you.");
		}
		long timestamp;
		try {
			timestamp = Long.parseLong(oauth.get("oauth_timestamp"));
		} catch (NumberFormatException e) {
			throw new Call.Fail(401, 32, "Could not authenticate you.");
		}
		long now = System.currentTimeMillis() / 1000;
		if (Math.abs(now - timestamp) > MAX_SKEW_SECONDS) {
			throw new Call.Fail(401, 135, "Timestamp out of bounds.");
		}
		List<String[]> params = new ArrayList<>();
		Map<String, List<String>> query = new LinkedHashMap<>();
		Call.decodeForm(c.exchange.getRequestURI().getRawQuery(), query);
		add(params, query);
		add(params, c.formParams);
		for (Map.Entry<String, String> e : oauth.entrySet()) {
			if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) {
				params.add(new String[] { encode(e.getKey()), encode(e.getValue()) });
			}
		}
		params.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
		StringBuilder normalized = new StringBuilder();
		for (String[] p : params) {
			if (normalized.length() > 0) {
				normalized.append('&');
			}
			normalized.append(p[0]).append('=').append(p[1]);
		}
		String host = c.exchange.getRequestHeaders().getFirst("Host").toLowerCase().replaceFirst(":80$", "");
		String base = c.method.toUpperCase() + "&" + encode("http://" + host + c.path) + "&" + encode(normalized.toString());
		String expected = hmacSha1(encode(consumer.secret) + "&" + encode(tokenSecret), base);
		if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), signature.getBytes(StandardCharsets.US_ASCII))) {
			throw new Call.Fail(401, 32, "Could not authenticate you.");
		}
		nonces.values().removeIf(t -> Math.abs(now - t) > MAX_SKEW_SECONDS);
		if (nonces.putIfAbsent(consumer.key + " " + oauth.get("oauth_nonce"), timestamp) != null) {
			throw new Call.Fail(401, 32, "Could not authenticate you.");
		}
	}

	private static void add(List<String[]> into, Map<String, List<String>> params) {
		for (Map.Entry<String, List<String>> e : params.entrySet()) {
			for (String v : e.getValue()) {
				into.add(new String[] { encode(e.getKey()), encode(v) });
			}
		}
	}

	/** RFC 3986 percent-encoding, as OAuth signs with. */
	static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static String hmacSha1(String key, String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String randomString(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
		}
		return sb.toString();
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
