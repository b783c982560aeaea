/*
 * Collects a tweet's media into three shared lists, pictures, videos and webPages, then condenses
 * them into a parcelable preview record. A call to parse stores the activity and tweet, first adds
 * the tweet's own media entities, and then sorts the links in the tweet text using
 * ImagePreviewHelper. When the text has no link spans, only the first URL found in the raw text is
 * checked, and any picture from it is added later by image-download callbacks, so the lists can
 * still grow after parse returns. getPreviewMetadada reads the lists and the tweet, so it needs
 * parse to have run first; parse never clears the lists, so calling it twice on one instance
 * appends duplicates.
 */
package com.bridavik.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import com.bridavik.model.twitter.Tweet;
import com.bridavik.net.ImageCache2;
import com.bridavik.ui.StringUrlSpan;
import com.solronex.model.twitter.MediaEntity;
import com.solronex.model.twitter.VideoEntity;
import com.solronex.ui.MyLinkify;
import com.solronex.ui.StringSpanInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * TweetMetadata collects the pictures, videos and web page links of a tweet
 * from its media entities and the links in its text.
 */
public class TweetMetadata {

    private static final String TAG = "TweetMetadata";
    private Activity activity;
    private Tweet currentTweet;

    /**
     * Filled without a duplicate check from media entities and with containsPictureUrl from text
     * links; in the raw-text path it is also appended to from download callbacks.
     */
    List<Item> pictures = new ArrayList<Item>();
    List<Item> videos = new ArrayList<Item>();
    List<Item> webPages = new ArrayList<Item>();

    /**
     * One media URL with the numeric type this class pairs with its lists (3 with pictures, 4 with
     * videos, 2 with web pages), and whether it came from the tweet's own media entities (TWITTER)
     * or from a link in its text (OTHER).
     */
    public static class Item {
        public enum SOURCE {
            TWITTER,
            OTHER
        }

        String url;
        int type;
        SOURCE source;

        public Item(String url, int type, SOURCE source) {
            this.url = url;
            this.type = type;
            this.source = source;
        }

        public int getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Hashes by URL alone and throws on a null URL; equals is inherited, so duplicate pictures
         * are detected by comparing URLs in containsPictureUrl rather than by List.contains.
         */
        @Override
        public int hashCode() {
            return url.hashCode();
        }
    }

