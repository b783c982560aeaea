/*
 * Picasso downloader that fetches each image URI over a plain HttpURLConnection and returns the
 * body stream. load turns off HTTP caching on the connection, converts any status of 300 or above
 * into a ResponseException, and otherwise wraps the stream in a Response. installCacheIfNeeded and
 * ResponseCacheIcs together can install a process-wide HttpResponseCache once, reusing one that is
 * already installed.
 */
package com.squareup.picasso;

import android.content.Context;
import android.net.Uri;
import android.net.http.HttpResponseCache;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A {@link Downloader} which uses {@link HttpURLConnection} to stream an image
 */

public class UrlConnectionDownloaderEx implements Downloader {
	  static final String RESPONSE_SOURCE_HEADER = "X-Android-Response-Source";
	  private static final Object lock = new Object();
	  /**
	   * Holds the installed HttpResponseCache; it is volatile so the unlocked null check in
	   * installCacheIfNeeded sees a value written under the lock.
	   */
	  static volatile Object responseCache;
	  private final Context context;

	  public UrlConnectionDownloaderEx(Context context) {
	    // Keeps the application context rather than the caller's, so the downloader does not hold
	    // on to an Activity.
	    this.context = context.getApplicationContext();
	  }

	  private static void installCacheIfNeeded(Context context) {
	    // DCL + volatile should be acceptable in this case.
	    if (responseCache == null) {
	      try {
	        synchronized (lock) {
	          if (responseCache == null) {
	            // An IOException leaves this null, so a later call will try again.
	            responseCache = ResponseCacheIcs.install(context);
	          }
	        }
	      } catch (IOException ignored) {
	      }
	    }
	  }

	  @Override public Response load(Uri uri, int networkPolicy) throws IOException {
		    HttpURLConnection connection = openConnection2(uri);
		    connection.setUseCaches(false);

		    int responseCode = connection.getResponseCode();
		    // Redirect codes and error codes both count as failure; the connection is closed
		    // before throwing, and the exception carries the code, the message and the network
		    // policy.
		    if (responseCode >= 300) {
		      connection.disconnect();
		      throw new ResponseException(responseCode + " " + connection.getResponseMessage(), networkPolicy,
		          responseCode);
		    }

		    connection.getHeaderFieldInt("Content-Length", -1);

		    String responseSource = connection.getHeaderField(RESPONSE_SOURCE_HEADER);
		    Utils.parseResponseSourceHeader(responseSource);

		    return new Response(connection.getInputStream(), false);
		  }

		  @Override public void shutdown() {
		    // No-op on HttpURLConnection where the eviction logic is hidden.
		  }

		  protected HttpURLConnection openConnection2(Uri path) throws IOException {
		    HttpURLConnection connection = (HttpURLConnection) new URL(path.toString()).openConnection();
		    return connection;
		  }

		  private static class ResponseCacheIcs {
		    static Object install(Context context) throws IOException {
		      File cacheDir = Utils.createDefaultCacheDir(context);
		      // An HttpResponseCache already installed elsewhere is reused; otherwise a new one is
		      // installed in Utils.createDefaultCacheDir, sized by Utils.calculateDiskCacheSize.
		      HttpResponseCache cache = HttpResponseCache.getInstalled();
		      if (cache == null) {
		    	  cache = HttpResponseCache.install(cacheDir, Utils.calculateDiskCacheSize(cacheDir));
		      }
		      return cache;
		    }
		  }	  
}
