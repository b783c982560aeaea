/*
 * Base for the media upload services and home of the shared picture preparation. getInstance picks
 * the subclass from a provider name, and subclasses implement uploadPhoto and parseResponse. The
 * static helpers turn a content URI, file URI or plain path into an upright, size-limited bitmap
 * and then into a temporary JPEG file. File access goes through
 * getFileDescriptorWithHeroWorkaround and rotation comes from getRotation; both accept the same
 * three path forms. The account, quality level and discard flag are fixed at construction and read
 * by the subclasses.
 */
package com.bridavik.net.api.image;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.ImagePreviewHelper;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.video.NativeVideo;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A service that photos and videos are uploaded to before they are sent. The provider names are
 * the values stored in the accounts' image_provider column and the preferences; the image quality
 * level given to getInstance decides how large a posted picture may be.
 */
public abstract class PhotoProvider {

	private static final String TAG = "PhotoProvider";

	/**
	 * Twitter's own media upload, for pictures.
	 */
	public static final String PROVIDER_NATIVE = "native";
	/**
	 * Twitter's own chunked media upload, for videos.
	 */
	public static final String PROVIDER_NATIVE_VIDEO = "native_video";

	/**
	 * Longest side in pixels a posted picture may have, by quality level. Level 0 (unfiltered
	 * choice, banners and avatars) and any level outside the table allow the largest size.
	 */
	private static final int[] QUALITY_MAX_DIMENSIONS = {2048, 640, 1024, 1600, 2048};
	/**
	 * Compression level for the temporary JPEG, on the 0 to 100 scale that Bitmap.compress takes.
	 */
	private static final int JPEG_QUALITY = 90;

	/**
	 * Set only by the constructor; subclasses read these fields during uploads.
	 */
	protected TwitterAccount account;
	protected int basePicSize;
	protected boolean discardBasePhoto;

	public interface OnPhotoUploadListener {
		void onPhotoUploadComplete(String url);

		/**
		 * Percent of the upload done, 0 to 100.
		 */
		void onProgress(int progress);

		/**
		 * NativeImage passes the HTTP return code as text, or "0" when the failure came before any
		 * status.
		 */
		void onError(String code, Exception e);
	}

	/**
	 * @param basePicSize quality level the picture is prepared with, see getBitmapToPost
	 * @param discardBasePhoto delete the prepared temporary file once it is uploaded
	 */
	protected PhotoProvider(TwitterAccount account, int basePicSize, boolean discardBasePhoto) {
		this.account = account;
		this.basePicSize = basePicSize;
		this.discardBasePhoto = discardBasePhoto;
	}

	/**
	 * Provider for a service name. Twitter's native upload is the only image service left, so any
	 * name other than PROVIDER_NATIVE_VIDEO gets it.
	 */
	public static PhotoProvider getInstance(TwitterAccount account, String service, int basePicSize, boolean discardBasePhoto) {
		// A null service is handled here too: equals on the constant gives false, so it gets
		// NativeImage.
		if (PROVIDER_NATIVE_VIDEO.equals(service)) {
			return new NativeVideo(account, basePicSize, discardBasePhoto);
		}
		return new NativeImage(account, basePicSize, discardBasePhoto);
	}

	/**
	 * Uploads the file at imagePath and returns what the message has to carry to show it (for
	 * Twitter's upload, the media id).
	 */
	public abstract String uploadPhoto(TwitterAccount twitterAccount, String imagePath,
			Activity context, BridavikPreferences mPrefs, Handler mHandler,
			String tweet, Map<String, String> replyParameters,
			OnPhotoUploadListener listener, boolean isDmMode, double latitude, double longitude, String placeId, long webId)
			throws TwitterException, IOException;

	public abstract String getServiceDomainName();

	/**
	 * Extracts the result of uploadPhoto from the service's answer; null when it holds none.
	 */
	public abstract String parseResponse(String response);

