/*
 * Loads images by URL through two tiers: an in-memory LruCache and PNG files named by the MD5 of
 * the image key. When neither tier has a fresh copy, it falls back to ImageDownloadTask. init must
 * run first; it picks the directory and, at most once a day, wipes the app's internal cache
 * directory. getPicture answers cache hits synchronously on the caller's thread. For downloads it
 * parks listeners in filesInProgress under the image key, so concurrent requests for one image
 * share a single task and are all notified from its callback.
 */
package com.bridavik.net;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.util.LruCache;

import com.bridavik.helper.BridavikPreferences;
import com.bridavik.net.tasks.ImageDownloadTask;
import com.solronex.helper.UCLogger;
import com.solronex.helper.util.SimpleMD5;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImageCache2
{
    private static final String TAG = "WaaxImageCache";
    /**
     * One minute (60,000 ms), measured from the last full eviction rather than per entry.
     */
    private static final long RUNTIME_CACHE_EXPIRE_TIME = 60 * 1000l;
    /**
     * Disk files count as fresh for 1,800,000 ms (30 minutes) after their last-modified time.
     */
    private static final long CACHE_EXPIRE_TIME = 60 * 30 * 1000l;
    /**
     * Number of decode attempts when an OutOfMemoryError interrupts loading a cached file.
     */
    private static final int LOAD_TRYOUTS = 2;

    /**
     * sizeOf counts each entry by its bitmap's byte count, so this limit is in bytes.
     */
    private static LruCache<String, Bitmap> runtimeCache = new LruCache<String, Bitmap>(30 * 1024 * 1024)
    {
        // With byte sizes, the limit is 31,457,280 bytes. For example, a 1080 by 1920 ARGB_8888
        // bitmap at 4 bytes per pixel takes 8,294,400 bytes, so three such bitmaps fit.
        @Override
        protected int sizeOf(String key, Bitmap value)
        {
            return value.getByteCount();
        }
    };
    /**
     * Maps an image key to the listeners waiting on its download. A key is present only while its
     * task runs; both callbacks remove it before notifying.
     */
    private static Map<String, HashSet<ImageCacheListener>> filesInProgress = Collections.synchronizedMap(new HashMap<String, HashSet<ImageCacheListener>>());
    public static String IMAGE_CACHE_PATH;

    private static Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Starts at -1 so the first getPicture call always evicts the runtime cache.
     */
    private static long lastCacheClearTime = -1;

    protected static final String lastFileCacheCleanupTimeKey = "lastFileCacheCleanupTime";


    /**
     * One day in milliseconds (86,400,000), the gap between wipes of the internal cache directory
     * in init.
     */
    private static final long CLEANUP_PERIOD = 1000l * 86400;

    private static long fileCacheLastCleanupTime = 0l;

    /**
     * Empties only the in-memory tier; files on disk stay and are decoded again on the next
     * request.
     */
    public static void clear()
    {
        if (runtimeCache != null)
            runtimeCache.evictAll();
    }


    /**
     * Removes the whole internal cache directory and ignores any failure. When external storage is
     * removed, IMAGE_CACHE_PATH lies inside this same directory.
     */
    private static void deleteCache(Context context)
    {
        try
        {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory())
            {
                deleteDir(dir);
            }
        } catch (Exception e)
        {
        }
    }


    /**
     * Deletes depth first so each directory is empty before its own delete. The first child that
     * fails stops the walk and returns false, leaving the rest in place; a plain file just goes to
     * delete().
     */
    private static boolean deleteDir(File dir)
    {
        if (dir != null && dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success)
                {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Hashes the raw URL without the "_small" suffix, so thumbnails are never found here. Age is
     * not checked; a missing or zero-length file gives null.
     */
    public static String getImagePath(String imageUrl)
    {
        String hash = getStringHash(imageUrl);
        File cache = new File(IMAGE_CACHE_PATH + hash);
        if (cache.exists() && cache.length() > 0)
        {
            return cache.getAbsolutePath();
        }
        else
        {
            return null;
        }

    }

    public static void getPicture(final String imageUrl, final ImageBuilder builder, final ImageCacheListener listener)
    {
        final String keyImage;
        // Thumbnails use the key URL + "_small", so their hash, file and runtime entry differ from
        // the full-size image of the same URL.
        if (builder != null && builder.isMakeThumb())
        {
            keyImage = imageUrl + "_small";
        }
        else
        {
            keyImage = imageUrl;
        }

        // Clears every runtime entry once more than a minute has passed since the last clear. For
        // example, calls at 0 s and 45 s keep entries, and a call at 61 s wipes them.
        if (System.currentTimeMillis() - lastCacheClearTime > RUNTIME_CACHE_EXPIRE_TIME)
        {
            runtimeCache.evictAll();
            lastCacheClearTime = System.currentTimeMillis();
        }

        // A running download for this key takes the listener, which is then notified from that
        // task's callback instead of here.
        synchronized (filesInProgress)
        {
            if (filesInProgress.containsKey(keyImage))
            {
                filesInProgress.get(keyImage).add(listener);
                return;
            }
        }

        final String hash = getStringHash(keyImage);
        File cachedFile = new File(IMAGE_CACHE_PATH + hash);
        // Zero-length files count as absent and fall through to a download.
        if (cachedFile.exists() && cachedFile.length() > 0)
        {
            // For example, a file written 20 minutes ago is decoded here; one written 40 minutes
            // ago loses its runtime entry and is downloaded again.
            if (System.currentTimeMillis() - cachedFile.lastModified() < CACHE_EXPIRE_TIME)
            {
                Bitmap result = null;
                if (runtimeCache.get(keyImage) == null)
                {
                    // The loop breaks after the first attempt that does not throw, even when it
                    // returned null. Only an OutOfMemoryError leads to the second try, made after
                    // memory is cleared.
                    for (int i = 0; i < LOAD_TRYOUTS; i++)
                    {
                        try
                        {
                            if (builder == null)
                            {
                                result = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
                            }
                            else
                            {
                                // compose gets the hash as its output name, so with a thumbnail
                                // builder it writes back to the same file it read.
                                result = builder.compose(cachedFile.getAbsolutePath(), hash);
                            }
                            if (keyImage != null && result != null)
                                runtimeCache.put(keyImage, result);
                            break;
                        } catch (OutOfMemoryError e)
                        {
                            runtimeCache.remove(keyImage);
                            if (result != null)
                            {
                                result.recycle();
                            }
                            Log.w(TAG, "Out of memory error occured. Clearing cache and retrying...");
                            runtimeCache.evictAll();
                            System.gc();
                        }
                    }
                    if (result != null)
                    {
                        listener.pictureDownloaded(result, cachedFile.getAbsolutePath(), imageUrl);
                    }
                    else
                    {
                        listener.pictureDownloadedFailed();
                    }
                }
                else
                {
                    // A memory hit skips decoding but still reports the disk file's path.
                    listener.pictureDownloaded(runtimeCache.get(keyImage), cachedFile.getAbsolutePath(), imageUrl);
                }
                return;
            }
            else
            {
                runtimeCache.remove(keyImage);
            }
        }
        HashSet<ImageCacheListener> waitingListeners = new HashSet<ImageCacheListener>();
        // Registers this caller as the first waiter before the task starts, so later calls for the
        // same key join it at the check above.
        waitingListeners.add(listener);
        filesInProgress.put(keyImage, waitingListeners);

        final String key = keyImage;
        new ImageDownloadTask(builder, new ImageDownloadTask.ImageDownloadListener()
        {
            // Removes the waiting set first, so requests arriving after this point start a new
            // lookup. Every waiter then gets the same bitmap, which is null if the file yields
            // nothing.
            public synchronized void pictureDownloaded(final ImageBuilder builder, String path, String imageUrl)
            {
                HashSet<ImageCacheListener> listeners = filesInProgress.remove(key);
                Bitmap bitmap = null;
                try
                {
                    if (builder == null)
                    {
                        bitmap = BitmapFactory.decodeFile(path);
                    }
                    else
                    {
                        bitmap = builder.compose(path, hash);
                    }
                    if (bitmap != null)
                        runtimeCache.put(key, bitmap);

                    if (listeners != null)
                    {
                        for (ImageCacheListener listener : listeners)
                        {
                            listener.pictureDownloaded(bitmap, path, imageUrl);
                        }
                    }
                } catch (OutOfMemoryError e)
                {
                    // No retry here: the cache is emptied and each waiter is told the load failed.
                    UCLogger.e(TAG, "OOM", e);
                    runtimeCache.remove(key);
                    if (bitmap != null)
                    {
                        bitmap.recycle();
                    }
                    runtimeCache.evictAll();
                    System.gc();
                    if (listeners != null)
                    {
                        for (ImageCacheListener listener : listeners)
                        {
                            listener.pictureDownloadedFailed();
                        }
                    }
                }
            }

            public void taskFinished(long taskId)
            {

            }

            // Removes the key so a later getPicture can try again, then reports failure to each
            // waiter; errorCode is not passed on.
            public void taskFailed(long taskId, int errorCode)
            {
                HashSet<ImageCacheListener> listeners = filesInProgress.remove(key);
                if (listeners != null && !listeners.isEmpty())
                {
                    for (ImageCacheListener listener : listeners)
                    {
                        listener.pictureDownloadedFailed();
                    }
                }

            }
        }).execute(imageUrl);
    }

    /**
     * A null input is logged and mapped to the fixed name "FALLBACK_FILE", so all null URLs share
     * one cache file.
     */
    public static String getStringHash(String imageUrl)
    {
        if (imageUrl == null)
        {
            UCLogger.e(TAG, "imagePath is null, this is abnormal.");
            return "FALLBACK_FILE";
        }
        return SimpleMD5.MD5(imageUrl);
    }

    /**
     * Must run before getPicture, getImagePath or putImage, which build file names by appending a
     * hash to IMAGE_CACHE_PATH.
     */
    public static void init(Application context)
    {

        if (context == null)
        {
            throw new IllegalArgumentException("Context must not be null.");
        }
        // Any storage state other than MEDIA_REMOVED selects the external cache directory.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED))
        {
            IMAGE_CACHE_PATH = context.getExternalCacheDir() + "/ImageCache2//";
        }
        else
        {
            IMAGE_CACHE_PATH = context.getCacheDir().getAbsolutePath() + "/";
        }

        UCLogger.d(TAG, "Cache dir: " + IMAGE_CACHE_PATH);

        // The last cleanup time lives in multiprocess shared preferences, so processes share the
        // once-a-day schedule. For example, a stored time 25 hours old triggers a wipe and one 23
        // hours old does not; a first run reads 0 and always wipes.
        SharedPreferences prefs = BridavikPreferences.getMultiprocessSharedPrefs(context);
        long currentTime = System.currentTimeMillis();
        fileCacheLastCleanupTime = prefs.getLong(lastFileCacheCleanupTimeKey, 0);
        if (currentTime - fileCacheLastCleanupTime > CLEANUP_PERIOD)
        {
            UCLogger.d(TAG, "Cleaning cache...");
            deleteCache(context);
            UCLogger.d(TAG, "cleanup done!");
            prefs.edit().putLong(lastFileCacheCleanupTimeKey, currentTime).commit();
        }
        else
        {
            UCLogger.d(TAG, "No need to clean cache for now.");
        }

    }


    /**
     * Writes the bitmap as PNG to the file named by the URL's hash and returns its absolute path,
     * or null on any exception; the finally block closes the stream either way.
     */
    public static String putImage(String url, Bitmap bitmap)
    {
        new File(getCachePath()).mkdirs();
        File file = new File(getCachePath() + getStringHash(url));

        FileOutputStream out = null;
        try
        {
            file.createNewFile();
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
            out.flush();
            String path = file.getAbsolutePath();
            // This runtime entry is keyed by the hash, while getPicture looks entries up by URL or
            // URL + "_small".
            runtimeCache.put(getStringHash(url), bitmap);
            return path;
        } catch (Exception e)
        {
            return null;
        } finally
        {
            try
            {
                if (out != null)
                {
                    out.close();
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    public static String getCachePath()
    {
        return IMAGE_CACHE_PATH;
    }


    /**
     * pictureDownloaded can carry a null bitmap when a downloaded file does not decode.
     */
    public interface ImageCacheListener
    {
        public void pictureDownloaded(Bitmap bitmap, String path, String imageUrl);

        public void pictureDownloadedFailed();
    }

}
