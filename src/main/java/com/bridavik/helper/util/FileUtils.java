/*
 * File helpers for saving a cached image to shared storage and for cleaning up folders.
 * copyDownloaded builds a target path, skips the copy when a non-empty copy already exists, copies
 * the bytes with copyFile and hands the new file to BridavikMediaScannerClient for indexing. The
 * outcome is shown as a toast. deleteDir removes a whole tree, and deleteFilesInDirectory removes
 * only files older than eight hours.
 */
package com.bridavik.helper.util;

import android.app.Application;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.bridavik.R;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.net.ImageCache2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * The constructor starts connecting at once, and scan stores the file before scanning it.
     * Whichever comes second, the connection callback or the scan call, starts the scan. If the
     * connection is ready first, mDst is still null, so the callback does nothing and scan's
     * isConnected branch does the work.
     */
    private static class BridavikMediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {

        private File mDst;
        private MediaScannerConnection mScanner;
        private Application application;

        public BridavikMediaScannerClient(Application app) {
            mScanner = new MediaScannerConnection(app, this);
            mScanner.connect();
        }

        public void onMediaScannerConnected() {
            if(mScanner != null && mDst != null) {
                mScanner.scanFile(mDst.getAbsolutePath(), null);
            }
        }

        public void scan(File img, Application app) {
            mDst = img;
            application = app;
            if(mScanner.isConnected()) {
                mScanner.scanFile(mDst.getAbsolutePath(), null);
            } else {
                mScanner.connect();
            }
        }

        /**
         * Disconnects after the first finished scan, so each client indexes a single file.
         */
        public void onScanCompleted(String path, Uri uri) {
            mScanner.disconnect();
            return;
        }
    }

    /**
     * Copies a cached image, given by its local path in url, into Pictures/Bridavik under a name
     * from the hash of url, then asks the media scanner to index it. All failures become a toast.
     */
    public static void copyDownloaded(final File mImg, final String url, final Application application) {
        try {
            // Uses the external storage root when it is non-null; otherwise the
            // DIRECTORY_DOWNLOADS name string becomes the path prefix.
            final String dir = (Environment.getExternalStorageDirectory() != null ? Environment.getExternalStorageDirectory() : Environment.DIRECTORY_DOWNLOADS) + "/Pictures/Bridavik/";
            final File d = new File(dir);
            if (!d.exists()) {
                // The result of mkdirs is ignored; if the folder cannot be made, the file write
                // below throws and the catch block reports the error.
                d.mkdirs();
            }
            // The name comes from a hash of url, so the same source always maps to the same file,
            // which the exists check below depends on.
            final File mDst = new File(dir + ImageCache2.getStringHash(url) + ".jpg");
            // A zero-length file left behind counts as missing and is overwritten.
            if (mDst.exists() && mDst.length() > 0) {
                Toast.makeText(application,
                        CrashAvoidanceHelper.getString(application, R.string.dialog_error_already_copied), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            copyFile(new File(url), mDst);


            // Scanning happens later, after the connection callback, so the success toast means
            // the copy is done, not that indexing is.
            new BridavikMediaScannerClient(application).scan(mDst, application);


            Toast.makeText(application,
                    CrashAvoidanceHelper.getString(application, R.string.dialog_copy_ok), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("FileUtils", "error copying file", e);
            Toast.makeText(application,
                    CrashAvoidanceHelper.getString(application, R.string.dialog_error_copy),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * FileOutputStream truncates any existing dst, so the copy replaces its old contents.
     */
    public static void copyFile(File src, File dst) throws IOException {
        if (!dst.exists()) {
            dst.createNewFile();
        }
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of stream, which stops the loop; a 2500-byte file is copied in
        // chunks of 1024, 1024 and 452.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Deletes depth-first and returns false at the first child that fails, leaving the rest in
     * place. A plain file skips the loop and is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Recurses into subfolders but leaves the folders themselves. now must be in epoch
     * milliseconds, like lastModified(). A file modified at now minus 9 h gives now-9h+8h =
     * now-1h, which is less than now, so it is deleted.
     */
    public static void deleteFilesInDirectory(File dir, long now) {
        final File files[] = dir.listFiles();
        // listFiles returns null when dir is not a directory or cannot be read, and then nothing
        // happens.
        if (files != null) {
            long max = 8L * 60L * 60L * 1000L; // delete files older than 8 hours
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFilesInDirectory(file, now);
                } else if (!file.getName().equals(".nomedia")) {
                    if (file.lastModified() + max < now) {
                        file.delete();
                    }
                }
            }
        }
    }
}
