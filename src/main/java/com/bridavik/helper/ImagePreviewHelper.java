/*
 * Classifies media URLs by host substrings, maps recognised ones to preview and full-size image
 * URLs, and prepares local images for display. getPreviewImage is the central path: it tests the
 * URL against hosts in a fixed order, pulls an id out with extractImageId or host-specific
 * parsing, and wraps the result in a RemoteImage; isVideo builds on it. For local images,
 * getImagePreview reads the stored orientation through getRotation, picks a decode scale with
 * getSampleSize, then rotates with correctOrientation. saveBitmapInTemporaryStorage writes a
 * bitmap into the app's external cache only when external storage is mounted writable.
 */
package com.bridavik.helper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bridavik.activity.SendTweet;
import com.bridavik.net.api.image.FlickrAPI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * All members are static and the class holds no per-call state, so its methods can be called
 * without an instance.
 */
public class ImagePreviewHelper {
    /**
     * isPicture tests this with startsWith, while getPreviewImage matches the same path without
     * its scheme, so either scheme reaches the DM branch there.
     */
    public static final String TWIT_DM_PIC_SIG = "https://ton.twitter.com/1.1/ton/data/dm/";
    /**
     * The prefixes below are tested with startsWith by isPicture and isFlickr, so their fixed
     * schemes matter: an https link to one of these hosts does not match unless a separate
     * constant or a contains check covers it.
     */
    static final String MOBYPICTURE_API_PREFIX = "http://api.mobypicture.com";
    static final String LOCKERZ_PREFIX = "http://lockerz.com/";
    static final String DEV_TWEETPHOTO_PREFIX = "http://dev.tweetphoto.com/";
    static final String UAT_LOCKERZ_PREFIX = "http://uat.nonprodlockerz.com/s/";
    static final String PLIXI_PREFIX = "http://plixi.com/p/";
    static final String TWEETPHOTO_PREFIX = "http://tweetphoto.com/";
    static final String TWEETPHO_TO_PREFIX = "http://tweetpho.to/";
    static final String TWITPIC_PREFIX = "http://twitpic.com/";
    static final String WWW_TWITPIC_PREFIX = "http://www.twitpic.com/";
    static final String MYPICT_PREFIX = "http://mypict.me/";
    static final String PIC_GD_PREFIX = "http://pic.gd/";
    static final String WWW_PIC_GD_PREFIX = "http://www.pic.gd/";
    static final String TWITVID_PREFIX = "http://twitvid.com/";
    static final String TWITGOO_PREFIX = "http://twitgoo.com/";
    static final String TWITSNAP_PREFIX = "http://twitsnap.com/";
    static final String IMGUR_PREFIX = "http://i.imgur.com/";
    static final String INSTAGR_AM_PREFIX = "http://instagr.am/p/";
    static final String INSTAGRAM_PREFIX = "http://instagram.com/p/";
    static final String FLICKR_SHORT_PREFIX = "http://flic.kr/p/";
    static final String FLICKR_SHORT_HTTPS_PREFIX = "https://flic.kr/p/";
    /**
     * Has no scheme and is tested with contains, so it matches any subdomain and either scheme.
     */
    static final String FLICKR_HOST = "flickr.com/";
    static final String YFROG_PREFIX = "http://yfrog.com/";

    /**
     * extractImageId cuts the id at the first "/" and then at the first ":", so the id ends before
     * whichever comes first; "abc:medium/x" gives "abc" in either order.
     */
    private static String[] mSplitters = { "/", ":" };

