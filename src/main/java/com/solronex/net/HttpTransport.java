/*
 * Sends HTTP requests over HttpURLConnection and turns response bodies into strings or files.
 * httpPost, httpPostString, httpPut and httpDelete get a connection from ConnectionBuilder, and
 * httpGetString builds one with createGETRequest and setRequestHeaders. Each then connects,
 * optionally records the status in an HttpReturnCode, reads the body with getStringFromStream and
 * rethrows any exception as a TwitterException with code 1. A static initializer adjusts the
 * process-wide keep-alive setting when the class loads, before any request.
 * SaveResourceToLocalStorageTask copies a URI to a file on its own thread and reports through
 * overridable callbacks, and a nested X509TrustManager passes certificate checks to the platform
 * default.
 */
package com.solronex.net;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.solronex.helper.UCLogger;
import com.solronex.helper.util.Base64;
import com.solronex.net.api.twitter.TwitterException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;

public class HttpTransport
{
	static final String TAG = "HttpTransport";
	/**
	 * Connect timeout of 15 s in milliseconds; getUrlConnection does not apply it and sets only
	 * the read timeout.
	 */
	protected static final int connectTimeOutMilliSecs = 15 * 1000;
	/**
	 * Read timeout of 10 s, applied to every connection made by getUrlConnection.
	 */
	protected static final int timeOutMilliSecs = 10 * 1000;
	/**
	 * Charset name used to URL-encode form values and to decode bodies in getResponse and
	 * toString.
	 */
	public static final String URLENCODING = "UTF-8";

	/**
	 * Out-parameter for the http* methods: returncode always holds getResponseCode(), but response
	 * holds the body in httpPost, the status message in httpPostString, httpPut and httpDelete,
	 * and is left untouched by httpGetString.
	 */
	public static class HttpReturnCode
	{
		private String response;
		private int returncode;

		public String getResponse() { return response; }
		public int getReturncode()  { return returncode; }
		public void setResponse( String v ) { response = v; }
		public void setReturncode( int v ) { returncode = v; }

		@Override
		public String toString()
		{
			// Prints only the status code, for example "404"; the response text is not included.
			return Integer.toString(returncode);
		}
	}

	/**
	 * A null argument is a no-op. flush is looked up by reflection, so types without a public
	 * flush (such as readers) throw inside the first try, and that exception is swallowed before
	 * close runs.
	 */
	protected static void close(Closeable cl)
	{
		if(cl == null) return;
		try
		{
			cl.getClass().getMethod("flush").invoke(cl);
		}
		catch (Exception e) {}
		try { cl.close(); } catch (IOException e) {}
	}

	/**
	 * Runs once per process from the static initializer; the property is global, so it affects
	 * every HttpURLConnection in the app, not just this class.
	 */
	private static void disableConnectionReuseIfNecessary()
	{
		// Disable HTTP keep-alive on devices older than Froyo.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO)
		{
			System.setProperty ("http.keepAlive", "false");
		}
	}

	/**
	 * Builds one form-data part. For name "a", value "1" and boundary "XY" it yields
	 * "--XY\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n"; the closing "--XY--" line
	 * is not included.
	 */
	protected static String getMultiPart(String name, String value, String boundary)
	{
		return "--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"" + name + "\"\r\n"
				+ "\r\n"
				+ value + "\r\n";
	}