	/**
	 * Opens a picture or video for reading. imagePath may be a content URI, a file URI or a plain
	 * path. Some galleries (first seen on the HTC Hero) hand out content URIs the resolver cannot
	 * open although the media store knows the file; the file is then opened from the path in the
	 * DATA column.
	 */
	public static ParcelFileDescriptor getFileDescriptorWithHeroWorkaround(Context context, String imagePath) throws FileNotFoundException {
		// Only the content form goes through the resolver; the other two forms are opened directly
		// as files.
		if (imagePath.startsWith("content:")) {
			Uri uri = Uri.parse(imagePath);
			try {
				return context.getContentResolver().openFileDescriptor(uri, "r");
			} catch (FileNotFoundException e) {
				String realPath = getDataColumn(context, uri);
				if (realPath == null) {
					// With no path in the media store, the resolver's own exception is rethrown,
					// so the caller sees the first cause.
					throw e;
				}
				UCLogger.i(TAG, "Opening " + realPath + " instead of " + imagePath);
				return ParcelFileDescriptor.open(new File(realPath), ParcelFileDescriptor.MODE_READ_ONLY);
			}
		}
		String path = imagePath;
		if (path.startsWith("file:")) {
			path = Uri.parse(path).getPath();
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/**
	 * Decodes the picture at imagePath (content URI, file URI or path) for posting: scaled down by
	 * a power of two until its longest side fits the size of the quality level, and turned upright
	 * by its stored orientation. Returns null when the data is no picture.
	 */
	public static Bitmap getBitmapToPost(Context context, String imagePath, int quality) throws IOException {
		// For example, quality 2 allows 1024 pixels, while quality -1 or 5 falls back to entry 0,
		// which is 2048.
		int maxDimension = quality >= 0 && quality < QUALITY_MAX_DIMENSIONS.length
				? QUALITY_MAX_DIMENSIONS[quality] : QUALITY_MAX_DIMENSIONS[0];

		ParcelFileDescriptor descriptor = getFileDescriptorWithHeroWorkaround(context, imagePath);
		Bitmap bitmap;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The sample size comes from the picture's bounds and the maximum; inSampleSize 4, for
			// example, decodes a 4000x3000 picture as 1000x750.
			options.inSampleSize = ImagePreviewHelper.getSampleSize(descriptor, maxDimension);
			// The bounds pass above leaves the descriptor's position unchanged.
			bitmap = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, options);
		} finally {
			// Closed before the rotation is read, which opens the source again by its path or URI.
			descriptor.close();
		}
		if (bitmap == null) {
			return null;
		}
		// The rotation is read apart from the decoding and applied to the already scaled bitmap.
		return ImagePreviewHelper.correctOrientation(bitmap, getRotation(context, imagePath));
	}

	/**
	 * Writes the bitmap as JPEG to a new file in the app's cache directory and returns it.
	 */
	public static File saveBitmapToTemporaryJPGFile(Context context, Bitmap bitmap) throws IOException {
		// The external cache is null when that storage is unavailable, and the internal cache is
		// used instead.
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		// createTempFile gives each call a unique name, so posts never share a file; the caller
		// decides when it is deleted.
		File file = File.createTempFile("post_", ".jpg", dir);
		FileOutputStream out = new FileOutputStream(file);
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
				throw new IOException("Can't write " + file.getAbsolutePath());
			}
			out.flush();
		} finally {
			out.close();
		}
		return file;
	}

	/**
	 * Degrees the picture has to be turned clockwise to stand upright: from the media store for
	 * content URIs, from the EXIF data for files. 0 when neither says.
	 */
	private static int getRotation(Context context, String imagePath) {
		// Media store rows hold the angle directly, in degrees, in the ORIENTATION column.
		if (imagePath.startsWith("content:")) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(Uri.parse(imagePath),
						new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
				// A null cursor or an empty result falls through to 0 after finally closes the
				// cursor.
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getInt(0);
				}
			} catch (Exception e) {
				UCLogger.w(TAG, "No orientation for " + imagePath);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return 0;
		}

		String path = imagePath.startsWith("file:") ? Uri.parse(imagePath).getPath() : imagePath;
		try {
			ExifInterface exif = new ExifInterface(path);
			// A missing tag reads as normal, and mirrored or transposed values also fall to
			// default and give 0.
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * File path the media store keeps for a content URI, or null.
	 */
	private static String getDataColumn(Context context, Uri uri) {
		Cursor cursor = null;
		try {
			// A null cursor, an empty result or a failing query gives null, which makes the caller
			// rethrow its own exception.
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			UCLogger.w(TAG, "No file path for " + uri);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