    /**
     * Returns the written file's path, or null when the bitmap, format or name is null, the name
     * is empty, storage is not writable, or opening or compressing throws. An existing file with
     * the same name is overwritten.
     */
    public static String saveBitmapInTemporaryStorage(Bitmap lbm,
                                                      String fileName,
                                                      Bitmap.CompressFormat CompressFormat,
                                                      @NonNull Context context) {
        if (lbm == null || CompressFormat == null || fileName == null
                || fileName.equals("") || !externalStorageAvailable()) {
            return null;
        }
        FileOutputStream fileOutputStream = null;
        // Lowercasing first lets "Photo.JPG" count as having an extension, but the file is also
        // stored under the lowercased name.
        fileName = fileName.toLowerCase();
        // The test looks anywhere in the name, not only at its end, so "a.jpg.tmp" gets nothing
        // added. Otherwise JPEG adds ".jpg" and any other format ".png"; "avatar" with PNG becomes
        // "avatar.png".
        if (fileName.indexOf(".jpg") == -1
                && fileName.indexOf(".png") == -1) {
            fileName += (CompressFormat == Bitmap.CompressFormat.JPEG) ? ".jpg" : ".png";
        }
        File output = new File(
                context.getExternalCacheDir(),
                fileName);
        try {
            fileOutputStream = new FileOutputStream(output);
            lbm.compress(CompressFormat, 100, fileOutputStream);
            // The finally block runs before this value reaches the caller, so the stream is closed
            // by the time the path is used.
            return output.getPath();
        } catch (Exception e) {
            return null;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    //noop
                }
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED gives true; a read-only mount marks the media available but not writable,
     * and every other state leaves both flags false.
     */
    public static boolean externalStorageAvailable() {
        String state = Environment.getExternalStorageState();

        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
        }
        return mExternalStorageAvailable && mExternalStorageWriteable;
    }

    /**
     * The url must be non-null. The short-link forms are accepted with either scheme, and any URL
     * containing the host string counts as well.
     */
    public static boolean isFlickr(String url) {
        return url.startsWith(ImagePreviewHelper.FLICKR_SHORT_PREFIX)
                || url.startsWith(ImagePreviewHelper.FLICKR_SHORT_HTTPS_PREFIX) ||
                url.contains(ImagePreviewHelper.FLICKR_HOST);
    }

    /**
     * These "Posible" checks look for the host text anywhere in the URL, query included, so they
     * can match links that merely mention the host.
     */
    public static boolean isPosibleMobyVideo(String url) {
        if (url.contains("moby.to")) {
            return true;
        }
        return false;
    }

    public static boolean isPosibleVineVideo(String url) {
        if (url.contains("vine.co")) {
            return true;
        }
        return false;
    }

    public static boolean isPosibleInstagramVideo(String url) {
        if (url.contains("instagram")) {
            return true;
        }
        return false;
    }

    public static boolean isPosiblePeriscopeVideo(String url) {
        return url.contains("periscope.tv") || url.contains("pscp.tv");
    }

    /**
     * Each check returns on its first match, so the order does not change the answer. Only the
     * http short Flickr form counts here, whereas isFlickr also takes https and the full host;
     * yfrog alone is matched anywhere in the URL.
     */
    public static boolean isPicture(String url) {
        if (url.startsWith(TWITPIC_PREFIX))
            return true;
        if (url.startsWith(MYPICT_PREFIX))
            return true;

        if (url.startsWith(MOBYPICTURE_API_PREFIX))
            return true;

        if (url.startsWith(TWITVID_PREFIX))
            return true;

        if (url.startsWith(PIC_GD_PREFIX) || url.startsWith(WWW_PIC_GD_PREFIX))
            return true;

        if (url.startsWith(TWEETPHOTO_PREFIX) || url.startsWith(TWEETPHO_TO_PREFIX))
            return true;

        if (url.startsWith(DEV_TWEETPHOTO_PREFIX))
            return true;

        if (url.startsWith(PLIXI_PREFIX))
            return true;

        if (url.startsWith(LOCKERZ_PREFIX))
            return true;

        if (url.startsWith(UAT_LOCKERZ_PREFIX))
            return true;

        if (url.startsWith(TWIT_DM_PIC_SIG))
            return true;

        if (url.startsWith(TWITSNAP_PREFIX))
            return true;

        if (url.startsWith(FLICKR_SHORT_PREFIX))
            return true;

        if (url.startsWith(TWITGOO_PREFIX))
            return true;

        if (url.startsWith(IMGUR_PREFIX))
            return true;

        if (url.startsWith(INSTAGR_AM_PREFIX))
            return true;

        if (url.startsWith(INSTAGRAM_PREFIX))
            return true;

        if (url.contains(YFROG_PREFIX))
            return true;

        return false;
    }

