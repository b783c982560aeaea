/*
 * Keeps downloaded images as files under the image cache directory or at caller-given paths, and
 * fits them to display sizes. A caller names a target file and a URL: an existing file is shown at
 * once, and a missing or stale one is fetched through HttpTransport, passed through resizeImage,
 * which may rewrite the file in place, and then shown or reported. The getImage variants share a
 * static queue of pending files and a worker counter, so one background thread drains every
 * request queued while it runs. The queue and counter last for the process until reset clears
 * them.
 */
package com.bridavik.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.bridavik.R;
import com.bridavik.helper.BridavikPreferences;
import com.solronex.helper.ThumbnailUtilsHelper;
import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;
import com.solronex.net.HttpTransport.SaveResourceToLocalStorageTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class ImageCache {
	/**
	 * Age in milliseconds after which a cached file counts as stale: 3 * 60 * 60 * 1000 =
	 * 10,800,000, minus 600,000, gives 10,200,000 ms, which is 170 minutes.
	 */
	public static final int CACHE_EXPIRE = (3 * 60 * 60 * 1000) - 600000;
	final static String logTag = "ImageCache";

	final static int tempStorageSize = 16384;
	final static int maxThreads = 1;

	/**
	 * Set by the getImage variants that take a unique filename to the file they last checked; it
	 * is shared by every caller.
	 */
	static File lastFile;
	/**
	 * Queue of work for the download thread, mapping each target file path to the URL to fetch;
	 * keying by path means a second request for the same file is dropped while the first is
	 * pending.
	 */
	static ConcurrentHashMap<String, String> pendingUrls = new ConcurrentHashMap<String, String>();
	/**
	 * Per-file options for the adapter variant of getImage: index 0 is the image size, index 1 is
	 * 1 for a preview image and index 2 is 1 for rounded photos.
	 */
	static ConcurrentHashMap<String, int[]> pendingOptions = new ConcurrentHashMap<String, int[]>();
	/**
	 * Count of running download threads, checked against maxThreads before a new worker starts;
	 * the adapter variant of getImage changes it only while holding the ImageCache class lock.
	 */
	public static int thread_count = 0;

	/**
	 * Passes -1 as maxSize, so the downloaded file is never resized.
	 */
	public static void assignRemoteImageToIcon(final String remoteFilename, String url, final ImageView iconView, final Handler uiHandler, final boolean rounded) {
		assignRemoteImageToIcon(remoteFilename, url, iconView, uiHandler, -1, rounded);
	}

	/**
	 * Removes the cached file for remoteFilename and logs whether deletion worked; any exception
	 * is printed and logged, never thrown.
	 */
	public static void deleteCacheFor(String remoteFilename ) {
		try {
			File file = new File (BridavikPreferences.getImageCachePath() + remoteFilename);
			if (file.delete()) {
				UCLogger.i(logTag, "delete profile image for: " + remoteFilename);
			} else {
				UCLogger.i(logTag, "delete FAILED profile image for: " + remoteFilename);
			}

			file = new File ("bigger_" + BridavikPreferences.getImageCachePath() + remoteFilename);
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
			UCLogger.i(logTag, "ImageCache.invalidateCache Exception " + e.toString());
		}
	}



	/**
	 * If the cached file exists, it is decoded and shown right away on the calling thread.
	 * Otherwise the view is cleared and a download starts; when it completes, the decode and
	 * display run through uiHandler. A maxSize of 0 or less skips resizing.
	 */
	public static void assignRemoteImageToIcon(final String remoteFilename, String url, final ImageView iconView, final Handler uiHandler, final int maxSize, final boolean rounded) {
		UCLogger.i(logTag, url);
		File file = new File (BridavikPreferences.getImageCachePath() + remoteFilename);
		if (file.exists()) {
			if (iconView != null) {
				Bitmap icon = android.graphics.BitmapFactory.decodeFile(BridavikPreferences.getImageCachePath() + remoteFilename);
				iconView.setImageBitmap(icon);
			}
		}
		else {
			if (iconView != null) iconView.setImageBitmap(null);
			// In this branch the file does not exist, so lastModified() returns 0 and the
			// condition below always holds, which means every call that misses the cache starts a
			// download.
			long lastModified = file.lastModified();
			if ((lastModified < (System.currentTimeMillis() - CACHE_EXPIRE)) || (file.exists() == false)) {		
				SaveResourceToLocalStorageTask loader = new SaveResourceToLocalStorageTask(url, BridavikPreferences.getImageCachePath() + remoteFilename, HttpTransport.asMap("Accept","application/json")) {
					@Override
					public void onDownloadComplete(String strResponse) {
						if (iconView != null)
						uiHandler.post(new Runnable() {										
							@Override
							public void run() {		
								// resizeImage takes height first, so the image is fitted to a
								// height of 1000 and a width of maxSize before it is decoded for
								// the view.
								if (maxSize > 0) {
									try {
										String file =  BridavikPreferences.getImageCachePath() + remoteFilename;
										resizeImage(null, file, 1000, maxSize, rounded);
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								Bitmap icon = android.graphics.BitmapFactory.decodeFile(BridavikPreferences.getImageCachePath() + remoteFilename);
								iconView.setImageBitmap(icon);
							}					
						});
					}		
				};
				loader.start();
			}
		}
	}

	/**
	 * Sets a transparent placeholder first, so the slot is never left showing an older image. A
	 * cached file that decodes is shown at once. A download only writes, and optionally resizes,
	 * the file. Nothing updates the views after it, so the new image appears on a later call that
	 * finds it cached.
	 */
	public static void assignRemoteImageToIcon(final String remoteFilename, String url, final RemoteViews views, final int viewID, final int width, final boolean rounded) {
		UCLogger.i(logTag, url);
		File file = new File (BridavikPreferences.getImageCachePath() + remoteFilename);
		if (views != null) views.setImageViewResource(viewID, R.drawable.transparent_background);
		if (file.exists()) {
			if (views != null) {
				Bitmap icon = android.graphics.BitmapFactory.decodeFile(BridavikPreferences.getImageCachePath() + remoteFilename);
				// decodeFile returns null for a file it cannot decode, and in that case the
				// placeholder is kept.
				if (icon != null) views.setImageViewBitmap(viewID, icon);
			}
		}
		else {
			long lastModified = file.lastModified();
			if ((lastModified < (System.currentTimeMillis() - CACHE_EXPIRE)) || (file.exists() == false)) {		
				
				SaveResourceToLocalStorageTask loader = new SaveResourceToLocalStorageTask(url, BridavikPreferences.getImageCachePath() + remoteFilename, HttpTransport.asMap("Accept","application/json")) {
					@Override
					public void onDownloadComplete(String strResponse) {
						if (views != null) {
							if (width > 0) {
								try {
									String file =  BridavikPreferences.getImageCachePath() + remoteFilename;
									resizeImage(null, file, 1000, width, rounded);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}		
				};
				loader.start();
			}
		}
		
	}
	
	/**
	 * Returns the given bitmap unchanged, so the round flag of resizeImage re-encodes an image
	 * without changing its shape.
	 */
	public static Bitmap getRoundedCornerBitmap(final Bitmap bitmap) {
		return bitmap;
	}

	/**
	 * Masks the bitmap to rounded corners with a 6 pixel radius. First an opaque white rounded
	 * rectangle is drawn on a transparent ARGB_8888 canvas of the same size. Then the source is
	 * drawn with SRC_IN, which keeps source pixels only where that mask is opaque, so the corners
	 * come out transparent. It returns a new bitmap, and null in gives null out.
	 */
	public static Bitmap getRoundedCornerBitmap2(final Bitmap bitmap) {
		if (bitmap == null) return null;				
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		Bitmap output = null;
		Canvas canvas = null;
		Paint paint = null;
		Rect rect = null;
		RectF rectF = null;

		int color = 0xffffffff;
		output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(output);
		paint = new Paint();
		rect = new Rect(0, 0, w, h);
		rectF = new RectF(rect);
		int roundPx = 6;
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Returns the MD5 digest of the string's bytes (platform default charset) as lowercase hex.
	 * Because BigInteger drops leading zeros, the result can be shorter than 32 characters. It
	 * returns "FALLBACK_FILE" for null input or when MD5 is not available.
	 */
	public static String getStringHash(String hashme) {
		if (hashme == null) return "FALLBACK_FILE";
		String returnme = "FALLBACK_FILE";
		MessageDigest m;
		try {
			m = MessageDigest.getInstance("MD5");
			m.reset();
			byte[] digest = m.digest(hashme.getBytes());
			BigInteger bigInt = new BigInteger(1,digest);
			returnme = bigInt.toString(16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return returnme;
	}

	/**
	 * Logs the request, then delegates to HttpTransport.downloadFile, which writes the response to
	 * filename; I/O and URL errors reach the caller.
	 */
	public static void getSimpleImage(String url, String filename) throws MalformedURLException, IOException  {
		UCLogger.i(logTag, "Url = " + url + ", Filename Output: " + filename);
		HttpTransport.downloadFile(url, filename);
	}

	/**
	 * Shrinks an image that exceeds the container, rewriting filename as PNG. A first pass with
	 * inJustDecodeBounds reads only the dimensions. The image is decoded from fileDescriptor when
	 * one is given, otherwise from filename, and the output always goes to filename. An image that
	 * already fits is rewritten only when round is set.
	 */
	public static void resizeImage (ParcelFileDescriptor fileDescriptor, String filename, int containerHeight, int containerWidth, boolean round) throws IOException {
		Options options = new Options();
		options.inJustDecodeBounds = true;
		if (fileDescriptor != null) BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
		else BitmapFactory.decodeFile(filename, options);
		int yScale = options.outHeight;
		int xScale = options.outWidth;

		Bitmap bitmap = null;
		if ((yScale > containerHeight) || (xScale > containerWidth)) { 
			Options options2 = new Options();
			options2.inTempStorage = new byte[tempStorageSize];

			// The sampling ratio comes from the side that is further from its container. Example:
			// an 800x600 image (height by width) with a 73x73 container gives |800-73| = 727 and
			// |600-73| = 527, so height wins and scale = 800/73 ≈ 10.96.
			Boolean heightIsBaseOfCompare = Math.abs(yScale - containerHeight) >= Math.abs(xScale - containerWidth);
			double scale = 1;
			if (heightIsBaseOfCompare) scale = (double) yScale / containerHeight;
			else scale = (double) xScale / containerWidth;
			// Rounds the scale down to a power of two. For 10.96, log2 ≈ 3.45, the floor is 3 and
			// sample = 8, so the decode yields 100x75. If the chosen side is smaller than its
			// container, for example a height of 10 against 1000, the scale is below 1, pow gives
			// a fraction, the int cast gives 0, and the next line turns that into 1.
			int sample = (int) Math.pow(2, Math.floor(Math.log(scale)/Math.log(2)));
			options.inSampleSize = sample > 0 ? sample : 1;
			options.inDither = true;
			options.inJustDecodeBounds = false;

			if (fileDescriptor != null) bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
			else {
				// For a file, the sampled decode is a rough size only; ThumbnailUtilsHelper then
				// brings it to the exact container width and height. Decoding from a descriptor
				// skips this step and keeps the power-of-two size.
				Bitmap rawBitmap = BitmapFactory.decodeFile(filename, options);
				// Returning before the FileOutputStream is opened leaves the original file intact,
				// since opening the stream truncates it.
				if (rawBitmap == null) return;
				bitmap = ThumbnailUtilsHelper.createTumbnail(rawBitmap, containerWidth, containerHeight);
				if (bitmap == null) return;
				rawBitmap.recycle();
			}

			// The source is already fully decoded at this point, so overwriting the same path it
			// was read from is safe.
			FileOutputStream out = new FileOutputStream(filename);

			try {
				if (round) {
					Bitmap roundedOutput = getRoundedCornerBitmap(bitmap);
					// PNG is lossless, so the quality value 100 has no effect on the output.
					roundedOutput.compress(Bitmap.CompressFormat.PNG, 100, out);
					roundedOutput.recycle();
				}
				else  {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				out.close();
			}
			catch (NullPointerException e) {
				e.printStackTrace();
				thread_count--;
				return;
			}
			finally {
				bitmap.recycle();
			}

			bitmap.recycle();
		}
		else {
			// An image that fits and needs no rounding is left on disk as it is.
			if (!round) return;
			options.inJustDecodeBounds = false;
			if (fileDescriptor != null) bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
			else bitmap = BitmapFactory.decodeFile(filename);
			FileOutputStream out = new FileOutputStream(filename);
			try {
				Bitmap roundedOutput = getRoundedCornerBitmap(bitmap);
				// A null result comes from a failed decode; in that case nothing is written and
				// the file stays truncated to empty.
				if (roundedOutput != null) {
					roundedOutput.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				else if (bitmap != null) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
			catch (NullPointerException e) {
				e.printStackTrace();
				thread_count--;
			}
			finally {
				out.close();
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
	}

	/**
	 * Samples, centre-crops to the container and optionally rotates an image, then overwrites
	 * filename as JPEG at quality 60. It returns true only when the image exceeded the container
	 * and compression reported success. It returns false, leaving the file untouched, when the
	 * image already fits.
	 */
	public static boolean resizeImageJPG (ParcelFileDescriptor fileDescriptor, String filename, int containerHeight, int containerWidth, int rotate) throws IOException {
		Options options = new Options();
		options.inJustDecodeBounds = true;
		if (fileDescriptor != null) BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
		else BitmapFactory.decodeFile(filename, options);
		int yScale = options.outHeight;
		int xScale = options.outWidth;

		if ((yScale > containerHeight) || (xScale > containerWidth)) { 
			Options options2 = new Options();
			options2.inTempStorage = new byte[tempStorageSize];
			Boolean heightIsBaseOfCompare = Math.abs(yScale - containerHeight) >= Math.abs(xScale - containerWidth);
			double scale = 1;
			// Both operands are ints, so the ratio is truncated before the power-of-two rounding:
			// 800/73 gives 10, log2 gives 3.32 and the sample is 8.
			if (heightIsBaseOfCompare) scale = yScale / containerHeight;
			else scale = xScale / containerWidth;
			int sample = (int) Math.pow(2, Math.floor(Math.log(scale)/Math.log(2)));
			options.inSampleSize = sample;
			options.inDither = true;
			options.inJustDecodeBounds = false;



			Bitmap bitmap = null;
			if (fileDescriptor != null) {
				bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
			}
			else bitmap = BitmapFactory.decodeFile(filename, options);

			// dimensions of the sampled bitmap
			yScale = options.outHeight;
			xScale = options.outWidth;

			int cropTargetX = xScale;
			int cropTargetY = yScale;

			// Each crop side is the container side, capped at the sampled bitmap's side, so the
			// crop never reaches past the bitmap.
			cropTargetY = containerHeight;   
			if (cropTargetY > yScale) { 
				cropTargetY = yScale; 
			} 

			cropTargetX = containerWidth; 
			if (cropTargetX > xScale) { 
				cropTargetX = xScale; 
			}

			int cropStartAtLeft = 0;
			// Offsets are half the excess minus one, never below 0. Example: a sampled 75 high by
			// 100 wide into 73x73 gives (2/2)-1 = 0 from the height and (27/2)-1 = 12 from the
			// width. createBitmap below takes the width-based value as x and the height-based
			// value as y, so the crop starts at x 12, y 0.
			if (yScale > cropTargetY) cropStartAtLeft = Math.max(0, ((yScale - cropTargetY) / 2) - 1);

			int cropStartAtTop = 0;
			if (xScale > cropTargetX) cropStartAtTop = Math.max(0, ((xScale - cropTargetX) / 2) - 1);

			Bitmap cropped;
			if (rotate != 0) {
				Matrix matrix = new Matrix();
				// With a non-zero rotate, the matrix is applied to the cropped region and
				// filtering smooths the result; the rotated bitmap can have swapped or larger
				// dimensions than the crop.
				matrix.postRotate(rotate);
				cropped = Bitmap.createBitmap(bitmap , cropStartAtTop, cropStartAtLeft, cropTargetX, cropTargetY, matrix, true);
			}
			else {
				cropped = Bitmap.createBitmap(bitmap , cropStartAtTop, cropStartAtLeft, cropTargetX, cropTargetY);
			}

			FileOutputStream out = new FileOutputStream(filename);
			try {
				boolean erg = cropped.compress(Bitmap.CompressFormat.JPEG, 60, out);
				if (!erg) {
					UCLogger.i(logTag, "Compression failed");
					return false;
				}
				out.close();
			}
			catch (NullPointerException e) {
				e.printStackTrace();
				return false;
			}
			finally {
				bitmap.recycle();
				cropped.recycle();
			}

			cropped.recycle();
			bitmap.recycle();
			return true;
		}
		return false;
	}

	/**
	 * Zeroes the worker count and empties the URL queue. pendingOptions is left as it is; a file
	 * queued again later gets fresh options from its new request.
	 */
	public static void reset () {
		thread_count = 0;
		pendingUrls.clear();
	}

	/**
	 * Reads the image behind a content Uri through the ContentResolver and writes a 73x73 copy to
	 * the targetUri path, with the round flag set.
	 */
	public static void fakeProfileImage(Context ctx, Uri sourceUri, String targetUri) throws FileNotFoundException, IOException, NullPointerException {
		ParcelFileDescriptor fileDescriptor = ctx.getContentResolver().openFileDescriptor(sourceUri, "r");
		int specialProfileSize = 73;
		resizeImage(fileDescriptor, targetUri, specialProfileSize, specialProfileSize, true);
	}

	public static void fakeProfileImage(Context ctx, String sourceUri, String targetUri) throws FileNotFoundException, IOException, NullPointerException {
		// Turns a plain file path into a file Uri so the same descriptor-based resize can read it.
		ParcelFileDescriptor fileDescriptor = ctx.getContentResolver().openFileDescriptor(Uri.fromFile(new File(sourceUri)) , "r");
		int specialProfileSize = 73;
		resizeImage(fileDescriptor, targetUri, specialProfileSize, specialProfileSize, true);
	}

	/**
	 * Treats url as a local file path and returns it as a Uri only if that file exists; the local
	 * lastFile shadows the static field, so the field is left as it was.
	 */
	public static Uri getImage(String url, String filename) {
		if (url == null) return null;
		File lastFile = new File(url);
		if (lastFile.exists()) {
			UCLogger.i(logTag, "Filename exists: " +  url + "readable: " + lastFile.canRead());
			return Uri.parse(url);
		}
		else {		
			UCLogger.i(logTag, "Filename DOES NOT exists: " + url);
			return null;
		}
	}

	/**
	 * Same as the full variant with arePhotosRounded set to false.
	 */
	public static boolean getImage(final BaseAdapter adapter, final ImageView imageView, final String uniqueFilename, final String url, final int imageSize, final boolean isPreviewImage, boolean isConnected) {
		return ImageCache.getImage(adapter, imageView, uniqueFilename, url, imageSize, isPreviewImage, false, isConnected);
	}

	/**
	 * Returns true only when a non-empty file exists and is fresher than CACHE_EXPIRE. A stale
	 * file is still shown, and then a refresh is queued. Offline calls, files already queued and
	 * calls made while a worker is running all return false; in the last case the entry stays
	 * queued for the running worker. When the queue is empty, the worker either notifies the
	 * adapter or shows the file in imageView, both through imageView.post, so imageView must be
	 * non-null once the download finishes.
	 */
	public static boolean getImage(final BaseAdapter adapter, final ImageView imageView, final String uniqueFilename, final String url, final int imageSize, final boolean isPreviewImage, final boolean arePhotosRounded, boolean isConnected) {
		try {
			lastFile = new File(uniqueFilename);
			if (lastFile.exists() && (lastFile.length() > 0)){ 
				if (imageView != null) {
					try {
						// ImageView ignores setImageURI with the same Uri it already holds, so
						// clearing it first forces the file to be read again after an update.
						imageView.setImageURI(null);
						imageView.setImageURI(Uri.parse(uniqueFilename));
					}
					catch (Exception e) {
						e.printStackTrace();
						UCLogger.i(logTag, e.toString() + " image " + url);
						System.gc();
					}
					catch (java.lang.OutOfMemoryError e) {
						e.printStackTrace();
						UCLogger.i(logTag, "java.lang.OutOfMemoryError for (catch2) image " + url);
						System.gc();
					}	
				}
				if (lastFile.lastModified() > (System.currentTimeMillis() - CACHE_EXPIRE)) return true;
			}
			if (!isConnected) {
				UCLogger.i(logTag, "Connection failed not loading image right now");
				return false;
			}
			
			if (pendingUrls.containsKey(uniqueFilename)) return false;
			
			// Options are stored before the URL so that the worker, which takes a key from
			// pendingUrls, finds them in place.
			pendingOptions.put(uniqueFilename, new int[] {imageSize, isPreviewImage ? 1 : 0, arePhotosRounded ? 1 : 0});
			pendingUrls.put(uniqueFilename, url);
			// Check and increment happen under one lock, so two callers cannot both start a worker
			// when maxThreads is 1.
			synchronized (ImageCache.class) {
				if (thread_count >= maxThreads) return false;
				thread_count++;
			}
			Thread downloadThread = new Thread() {
				public void run() {
					try {
						while (pendingUrls.isEmpty() == false) {
							Enumeration<String> keys = pendingUrls.keys();
							// ConcurrentHashMap enumeration has no fixed order, so queued files
							// are not fetched strictly first-in first-out.
							String temp_unique = keys.nextElement();
							String temp_url = pendingUrls.get(temp_unique);
							if (temp_url == null) continue;
							pendingUrls.remove(temp_unique);
							int[] temp_options = pendingOptions.remove(temp_unique);
							// Options missing, for example after reset, fall back to the values
							// captured by the call that started this worker.
							int temp_size = (temp_options != null) ? temp_options[0] : imageSize;
							boolean temp_preview = (temp_options != null) ? (temp_options[1] != 0) : isPreviewImage;
							boolean temp_rounded = (temp_options != null) ? (temp_options[2] != 0) : arePhotosRounded;
							if (temp_url.startsWith("https://secure.gravatar.com")) {
								temp_url = temp_url.replace("https://secure.gravatar.com", "http://gravatar.com");
							}

							try {
								// Previews larger than 48 try the URL with "_normal." replaced by
								// "_bigger."; any failure there is retried with the plain URL.
								if ((temp_preview) && (temp_size > 48)) {
									getSimpleImage(temp_url.replace("_normal.", "_bigger."), temp_unique);
								}
								else getSimpleImage(temp_url, temp_unique);
								resizeImage(null, temp_unique, temp_size, temp_size, temp_rounded);
							}
							catch (Exception e) {
								try {
									getSimpleImage(temp_url, temp_unique);
									resizeImage(null, temp_unique, temp_size, temp_size, temp_rounded);
								}
								catch (Exception e2) {
									e2.printStackTrace();
									synchronized (ImageCache.class) {
										thread_count--;
									}
									return;
								}
							}
						}
						// After the queue is empty, only the view or adapter of the call that
						// started this worker is refreshed; adapter refresh covers every row that
						// was queued.
						if (adapter != null) {
							imageView.post(new Runnable() {
								public void run()
								{
									try {
										adapter.notifyDataSetChanged();
									}
									catch (Exception e) {
										e.printStackTrace();
										UCLogger.i(logTag, "java.lang.OutOfMemoryError for image " + url);
										System.gc();
									}
									catch (java.lang.OutOfMemoryError e) {
										e.printStackTrace();
										UCLogger.i(logTag, "java.lang.OutOfMemoryError for (catch2) image " + url);
										System.gc();
									}
								}
							});
						}
						else if (imageView != null) {
							try {
								imageView.post(new Runnable() {
									public void run()
									{
										try {			
											imageView.setImageURI(null);
											imageView.setImageURI(Uri.parse(uniqueFilename));
										}
										catch (Exception e) {
											e.printStackTrace();
											UCLogger.i(logTag, "java.lang.OutOfMemoryError for image " + url);
											System.gc();
										}
									}
								});
							}
							catch (Exception e) {
								e.printStackTrace();
								UCLogger.i(logTag, e.toString() + " image " + url);
								System.gc();
							}
							catch (java.lang.OutOfMemoryError e) {
								e.printStackTrace();
								UCLogger.i(logTag, "java.lang.OutOfMemoryError for (catch2) image " + url);
								System.gc();
							}	
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					// Runs after normal completion or a caught exception; the check keeps the
					// count from going below 0.
					synchronized (ImageCache.class) {
						if (thread_count > 0) thread_count--;
					}
				}
			};

			downloadThread.start();
		}
		catch (Exception e) {
			UCLogger.i(logTag, e.toString());
		}
		return false;
	}

	/**
	 * Works like the adapter variant, but reports through callback. The decoded file is masked
	 * with getRoundedCornerBitmap2 and passed to onLoaded on the caller's thread for a cached
	 * file, or on the worker thread after a download. No options are recorded per file, so every
	 * file that this worker drains uses the size, preview and rounding of the call that started
	 * it.
	 */
	public static boolean getImage(final OnImageLoadedListener callback, final String uniqueFilename, final String url, final int imageSize, final boolean isPreviewImage, final boolean arePhotosRounded, boolean isConnected) {
		try {
			lastFile = new File(uniqueFilename);
			if (lastFile.exists() && (lastFile.length() > 0)){ 
				if (callback != null) {
					try {
						callback.onLoaded(getRoundedCornerBitmap2(BitmapFactory.decodeFile(uniqueFilename)));
					}
					catch (Exception e) {
						e.printStackTrace();
						Log.i(logTag, e.toString() + " image " + url);
						System.gc();
					}
					catch (java.lang.OutOfMemoryError e) {
						e.printStackTrace();
						Log.i(logTag, "java.lang.OutOfMemoryError for (catch2) image " + url);
						System.gc();
					}	
				}
				if (lastFile.lastModified() > (System.currentTimeMillis() - CACHE_EXPIRE)) return true;
			}
			if (!isConnected) {
				UCLogger.i(logTag, "Connection failed not loading image right now");
				return false;
			}
			
			if (pendingUrls.containsKey(uniqueFilename)) return false;
			
			pendingUrls.put(uniqueFilename, url);
			// The check is made without a lock, and the count is only raised once the new thread
			// runs.
			if (thread_count >= maxThreads) return false;			
			Thread downloadThread = new Thread() {
				public void run() {
					thread_count++;
					try {
						while (pendingUrls.isEmpty() == false) {
							Enumeration<String> keys = pendingUrls.keys();
							String temp_unique = keys.nextElement();
							String temp_url = pendingUrls.get(temp_unique);
							// A vanished entry ends the worker here, with the count still raised.
							if (temp_url == null) return;
							pendingUrls.remove(temp_unique);
							if (temp_url.startsWith("https://secure.gravatar.com")) {
								temp_url = temp_url.replace("https://secure.gravatar.com", "http://gravatar.com");
							}

							try {
								if ((isPreviewImage) && (imageSize > 48)) {
									getSimpleImage(temp_url.replace("_normal.", "_bigger."), temp_unique);
								}
								else getSimpleImage(temp_url, temp_unique);
								Log.e(logTag, "resizing " + temp_url);
								resizeImage(null, temp_unique, imageSize, imageSize, arePhotosRounded);
								Log.e(logTag, "success");
							}
							catch (Exception e) {
								try {
									getSimpleImage(temp_url, temp_unique);
									resizeImage(null, temp_unique, imageSize, imageSize, arePhotosRounded);
								}
								catch (Exception e2) {
									e2.printStackTrace();
									thread_count--;
									return;
								}
							}
						}
						// Decodes only this call's uniqueFilename; a null decode reaches
						// getRoundedCornerBitmap2, which returns null to the callback.
						if (callback != null) {
							callback.onLoaded(getRoundedCornerBitmap2(BitmapFactory.decodeFile(uniqueFilename)));
						}						
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					if (thread_count > 0) thread_count--;
				}
			};

			downloadThread.start();
		}
		catch (Exception e) {
			Log.i(logTag, e.toString());
		}
		return false;
	}		
	
	
	/**
	 * Receiver for bitmaps from the callback variant of getImage. onLoaded may be called on the
	 * calling thread or on a background thread, so implementations that touch views must switch to
	 * the UI thread themselves.
	 */
	public interface OnImageLoadedListener {
		void onLoaded(Bitmap image);
		void onFail();
	}
	

}
