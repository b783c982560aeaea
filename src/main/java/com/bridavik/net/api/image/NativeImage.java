/*
 * Uploads one picture to Twitter's media endpoint and returns the media id. uploadPhoto decodes
 * and shrinks the picture with PhotoProvider's helpers, writes it to a temporary JPEG and reads
 * that back into memory. It then posts the bytes as a multipart request through the app's cached
 * Twitter API, reporting progress and errors to the listener along the way. parseResponse pulls
 * the id from the JSON answer, and a missing id is reported and thrown like a failed request.
 */
package com.bridavik.net.api.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;

import com.bridavik.BridavikApplication;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.TwitterAccount;
import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;
import com.solronex.net.ProgressListener;
import com.solronex.net.api.twitter.TwitterException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Twitter's own media upload for pictures. The picture is prepared with the provider's quality
 * level, sent in one request, and the media id Twitter returns is what the message carries.
 */
public class NativeImage extends PhotoProvider {

	private static final String TAG = "NativeImage";
	protected static final String UPLOAD_URL = TwitterAccount.server("upload.twitter.com") + "/1.1/media/upload.json";

	/**
	 * Processing state of uploaded media, from the upload STATUS command.
	 */
	public enum MEDIA_UPLOAD_STATUS {
		SUCCESS,
		IN_PROGRESS,
		FAILED
	}

	/**
	 * Whether the current upload is for a direct message; set by uploadPhoto.
	 */
	protected boolean dmMode;

	public NativeImage(TwitterAccount account, int basePicSize, boolean discardBasePhoto) {
		super(account, basePicSize, discardBasePhoto);
	}

	@Override
	public String getServiceDomainName() {
		return "upload.twitter.com";
	}

	/**
	 * Returns the media id. Uses the account the Twitter API is currently set to.
	 */
	@Override
	public String uploadPhoto(TwitterAccount twitterAccount, String imagePath,
			Activity context, BridavikPreferences mPrefs, Handler mHandler,
			String tweet, Map<String, String> replyParameters,
			final OnPhotoUploadListener listener, boolean isDmMode, double latitude, double longitude, String placeId, long webId)
			throws TwitterException, IOException {
		// Stored on the instance for each call, so concurrent uploads on one instance would
		// overwrite each other's value.
		dmMode = isDmMode;
		if (listener != null)
			listener.onProgress(0);

		UCLogger.i(TAG, "FileUrl: " + imagePath);
		// basePicSize is the quality level; for example, level 1 limits the longest side to 640
		// pixels.
		Bitmap bitmap = getBitmapToPost(context, imagePath, basePicSize);
		if (bitmap == null) {
			TwitterException e = new TwitterException("Image preprocessing failed.");
			if (listener != null)
				listener.onError("0", e);
			throw e;
		}
		File file = saveBitmapToTemporaryJPGFile(context, bitmap);
		// The pixels are not needed once the JPEG exists, because the upload sends the file's
		// bytes.
		bitmap.recycle();

		final byte[] data = readFile(file);
		// The whole file is in data by now, so it can be removed before the upload starts.
		if (discardBasePhoto) {
			file.delete();
		}

		Map<String, String> parameterMap = new HashMap<String, String>();
		// Marks the upload as direct-message media; otherwise no extra parameter is sent.
		if (dmMode)
			parameterMap.put("media_category", "dm_image");

		ProgressListener progressListener = new ProgressListener() {
			@Override
			public void transferred(long num) {
				if (listener != null) {
					// Percent of the bytes sent so far; for example, 50,000 of 200,000 bytes
					// reports 25.
					listener.onProgress((int) (num / (float) data.length * 100));
				}
			}
		};

		HttpTransport.HttpReturnCode code = new HttpTransport.HttpReturnCode();
		String response;
		try {
			response = BridavikApplication.getApp().getCachedApi().getTwitterApi()
					.signedHttpPostBytesMultipart(UPLOAD_URL, parameterMap, null, data, "media", code, progressListener);
		} catch (TwitterException e) {
			// The code is whatever the request recorded, which can be 0 when no status arrived.
			if (listener != null)
				listener.onError(String.valueOf(code.getReturncode()), e);
			throw e;
		}

		String mediaId = parseResponse(response);
		if (mediaId == null) {
			// Reached when the request returned without an exception but the answer holds no id.
			TwitterException e = new TwitterException("Image upload failed (" + code.getReturncode() + ")", 1);
			if (listener != null)
				listener.onError(String.valueOf(code.getReturncode()), e);
			throw e;
		}

		if (listener != null) {
			listener.onProgress(100);
			listener.onPhotoUploadComplete(mediaId);
		}
		return mediaId;
	}

	/**
	 * The media id from the upload answer, or null when the answer holds none.
	 */
	@Override
	public String parseResponse(String response) {
		if (response == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(response);
			// The string form is read first, and the numeric field is used only when it is absent.
			if (json.has("media_id_string")) {
				return json.getString("media_id_string");
			}
			if (json.has("media_id")) {
				return String.valueOf(json.getLong("media_id"));
			}
		} catch (JSONException e) {
			UCLogger.e(TAG, "Unexpected upload answer: " + response, e);
		}
		return null;
	}

	private static byte[] readFile(File file) throws IOException {
		// The array is sized once from the file length. The loop stops when the array is full or
		// read reports end of file, because one read may return fewer bytes than asked.
		byte[] data = new byte[(int) file.length()];
		InputStream in = new FileInputStream(file);
		try {
			int offset = 0;
			int count;
			while (offset < data.length && (count = in.read(data, offset, data.length - offset)) > 0) {
				offset += count;
			}
		} finally {
			in.close();
		}
		return data;
	}
}
