/*
 * Starts media pickers and camera screens, then turns what the user picked into attachments with
 * small preview bitmaps. Each public launcher first checks storage permissions, and for camera
 * flows the device model. It then either starts an activity for a result or shows a dialog asking
 * for the permissions under a request code for that flow. Picker results go to
 * processActivityResultData, which hands the Uri to the AttachmentInterface callbacks, sometimes
 * after an edit prompt. addAttachment and GetImagePreviewAsyncTask build a SendTweet.MediaModel
 * with a resized thumbnail and pass it to addMediaForUpload, grabbing video frames through
 * FFmpegMediaMetadataRetriever.
 */
package com.bridavik.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.activity.PluginTakePhoto;
import com.bridavik.activity.PluginVideoRecorder;
import com.bridavik.activity.SendTweet;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.ImagePreviewHelper;
import com.bridavik.helper.PermissionHelper;
import com.bridavik.net.api.AnalyticsHelper;
import com.solronex.async.AsyncTask;
import com.solronex.helper.MediaContentHelper;
import com.solronex.helper.ThumbnailUtilsHelper;
import com.solronex.helper.UCLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class ChoosePhoto {

    public static final int REQUEST_CSDCARD_PERMISSIONS_CODE = 112;
    /**
     * Request codes for each flow, used when permissions are missing: choosePhoto uses 214,
     * chooseVideo and onlyChooseVideo 213, takePhoto 215, and recordVideo and onlyRecordVideo 216,
     * so the permission result can restart the matching flow.
     */
    public static final int REQUEST_READ_SDCARD_CODE_IMAGE = 214;
    public static final int REQUEST_READ_SDCARD_CODE_VIDEO = 213;
    public static final int REQUEST_READ_SDCARD_CODE_IMAGE_TAKE = 215;
    public static final int REQUEST_READ_SDCARD_CODE_VIDEO_RECORD = 216;
    /**
     * Pixel size passed to ImagePreviewHelper.getImagePreview when the background task loads a
     * preview from a file path.
     */
    public static final int DEFAULT_ATTACHMENT_IMAGE_SIZE = 640;    //px
    public static final int RECORD_VIDEO_CODE = 11222;
    public static final int EDIT_IMAGE_REQUEST_CODE = 3375;


    /**
     * Callbacks through which picked media reaches the caller: addImage, addVideo and editImage
     * receive raw picker Uris from processActivityResultData, while addImageForUpload and
     * addMediaForUpload receive items from addAttachment and the preview task.
     */
    public interface AttachmentInterface {
        void addImage(Uri path);

        void addVideo(Uri uri);

        void editImage(String path);

        void addImageForUpload(Uri uri, String path, int mediaId, int orientation);

        void addMediaForUpload(SendTweet.MediaModel mediaModel);
    }
    /**
     * Exact match on the model string; it is consulted only when a camera flow is requested.
     */
    private static boolean isKindleFire() {
        return "Kindle Fire".equals(android.os.Build.MODEL);
    }

    /**
     * Returns true only when both write and read external storage permissions are granted. With
     * useCamera set on the matched model, it shows a toast and returns false before any permission
     * is checked.
     */
    public static boolean checkPermissions(final Activity activity, final Fragment fragment, boolean useCamera){
        if(useCamera && isKindleFire()){
            Toast.makeText(activity,"This device does not have the camera",Toast.LENGTH_SHORT).show();
            return false;
        }

        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The system permission prompt appears only after the user taps OK in this explanation dialog;
     * Cancel shows a warning and requests nothing.
     */
    public static void askForPermissions(final Activity activity, final Fragment fragment, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder .setMessage(R.string.sdcard_permission_request_media)
                .setTitle(R.string.sdcard_permission_request_title)
                .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

                        // Requesting through the fragment delivers the result to the fragment's
                        // permission callback, otherwise to the activity's; both receive
                        // requestCode so the caller can tell which flow to retry.
                        if(fragment!=null){
                            fragment.requestPermissions(permissions, requestCode);
                        }else{
                            ActivityCompat.requestPermissions(activity, permissions, requestCode);
                        }

                    }
                })
                .setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PermissionHelper.showPermissionWarning(activity, R.string.warning_sdcard_media);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Opens the system chooser filtered to images. The result returns to the activity, not the
     * fragment, with request code 84. Analytics events are recorded only when the chooser is
     * actually started.
     */
    public static void choosePhoto(final Activity activity, final Fragment fragment) {
        final boolean checkPermissions = checkPermissions(activity, fragment, false);
        if(checkPermissions){
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            Intent chooser = Intent.createChooser(intent, null);
            // Every launcher here uses request code 84, so the result handler has to tell images
            // from videos by the returned data, not by the code.
            activity.startActivityForResult(chooser, 84);
            AnalyticsHelper.getInstance().event("tweet/image",null);
            AnalyticsHelper.getInstance().trackAddPhotoClicked("tweet");
        }else{
            ChoosePhoto.askForPermissions(activity, fragment, REQUEST_READ_SDCARD_CODE_IMAGE);
        }
    }

    /**
     * Starts the in-app PluginTakePhoto screen for a result; checkPermissions with useCamera true
     * runs first.
     */
    public static void takePhoto(final Activity activity, final Fragment fragment) {
        final boolean checkPermissions = checkPermissions(activity, fragment, true);

        if(checkPermissions){
            Intent intent = new Intent(activity, PluginTakePhoto.class);

            // The intent names its component, so this type does not decide which activity starts;
            // it only travels with the intent.
            intent.setType("application/bridavik-plugin.get");

            activity.startActivityForResult(intent, 84);
            AnalyticsHelper.getInstance().event("tweet/photo",null);
            AnalyticsHelper.getInstance().trackTakePhotoClicked("tweet");
        }else{
            ChoosePhoto.askForPermissions(activity, fragment, REQUEST_READ_SDCARD_CODE_IMAGE_TAKE);
        }

    }

    /**
     * Goes through startPluginChooser with the ".video" suffix, so the picker is restricted to
     * video mime types.
     */
    public static void chooseVideo(final Activity activity, final Fragment fragment) {
        final boolean checkPermissions = checkPermissions(activity, fragment, false);
        if(checkPermissions){
            startPluginChooser(".video", activity);
        }else{
            ChoosePhoto.askForPermissions(activity, fragment, REQUEST_READ_SDCARD_CODE_VIDEO);
        }
    }

    public static void onlyChooseVideo( final Activity activity, final Fragment fragment) {
        final boolean checkPermissions = checkPermissions(activity, fragment, false);
        if(checkPermissions){
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*"});
            activity.startActivityForResult(intent, 84);
        }else{
            ChoosePhoto.askForPermissions(activity, fragment, REQUEST_READ_SDCARD_CODE_VIDEO);
        }
    }

    /**
     * Uses the same plugin chooser as chooseVideo, but applies the camera check and reports the
     * record request code when permissions are missing.
     */
    public static void recordVideo(final Activity activity, final Fragment fragment) {
        final boolean checkPermissions = checkPermissions(activity, fragment, true);
        if(checkPermissions){
            startPluginChooser(".video", activity);
        }else{
            ChoosePhoto.askForPermissions(activity, fragment, REQUEST_READ_SDCARD_CODE_VIDEO_RECORD);
        }
    }

    /**
     * Starts PluginVideoRecorder directly for a result, after the same camera and permission
     * checks as recordVideo.
     */
    public static void onlyRecordVideo(final Activity activity, final Fragment fragment) {
        final boolean checkPermissions = checkPermissions(activity, fragment, true);

        if(checkPermissions){
            Intent intent = new Intent(activity, PluginVideoRecorder.class);
            activity.startActivityForResult(intent, 84);
        }else{
            ChoosePhoto.askForPermissions(activity, fragment, REQUEST_READ_SDCARD_CODE_VIDEO_RECORD);
        }
    }

    public static void startPluginChooser(String suffix , Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT); // we can use both image/video
        String manufacturer = android.os.Build.MANUFACTURER;
        if (manufacturer.toLowerCase().contains("amazon")) {
            if (suffix.contains("photo")) {
                intent.setType("image/*");
            } else {
                intent.setType("video/*");
            }

        } else {
            intent.setType("application/bridavik-plugin.get" + suffix);
            if (suffix.contains("photo")) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});
            } else {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*"});
            }
        }

        // Asks the receiving app for PNG output through an "outputFormat" extra; whether it is
        // used depends on that app.
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
        Intent chooser = Intent.createChooser(intent, null);
        activity.startActivityForResult(chooser, 84);
    }

    /**
     * Hands a picker result Uri to the listener. For content and file Uris, videos go to addVideo
     * and GIFs always to addImage. Other images follow two prefs: with the edit dialog off,
     * usePhotoEditing picks editImage or addImage; with it on, a yes/no dialog stores the answer
     * through setPhotoEditing and then edits or adds. Any exception, for example from null data or
     * a null scheme, is printed and swallowed, and nothing reaches the listener.
     */
    public static void processActivityResultData(Activity activity, Intent data, BridavikPreferences prefs, AttachmentInterface ai) {
        try {
            Uri uri = data.getData();
            if (uri != null) {
                if((uri.getScheme().equals("content") || uri.getScheme().equals("file"))) {
                    if (MediaContentHelper.isVideo(activity, uri)) {
                        ai.addVideo(uri);
                    } else if(MediaContentHelper.isGif(activity, uri) || !prefs.showPhotoEditDialog()) {
                        if (MediaContentHelper.isGif(activity, uri) || !prefs.usePhotoEditing()) {
                            ai.addImage(uri);
                        } else {
                            ai.editImage(uri.toString());
                        }
                    } else {
                        // The button lambdas capture uri, prefs and ai and run later, after this
                        // method has returned; each choice is also saved so later picks can skip
                        // the prompt.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(android.R.string.dialog_alert_title)
                                .setMessage(R.string.photo_editing_request)
                                .setPositiveButton(R.string.yes, (dialog, id) -> {
                                    prefs.setPhotoEditing(true);
                                    ai.editImage(uri.toString());
                                })
                                .setNegativeButton(R.string.no,(dialog, id) -> {
                                    prefs.setPhotoEditing(false);
                                    ai.addImage(uri);
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }else if(uri.getScheme().equals("https") && uri.getHost().contains( "googleusercontent.com")){
                    ai.addImage(uri);
                }else {
                    Toast.makeText(activity, "Plugin did not return URI", Toast.LENGTH_LONG).show();
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public static String getMediaFileName(SendTweet.MediaModel mediaModel) {
        String mediaFile = "";
        if(mediaModel.getOriginalPath()!=null){
            mediaFile = "file://"+ mediaModel.getOriginalPath();
        }else {
            mediaFile = mediaModel.mOriginUri.toString();
        }
        return mediaFile;
    }

    /**
     * Builds an image attachment in the background from up to four string params, in order: path,
     * orientation, media id and Uri string. Orientation and media id must parse as integers or
     * Integer.valueOf throws. On completion, a result with a full path goes to addMediaForUpload,
     * and both held references are then cleared.
     */
    public static class GetImagePreviewAsyncTask extends AsyncTask<String, Integer, SendTweet.MediaModel> {

        private static final String TAG2 = "GetImagePreviewAsyncTask";

        private AttachmentInterface uiListener;
        private Activity activity;

        public GetImagePreviewAsyncTask(@NonNull AttachmentInterface uiListener, @NonNull Activity activity) {
            this.uiListener = uiListener;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Makes up to retryCount further attempts, sleeping 50 ms before each; a count of 3 adds
         * at most 150 ms of sleep. An interrupt only cuts the current sleep short. Returns null if
         * every attempt fails or the count is 0 or less.
         */
        private Bitmap getPreviewImageWithRetry(String path,int retryCount){
            int retry = retryCount;
            Bitmap bitmap = null;
            while (retry > 0){
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                UCLogger.d(TAG2, "retry # "+retry);
                bitmap = getPreviewImage( path);
                if(bitmap!=null){
                    UCLogger.d(TAG2, "retry success!!");
                    break;
                }
                retry--;
            }
            return bitmap;
        }

        @Override
        protected SendTweet.MediaModel doInBackground(String... params) {

            if (params != null && params.length >= 1) {

                int orientation = 0;
                String imagePath = null;
                int mediaId = -1;
                String uriString = null;

                String path = params.length > 0 && params[0] != null ? params[0] : null;
                if (params.length > 1 && params[1] != null) {
                    orientation = Integer.valueOf(params[1]);
                }
                if (params.length > 2 && params[2] != null) {
                    mediaId = Integer.valueOf(params[2]);
                }

                if (params.length > 3 && params[3] != null) {
                    uriString = params[3];
                }
                Uri uri = null;
                if(uriString!=null){
                    uri = Uri.parse(uriString);
                }
                Bitmap thumbnailResized = null;
                Bitmap thumbnail = null;

                // A bitmap is sought in this order: decode from path, three retries from path,
                // then the content resolver by Uri.
                if (path != null) {
                    thumbnail = getPreviewImage(path);
                    if (thumbnail == null) {
                        UCLogger.d(TAG2, "get Bitm failed!, trying 3 more times");
                        thumbnail = getPreviewImageWithRetry(path, 3);
                    }
                }

                if (thumbnail == null) {
                    try {
                        thumbnail = MediaStore.Images.Media.getBitmap(BridavikApplication.getApp().getContentResolver(),
                                uri);
                    } catch (FileNotFoundException ex) {
                        UCLogger.e(TAG2,"", ex);
                    } catch (IOException e) {
                        UCLogger.e(TAG2,"", e);
                    }

                    // With neither a decodable path nor a readable Uri, the task returns null and
                    // onPostExecute adds nothing.
                    if (thumbnail == null) {
                        return null;
                    }
                }

                // Any nonzero orientation is corrected by the value passed in.
                if (orientation != 0) {
                    thumbnail = ImagePreviewHelper.correctOrientation(thumbnail, orientation);
                }

                // The hash of path is passed as the key for the temporary PNG copy, so equal paths
                // give equal keys.
                String imgHash = ImageCache.getStringHash(path);
                imagePath = ImagePreviewHelper.saveBitmapInTemporaryStorage(thumbnail, imgHash, Bitmap.CompressFormat.PNG, BridavikApplication.getApp());

                // A null save result is treated as the cached case. The full bitmap is dropped,
                // and if a media id is known a MediaStore micro thumbnail is used, with the
                // original path as imagePath. Without a media id the model gets no preview bitmap.
                boolean thumbnailFromCache = imagePath == null;

                if(!thumbnailFromCache){
                    int thumbnailSize = BridavikApplication.getApp().getResources().getDimensionPixelSize(R.dimen.attachment_def_preview_size);
                    // Scales into a square bound of attachment_def_preview_size. The full bitmap
                    // is recycled only when a new one was made, because on failure the full bitmap
                    // itself becomes the preview.
                    thumbnailResized = ThumbnailUtilsHelper.createTumbnail(thumbnail, thumbnailSize, thumbnailSize);
                    if (thumbnailResized != null) {
                        thumbnail.recycle();
                    } else {
                        // resizing failed, use the full image
                        thumbnailResized = thumbnail;
                    }
                } else {
                    thumbnail.recycle();
                    if (mediaId != -1) {
                        thumbnailResized = MediaStore.Images.Thumbnails.getThumbnail(BridavikApplication.getApp().getContentResolver(),
                                mediaId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                        imagePath = path;

                    } else {
                        thumbnailResized = null;
                    }
                }

                SendTweet.MediaModel attachImgTemplate = new SendTweet.MediaModel(uri, path, thumbnailResized, imagePath, thumbnailFromCache, false);
                ImagePreviewHelper.deleteFilteredPreviewFromStorage(attachImgTemplate);
                return attachImgTemplate;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(SendTweet.MediaModel result) {
            super.onPostExecute(result);

            // Only results with a non-null full path reach the listener; others are dropped
            // silently.
            if (result != null && result.getFullPath() != null) {
                uiListener.addMediaForUpload(result);
            }

            // Clearing these after delivery lets the activity be collected even if the task object
            // is kept; the task cannot be run again usefully.
            uiListener = null;
            activity = null;
        }


        /**
         * Uses the activity as context, so it only works while the task runs, before onPostExecute
         * clears the reference.
         */
        private Bitmap getPreviewImage(String origPath) {
            return ImagePreviewHelper.getImagePreview(activity, origPath, DEFAULT_ATTACHMENT_IMAGE_SIZE);

        }

    }

    /**
     * Entry for a chosen item given by media id. When mediaId is -1, an image is passed on with
     * media id -1 and orientation 0. A video gets a frame grabbed from its ES File
     * Explorer path, its local path or its Uri string, in that order; a failed grab leaves the
     * thumbnail null but still adds the video.
     */
    public static void addAttachment(Uri originUri, int mediaId, String path, int orientation, boolean isVideo, AttachmentInterface uiListener, Activity activity) {

        Bitmap thumbnail = null;
        if(mediaId==-1){
            if (!isVideo) {
                uiListener.addImageForUpload(originUri, path, mediaId, 0);
            }else {

                try {
                    String uri = null;
                    if (MediaContentHelper.isEsFileExplorerDoc(originUri)) {
                        uri = originUri.getPath();
                    } else if (path != null) {
                        uri = path;
                    }else{
                        uri = originUri.toString();
                    }
                    thumbnail = retriveVideoFrameFromVideo(uri);
                    thumbnail = resizePreview(thumbnail);

                } catch (Throwable e) {
                    e.printStackTrace();
                }
                SendTweet.MediaModel mediaModel = new SendTweet.MediaModel(originUri, path, thumbnail, path, true, true);
                uiListener.addMediaForUpload(mediaModel);
            }
        }else {
            // With a known media id, a video first tries the MediaStore micro thumbnail;
            // orientation correction and resizing apply only when that thumbnail exists and the
            // orientation is nonzero.
            if (isVideo) {
                thumbnail = MediaStore.Video.Thumbnails.getThumbnail(BridavikApplication.getApp().getContentResolver(), mediaId,
                        MediaStore.Video.Thumbnails.MICRO_KIND, null);
                if (thumbnail != null && orientation != 0) {

                    thumbnail = ImagePreviewHelper.correctOrientation(thumbnail, orientation);
                    thumbnail = resizePreview(thumbnail);

                }

                // Falls back to grabbing a frame from the file path; any failure is printed and
                // leaves the thumbnail null, and the video is still added below.
                if (thumbnail == null && isVideo) {
                    try {
                        thumbnail = retriveVideoFrameFromVideo(path);
                        thumbnail = resizePreview(thumbnail);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                // Videos matching isDropBoxDriveDocument are added only if checkDropBoxVideo
                // accepts them; a rejected one gets a toast and is not added.
                if (isVideo && MediaContentHelper.isDropBoxDriveDocument(originUri)) {
                    boolean videoOk = checkDropBoxVideo(originUri, activity);
                    if (videoOk) {
                        SendTweet.MediaModel mediaModel = new SendTweet.MediaModel(originUri, path, thumbnail, path, true, true);
                        uiListener.addMediaForUpload(mediaModel);
                    }

                } else {
                    SendTweet.MediaModel mediaModel = new SendTweet.MediaModel(originUri, path, thumbnail, path, true, true);
                    uiListener.addMediaForUpload(mediaModel);
                }
            } else {
                // Images with a media id keep their orientation, unlike the mediaId -1 path, which
                // always passes 0.
                uiListener.addImageForUpload(originUri, path, mediaId, orientation);
            }
        }
    }


    /**
     * Rejects a video when its info exceeds any limit. The checks run in the order duration,
     * resolution, size, and each later match overwrites status, so the last failing check is the
     * one reported. For example, a video over both the duration and size limits reports size. If
     * the info cannot be read at all, the video is accepted.
     */
    private static boolean checkDropBoxVideo(Uri originUri, Activity activity) {
        boolean videoOk = true;
        MediaContentHelper.VideoInfo videoInfo = null;
        try {
            videoInfo = MediaContentHelper.retriveVideoDurationFromVideo(originUri.toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        int status = -1;
        if(videoInfo!=null) {
            // A duration of 30000 or more, in the units getDuration returns, fails this check.
            if (videoInfo.getDuration() >= 30000L) {
                status = MediaContentHelper.REASON_DURATION;
            }

            // Either side over its bound fails. For example, 1920x1080 fails on width, while
            // exactly 1280x1024 passes.
            if (videoInfo.getWidth() > 1280L || videoInfo.getHeight() > 1024L) {
                status = MediaContentHelper.REASON_RESOLUTION;
            }

            // The size limit is 15728640, which is 15 × 1024 × 1024; a size equal to it already
            // fails.
            if (videoInfo.getSize() >= 15728640L) {
                status = MediaContentHelper.REASON_SIZE;
            }


            // A status still at -1 matches no case, so videoOk stays true.
            switch (status) {
                case MediaContentHelper.REASON_SIZE:
                    CrashAvoidanceHelper.showToast(activity, R.string.alert_video_size);
                    videoOk = false;
                    break;
                case MediaContentHelper.REASON_DURATION:
                    CrashAvoidanceHelper.showToast(activity, R.string.alert_video_duration);
                    videoOk = false;
                    break;
                case MediaContentHelper.REASON_RESOLUTION:
                    CrashAvoidanceHelper.showToast(activity, R.string.alert_video_resolution);
                    videoOk = false;
                    break;
                case MediaContentHelper.REASON_OTHER:
                    Toast.makeText(activity, "Can't process an image", Toast.LENGTH_SHORT).show();
                    videoOk = false;
                    break;
            }
        }
        return videoOk;
    }


    /**
     * Scales a thumbnail into the square preview dimension. The input is recycled only when a new
     * bitmap was made; if resizing fails the original is returned unchanged. A null input returns
     * null.
     */
    private static Bitmap resizePreview(Bitmap thumbnail) {
        if(thumbnail!=null) {
            Resources resources = BridavikApplication.getApp().getResources();
            int thumbnailSize = resources.getDimensionPixelSize(R.dimen.attachment_def_preview_size);

            Bitmap thumbnailResized = ThumbnailUtilsHelper.createTumbnail(thumbnail, thumbnailSize, thumbnailSize);
            if (thumbnailResized != null) {
                thumbnail.recycle();
                thumbnail = thumbnailResized;
            }
        }else {
            thumbnail = null;
        }
        return thumbnail;
    }

    /**
     * Grabs a frame near time 100 and rotates it by the stream's "rotate" metadata. Any failure
     * while opening or decoding is rethrown as a Throwable carrying the original message, and the
     * retriever is released in finally either way.
     */
    private static Bitmap retriveVideoFrameFromVideo(String videoPath) throws Throwable{
        Bitmap bitmap = null;
        String orientationData = null;
        FFmpegMediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new FFmpegMediaMetadataRetriever();

            mediaMetadataRetriever.setDataSource(videoPath, new HashMap<String, String>());

            long time = 100;

            // OPTION_CLOSEST_SYNC takes the sync frame nearest the requested time instead of
            // decoding an exact frame.
            bitmap = mediaMetadataRetriever.getFrameAtTime(time, FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC);

            // orientation
            orientationData = mediaMetadataRetriever.extractMetadata("rotate");

        } catch (Exception ex) {
            ex.printStackTrace();
            throw new Throwable("Exception in retriveVideoFrameFromVideo(String videoPath)" + ex.getMessage());
        }finally {

            if(mediaMetadataRetriever!=null) {
                mediaMetadataRetriever.release();
            }
            mediaMetadataRetriever = null;
        }

        // Missing rotate metadata means orientation 0. An unparsable value or a failed correction
        // is only logged, and the frame is returned uncorrected.
        try {
            int orientation = 0;
            if(orientationData!=null) {
                orientation = Integer.parseInt(orientationData);
            }

            bitmap = ImagePreviewHelper.correctOrientation(bitmap, orientation);
        } catch (Exception ex) {
            UCLogger.i("ChoosePhoto", "Cant get video orientation");
        }
        return bitmap;
    }


    /**
     * Deletes the MediaStore files row whose DATA column equals the file's canonical path, or the
     * absolute path if canonicalisation throws. If nothing was deleted and the absolute path
     * differs, for example through a symbolic link, a second delete tries the absolute path.
     */
    public static void deleteFileFromMediaStore(ContentResolver contentResolver, File file) {
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = file.getAbsolutePath();
        }
        final Uri uri = MediaStore.Files.getContentUri("external");
        final int result = contentResolver.delete(uri,
                MediaStore.Files.FileColumns.DATA + "=?", new String[] { canonicalPath });
        if (result == 0) {
            final String absolutePath = file.getAbsolutePath();
            if (!absolutePath.equals(canonicalPath)) {
                contentResolver.delete(uri,
                        MediaStore.Files.FileColumns.DATA + "=?", new String[] { absolutePath });
            }
        }
    }

}