    /**
     * YouTube links are recognised by substring first; every other URL goes through
     * getPreviewImage, whose size argument only needs to be positive to pass its check.
     */
    public static boolean isVideo(String url) {
        if (isYoutubeVideo(url)) {
            return true;
        }
        ImagePreviewHelper.RemoteImage ri = ImagePreviewHelper.getPreviewImage(url, 999);

        // getPreviewImage hands back this exact shared instance when nothing matched, so a
        // reference comparison is enough.
        if (ri != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
            // A yfrog preview counts as video only when its id is longer than 12 characters: a
            // 13-character id returns true, "abc123" falls through.
            if (ri.getPreviewUrl().contains(ImagePreviewHelper.YFROG_PREFIX)
                    && ri.getImgName().length() > 12) {
                return true;
            }
            if (ri.getPreviewUrl().contains("twitvid.com")) {
                return true;
            }
        }
        return false;
    }

    /**
     * "youtu.be/" needs the trailing slash, so a bare "youtu.be" host without a path does not
     * match.
     */
    public static boolean isYoutubeVideo(String url) {
        if (url.contains("youtube.com/watch")) {
            return true;
        }

        if (url.contains("youtu.be/")) {
            return true;
        }

        return false;
    }

    /**
     * Sentinel for "no preview": empty preview, full and name strings, with the alternate and
     * source URLs left null. Being one shared instance, a setSourceUrl call on it would be seen by
     * every holder.
     */
    public static final RemoteImage EMPTY_REMOTE_IMAGE = new RemoteImage("", "", "");

    /**
     * All constructors are private, so instances are created only inside this helper; apart from
     * the source URL, fields do not change after construction.
     */
    public static class RemoteImage {
        private String imgName;
        private String previewUrl;
        private String fullImageUrl;
        private String altPreviewUrl;
        private String altFullImageUrl;
        private String fileName;
        private String mSourceUrl;

        private RemoteImage() {
        }

        private RemoteImage(String previewUrl, String fullImageUrl, String imgName) {
            this.previewUrl = previewUrl;
            this.fullImageUrl = fullImageUrl;
            this.imgName = imgName;
        }

        private RemoteImage(String previewUrl, String fullImageUrl, String potrait, String imgName) {
            this.previewUrl = previewUrl;
            this.fullImageUrl = fullImageUrl;
            this.imgName = imgName;
        }

        /**
         * The only constructor getPreviewImage uses; the alternate URLs may be null when a branch
         * sets none.
         */
        private RemoteImage(String previewUrl, String fullImageUrl, String alt_previewUrl, String alt_fullImageUrl, String imgName) {
            this.previewUrl = previewUrl;
            this.fullImageUrl = fullImageUrl;
            this.altPreviewUrl = alt_previewUrl;
            this.altFullImageUrl = alt_fullImageUrl;
            this.imgName = imgName;
        }

        public String getFullImageUrl() {
            return fullImageUrl;
        }

        public String getPreviewUrl() {
            return previewUrl;
        }

        public String getFileNamel() {
            return fileName;
        }

        public String getAlternatePreviewUrl() {
            return altPreviewUrl;
        }

        public String getAlternateFullImageUrl() {
            return altFullImageUrl;
        }

        public String getImgName() {
            return imgName;
        }

        public String getSourceUrl() {
            return mSourceUrl;
        }

