/*
 * Turns a picked image or video Uri into a usable file path, or into a copy in the app cache, and
 * reports the outcome through a MediaHandlerListener. handleMediaSelection is the entry point. It
 * queries the content resolver, reads the path, id and orientation columns, and checks videos
 * against duration, resolution and size limits. It then reports a direct path, looks one up in
 * MediaStore, or passes the Uri to downloadMedia. downloadMedia picks a temp file extension,
 * rejects bitmaps and non-media types, and starts GetBitmapFileTask, which streams the content
 * behind a progress dialog and reports the cached file. Several methods cast the Context to
 * Activity, so callers must pass an Activity.
 */
package com.solronex.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.solronex.async.AsyncTask;
import com.solronex.sharedlibrary.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class MediaContentHelper {

    /**
     * Failure codes passed to MediaHandlerListener.fail: RESOLUTION means too large,
     * SMALL_RESOLUTION means below 32 pixels, DURATION and SIZE are video limits, and OTHER covers
     * unsupported types, missing paths and failed copies.
     */
    public static final int REASON_RESOLUTION = 0x01;
    public static final int REASON_SIZE = 0x02;
    public static final int REASON_DURATION = 0x03;
    public static final int REASON_OTHER = 0x04;
    public static final int REASON_SMALL_RESOLUTION = 0x05;

    private final static String TAG = "MediaContentHelper";


    /**
     * Callback interface with result handlers.
     */
    public interface MediaHandlerListener {
        /**
         * strPath is either a local file path or the path of a cached copy. id is a media row id,
         * or -1 or 0 when none was found. orientation is always 0 when the content was copied by
         * GetBitmapFileTask.
         */
        public void result(Uri url, String strPath, int id, int orientation, boolean isVideo);

        /**
         * failReason is one of the REASON_ constants declared above.
         */
        public void fail(int failReason);
    }

    /**
     * Builds a VideoInfo from a file path when one is known, otherwise from provider columns.
     * Returns null when nothing could be read, which makes the caller skip validation. Any
     * exception in the provider branch triggers one more attempt: the path is resolved from the
     * document id and the file is read directly.
     */
    private static VideoInfo checkVideoParams(Context context, Uri uri, String filePath) {
        Cursor cursor = null;
        VideoInfo videoInfo = null;
        try {
            if (filePath != null) {
                try {
                    // Metadata errors are swallowed here, leaving videoInfo null.
                    videoInfo = retriveVideoDurationFromVideo(filePath);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }

            } else {
                // perform request to retrieve duration and size
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                // The provider is expected to expose duration, _size and either a resolution
                // string or separate width and height columns.
                if (cursor != null && cursor.moveToFirst()) {
                    long duration = cursor.getLong(cursor.getColumnIndex("duration"));
                    long size = cursor.getLong(cursor.getColumnIndex("_size"));
                    String stringResolution = cursor.getString(cursor.getColumnIndex("resolution"));
                    UCLogger.d(TAG, "Duration " + duration);
                    UCLogger.d(TAG, "Size " + size);
                    UCLogger.d(TAG, "Resolution " + stringResolution);
                    int width, height;
                    if (stringResolution != null) {
                        // A resolution such as "1920x1080" splits into width 1920 and height 1080.
                        String params[] = stringResolution.split("x");
                        width = Integer.parseInt(params[0]);
                        height = Integer.parseInt(params[1]);
                    } else {
                        width = cursor.getInt(cursor.getColumnIndex("width"));
                        height = cursor.getInt(cursor.getColumnIndex("height"));
                        UCLogger.d(TAG, "Width " + width);
                        UCLogger.d(TAG, "Height " + height);
                    }

                    // Both dimensions at zero means the provider had no size data, so the stream
                    // itself is probed; the duration is overwritten from the same source. If
                    // parsing fails, width and height stay 0 and the VideoInfo built below is
                    // later rejected as SMALL_RESOLUTION, since 0 < 32.
                    if (width == 0 && height == 0) {
                        try {
                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                            mmr.setDataSource(context, uri);

                            String duration_mData = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            String width_mData = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                            String height_mData = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                            duration = Integer.parseInt(duration_mData);
                            width = Integer.parseInt(width_mData);
                            height = Integer.parseInt(height_mData);

                            UCLogger.d(TAG, "mData Width " + width);
                            UCLogger.d(TAG, "mData Height " + height);
                            UCLogger.d(TAG, "mData duration " + duration);
                        } catch (Exception e) {
                            UCLogger.printStackTrace(e);
                        }
                    }
                    videoInfo = new VideoInfo(size, width, height, duration);
                }
            }
        } catch (Exception e) {
            // Fallback for providers whose query or columns failed: resolve a real path from the
            // document id, treating the Uri as video.
            String path = getFilePathFromDocument(context, uri, true);
            e.printStackTrace();
            try {
                videoInfo = retriveVideoDurationFromVideo(path);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } finally {
            // The cursor is closed on every outcome, including the fallback path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return videoInfo;
    }

    /**
     * Checks and copies one Uri. An empty Uri only shows a toast and never calls the listener. A
     * bitmap, detected either from the provider MIME or from the real file extension, and any MIME
     * kind other than image, video or audio, fail with REASON_OTHER. Otherwise a GetBitmapFileTask
     * is started.
     */
    private static void downloadMedia(Uri uri, int orientation, MediaHandlerListener listener, Context context, boolean isVideo) {
        if (uri == null || uri.toString().length() <= 0) {
            Toast.makeText(context, "Can't process an image", Toast.LENGTH_SHORT).show();
        } else {
            // getMimeType returns a dot plus the MIME subtype, so "image/bmp" gives ".bmp".
            if (getMimeType((Activity) context, uri).equals(".bmp")) {
                listener.fail(REASON_OTHER);
                return;
            }
            boolean isMediaDoc = isMediaDocument(uri);
            String actualFileExtension = null;
            if (isMediaDoc) {
                String realPath = getFilePathFromDocument(context, uri, isVideo);
                // Takes the extension from the last dot of the resolved path, for example
                // "/sdcard/DCIM/a.png" gives ".png".
                if (realPath != null)
                    actualFileExtension = realPath.substring(realPath.lastIndexOf("."));
            }
            // With no real path the extension is guessed: ".gif" if the provider reports GIF, else
            // ".jpg".
            if (actualFileExtension == null) {
                actualFileExtension = isGif((Activity) context, uri) ? ".gif" : ".jpg";
            }

            if (actualFileExtension.equals(".bmp")) {
                listener.fail(REASON_OTHER);
                return;
            }

            String mimeType = context.getContentResolver().getType(uri);
            if (mimeType != null) {
                // The part before the slash picks the kind, for example "video/mp4" gives "video".
                // A null type from the resolver skips this check.
                String mediaKind = mimeType.split("/")[0];
                boolean isImageVideoOrAudio =
                        (mediaKind.equals("image") || mediaKind.equals("video") || mediaKind.equals("audio"));
                if (!isImageVideoOrAudio) {
                    listener.fail(REASON_OTHER);
                    return;
                }
            }

            // Videos take their extension from the provider MIME instead, for example "video/mp4"
            // gives "ec_tmp_media_<millis>.mp4". The value passed as orientation fills the task's
            // id slot, and the task later reports it as the listener id.
            new GetBitmapFileTask(context, listener).execute("ec_tmp_media_" + System.currentTimeMillis()
                    + (isVideo(((Activity) context), uri) ? getMimeType(((Activity) context), uri) : actualFileExtension),
                    uri, orientation, isVideo);
        }
    }

    /**
     * Maps a document Uri to a filesystem path. A "raw:" id holds the path itself. A "primary:" id
     * is relative to external storage. Any other id is looked up in the DATA column of the
     * MediaStore table that matches the provider. Returns null when no row matches.
     */
    private static String getFilePathFromDocument(final Context context, Uri uri, boolean isVideo) {

        // DocumentProvider
        String wholeID = DocumentsContract.getDocumentId(uri);
        if (!TextUtils.isEmpty(wholeID) && wholeID.startsWith("raw:")) {
            // For example "raw:/storage/emulated/0/Download/a.jpg" returns
            // "/storage/emulated/0/Download/a.jpg".
            return wholeID.replaceFirst("raw:", "");
        }

        // Extract actual ID from the whole ID
        String[] idParts = wholeID.split(":");
        String type = idParts[0];

        if (type.equalsIgnoreCase("primary")) {
            // For example "primary:DCIM/a.jpg" becomes the external storage directory plus
            // "/DCIM/a.jpg".
            return Environment.getExternalStorageDirectory() + "/" + idParts[1];
        }

        String id = wholeID;
        try {
            // "image:42" gives "42". An id with no colon makes idParts[1] throw, and the whole id
            // is kept.
            id = idParts[1];
        } catch (Exception e) {
            // no separator: keep the whole ID
        }

        // Both DATA constants come from MediaColumns, so this projection works against whichever
        // table is chosen below.
        String[] column;
        if (isVideo) {
            column = new String[]{MediaStore.Video.Media.DATA};
        } else {
            column = new String[]{MediaStore.Images.Media.DATA};
        }
        // where id is equal to
        String sel = MediaStore.Images.Media._ID + "=?";

        //currently "uri" may point to either image or video
        Uri actualUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // Download ids must be numeric here, because Long.valueOf throws on anything else.
        if (isDownloadsDocument(uri)) {

            //handle if the supplied URI comes from the downloads provider
            actualUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));


        } else if (isMediaDocument(uri)) {

            final String docId = DocumentsContract.getDocumentId(uri);
            final String[] split = docId.split(":");
            // The document id prefix ("image", "video" or "audio") selects the table. An unknown
            // prefix keeps the images table.
            final String type1 = split[0];

            if ("image".equals(type1)) {
                actualUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(type1)) {
                actualUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(type1)) {
                actualUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }


        } else {

            //handle if the supplied URI is video
            if (isVideo) {
                actualUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else {
                actualUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }

        }

        Cursor cursor = context.getContentResolver().
                query(actualUri, column, sel, new String[]{id}, null);

        String filePath = null;

        // A null cursor or an empty result leaves filePath null.
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(column[0]);
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
        }

        return filePath;

    }

    /**
     * Maps a URL's file extension to a MIME type, for example "/x/clip.mp4" gives "video/mp4".
     * Returns null when the extension has no mapping.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Handle media selection from Photo Gallery or Camera Capture
     */
    public static void handleMediaSelection(Uri uri, String[] filePathColumn, boolean isVideo, Context context, MediaHandlerListener listener, String noop) {
        // Rewrites this gallery authority to the other gallery provider before anything else runs,
        // so all later checks see the rewritten Uri.
        if (uri.toString().startsWith("content://com.android.gallery3d.provider")) {
            // Let this uri to be dealt with Google Gallery
            uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
        }
        // These defaults are reported when the provider exposes no id or orientation column.
        int id = -1; // no ID available
        int orientation = 0; // no orientation available
        Cursor cursor = null;
        try {
            // Query errors are swallowed on purpose: a null cursor selects the fallback branch
            // below.
            cursor = context.getContentResolver().query(uri, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor == null) {
            // With no cursor, a video is validated by reading the file directly. For the
            // file-manager provider that is the Uri path, otherwise the whole Uri string. It is
            // then reported as is. Images go to the String overload of downloadMedia, because
            // passing noop selects the image-only copy.
            if (((isVideo(((Activity) context), uri)))) {
                VideoInfo videoInfo = null;
                try {
                    videoInfo = retriveVideoDurationFromVideo(isEsFileExplorerDoc(uri) ? uri.getPath() : uri.toString());
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                // If the metadata could not be read, the video is accepted without limit checks.
                if (videoInfo != null) {
                    if (isInvalidVideo(listener, videoInfo))
                        return;
                }
                listener.result(uri, isEsFileExplorerDoc(uri) ? uri.getPath() : uri.toString(), -1, 0, isVideo);
            } else {
                downloadMedia(uri, -1, listener, context, noop);
            }
        } else {
            cursor.moveToFirst();

            // filePathColumn is read by position: index 0 is the path column, 2 the id and 3 the
            // orientation. Index 1 is not read here. Columns the provider lacks are skipped.
            String realFilePath = null; // will be available for gallery pictures only

            // If we have the column in projection return it
            if (filePathColumn.length > 0) {
                int index = cursor.getColumnIndex(filePathColumn[0]);
                if (index >= 0) {
                    realFilePath = cursor.getString(index);
                }
            }

            // If we have the column in projection return it
            if (filePathColumn.length > 2) {
                int index = cursor.getColumnIndex(filePathColumn[2]);
                if (index >= 0) {
                    id = cursor.getInt(index);
                }
            }

            if (filePathColumn.length > 3) {
                int index = cursor.getColumnIndex(filePathColumn[3]);
                if (index >= 0) {
                    orientation = cursor.getInt(index);
                }
            }

            cursor.close();
            VideoInfo videoInfo = null;
            // Limits apply only when the caller flags a video. A rejection has already reported
            // fail, so the method just returns.
            if (isVideo) {
                try {
                    videoInfo = checkVideoParams(context, uri, realFilePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (videoInfo != null) {
                    if (isInvalidVideo(listener, videoInfo))
                        return;
                }
            }

            // These gallery and browser providers are always copied to the cache, even when a path
            // column was found.
            if (uri.toString().startsWith("content://com.google.android.gallery3d")
                    || uri.toString().startsWith("content://com.sec.android.app.sbrowser.FileProvider")
                    || uri.toString().startsWith("content://com.android.chrome.FileProvider")) {
                downloadMedia(uri, id, listener, context, isVideo);
                return;
            }

            // Cloud, external-storage and any other authority containing "provider" are copied,
            // except the MediaStore provider itself.
            if (isDropBoxDriveDocument(uri) || isGoogleDriveDocument(uri) || isExternalStorageDocument(uri)
                    || uri.getAuthority().equals("com.microsoft.skydrive.content.external")
                    || (uri.toString().contains("provider") && !(uri.toString().contains("com.android.providers.media")))) {
                downloadMedia(uri, id, listener, context, isVideo);
                return;
            }

            // A path read from the caller's column is reported directly.
            if (realFilePath != null) {
                listener.result(uri, realFilePath, id, orientation, isVideo);
            } else {

                if (isGoogleDriveDocument(uri) || isDropBoxDriveDocument(uri)) {
                    downloadMedia(uri, id, listener, context);
                }

                // Deal with different Uris.
                String fileId = DocumentsContract.getDocumentId(uri);
                try {
                    fileId = fileId.split(":")[1];
                } catch (Exception e) {
                    // no separator: keep the whole document ID
                }

                // Only used when no id column was found. For example "raw:/storage/x.mp4" gives
                // "/storage/x.mp4", which fails integer parsing and becomes the file path.
                if (id <= 0) {
                    try {
                        id = Integer.parseInt(fileId);
                    } catch (Exception e) {
                        // not a numeric ID, treat it as the file path
                        realFilePath = fileId;
                    }
                }

                // Same table selection as getFilePathFromDocument, but keyed by fileId.
                if (realFilePath == null) {

                    String[] column;
                    if (isVideo) {
                        column = new String[]{MediaStore.Video.Media.DATA};
                    } else {
                        column = new String[]{MediaStore.Images.Media.DATA};
                    }
                    // where id is equal to
                    String sel = MediaStore.Images.Media._ID + "=?";

                    //currently "uri" may point to either image or video
                    Uri actualUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                    if (isDownloadsDocument(uri)) {

                        //handle if the supplied URI comes from the downloads provider
                        actualUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.valueOf(fileId));


                    } else if (isMediaDocument(uri)) {

                        final String docId = DocumentsContract.getDocumentId(uri);
                        final String[] split = docId.split(":");
                        final String type = split[0];

                        if ("image".equals(type)) {
                            actualUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } else if ("video".equals(type)) {
                            actualUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else if ("audio".equals(type)) {
                            actualUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        }


                    } else {

                        //handle if the supplied URI is video
                        if (isVideo) {
                            actualUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else {
                            actualUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        }

                    }

                    Cursor cursor2 = context.getContentResolver().
                            query(actualUri, column, sel, new String[]{fileId}, null);
                    int columnIndex = cursor2.getColumnIndex(column[0]);

                    String filePath = null;

                    if (cursor2.moveToFirst()) filePath = cursor2.getString(columnIndex);

                    cursor2.close();

                    // No matching row means no usable path, so the selection fails with
                    // REASON_OTHER.
                    if (filePath == null) {
                        listener.fail(REASON_OTHER);
                    } else {
                        listener.result(uri, filePath, id, orientation, isVideo);
                    }
                } else {
                    listener.result(uri, realFilePath, id, orientation, isVideo);
                }

            }
        }
    }

    /**
     * Reports true when the provider MIME starts with "image/gif". Without a cursor it falls back
     * to the last path segment containing ".gif", ignoring case. Any exception gives false.
     */
    public static boolean isGif(Activity ctx, Uri imageUri) {
        try {
            String type = null;
            String[] projection = {MediaStore.Images.ImageColumns.MIME_TYPE};
            Cursor cur = ctx.getContentResolver().query(imageUri, projection, null, null,
                    null);
            if (cur == null) {
                if (imageUri != null) {
                    String imName = imageUri.getLastPathSegment();
                    return (imName != null && imName.length() > 0 && imName.toLowerCase()
                            .contains(".gif"));
                }
                return false;
            }
            cur.moveToFirst();
            int mimeTypeColumn = cur.getColumnIndex(projection[0]);
            if (mimeTypeColumn >= 0)
                type = cur.getString(mimeTypeColumn);
            cur.close();
            return (type != null && type.startsWith("image/gif"));
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Applies the limits in a fixed order: duration, then too large, then too small, then file
     * size. The first failing limit reports its reason and returns true. For example 1920x1080 at
     * 10 s fails with REASON_RESOLUTION, while 640x480 at 10 s and 20 MB fails with REASON_SIZE.
     */
    private static boolean isInvalidVideo(MediaHandlerListener listener, @NonNull VideoInfo videoInfo) {
        if (videoInfo == null) {
            throw new IllegalArgumentException("videoInfo must not be null!");
        }
        /** Check duration of this video file **/
        if (videoInfo.getDuration() >= 30 * 1000) {
            listener.fail(REASON_DURATION);
            return true;
        }

        //================== check resolution ===========
        long width = videoInfo.getWidth();
        long height = videoInfo.getHeight();

        // Either dimension over its cap rejects the video. For example 1024x1280 fails, because
        // the height of 1280 exceeds 1024.
        if (width > 1280 || height > 1024) {
            listener.fail(REASON_RESOLUTION);
            return true;
        } else if (width < 32 || height < 32) {
            listener.fail(REASON_SMALL_RESOLUTION);
            return true;
        }

        //================== check resolution (COMPLETED)===========

        /** Check file size **/
        if (videoInfo.getSize() >= (15 * 1024 * 1024)) {
            listener.fail(REASON_SIZE);
            return true;
        }
        return false;
    }

    /**
     * Checks if the URI is video or not through MediaStore Content Provider
     *
     * @param ctx      The context
     * @param imageUri The video URi
     * @return True if the URI is video or else false
     */
    public static boolean isVideo(Activity ctx, Uri imageUri) {
        String type = null;
        Cursor cur = null;
        try {
            String[] projection = {MediaStore.Images.ImageColumns.MIME_TYPE};
            cur = ctx.getContentResolver().query(imageUri, projection, null, null,
                    null);
            if (cur == null) {
                if (imageUri != null) {
                    return isVideoViaPath(imageUri);
                }
                return false;
            }
            cur.moveToFirst();
            int mimeTypeColumn = cur.getColumnIndex(projection[0]);

            if (mimeTypeColumn >= 0)
                type = cur.getString(mimeTypeColumn);

            cur.close();

            if (type != null && type.startsWith("video/")) {
                return true;
            } else {
                return isVideoViaPath(imageUri);
            }
        } catch (SecurityException e) {
            if (imageUri.toString().contains("/storage/emulated/0")) {
                String path = "/storage/emulated/0" + (imageUri.toString().split("/storage/emulated/0"))[1];
                String mimeType = getMimeType(path);
                if (mimeType != null && mimeType.startsWith("video/")) {
                    return true;
                } else {
                    // When the extension has no video MIME, the container is opened and counts as
                    // video if any track has a "video/" MIME.
                    MediaExtractor extractor = new MediaExtractor();
                    try {
                        extractor.setDataSource(path);
                        int numTracks = extractor.getTrackCount();
                        boolean isVideoExist = false;
                        for (int i = 0; i < numTracks; ++i) {
                            MediaFormat format = extractor.getTrackFormat(i);
                            String mime = format.getString(MediaFormat.KEY_MIME);
                            if (mime.startsWith("video/")) {
                                isVideoExist = true;
                                break;
                            }
                        }
                        return isVideoExist;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    } finally {
                        extractor.release();
                    }
                }
            }
        } finally {
            // Closes the cursor on every exit, because the early returns leave it open.
            if (cur != null) {
                if (!cur.isClosed()) {
                    cur.close();
                }
            }
        }
        return false;
    }

    /**
     * Matches "vid_", ".mp4" or ".flv" in the last segment, ignoring case. For example
     * "VID_0001.3gp" is true and "clip.mov" is false.
     */
    private static boolean isVideoViaPath(Uri imageUri) {
        String imName = imageUri.getLastPathSegment();
        return (imName != null && imName.length() > 0 && (imName.toLowerCase()
                .contains("vid_") || imName.toLowerCase().contains(".mp4") || imName.toLowerCase().contains(".flv")));
    }

    /*
     * Retrieve Video Duration from video path complete file path (full path of video path from external storage or internal storage)
     *
     * @return VideoInfo struct.
     */
    public static VideoInfo retriveVideoDurationFromVideo(String videoPath) throws Throwable {
        if (videoPath == null) {
            return null;
        }

        if (videoPath.startsWith("file:/")) {
            videoPath = videoPath.replace("file:/", "");
        }
        File file = new File(videoPath);
        FileInputStream inputStream = new FileInputStream(file.getAbsolutePath());
        MediaMetadataRetriever retriever = null;
        try {
            /* Create a new media metadata retriever object */
            retriever = new MediaMetadataRetriever();

            /* Set the video Uri as data source for mediametadataretriever object */
            retriever.setDataSource(inputStream.getFD());

            /* Retrieve the embedded duration in miliseconds */
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String width_mData = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height_mData = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // Size comes from the file length in bytes, not from the metadata.
            long fileSize = file.length();
            return new VideoInfo(fileSize, Long.parseLong(width_mData), Long.parseLong(height_mData), Long.parseLong(time));
        } catch (Exception e) {
            e.printStackTrace();
            throw new Throwable("Exception in retriveVideoDurationFromVideo(String videoPath)" + e.getMessage());
        } finally {
            // Once the stream is open, it and the retriever are released on every path.
            inputStream.close();
            if (retriever != null) {
                retriever.release();
            }
        }
    }

    /**
     * Get a file extension derived from the mime type associated with a Uri
     *
     * @param ctx context to query the provider
     * @param uri uri to the file
     * @return the extension (like ".png"), the last path segment if the provider has no answer, ".jpg" by default
     */
    public static String getMimeType(Activity ctx, Uri uri) {

        String type = "";

        String[] projection = {MediaStore.Images.ImageColumns.MIME_TYPE};

        Cursor cur = null;
        try {
            cur = ctx.getContentResolver().query(uri, projection, null, null, null);

            if (cur == null) {
                if (uri != null) {
                    String imName = uri.getLastPathSegment();
                    if (imName != null && imName.length() > 0) {
                        return imName;
                    }
                }
                return ".jpg"; // default is JPEG
            }

            cur.moveToFirst();
            int mimeTypeColumn = cur.getColumnIndex(projection[0]);

            if (mimeTypeColumn >= 0)
                type = cur.getString(mimeTypeColumn);

            cur.close();

            if (type == null) return ".jpg";// default is JPEG

            // The subtype is kept whole, so "image/svg+xml" gives ".svg+xml".
            type = type.split("/")[1]; // return type is like "image/jpeg"

            return "." + type;

        } catch (Exception e) {
            return ".jpg"; // default is JPEG
        }
    }

    /**
     * AsyncTask to download file from the web image url
     */
    public static class GetBitmapFileTask extends AsyncTask<Object, Integer, File> {

        private Context ctx;

        private ProgressDialog mImageDownloadDialog;

        private MediaHandlerListener listener;

        /**
         * url, id and isVideo are set in doInBackground and read in onPostExecute to build the
         * result.
         */
        private Uri url;

        private int id;

        private Boolean isVideo = false;

        public GetBitmapFileTask(Context context, MediaHandlerListener listener) {
            this.ctx = context;
            this.listener = listener;
        }

        private void hideImageDownloadDialog() {
            if (mImageDownloadDialog != null && mImageDownloadDialog.isShowing()) {
                mImageDownloadDialog.dismiss();
            }
        }

        /**
         * Reuses a dialog that is already showing instead of stacking a second one.
         */
        private void showImageDownloadDialog() {
            if (mImageDownloadDialog != null && mImageDownloadDialog.isShowing()) {
                return;
            }

            // The dialog cannot be dismissed by touch or back. The horizontal bar runs 0–100 to
            // match the published percentages.
            mImageDownloadDialog = new ProgressDialog(ctx);
            mImageDownloadDialog.setTitle(ctx.getText(R.string.dialog_downloading_image));
            mImageDownloadDialog.setCancelable(false);
            mImageDownloadDialog.setCanceledOnTouchOutside(false);
            mImageDownloadDialog.setIndeterminate(false);
            mImageDownloadDialog.setMax(100);
            mImageDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mImageDownloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Cancelling the task makes onPostExecute return without calling the
                            // listener.
                            GetBitmapFileTask.this.cancel(true);
                        }
                    });
            mImageDownloadDialog.show();
        }

        @Override
        protected File doInBackground(Object... params) {

            InputStream input = null;

            OutputStream output = null;


            String fileName = (String) params[0];

            url = (Uri) params[1];

            id = (int) params[2];

            isVideo = (Boolean) params[3];

            File dirs = null;

            // Uses the external cache when storage is mounted, else the internal cache.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {

                dirs = ctx.getExternalCacheDir();
            } else {
                dirs = ctx.getCacheDir();
            }
            if (!dirs.exists()) {

                dirs.mkdirs();
            }

            File file = new File(dirs, fileName);

            try {
                long total = 0;
                int count = 0;
                int lenghtOfFile = 0;

                if (url.toString().startsWith("content://com.google.android.gallery3d") ||
                        url.toString().startsWith("content://com.google.android.apps.docs.storage")
                        || (url.toString().startsWith("content://"))) {

                    input = ctx.getContentResolver().openInputStream(url);

                    // Get the size of the file
                    Cursor returnCursor =
                            ctx.getContentResolver().query(url, null, null, null, null);
                    returnCursor.moveToFirst();

                    lenghtOfFile = returnCursor.getInt(returnCursor.getColumnIndex(OpenableColumns.SIZE));

                    returnCursor.close();
                } else {
                    URL _url = new URL(url.toString());

                    URLConnection conection = _url.openConnection();
                    conection.connect();

                    input = new BufferedInputStream(_url.openStream());

                    // getting file length
                    lenghtOfFile = conection.getContentLength();
                }

                output = new FileOutputStream(file);

                byte data[] = new byte[1024];

                // Copies in 1 KB chunks until end of stream.
                while ((count = input.read(data)) != -1) {

                    total += count;
                    // writing data to file
                    output.write(data, 0, count);

                    // publishing the progress....
                    if (lenghtOfFile > 0) {
                        // total is a long, so total * 100 cannot overflow int first. For example
                        // 512,000 of 1,024,000 bytes publishes 50. An unknown or zero length
                        // publishes nothing.
                        publishProgress((int) ((total * 100) / lenghtOfFile));
                    }
                }
                // Closed before returning so the data is flushed; the finally block's second close
                // is harmless.
                output.close();
                return file;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("", "Exception: " + e.getMessage());
            } finally {
                try {
                    if (input != null) input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (output != null) output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Any failure returns null, which onPostExecute reports as REASON_OTHER.
            return null;
        }

        /**
         * After completing background task Dismiss the progress dialog *
         */
        @Override
        protected void onPostExecute(File file) {

            hideImageDownloadDialog();

            if (isCancelled()) return;

            if (file == null) {
                listener.fail(REASON_OTHER);
                return;
            }

            listener.result(url, file.getPath(), id, 0, isVideo);

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The dialog is created in onPreExecute, so it exists before any progress arrives.
            mImageDownloadDialog.setProgress((progress[0]));

        }

        @Override
        protected void onPreExecute() {
            showImageDownloadDialog();
        }
    }

    /**
     * Forwards with isVideo false, so media documents resolve through the images column.
     */
    private static void downloadMedia(Uri uri, int orientation, MediaHandlerListener listener, Context context) {
        downloadMedia(uri, orientation, listener, context, false);
    }

    /**
     * Image-only copy, selected by the String parameter. Unlike the boolean variant, it skips the
     * MIME-kind check, always uses the "ec_tmp_img_" prefix, and passes isVideo false.
     */
    private static void downloadMedia(Uri uri, int orientation, MediaHandlerListener listener, Context context, String noop) {
        if (uri == null || uri.toString().length() <= 0) {
            Toast.makeText(context, "Can't process an image", Toast.LENGTH_SHORT).show();
        } else {

            if (getMimeType((Activity) context, uri).equals(".bmp")) {
                listener.fail(REASON_OTHER);
                return;
            }

            boolean isMediaDoc = isMediaDocument(uri);
            String actualFileExtension = null;
            if (isMediaDoc) {
                String realPath = getFilePathFromDocument(context, uri, false);
                if (realPath != null)
                    actualFileExtension = realPath.substring(realPath.lastIndexOf("."));
            }
            if (actualFileExtension == null) {
                actualFileExtension = isGif((Activity) context, uri) ? ".gif" : ".jpg";
            }

            if (actualFileExtension.equals(".bmp")) {
                listener.fail(REASON_OTHER);
                return;
            }

            new GetBitmapFileTask(context, listener).execute("ec_tmp_img_" + System.currentTimeMillis()
                    + actualFileExtension,
                    uri, orientation, false);
        }
    }

    public static boolean isVideo(@NonNull String uri) {
        return uri.contains("/video/media");
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isDropBoxDriveDocument(Uri uri) {
        // Matches by substring, so any authority containing this text counts.
        return uri.getAuthority().contains("com.dropbox.android.FileCache");
    }

    //    content://com.estrongs.files/storage/emulated/0/vid.mp4?mapi=1&refs=241579
    public static boolean isEsFileExplorerDoc(Uri uri) {
        return "com.estrongs.files".equals(uri.getAuthority());
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return uri.getAuthority().equals("com.android.externalstorage.documents");
    }


    public static boolean isGoogleDriveDocument(Uri uri) {
        // Substring match, so any authority containing this prefix counts.
        return uri.getAuthority().contains("com.google.android.apps.docs");
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /*
    * Video information struct.
    */
    public static class VideoInfo {
        private long size;
        private long width;
        private long height;
        private long duration;

        public VideoInfo(long size, long width, long height, long duration) {
            this.size = size;
            this.width = width;
            this.height = height;
            this.duration = duration;
        }

        public long getDuration() {
            return duration;
        }

        public long getHeight() {
            return height;
        }

        public long getSize() {
            return size;
        }

        public long getWidth() {
            return width;
        }

    }
}