	/**
	 * Decodes with the platform default charset and re-adds "\n" after every line, so "a\r\nb"
	 * becomes "a\nb\n", with a trailing newline even if the body had none. Closing the reader also
	 * closes the stream.
	 */
	public static String getStringFromStream(InputStream is) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = reader.readLine()) != null)
	        sb.append(line + "\n");
	    reader.close();
		return sb.toString();
	}

	public static String getTimeForLastModifiedHeader(long timestamp)
	{
		// Uses the default locale and time zone with a two-digit year, for example "Thu, 01-Jan-70
		// 00:00:00 GMT" for timestamp 0 in a GMT zone.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yy HH:mm:ss zzz");
		return(sdf.format(new Date(timestamp)));
	}

	/**
	 * Returns an unconnected connection so callers can still add headers. Output is enabled only
	 * for methods that send a body; GET leaves it off.
	 */
	protected static HttpURLConnection getUrlConnection(final String method, String url) throws IOException, ProtocolException,
																														MalformedURLException
	{
		HttpURLConnection postRequest = (HttpURLConnection) new URL(url).openConnection();
		postRequest.setReadTimeout(timeOutMilliSecs);
		if ("POST".equals(method) || "DELETE".equals(method) || "PUT".equals(method))
		{
			postRequest.setDoOutput(true);
		}
		postRequest.setRequestMethod(method);
		return postRequest;
	}

	/**
	 * Convert an array of Object into a HashMap of String
	 */
	public static Map<String, String> asMap(final Object... parameters)
	{
		// Parameters must alternate key, value: with an odd count the last parameters[i+1] access
		// throws ArrayIndexOutOfBoundsException. Pairs with a null key or value are dropped and a
		// repeated key keeps the later value, so asMap("a", 1, "b", null) gives {a=1}.
		final Map<String, String> map = new HashMap<String, String>(parameters.length / 2);
		for (int i = 0; i < parameters.length; i += 2)
		{
			if(parameters[i+1] != null && parameters[i] != null)
				map.put(parameters[i].toString(), parameters[i + 1].toString());
		}
		return map;
	}

	protected void setBasicAuthentication(final String username, final String password, final URLConnection req)
	{
		// Joins username and password with a colon and sends the Base64 form as a Basic
		// Authorization header; it must be called before the connection connects.
		final String authorization = username + ":" + password;
		req.setRequestProperty("Authorization", "Basic " + Base64.encode(authorization));
	}

	protected static void setRequestHeaders(Map<String, String> httpHeaders, URLConnection hReq)
	{
		// A null header map means no extra headers.
		if (httpHeaders == null)
		{
			return;
		}
		for (String key : httpHeaders.keySet())
		{
			// Only header names are logged, not their values.
			UCLogger.i(TAG, "Add Header: " + key);
			// setRequestProperty replaces any earlier value for the same key.
			hReq.setRequestProperty(key, httpHeaders.get(key));
		}
	}

	/**
	 * Reads an Apache HttpEntity fully into a string and returns "" when reading fails or runs out
	 * of memory, because result is set only after the loop finishes. The entity is consumed in
	 * every case.
	 */
	public static String getResponse(HttpEntity entity)
	{
		InputStreamReader reader = null;

		StringBuffer sb = new StringBuffer(1024);
		UCLogger.i(TAG, "Response length: " + entity.getContentLength());
		String result = "";
		try
		{
			// The encoding match is exact and case-sensitive: "gzip" and "deflate" get
			// decompressed, and any other value, or no header, is read as plain UTF-8.
			if (entity.getContentEncoding() != null && entity.getContentEncoding().getValue().equals("gzip"))
			{
				reader = new InputStreamReader(new GZIPInputStream(entity.getContent()),"UTF-8");
			}
			else if (entity.getContentEncoding() != null && entity.getContentEncoding().getValue().equals("deflate"))
			{
				reader = new InputStreamReader(new InflaterInputStream(entity.getContent()),"UTF-8");
			}
			else
			{
				reader = new InputStreamReader(entity.getContent(), HttpTransport.URLENCODING);
			}
			char[] buf = new char[1024];
			int read = 0;
			// Each read asks for at most 1023 chars; a non-positive return ends the loop.
			while( (read = reader.read(buf, 0, buf.length - 1) ) > 0)
			{
				sb.append(buf, 0, read);
			}

			result = sb.toString();
		}
		catch (IOException e2)
		{
			e2.printStackTrace();
			UCLogger.i(TAG, "getResponse: " + e2.toString());
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
			// The partial buffer is abandoned so it can be collected, and the method falls through
			// to return "".
			System.gc();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			UCLogger.i(TAG, "getResponse: (Exception) " + e.toString());
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
				entity.consumeContent();
				reader = null;
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
		UCLogger.i(TAG, "getResponse: " + result);
		return result;
	}

	/**
	 * Reads one char at a time through a buffered reader and trims surrounding whitespace from the
	 * result. An IOException becomes an unchecked RuntimeException, and the reader is closed
	 * whether reading succeeds or fails.
	 */
	protected static String toString(final Reader reader, final Handler handler) throws RuntimeException
	{
		try
		{
			final BufferedReader breader;
			if (reader instanceof BufferedReader)
				breader = (BufferedReader) reader;
			else
				breader = new BufferedReader(reader);

			final StringBuilder sb = new StringBuilder();
			while (true)
			{
				final int c = breader.read();
				if (c == -1)
					break;

				sb.append((char) c);
			}
			return sb.toString().trim();
		}
		catch (final IOException ex)
		{
			throw new RuntimeException(ex);
		}
		finally
		{
			HttpTransport.close(reader);
		}
	}

	/**
	 * Returns null for a null stream; if the UTF-8 charset cannot be used it decodes with the
	 * platform default instead.
	 */
	public static String toString(final InputStream inputStream, final Handler handler)
	{
		if (inputStream == null)
			return null;
		InputStreamReader reader;
		try
		{
			reader = new InputStreamReader(inputStream, HttpTransport.URLENCODING);
		}
		catch (final UnsupportedEncodingException e)
		{
			reader = new InputStreamReader(inputStream);
		}
		return HttpTransport.toString(reader, handler);
	}

	/**
	 * Form-encodes requestParams as key=value pairs joined by '&'. Only values are URL-encoded, so
	 * {a: "x y"} is sent as "a=x+y". A null value makes URLEncoder throw, and that ends as a
	 * TwitterException.
	 */
	public static String httpPost(String uri, Map<String, String> requestParams, Map<String, String> httpHeaders,
																HttpReturnCode httpCode) throws TwitterException
	{
		try
		{
			ConnectionBuilder cb = new ConnectionBuilder(uri);
			cb.setHttpMethod("POST");
			cb.addHeaders(httpHeaders);
			HttpURLConnection r = cb.create();
			r.setDoOutput(true);
			r.setDoInput(true);
			r.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// connect precedes getOutputStream, and the status is read only after the body is
			// written and closed.
			r.connect();
			StringBuilder sbParams = new StringBuilder();
			if (requestParams != null && !requestParams.isEmpty())
			{
				for (final String key : requestParams.keySet())
				{
					sbParams.append(key);
					sbParams.append("=");
					String v = requestParams.get(key);
					sbParams.append(URLEncoder.encode(v, HttpTransport.URLENCODING));
					sbParams.append('&');
				}
				// delete last & in string
				sbParams.delete(sbParams.length() - 1, sbParams.length());
			}
			final OutputStreamWriter wr = new OutputStreamWriter(r.getOutputStream());
			wr.write(sbParams.toString());
			wr.flush();
			wr.close();
			// The status is stored before the body is read; for status 400 and above
			// getInputStream throws, so httpCode keeps the code and a TwitterException follows.
			if (httpCode != null) httpCode.setReturncode(r.getResponseCode());
			String response = getStringFromStream(r.getInputStream());
			r.disconnect();
			if (httpCode != null) httpCode.setResponse(response);
			return response;

		}
		catch (UnknownHostException e)
		{
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! java.net.UnknownHostException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.toString(), 1);
		}
		catch (IOException e)
		{
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! IOException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.toString(), 1);
		}
		catch (Exception e)
		{
			UCLogger.i(TAG, "!!! Exception " + e.toString());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), 1);
		}
	}

	/**
	 * Writes postParams unchanged with the platform default charset; a null postParams sends an
	 * empty body. No Content-Type is set here, so callers pass it in httpHeaders.
	 */
	public static String httpPostString(String uri, String postParams,
																		Map<String, String> httpHeaders, HttpReturnCode httpCode) throws TwitterException
	{
		try
		{
			ConnectionBuilder cb = new ConnectionBuilder(uri);
			cb.setHttpMethod("POST");
			cb.addHeaders(httpHeaders);
			HttpURLConnection r = cb.create();
			r.setDoOutput(true);
			r.setDoInput(true);
			r.connect();
			final OutputStreamWriter wr = new OutputStreamWriter(r.getOutputStream());
			if (postParams != null)
					wr.write(postParams);
			wr.flush();
			wr.close();
			r.getOutputStream().close();
			if (httpCode != null)
			{
				httpCode.setReturncode(r.getResponseCode());
				// Stores the status message, not the body, which is only returned.
				httpCode.setResponse(r.getResponseMessage());
			}
			String response = getStringFromStream(r.getInputStream());
			r.disconnect();
			return response;

		}
		catch (UnknownHostException e)
		{
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! java.net.UnknownHostException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.toString(), 1);
		}
		catch (IOException e)
		{
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! IOException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.toString(), 1);
		}
		catch (Exception e)
		{
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! Exception " + e.toString());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), 1);
		}
	}

	/**
	 * Headers go on after the connection is built and before connect, which is when request
	 * properties can still be changed.
	 */
	public static String httpGetString(String uri, Map<String, String> httpHeaders, HttpReturnCode httpCode) throws TwitterException
	{
		try
		{
			HttpURLConnection r = createGETRequest(uri);
			setRequestHeaders(httpHeaders, r);
			r.connect();
			try
			{
				if (httpCode != null) httpCode.setReturncode(r.getResponseCode());
				return getStringFromStream(r.getInputStream());
			}
			finally
			{
				r.disconnect();
			}
		}
		catch (UnknownHostException e)
		{
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! java.net.UnknownHostException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.toString(), 1);
		}
		catch (IOException e)
		{
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! IOException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.toString(), 1);
		}
		catch (Exception e)
		{
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! Exception " + e.toString());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), 1);
		}
	}

	/**
	 * requestParams go to ConnectionBuilder.addParameters instead of being written as a request
	 * body, unlike httpPost.
	 */
	public static String httpPut(String uri, Map<String, String> requestParams,
															Map<String, String> httpHeaders,
															HttpReturnCode httpCode) throws TwitterException
	{
		try
		{
			ConnectionBuilder cb = new ConnectionBuilder(uri);
			cb.setHttpMethod("PUT");
			cb.addHeaders(httpHeaders);
			cb.addParameters(requestParams);
			HttpURLConnection r = cb.create();
			r.setDoInput(true);
			r.connect();
			if (httpCode != null)
			{
				httpCode.setReturncode(r.getResponseCode());
				httpCode.setResponse(r.getResponseMessage());
			}
			String response = getStringFromStream(r.getInputStream());
			r.disconnect();
			return response;

		}
		catch (UnknownHostException e)
		{
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! java.net.UnknownHostException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.toString(), 1);
		}
		catch (IOException e)
		{
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! IOException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.toString(), 1);
		}
		catch (Exception e)
		{
			UCLogger.i(TAG, "!!! Exception " + e.toString());
			UCLogger.printStackTrace(e);
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), 1);
		}
	}

	/**
	 * Same flow as httpPut with the DELETE method.
	 */
	public static String httpDelete(String uri, Map<String, String> requestParams,
																Map<String, String> httpHeaders,
																HttpReturnCode httpCode) throws TwitterException
	{
		try
		{
			ConnectionBuilder cb = new ConnectionBuilder(uri);
			cb.setHttpMethod("DELETE");
			cb.addHeaders(httpHeaders);
			cb.addParameters(requestParams);
			HttpURLConnection r = cb.create();
			r.setDoInput(true);
			r.connect();
			if (httpCode != null)
			{
				httpCode.setReturncode(r.getResponseCode());
				httpCode.setResponse(r.getResponseMessage());
			}
			String response = getStringFromStream(r.getInputStream());
			r.disconnect();
			return response;

		}
		catch (UnknownHostException e)
		{
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! java.net.UnknownHostException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.toString(), 1);
		}
		catch (IOException e)
		{
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! IOException " + e.getMessage());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.toString(), 1);
		}
		catch (Exception e)
		{
			UCLogger.printStackTrace(e);
			UCLogger.i(TAG, "!!! Exception " + e.toString());
			throw new TwitterException("Could not connect to " + uri + ":\n" + e.getMessage(), 1);
		}
	}

	public static HttpURLConnection createDELETERequest(String URI) throws ProtocolException, MalformedURLException, IOException { return getUrlConnection("DELETE",URI); }

	public static HttpURLConnection createGETRequest(String URI) throws ProtocolException, MalformedURLException, IOException { return getUrlConnection("GET",URI); }

	public static HttpURLConnection createPOSTRequest(String URI) throws ProtocolException, MalformedURLException, IOException { return getUrlConnection("POST",URI); }

	public static HttpURLConnection createPUTRequest(String URI) throws ProtocolException, MalformedURLException, IOException { return getUrlConnection("PUT",URI); }

	/**
	 * Runs once when the class is first loaded, so the keep-alive setting is in place before the
	 * first request.
	 */
	static
	{
		setup();
	}

	private static final void setup()
	{
		disableConnectionReuseIfNecessary();
	}

	/**
	 * Sends no custom headers and writes the body to filepath, replacing any existing file;
	 * streamToFile closes the input stream.
	 */
	public static void downloadFile(String uri, String filepath) throws IOException
	{
		ConnectionBuilder cb = new ConnectionBuilder(uri);
		HttpURLConnection urlConnection = cb.create();
		urlConnection.connect();
		InputStream inFromServer = urlConnection.getInputStream();
		streamToFile(inFromServer, filepath);
	}

	/**
	 * Copies in 2 KB chunks into a newly created or truncated file, then closes the input and
	 * flushes and closes the file.
	 */
	protected static void streamToFile(InputStream inFromServer, String filepath) throws IOException
	{
		File file = new File(filepath);
		FileOutputStream outStream = new FileOutputStream(file);
		byte[] buff = new byte[2048];
		int read = 0;
		while ((read = inFromServer.read(buff)) != -1)
		{
			outStream.write(buff, 0, read);
		}
		inFromServer.close();
		outStream.flush();
		outStream.close();
	}

	/**
	 * executes resource downloading in background thread starts a runnable as background task
	 */
	static public class SaveResourceToLocalStorageTask extends Thread
	{
		String	uri;
		String	targetFileLocation;
		private Map<String, String> headers;
		Context ctx;

		public SaveResourceToLocalStorageTask(String uri, String targetFileLocation, Map<String, String> headers)
		{
			this.uri = uri;
			this.targetFileLocation = targetFileLocation;
			this.headers = headers;
		}

		public SaveResourceToLocalStorageTask(Context ctx, String uri, String targetFileLocation, Map<String, String> headers)
		{
			this.uri = uri;
			this.targetFileLocation = targetFileLocation;
			this.headers = headers;
			this.ctx = ctx;
		}

		/**
		 * this will be called if download was successful (worked)
		 *
		 * @param targetFile
		 */
		public void onDownloadComplete(String targetFile) {}

		/**
		 * this will be called if an download error occurred don't use any context here - the app may be destroyed already
		 *
		 * @param e
		 */
		public void onDownloadError(Exception e) {}

		@Override
		public void run()
		{
			try
			{
				UCLogger.i(TAG, "Download URI: " + uri);
				if (ctx != null && uri != null && uri.startsWith("file:///android_asset"))
				{
					// copy a bundled asset instead of downloading
				    InputStream stream = ctx.getAssets().open(uri.replaceAll("file:///android_asset/", ""));
					FileOutputStream outStream = new FileOutputStream(targetFileLocation);
					byte[] buff = new byte[2048];
					int read = 0;
					while ((read = stream.read(buff)) != -1)
					{
						outStream.write(buff, 0, read);
					}
					stream.close();
					outStream.flush();
					outStream.close();
				}
				else
				{
					HttpURLConnection urlConnection = new ConnectionBuilder(this.uri).create();
					// Custom headers apply only to network downloads; the asset branch ignores
					// them.
					setRequestHeaders(this.headers, urlConnection);
					urlConnection.connect();
					streamToFile(urlConnection.getInputStream(), this.targetFileLocation);
				}
				// Reached only when the copy finishes without an exception; every failure goes to
				// onDownloadError instead.
				onDownloadComplete(targetFileLocation);
			}
			catch (java.net.UnknownHostException e)
			{
				e.printStackTrace();
				onDownloadError(e);
			}
			catch (SocketTimeoutException e)
			{
				e.printStackTrace();
				onDownloadError(e);
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
				onDownloadError(e);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				onDownloadError(e);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				onDownloadError(e);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				onDownloadError(e);
			}
		}
	}

	/*
	 * Validates certificates against the platform's default trust store.
	 */
	public static class _FakeX509TrustManager implements javax.net.ssl.X509TrustManager
	{
		/**
		 * Shared empty array returned by getAcceptedIssuers.
		 */
		private static final X509Certificate[] _AcceptedIssuers = new X509Certificate[] {};

		/**
		 * Creates a TrustManagerFactory with the default algorithm and a null KeyStore, which
		 * selects the platform trust store, and returns its first X509TrustManager. Factory
		 * errors, or a factory with no X509TrustManager, are thrown as CertificateException. It
		 * runs on every check, so a new factory is built each time.
		 */
		private static X509TrustManager defaultTrustManager() throws CertificateException
		{
			try
			{
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers())
				{
					if (manager instanceof X509TrustManager)
						return (X509TrustManager) manager;
				}
			}
			catch (GeneralSecurityException e)
			{
				throw new CertificateException(e);
			}
			throw new CertificateException("No default X509TrustManager available");
		}

		public boolean isClientTrusted(X509Certificate[] chain)
		{
			return (true);
		}

		public boolean isServerTrusted(X509Certificate[] chain)
		{
			return (true);
		}

		public X509Certificate[] getAcceptedIssuers()
		{
			return (_AcceptedIssuers);
		}

		public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException
		{
			defaultTrustManager().checkClientTrusted(certificates, authType);
		}

		/**
		 * Delegates to the default trust manager, so a chain it rejects raises
		 * CertificateException and the handshake fails.
		 */
		public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException
		{
			defaultTrustManager().checkServerTrusted(certificates, authType);
		}
	}
}
