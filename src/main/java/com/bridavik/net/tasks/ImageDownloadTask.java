/*
 * Downloads one image URL into a local cache file and reports the outcome through a listener.
 * doInBackground normalizes the URL and builds the cache file path from a hash of that URL. It
 * issues a GET and follows at most one 301/302/303 redirect by hand. It then streams the body to
 * the file on HTTP 200. A file is written only on that success path, and pictureDownloaded is
 * called only after it; empty input, a non-200 status or any exception ends in taskFailed instead.
 */
package com.bridavik.net.tasks;

import android.text.TextUtils;

import com.bridavik.net.ImageBuilder;
import com.bridavik.net.ImageCache2;
import com.solronex.async.AsyncTask;
import com.solronex.helper.UCLogger;
import com.solronex.net.ConnectionBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class ImageDownloadTask extends AsyncTask<String, Void, Void> {

	private static final String TAG = "ImageDownloadTask";

	/**
	 * Callbacks run on the background thread that calls doInBackground; in this class taskFailed
	 * is only ever called with id -1 and reason 0.
	 */
	public interface ImageDownloadListener {
		void pictureDownloaded(ImageBuilder imageBuilder, String filePath, String uri);
		void taskFinished(long id);
		void taskFailed(long id, int reason);
	}
	
	private ImageDownloadListener listener;
	/**
	 * Passed back unchanged in pictureDownloaded; stays null when the single-argument constructor
	 * is used.
	 */
	private ImageBuilder mImageBuilder;
	private String imageUrl;

	@Override
	protected Void doInBackground(String... params) {
		final String url = params[0];
		if (TextUtils.isEmpty(url)) {
			listener.taskFailed(-1, 0);
			return null;
		} else {
			// String.replace is literal, so only the exact three-character sequence quote,
			// bracket, bracket is removed, not those characters individually.
			imageUrl = url.replace("\"[]", "");

			if (!imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) {
				UCLogger.w(TAG, "Adding http:// to uri");
				imageUrl = "http://" + imageUrl;
			}

			// create cache dir
			File cacheDir = new File(ImageCache2.getCachePath());
			cacheDir.mkdirs();
			// The hash is appended directly to the cache path, so the same normalized URL always
			// maps to the same file, and a repeat download overwrites it.
			String filePath = ImageCache2.getCachePath() + ImageCache2.getStringHash(imageUrl);
			File imageFile = new File(filePath);
			HttpURLConnection downloadConn = null;
			try {
				final ConnectionBuilder downloadConnBuilder = new ConnectionBuilder(imageUrl);
				downloadConnBuilder.setHttpMethod("GET");
				downloadConn = downloadConnBuilder.create();
				downloadConn.setInstanceFollowRedirects(true);
				downloadConn.connect();
				int response = downloadConn.getResponseCode();

				// did we get redirected?
				boolean redirect = false;
				// HttpURLConnection does not follow redirects that switch between http and https,
				// so such a 3xx can still arrive here.
				if (response != HttpURLConnection.HTTP_OK) {
					if (response == HttpURLConnection.HTTP_MOVED_TEMP || response == HttpURLConnection.HTTP_MOVED_PERM
							|| response == HttpURLConnection.HTTP_SEE_OTHER)
						redirect = true;
				}

				// ... then we switch connections
				if (redirect) {
					// get redirect url from "location" header field
					String redirectUrl = downloadConn.getHeaderField("Location");
					// Only this one extra hop is taken; a second redirect ends up in the non-200
					// branch below.
					final ConnectionBuilder downloadConnBuilderRedirect = new ConnectionBuilder(redirectUrl);
					downloadConnBuilderRedirect.setHttpMethod("GET");
					downloadConn = downloadConnBuilderRedirect.create();
					downloadConn.setInstanceFollowRedirects(true);
					downloadConn.connect();
					downloadConn.getResponseCode();
				}

				// Reads the status of whichever connection is now current, the redirected one if a
				// redirect happened.
				if (downloadConn.getResponseCode() == HttpURLConnection.HTTP_OK) {

					imageFile.createNewFile();
					FileOutputStream output = new FileOutputStream(imageFile);
					InputStream input = downloadConn.getInputStream();

					int count;
					byte[] buffer = new byte[1024];
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					while ((count = input.read(buffer)) > 0) {
						output.write(buffer, 0, count);
					}
					output.flush();
					output.close();
					input.close();
				} else {
					// Also covers any 3xx other than 301/302/303, and a redirect whose target is
					// not 200.
					listener.taskFailed(-1, 0);
					return null;
				}

			} catch (Exception ex) {
				// download failed: report it and do not announce a picture
				if (this.listener != null) {
					synchronized (this.listener) {
						listener.taskFailed(-1, 0);
					}
				}
				return null;
			} finally {
				if (downloadConn != null)
					downloadConn.disconnect();
			}

			// Reached only after the file has been fully written and closed.
			if (this.listener != null) {
				synchronized (this.listener) {
					listener.pictureDownloaded(mImageBuilder, imageFile.getAbsolutePath(), imageUrl);
				}
			}
			return null;
		}

	}

	public ImageDownloadTask(ImageDownloadListener listener) {
		this.listener = listener;
	}

	public ImageDownloadTask(ImageBuilder imageBuilder, ImageDownloadListener listener) {
		this.listener = listener;
		this.mImageBuilder = imageBuilder;
	}

}