        public void setSourceUrl(String mSourceUrl) {
            this.mSourceUrl = mSourceUrl;
        }
    }

    /**
     * A "short" query parameter on a full-host URL wins and is passed to
     * FlickrAPI.FLickrBase58Decoder.decode, its result turned into a string. Otherwise the id
     * comes from the path: "/photos/someuser/12345/in/x" becomes "someuser/12345/in/x", then
     * "12345/in/x", then "12345". URLs without the host are taken as short links.
     */
    public static String extractFlickrPhotoID(String url) {
        if (url.contains(FLICKR_HOST)) {
            Uri uri = Uri.parse(url);
            if (uri.getQueryParameter("short") != null) {
                return String.valueOf(FlickrAPI.FLickrBase58Decoder.decode(uri
                        .getQueryParameter("short")));
            }
            String path = uri.getPath();
            // replace removes every "/photos/", not only a leading one.
            String photoId = path.replace("/photos/", "");
            if (photoId.contains("/")) {
                photoId = photoId.substring(photoId.indexOf("/") + 1);
            }
            if (photoId.contains("/")) {
                photoId = photoId.substring(0, photoId.indexOf("/"));
            }
            return photoId;
        }

        String shortCode = url.substring(url.lastIndexOf("/") + 1);
        return String.valueOf(FlickrAPI.FLickrBase58Decoder.decode(shortCode));
    }

    private static String extractImageId(String url, String host) throws Exception {
        String result = "";
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(url)
                || url.contains(host) == false) {
            return result;
        }
        // Only the first occurrence of the host is used.
        int position = url.indexOf(host);
        // The +1 steps over the single separator after the host, usually "/".
        String leftover = url.substring(position + host.length() + 1);

        int i;
        for (i = 0; i < mSplitters.length; i++) {
            position = leftover.indexOf(mSplitters[i]);
            if (position != -1) {
                leftover = leftover.substring(0, position);
            }
        }

