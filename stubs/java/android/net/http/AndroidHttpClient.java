/*
 * Stand-in for Android's android.net.http.AndroidHttpClient, which was removed from the platform
 * (API 23) and is not in android-all. It keeps only the members the app calls and works over the
 * Apache HttpClient 4.5 classes on the class path.
 */
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.IOException;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient {

	/**
	 * Connect and read timeout, as Android's client used.
	 */
	private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

	private final DefaultHttpClient delegate;

	private AndroidHttpClient(DefaultHttpClient delegate) {
		this.delegate = delegate;
	}

	/**
	 * A client sending the given User-Agent, with 60 second timeouts and no automatic redirects.
	 */
	public static AndroidHttpClient newInstance(String userAgent) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		params.setBooleanParameter("http.protocol.handle-redirects", false);
		HttpProtocolParams.setUserAgent(params, userAgent);
		return new AndroidHttpClient(client);
	}

	public HttpParams getParams() {
		return delegate.getParams();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	/**
	 * Releases the connections; the client cannot be used afterwards.
	 */
	public void close() {
		delegate.getConnectionManager().shutdown();
	}
}