    /**
     * Joins the display URL of each distinct media entity, each with a leading space, so entities
     * showing "a", "a", "b" give " a b". A null or empty entity array gives "".
     */
    private CharSequence getPosibleMediaUrls(Tweet tweet, StringUrlSpan displayText) {
        CharSequence mediaUrls = "";
        MediaEntity[] mediaEntities = tweet.getMediaEntities();
        List<String> displayUrls = new ArrayList<>();
        if (mediaEntities != null && mediaEntities.length > 0) {
            for (MediaEntity mediaEntity : mediaEntities) {
                //only append if we have not used already
                if (!displayUrls.contains(mediaEntity.getDisplayUrl())){
                    Spannable newUrl = new SpannableString(" "+mediaEntity.getDisplayUrl());
                    int start = 0;
                    int end = newUrl.length();
                    // The NORMAL style span covers the whole piece, leading space included, and
                    // TextUtils.concat keeps it in the result.
                    newUrl.setSpan(new StyleSpan(Typeface.NORMAL), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mediaUrls = TextUtils.concat(mediaUrls, newUrl);
                }
                displayUrls.add(mediaEntity.getDisplayUrl());
            }
        }
        return mediaUrls;
    }

    /**
     * A non-null link classifies only that one link; parse passes null, which scans the tweet's
     * display text instead. Nothing happens before a tweet is set.
     */
    private void loadLinks(StringSpanInfo myLinkFromLinkify) {
        if (currentTweet == null) {
            return;
        }
        // The screen width is the size bound handed to getPreviewImage for every link checked
        // below.
        int maxWidth = getActivity().getWindow().getWindowManager().getDefaultDisplay().getWidth();
        if (myLinkFromLinkify != null) {
            // A link with no preview image, or a YouTube link, is kept as a web page; any other
            // link is kept as a picture unless that URL is already listed.
            if (ImagePreviewHelper.getPreviewImage(myLinkFromLinkify.getURL(), maxWidth) == ImagePreviewHelper.EMPTY_REMOTE_IMAGE || ImagePreviewHelper.isYoutubeVideo(myLinkFromLinkify.getURL())) {
                //TODO check for youtube
                webPages.add(new Item(myLinkFromLinkify.getURL(), 2, Item.SOURCE.OTHER));
            } else {
                Item item = new Item(myLinkFromLinkify.getURL(), 3, Item.SOURCE.OTHER);
                if (!containsPictureUrl(item.getUrl()))
                    pictures.add(item);
            }
        } else {
            StringUrlSpan displayText = currentTweet.getDisplayText();
            // Only StringSpanInfo spans are sorted; other URLSpan types in the display text are
            // passed over.
            if (displayText.getSpans() != null && displayText.getSpans().length > 0) {
                for (URLSpan span : displayText.getSpans()) {
                    if (span instanceof StringSpanInfo) {
                        // Links with a preview are split three ways: YouTube goes to webPages, a
                        // URL containing "video.twimg" goes to videos with no duplicate check, and
                        // anything else goes to pictures unless already present.
                        if (ImagePreviewHelper.getPreviewImage(((StringSpanInfo) span).getURL(), maxWidth) != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                            if (ImagePreviewHelper.isYoutubeVideo(span.getURL())) {
                                //TODO check for youtube
                                webPages.add(new Item(span.getURL(), 2, Item.SOURCE.OTHER));

                            } else if (span.getURL().contains("video.twimg")) {
                                //insert video
                                Item item = new Item(span.getURL(), 4, Item.SOURCE.OTHER);
                                videos.add(item);
                            } else {
                                //insert picture
                                Item item = new Item(span.getURL(), 3, Item.SOURCE.OTHER);
                                if (!containsPictureUrl(item.getUrl()))
                                    pictures.add(item);
                            }

                        } else {
                            //not image use it as url
                            webPages.add(new Item(span.getURL(), 2, Item.SOURCE.OTHER));
                        }
                    }
                }
            } else {
                //no handled link found
                Matcher matcher = MyLinkify.WEB_URL_PATTERN.matcher(currentTweet.getText());
                // find is called once, so only the first URL in the raw text is considered; a text
                // without any match adds nothing.
                if (matcher.find()) {
                    final ImagePreviewHelper.RemoteImage previewImage = ImagePreviewHelper.getPreviewImage(matcher.group(), maxWidth);
                    // This path tests with isVideo, while the span paths test with isYoutubeVideo.
                    if (previewImage == ImagePreviewHelper.EMPTY_REMOTE_IMAGE || ImagePreviewHelper.isVideo(matcher.group())) {
                        webPages.add(new Item(matcher.group(), 2, Item.SOURCE.OTHER));
                    } else {
                        // The picture is not added now; it is added in the callback once the full
                        // image has downloaded, and failed downloads add nothing.
                        ImageCache2.getPicture(previewImage.getFullImageUrl(), null, new ImageCache2.ImageCacheListener() {
                            @Override
                            public void pictureDownloaded(Bitmap bitmap, String path, String imageUrl) {
                                // If the full image gave no bitmap and an alternate exists, that
                                // alternate is downloaded instead, and on success the alternate
                                // preview URL, not the alternate full URL, is what gets stored.
                                if (bitmap == null && previewImage.getAlternateFullImageUrl() != null) {
                                    ImageCache2.getPicture(previewImage.getAlternateFullImageUrl(), null, new ImageCache2.ImageCacheListener() {
                                        @Override
                                        public void pictureDownloadedFailed() {
                                        }

                                        @Override
                                        public void pictureDownloaded(Bitmap bitmap, String path, String imageUrl) {
                                            if (bitmap != null) {
                                                if (!containsPictureUrl(previewImage.getAlternatePreviewUrl()))
                                                    pictures.add(new Item(previewImage.getAlternatePreviewUrl(), 3, Item.SOURCE.OTHER));
                                            }
                                        }
                                    });
                                } else if (bitmap != null) {
                                    // This branch runs only when the full image downloaded.
                                    if (!containsPictureUrl(previewImage.getFullImageUrl()))
                                        pictures.add(new Item(previewImage.getFullImageUrl(), 3, Item.SOURCE.OTHER));
                                }
                            }

                            @Override
                            public void pictureDownloadedFailed() {

                            }
                        });

                    }
                }
            }
        }
    }

    /**
     * Type 3 goes to pictures; type 4 falls through to the type 5 case, where a VideoEntity goes
     * to videos under its chosen video URL and any other entity goes to pictures under its media
     * URL. Other types are skipped, and none of these adds is checked for duplicates.
     */
    private void parseMediaEntities() {
        if (currentTweet.getMediaEntities() != null) {
            for (MediaEntity medi : currentTweet.getMediaEntities()) {
                switch (medi.getType()) {
                    case 3:
                        pictures.add(new Item(medi.getMediaUrl(), medi.getType(), Item.SOURCE.TWITTER));
                        break;
                    case 4:

                    case 5:
                        if (medi instanceof VideoEntity){
                            videos.add(new Item(((VideoEntity) medi).getSutableVideoUrl(),medi.getType(),Item.SOURCE.TWITTER));
                        }else {
                            pictures.add(new Item(medi.getMediaUrl(), medi.getType(), Item.SOURCE.TWITTER));
                        }
                        break;
                }
            }
        }
    }

    /**
     * Linear scan comparing URLs with equals, so urlToAdd must be non-null.
     */
    boolean containsPictureUrl(String urlToAdd) {
        for (Item item : pictures) {
            if (urlToAdd.equals(item.getUrl())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any video wins, giving type 4 and count 0; otherwise the first picture gives type 3 with
     * count equal to the picture count, both inner branches included. With no video or picture the
     * URL is null, the type -1 and the count 0. For example, two pictures and no video give the
     * first picture's URL, 3 and 2.
     */
    public PreviewMetaData getPreviewMetadada() {
        int type = -1;
        String firstMediaUrl = null;
        int size = 0;
        if (!getVideos().isEmpty()) {
            firstMediaUrl = getVideos().get(0).getUrl();
            type = 4;
        } else if (!getPictures().isEmpty()) {
            if (getPictures().size() > 1) {
                firstMediaUrl = getPictures().get(0).getUrl();
                size = getPictures().size();
                type = 3;
            } else {
                firstMediaUrl = getPictures().get(0).getUrl();
                type = 3;
                size = 1;
            }
        }

        // We only include pictures and videos and ignore external links
        String urls = getPosibleMediaUrls(currentTweet, currentTweet.getDisplayText()).toString();

        return new PreviewMetaData(currentTweet, firstMediaUrl, type, size,urls);
    }

    /**
     * A parcelable summary of one tweet's preview: first media URL, type, count, the joined
     * display URLs and the tweet itself.
     */
    public static class PreviewMetaData implements Parcelable {
        String url;
        int type;
        int count;
        String additionalUrls = "";
        Tweet tweet;


        public PreviewMetaData(Tweet tweet, String url, int type, int count,String additionalUrls) {
            this.tweet = tweet;
            this.url = url;
            this.type = type;
            this.count = count;
            // A null list of extra URLs is stored as "", so getAdditionalUrls never returns null
            // from this constructor.
            this.additionalUrls = additionalUrls==null?"":additionalUrls;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields are written in the order url, type, count, additionalUrls, tweet, and the
            // Parcel constructor must read them back in that same order.
            dest.writeString(this.url);
            dest.writeInt(this.type);
            dest.writeInt(this.count);
            dest.writeString(this.additionalUrls);
            dest.writeParcelable(this.tweet, 0);
        }

        protected PreviewMetaData(Parcel in) {
            this.url = in.readString();
            this.type = in.readInt();
            this.count = in.readInt();
            this.additionalUrls = in.readString();
            // Tweet's own class loader is used to rebuild the parcelled tweet.
            this.tweet = in.readParcelable(Tweet.class.getClassLoader());
        }

        public static final Creator<PreviewMetaData> CREATOR = new Creator<PreviewMetaData>() {
            @Override
            public PreviewMetaData createFromParcel(Parcel source) {
                return new PreviewMetaData(source);
            }

            @Override
            public PreviewMetaData[] newArray(int size) {
                return new PreviewMetaData[size];
            }
        };

        public String getAdditionalUrls() {
            return additionalUrls;
        }

        public int getCount() {
            return count;
        }

        public int getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }
    }


    /**
     * Media entities are parsed before links so the tweet's own pictures come first and
     * containsPictureUrl can see them. Returns this so a caller can chain getPictures or
     * getPreviewMetadada.
     */
    public TweetMetadata parse(Activity activity, Tweet currentTweet) {
        this.activity = activity;
        this.currentTweet = currentTweet;
        parseMediaEntities();
        loadLinks(null);
        return this;
    }


    private Activity getActivity() {
        return activity;
    }


    public List<Item> getPictures() {
        return pictures;
    }

    public List<Item> getVideos() {
        return videos;
    }

    public List<Item> getWebPages() {
        return webPages;
    }
}
