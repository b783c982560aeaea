/*
 * Static helpers around one shared Picasso instance and its memory cache. getCache lazily creates
 * a single CustomLruCache, and getPicasso builds Picasso on first use with that same cache, so
 * clear, clearCache and downloadMedia act on the bitmaps Picasso stores. Cache keys are rebuilt by
 * getKey from a URI alone. This lets clear drop every cached variant of a URI, and lets
 * downloadMedia find a bitmap that is already loaded and save it to external storage.
 */
package com.squareup.picasso;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.net.ImageCache2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class PicassoTools {
	
	/**
	 * Created on the first getCache call and then shared; it is also handed to Picasso as its
	 * memory cache.
	 */
	private static CustomLruCache lruCache;
	private static Picasso picasso = null;

	  /**
	   * Extra StringBuilder capacity that getKey reserves beyond the path length for the suffixes
	   * it appends.
	   */
	  private static final int KEY_PADDING = 50;
	  
	public static void clearCache() {
		getCache().clear();
	}

    public static void clearCache(Context context) {
        getCache().clear();
    }

	public static void clear(Uri uri) {
		// Locks on the class, the same monitor getPicasso uses for its one-time setup.
		synchronized (PicassoTools.class) {
			final CustomLruCache cache = getCache();
			final String key = getKey(uri);
			cache.remove(key);
		}
	}

	private static CustomLruCache getCache() {
		// Lazy creation without a lock; the first caller builds the cache from the application
		// context.
		if (lruCache == null) {
			final Context context = BridavikApplication.getApp().getApplicationContext();
            lruCache = new CustomLruCache(context);
		}
		return lruCache;
	}

	private static String getKey(Uri uri) {
		// With no resource id, resize, crop or transformations, the key is just the URI string
		// plus a newline.
		return getKey(uri, null, 0, 0, false, false, null);
	}

	public static void downloadMedia(Activity context,  String imageUrl) {
		CustomLruCache cache = null;
		final String key = getKey(Uri.parse(imageUrl));
		if (key != null) {
			cache = getCache();
		}
		if (cache == null) {
			return;
		}
		// Only bitmaps already held in memory can be saved; a miss returns without any message.
		final Bitmap b = cache.get(key);
		if (b == null) {
			return;
		}

	    // When no external storage directory is returned, the DIRECTORY_DOWNLOADS name is used as
	    // the path prefix instead.
	    String path = ( Environment.getExternalStorageDirectory() != null ? Environment.getExternalStorageDirectory() : Environment.DIRECTORY_DOWNLOADS ) + "/Pictures/Bridavik/";
		final File bridavikDir = new File(path);
		if (!bridavikDir.exists()) {
			bridavikDir.mkdirs();
		}
		
		// The file name is a hash of the URL, so the same image maps to the same file and a second
		// save hits the already-copied check below.
		File out = new File(path + ImageCache2.getStringHash(imageUrl) + ".jpg");
		if (out.exists() && out.length() > 0) {
			Toast.makeText(context, CrashAvoidanceHelper.getString(context, R.string.dialog_error_already_copied), Toast.LENGTH_SHORT).show();
			return;
		}
		try {
		    out.createNewFile();
		    FileOutputStream fOut = new FileOutputStream(out);
			b.compress(Bitmap.CompressFormat.PNG, 85, fOut);
			fOut.flush();
		    fOut.close();
		    fOut.flush();
		    fOut.close();
		    // Registers the new file with the media scanner so it can be listed by media apps; the
		    // completion callback does nothing.
		    MediaScannerConnection.scanFile(context, new String[]{out.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
			    @Override
			    public void onScanCompleted(String path, Uri uri) {
		            }
			});
		    Toast.makeText(context, CrashAvoidanceHelper.getString(context, R.string.dialog_copy_ok), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
		    e.printStackTrace();
		    Log.e("PicassoTools", "error copying file", e);
		    // Any failure while creating or writing the file ends in an error toast instead of
		    // propagating.
		    Toast.makeText(context, CrashAvoidanceHelper.getString(context, R.string.dialog_error_copy), Toast.LENGTH_SHORT).show();
		}
	}
	
	public static Picasso getPicasso() {
		if (picasso == null) {
	        // Double-checked locking, so only one Picasso is built even when several threads reach
	        // this on first use.
	        synchronized(PicassoTools.class) {
				if (picasso == null) {
	                new UrlConnectionDownloaderEx(BridavikApplication.getApp().getApplicationContext());
					// Picasso receives getCache() as its memory cache, which ties clear and
					// downloadMedia to the bitmaps it stores.
					picasso = new Picasso.Builder(BridavikApplication.getApp().getApplicationContext()).memoryCache(getCache()).build();
				}
	        }
		}
        return picasso;

	}
	
	private static String getKey(Uri uri, Integer resId, int targetWidth, int targetHeight,
		      boolean centerCrop, boolean centerInside, List<Transformation> transformations) {
		    StringBuilder builder = new StringBuilder();
		    if (uri != null) {
		      String path = uri.toString();
		      builder.ensureCapacity(path.length() + KEY_PADDING);
		      builder.append(path);
		    } else {
		      builder.ensureCapacity(KEY_PADDING);
		      builder.append(resId);
		    }
		    builder.append('\n');
		    // A resize section appears only for a nonzero width; for example, 100 by 50 adds
		    // "resize:100x50\n".
		    if (targetWidth != 0) {
		      builder.append("resize:").append(targetWidth).append('x').append(targetHeight).append('\n');
		    }
		    // centerCrop takes precedence, and centerInside is written only when centerCrop is
		    // false.
		    if (centerCrop) {
		      builder.append("centerCrop\n");
		    } else if (centerInside) {
		      builder.append("centerInside\n");
		    }
		    if (transformations != null) {
		      // Each transformation adds its key() on its own line in list order, so changing the
		      // order changes the key.
		      for (int i = 0, count = transformations.size(); i < count; i++) {
		        builder.append(transformations.get(i).key());
		        builder.append('\n');
		      }
		    }
		    return builder.toString();
		  }
}