        result = leftover;
        // When nothing is left between the separator and the next splitter, the last path segment
        // of the whole URL stands in.
        if (TextUtils.isEmpty(result)) {
            result = Uri.parse(url).getLastPathSegment();
        }
        return result;
    }

    /**
     * The path and name are joined with no separator, so getPath must already end with one. Both
     * the "_f.jpg" and "_f.png" copies are removed; a missing file is skipped and a failed delete
     * goes unreported.
     */
    public static void deleteFilteredPreviewFromStorage(final SendTweet.MediaModel model) {
        final String fileName = model.getPath() + model.getName();
        File f = new File(fileName + "_f.jpg");
        if (f.exists()) {
            f.delete();
        }
        f = new File(fileName + "_f.png");
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Returns EMPTY_REMOTE_IMAGE for an empty URL, a size of zero or below, a URL no branch
     * handles, or any exception inside the branches; otherwise a RemoteImage carrying the source
     * URL.
     */
    public static RemoteImage getPreviewImage(String urlString, int mSize) {
        String sourceUrl = urlString;
        String scheme = "";
        RemoteImage result = EMPTY_REMOTE_IMAGE;

        if (TextUtils.isEmpty(urlString)) {
            return result;
        }
        if (mSize <= 0) {
            return result;
        }

        Uri uri = Uri.parse(urlString);
        // The parsed scheme plus "://" is reused by most branches, so an https input yields https
        // preview URLs.
        scheme = uri.getScheme();

        if (TextUtils.isEmpty(scheme) == false) {
            scheme += "://";
        }

        String id = "";
        // branches that only extract an id use the source url as preview
        String previewUrl = urlString;
        // Stays null unless a branch sets it, and a null here keeps the sentinel result, so
        // unmatched URLs return EMPTY_REMOTE_IMAGE.
        String imgUrl = null;
        String imgAltPreviewUrl = null;
        String imgAltFullUrl = null;

        try {
            // The first matching substring wins, so order matters: host branches come before the
            // extension test, and a "video.twimg" URL containing ".jpg" takes the extension branch
            // instead of its own.
            if (urlString.contains("mypict.me")) {
                // parsing id from url
                id = uri.getQueryParameter("id");
                if (TextUtils.isEmpty(id)) {
                    id = extractImageId(urlString, "mypict.me");
                }
                if (TextUtils.isEmpty(id) == false) {
                    previewUrl = scheme
                            + "mypict.me/getthumb.php?id=" + id + "&size=100";
                    imgUrl = scheme
                            + "mypict.me/getthumb.php?id=" + id + "&size=450";
                }
            } else if (urlString.contains("lockerz.com/s")) {
                id = extractImageId(urlString, "lockerz.com/s");
                // The id is rebuilt into a plixi image URL and fed to the plixi API, with
                // thumbnail for the preview and mobile for the full image.
                previewUrl = scheme + "api.plixi.com/api/tpapi.svc/imagefromurl?url="
                        + PLIXI_PREFIX + id + "&size=thumbnail";
                imgUrl = scheme + "api.plixi.com/api/tpapi.svc/imagefromurl?url="
                        + PLIXI_PREFIX + id + "&size=mobile";

            } else if (urlString.contains("plixi.com/p")) {
                id = extractImageId(urlString, "plixi.com/p");
                previewUrl = scheme + "api.plixi.com/api/tpapi.svc/imagefromurl?size=thumbnail&url="
                        + urlString;
                imgUrl = scheme + "api.plixi.com/api/tpapi.svc/imagefromurl?size=mobile&url="
                        + urlString;
            } else if (urlString.contains("api.plixi.com/api/tpapi.svc/imagefromurl?size=")) {
                id = extractImageId(urlString, "&url");
                // Already-rewritten API URLs are reused by swapping the size value: thumbnail for
                // the preview, mobile for the full image; any other size value is left as is in
                // both.
                previewUrl = urlString.replace("size=mobile", "size=thumbnail").replace("size=medium", "size=thumbnail");
                imgUrl = urlString.replace("size=thumbnail", "size=mobile").replace("size=medium", "size=mobile");
            } else if (urlString.contains("instagr.am/p")) {
                id = extractImageId(urlString, "instagr.am/p");
                previewUrl = scheme
                        + "instagr.am/p/" + id + "/media/?size=t";
                imgUrl = scheme + "instagr.am/p/"
                        + id + "/media/?size=l";
            } else if (urlString.contains("instagram.com/p/")) {
                id = extractImageId(urlString, "instagram.com/p");

                // Unlike the instagr.am branch, this one uses the fixed http prefix instead of the
                // input's scheme.
                previewUrl = INSTAGR_AM_PREFIX + id + "/media/?size=t";
                imgUrl = INSTAGR_AM_PREFIX + id + "/media/?size=l";
            } else if (urlString.contains("periscope.tv/w")) {
                // For this and the later id-only branches, preview and full image are both the
                // source URL and only the id is derived.
                id = extractImageId(urlString, "periscope.tv/w");
                imgUrl = previewUrl;
            } else if (urlString.contains("pscp.tv/w")) {
                id = extractImageId(urlString, "pscp.tv/w");
                imgUrl = previewUrl;
            } else if (urlString.contains("moby.to")) {
                id = extractImageId(urlString, "moby.to");
                imgUrl = previewUrl;
            } else if (urlString.contains("vine.co")) {
                id = extractImageId(urlString, "vine.co");
                imgUrl = previewUrl;
            } else if (urlString.contains("yfrog.com")) {
                id = extractImageId(urlString, "yfrog.com");
                // The ":" splitter drops any existing size suffix, so "yfrog.com/abc:medium"
                // yields id "abc" before ":small" and ":medium" are added.
                previewUrl = scheme + "yfrog.com/" + id + ":small";
                imgUrl = scheme + "yfrog.com/" + id + ":medium";

            } else if (urlString.contains("twitpic.com")) {
                id = extractImageId(urlString, "twitpic.com");
                previewUrl = scheme + "twitpic.com/show/thumb/" + id;
                imgUrl = scheme + "twitpic.com/show/large/" + id;

            } else if (urlString.contains("twitgoo.com")) {
                id = extractImageId(urlString, "twitgoo.com");
                previewUrl = scheme + "twitgoo.com/" + id + "/thumb";
                imgUrl = scheme + "twitgoo.com/" + id + "/img";
            } else if (urlString.contains("p.twimg.com")) {
                id = extractImageId(urlString, "p.twimg.com");
                previewUrl = scheme + "p.twimg.com/" + id;
                imgUrl = scheme + "p.twimg.com/" + id;
                imgAltPreviewUrl = previewUrl.replace("p.twimg.com", "pbs.twimg.com/media") + ":thumb";
                imgAltFullUrl = imgUrl.replace("p.twimg.com", "pbs.twimg.com/media") + ":medium";
            } else if (urlString.contains("pbs.twimg.com/media")) {
                id = extractImageId(urlString, "pbs.twimg.com/media");
                previewUrl = scheme + "pbs.twimg.com/media/" + id + ":thumb";
                imgUrl = scheme + "pbs.twimg.com/media/" + id + ":medium";
                imgAltPreviewUrl = previewUrl.replace("pbs.twimg.com/media", "p.twimg.com").replace(":thumb", "");
                imgAltFullUrl = imgUrl.replace("pbs.twimg.com/media", "p.twimg.com").replace(":medium", "");
            } else if (urlString.contains("ton.twitter.com/1.1/ton/data/dm")) {
                // No id is extracted here, so the result's image name is the empty string.
                previewUrl = urlString + ":small";
                imgAltPreviewUrl = urlString + ":thumb";
                imgUrl = urlString;
                imgAltFullUrl = imgUrl;
            } else if (urlString.contains("youtube.com/watch")) {
                id = urlString.substring(urlString.indexOf("v=") + 2);
                if (id.contains("&")) {
                    id = id.substring(0, id.indexOf("&"));
                }
                previewUrl = "http://img.youtube.com/vi/" + id + "/default.jpg";
                imgUrl = "http://img.youtube.com/vi/" + id + "/0.jpg";
            } else if (urlString.contains("youtu.be/")) {
                id = urlString.substring(urlString.indexOf(".be/") + 4);
                if (id.contains("&")) {
                    id = id.substring(0, id.indexOf("&"));
                }
                if (id.contains("?")) {
                    id = id.substring(0, id.indexOf("?"));
                }
                previewUrl = "http://img.youtube.com/vi/" + id + "/default.jpg";
                imgUrl = "http://img.youtube.com/vi/" + id + "/0.jpg";
            } else if (isFlickr(urlString)) {
                // A failed id extraction is swallowed so the branch still returns a result, with
                // an empty id.
                try {
                    id = extractFlickrPhotoID(urlString);
                } catch (Exception ignored) {
                }
                imgUrl = previewUrl;
            } else if (urlString.contains(".jpg") || urlString.contains(".png") || urlString.contains(".jpeg")) {
                previewUrl = urlString;
                imgUrl = previewUrl;
                imgAltPreviewUrl = previewUrl;
                imgAltFullUrl = previewUrl;
                id = "";
            } else if (urlString.contains("video.twimg")) {
                id = extractImageId(urlString, "video.twimg.com");
                imgUrl = previewUrl;

            }

            // previewUrl starts as the non-empty source, so in practice imgUrl decides whether a
            // result is built.
            if (TextUtils.isEmpty(previewUrl) == false
                    && TextUtils.isEmpty(imgUrl) == false) {
                result = new RemoteImage(previewUrl, imgUrl, imgAltPreviewUrl, imgAltFullUrl, id);
                result.setSourceUrl(sourceUrl);
            }
        } catch (Exception ignored) {

        }

        return result;
    }

    /**
     * An orientation of 0 returns the same bitmap. Otherwise a filtered, rotated copy is made and
     * the input is recycled, so callers must use only the returned bitmap; a 90-degree turn swaps
     * width and height.
     */
    public static Bitmap correctOrientation(final Bitmap pBitmap, final int pOrientation) {
        if (pOrientation == 0) {
            return pBitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(pOrientation);

        final Bitmap shiftedBitmap = Bitmap.createBitmap(pBitmap, 0, 0, pBitmap.getWidth(), pBitmap.getHeight(), matrix, true);

        // createBitmap can return the source itself when the transform changes nothing, and
        // recycling it then would destroy the result.
        if (shiftedBitmap != pBitmap) {
            pBitmap.recycle();
        }

        return shiftedBitmap;
    }

    /**
     * Queries the content resolver for all columns and reads the orientation of the first row.
     * Returns 0 for a null path, a null or empty cursor, or when the column cannot be read, that
     * failure being swallowed; the cursor is closed on each path.
     */
    private static int getRotation(Activity activity, String path) {
        if (path == null) {
            return 0;
        }
        Uri uri = Uri.parse(path);

        String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
        Cursor cur = activity.getContentResolver().query(uri, null, null, null, null);

        int orientation = 0;
        if ((cur != null) && (cur.getCount() > 0)) {
            cur.moveToFirst();
            try {
                orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
            } catch (Exception ignored) {

            } finally {
                if (!cur.isClosed()) {
                    cur.close();
                }
            }
        } else if (cur != null) {
            cur.close();
        }

        return orientation;
    }

    /**
     * Returns null when no descriptor can be opened, decoding fails, or an IOException occurs; the
     * descriptor is closed on every path before returning.
     */
    public static Bitmap getImagePreview(Activity activity, String uri, int dimension) {
        Bitmap result;
        ParcelFileDescriptor pfd = null;
        try {
            int rotation = getRotation(activity, uri);
            try {
                pfd = activity.getContentResolver().
                        openFileDescriptor(Uri.parse(uri), "r");
            } catch (FileNotFoundException ex) {
                pfd = null;
            }
            // Descriptor lookup failures fall through to treating the string as a filesystem path,
            // and a missing file there raises FileNotFoundException, which ends in a null result.
            if (pfd == null) {
                pfd = ParcelFileDescriptor.open(new File(uri), ParcelFileDescriptor.MODE_READ_ONLY);
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = getSampleSize(pfd, dimension);

            // Decoding reads the same descriptor that was used for measuring.
            result = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, opts);

            // Rotation is applied only to a decoded bitmap, and correctOrientation recycles the
            // unrotated one.
            if (result != null && rotation != 0) {
                result = correctOrientation(result, rotation);
            }

        } catch (IOException e) {
            result = null;
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    //noop
                }
            }
        }

        return result;

    }

    /**
     * Decodes bounds only, without allocating pixels, then doubles the sample size while halving
     * the larger side until it fits: 4000x3000 at 1000 goes 4000, 2000, 1000 and returns 4. A
     * dimension of zero or below, or an image that already fits, returns 1, as do the -1 sizes a
     * failed bounds decode reports.
     */
    public static int getSampleSize(ParcelFileDescriptor parcelFileDescriptor, int dimension)
            throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, opts);

        int w = opts.outWidth;
        int h = opts.outHeight;

        int sampleSize = 1;

        if (dimension <= 0 || (w <= dimension && h <= dimension)) {
            return sampleSize;
        }

        // Change the sampleSize
        int newSize = h > w ? h : w;
        while (newSize > dimension) {
            newSize /= 2;
            sampleSize *= 2;
        }
        return sampleSize;
    }


}
