/*
 * Collects the parts of one HTTP request and turns them into an unconnected HttpURLConnection. The
 * caller sets the URL, method, headers, query parameters, an optional chunk length and an optional
 * signpost consumer, then calls create(). buildUrl() appends the parameters as a percent-encoded
 * query string. Both create() and signPost() use it, so the URL that signPost() signs matches the
 * one that is opened. signPost() has to come after addParameters(), since it signs the query that
 * is set at that moment.
 */
package com.solronex.net;

import com.solronex.net.oauth.OAuthKeys;
import com.solronex.net.oauth.OauthClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthException;

/**
 * Collects the method, headers, query parameters and signing of one request and opens the
 * HttpURLConnection for it. create() does not connect; the caller still sets doOutput/doInput and
 * connects.
 */
public class ConnectionBuilder {

	/**
	 * Applied to every connection that create() opens: 15 s to connect and 30 s between reads.
	 */
	private static final int CONNECT_TIMEOUT_MILLIS = 15 * 1000;
	private static final int READ_TIMEOUT_MILLIS = 30 * 1000;

	private final String url;
	private String httpMethod = "GET";
	/**
	 * LinkedHashMap keeps headers and parameters in the order they were added, so the query string
	 * follows that order.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();
	private OAuthConsumer consumer;
	/**
	 * Only a value above 0 turns on chunked streaming. The default -1 leaves the body buffered.
	 */
	private int chunkLength = -1;

	public ConnectionBuilder(String url) {
		this.url = url;
	}

	/**
	 * GET, POST, PUT, DELETE...; GET when never set.
	 */
	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	/**
	 * A later header with the same name replaces the earlier one.
	 */
	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * Adds every header of the map; a null map adds nothing.
	 */
	public void addHeaders(Map<String, String> headers) {
		if (headers != null) {
			this.headers.putAll(headers);
		}
	}

	/**
	 * Parameters are sent in the query string of the URL, whatever the method; a null map adds
	 * nothing and entries with a null value are skipped.
	 */
	public void addParameters(Map<String, String> parameters) {
		if (parameters != null) {
			for (Map.Entry<String, String> p : parameters.entrySet()) {
				// Entries with a null value are dropped here, so buildUrl never has to encode a
				// null.
				if (p.getValue() != null) {
					this.parameters.put(p.getKey(), p.getValue());
				}
			}
		}
	}

	/**
	 * The consumer signs the connection in create(), after the method, headers and query string
	 * are set.
	 */
	public void setConsumer(OAuthConsumer consumer) {
		this.consumer = consumer;
	}

	/**
	 * Streams the request body in chunks of this many bytes instead of buffering it whole.
	 */
	public void setChunkLength(int chunkLength) {
		this.chunkLength = chunkLength;
	}

	/**
	 * Adds the OAuth Authorization header for a POST (or DELETE) whose form body carries params;
	 * the params are signed but not added to the request, the caller writes them as the body.
	 */
	public void signPost(OAuthKeys keys, Map<String, String> params, OauthClient client, long timestamp,
			boolean isDeleteRequest) {
		HttpParameter[] httpParams = null;
		// A null or empty map leaves httpParams null, so only the URL, method and timestamp are
		// signed.
		if (params != null && !params.isEmpty()) {
			List<HttpParameter> list = new ArrayList<HttpParameter>(params.size());
			for (Map.Entry<String, String> p : params.entrySet()) {
				if (p.getValue() != null) {
					list.add(new HttpParameter(p.getKey(), p.getValue()));
				}
			}
			// Entries with a null value are left out, as in addParameters, so the signed set
			// matches what the caller can send.
			httpParams = list.toArray(new HttpParameter[list.size()]);
		}
		// buildUrl() already holds the query parameters, so they are signed together with the body
		// params.
		addHeader("Authorization", keys.generateAuthorizationHeader(isDeleteRequest ? "DELETE" : "POST",
				buildUrl(), httpParams, timestamp, client));
	}

	/**
	 * Opens the connection (without connecting) with the timeouts, method, headers, chunked
	 * streaming and consumer signature applied.
	 *
	 * @throws IOException if the URL is malformed, the connection cannot be opened or signing
	 *             fails
	 */
	public HttpURLConnection create() throws IOException {
		// Opening the connection does not connect it, so timeouts, method and headers can still be
		// set until the caller connects.
		HttpURLConnection connection = (HttpURLConnection) new URL(buildUrl()).openConnection();
		connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
		connection.setReadTimeout(READ_TIMEOUT_MILLIS);
		connection.setRequestMethod(httpMethod);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		// A GET sends no body, so it has no streaming mode.
		if (chunkLength > 0 && !"GET".equals(httpMethod)) {
			connection.setChunkedStreamingMode(chunkLength);
		}
		if (consumer != null) {
			try {
				consumer.sign(connection);
			} catch (OAuthException e) {
				// The OAuthException is wrapped as an IOException, so callers handle only the one
				// exception type that create() declares.
				throw new IOException("Signing the request failed: " + e.getMessage(), e);
			}
		}
		return connection;
	}

	private String buildUrl() {
		if (parameters.isEmpty()) {
			// Without parameters the URL is returned exactly as given, even if it already has a
			// query.
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		sb.append(url.indexOf('?') == -1 ? '?' : '&');
		boolean first = true;
		for (Map.Entry<String, String> p : parameters.entrySet()) {
			if (!first) {
				sb.append('&');
			}
			first = false;
			sb.append(encode(p.getKey())).append('=').append(encode(p.getValue()));
		}
		return sb.toString();
	}

	/**
	 * Percent-encoding as OAuth wants it: space as %20, "*" as %2A, "~" left as is.
	 */
	private static String encode(String text) {
		try {
			// URLEncoder writes a space as "+", leaves "*" as is and encodes "~" as %7E. The three
			// replacements undo that, so "a b*~" becomes "a%20b%2A~".
			return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this exception is not expected to occur.
			throw new IllegalStateException(e);
		}
	}
}
