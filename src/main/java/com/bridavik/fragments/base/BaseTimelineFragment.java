/*
 * Hosts a scrollable timeline of tweets or direct messages and routes every kind of tap on it to
 * profiles, searches, dialogs or subclass hooks. onViewCreated builds the click listener, lets the
 * subclass load content through initContent, and registers a pre-draw listener that counts frames;
 * onDestroyView removes that listener again. setListAdapter creates one TweetSubItemsDetector and,
 * for adapters that support it, handles taps on parts of a row (profile, hashtag, mention,
 * reply-to, quoted tweet, image, link). Other adapters get the click listener directly on the
 * ListView. When the fragment becomes visible, the message indicators are reset after a delay
 * through the resetMessageIndicators hook.
 */
package com.bridavik.fragments.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.fragments.PicturePreviewDialogFragment;
import com.bridavik.fragments.echofragments.DirectMessageFragment;
import com.bridavik.fragments.echofragments.ListsFragment;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.FPSWatcher;
import com.bridavik.helper.ImagePreviewHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.helper.TweetMetadata;
import com.bridavik.helper.TweetSubItemsDetector;
import com.bridavik.helper.replies.ReplyToExtractor;
import com.bridavik.helper.replies.reply.ReplyReceiversPreviewDialog;
import com.bridavik.model.twitter.CommunicationEntity;
import com.bridavik.model.twitter.DirectMessage;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.ui.adapter.TweetAdapter;
import com.bridavik.ui.adapter.TweetSubItemsDetectorSupport;
import com.solronex.helper.UCLogger;
import com.solronex.model.twitter.TweetEntity;
import com.solronex.model.twitter.VideoEntity;
import com.solronex.ui.StringSpanInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTimelineFragment extends BasePull2RefreshFragment {

    private final String TAG = "BaseTimelineFragment";

    /**
     * Built in setupItemClickListener; both the detector callbacks and the plain ListView
     * listeners forward to it, so it has to exist before setListAdapter is called.
     */
    private InversableItemClickListener listener;

    /**
     * Created on the first setListAdapter call and reused for every later adapter.
     */
    private TweetSubItemsDetector mTweetSubItemsDetector;

    /**
     * Created in onAttach, and also created on demand in setUserVisibleHint in case the visibility
     * hint arrives before onAttach has run.
     */
    private Handler mHandler;

    protected long lastUpdateTime = 0;

    private int mAdTopGap = 50;

    private View mMainLayout;
    protected boolean topGapVisible;

    public BaseTimelineFragment() {
        super();
        // Enabling the options menu lets the base class add its reload item when pull-to-refresh
        // is turned off.
        setHasOptionsMenu(true);
    }

    // media entity types 4 and 5 are video attachments
    private boolean isVideoInAttachment(Tweet tweet) {
        // Only the first media entity decides; a tweet with an empty media array is never treated
        // as a video.
        if (tweet.getMediaEntities().length > 0) {
            TweetEntity tweetEntity = tweet.getMediaEntities()[0];
            return (tweetEntity.getType() == 4
                    || tweetEntity.getType() == 5);
        } else
            return false;
    }

    /**
     * Same rule as the tweet overload: only the first media entity is checked, and an empty array
     * gives false.
     */
    private boolean isVideoInAttachment(DirectMessage message) {
        if (message.getMediaEntities().length > 0) {
            TweetEntity tweetEntity = message.getMediaEntities()[0];
            return (tweetEntity.getType() == 4
                    || tweetEntity.getType() == 5);
        } else
            return false;
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        int backgroundColor = ThemeHelper.getAdditionalThemeParameters().getBackgroundColor();

        // Setting the cache colour hint to the background colour makes the list's scrolling cache
        // and faded edges match the theme. getListView is null before onViewCreated, so this
        // method also depends on the view existing.
        getListView().setCacheColorHint(backgroundColor);
        getListView().setBackgroundColor(ThemeHelper.getAdditionalThemeParameters().getBackgroundColor());
        getListView().setSelector(R.drawable.list_selector);
        getListView().setDrawSelectorOnTop(true);
    }

    @SuppressWarnings({
            "rawtypes", "unchecked"
    })
    protected void setupItemClickListener() {
        // The inversion preference is read once, here, and the listener keeps the ListView it
        // finds at construction. A changed preference therefore only applies after the view is
        // created again.
        listener = new InversableItemClickListener(this, prefs.isInvertedContextClick());
        // Only key events are attached here; item click and long click are wired in
        // setListAdapter.
        getListView().setOnKeyListener(listener);
    }

    protected abstract void initContent();

    protected boolean isRefreshAllowed() {
        return true;
    }

    protected boolean isAutoRefreshEnabled() {
        return false;
    }

    protected void sendTabSwitchBroadcast() {
        // Returns without broadcasting when the fragment is detached. The extra asks receivers to
        // update their message indicators.
        if (getActivity() == null) {
            return;
        }

        Intent i = new Intent("Bridavik.Tabswitch");
        i.putExtra("EXTRA_UPDATE_MESSAGEINDICATORS", true);
        getActivity().sendBroadcast(i);
    }

    /**
     * Does nothing here; hideTopGap passes 0, so only subclasses that override it change any
     * spacing.
     */
    public void setTopAdGapInDp(int topGap) {
    }

    public boolean canHaveAdvertismentUnitOnTop() {
        return false;
    }

    public void hideTopGap() {
        setTopAdGapInDp(0);
    }

    public void showTopGap() {
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);

        mHandler = new Handler();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the returned view carries no layout params from the
        // container.
        mMainLayout = inflater.inflate(R.layout.fragment_list_layout, null);

        hideTopGap();

        return mMainLayout;
    }

    @Override
    public void onDestroyView() {
        // Removes the same listener instance that onViewCreated added, so frame counting stops
        // once the view is gone.
        getListView().getViewTreeObserver().removeOnPreDrawListener(mPreDrawListener);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener is created before initContent, so if initContent sets an adapter, the
        // fallback path in setListAdapter already finds a non-null listener.
        setupItemClickListener();

        getListView().setSmoothScrollbarEnabled(false);

        initContent();

        // Every pre-draw pass increments the FPSWatcher frame counter; returning true lets the
        // frame draw normally.
        getListView().getViewTreeObserver().addOnPreDrawListener(mPreDrawListener);
    }

    private ViewTreeObserver.OnPreDrawListener mPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            FPSWatcher.incFrame();
            return true;
        }
    };

    public void scrollOrRefreshTimeline() {
        // If the first visible row is above position 1 (for example 5), the list jumps to the top;
        // at position 0 or 1 a refresh starts instead. A second call after the jump therefore
        // refreshes. ListsFragment only ever gets the jump.
        if (getListView().getFirstVisiblePosition() > 1) {
            getListView().setSelection(0);
        } else {
            if (!(this instanceof ListsFragment)) {
                getPullToRefreshListView().setRefreshing();
            }
        }
    }

    /**
     * Empty default hooks for subclasses: tap, long tap, message indicator reset and DPAD-centre
     * selection.
     */
    protected void onItemClicked(Object item) {
    }

    protected void resetMessageIndicators() {
    }

    protected void onItemLongClicked(Object item) {
    }

    protected void onKeyItemSelected(Object item) {
    }

    public void setEmptyText(String text) {
        if (emptyTextView != null)
            emptyTextView.setText(text);
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {

        super.setListAdapter(adapter);

        if (mTweetSubItemsDetector == null) {

            mTweetSubItemsDetector = new TweetSubItemsDetector();

            mTweetSubItemsDetector.setOnItemClickListener(new TweetSubItemsDetector.OnItemClickListener() {
                @Override
                public void itemClicked(AdapterView<?> parent, View view, int position, long id) {
                    // The detector reports adapter positions without header rows, while the
                    // listener's getItem subtracts the header count. Adding the header count back
                    // keeps both in step: with 1 header, detector position 0 becomes 1, and
                    // getItem turns it back into index 0.
                    listener.onItemClick(parent, view, position + getListView().getHeaderViewsCount(), id);
                }

                @Override
                public void profileClicked(int position) {
                    // Unlike itemClicked, this uses the position directly as an adapter index. A
                    // DirectMessageFragment opens the message; every other timeline opens the
                    // sender's profile for the current account.
                    CommunicationEntity ce = (CommunicationEntity) getListAdapter().getItem(position);

                    if (BaseTimelineFragment.this instanceof DirectMessageFragment) {
                        ((DirectMessageFragment) BaseTimelineFragment.this).openDirectMessage((DirectMessage) ce);
                    } else {
                        ActivityHelper.showProfile(BaseTimelineFragment.this.getActivity(),
                                "@" + ce.getUser_screenname(),
                                ((BridavikApplication) getActivity().getApplication()).getCachedApi()
                                        .getAccount().getAccountId()
                        );
                    }
                }

                @Override
                public void hashtagClicked(String hashtag) {
                    ActivityHelper.performSearch(getActivity(), hashtag);
                }

                @Override
                public void longItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                    listener.onItemLongClick(parent, clickedView, position + getListView().getHeaderViewsCount(), id);
                }

                @Override
                public void mentionClicked(String mention) {
                    ActivityHelper.showProfile(getActivity(), mention);
                }

                @Override
                public void replyToClicked(int position) {
                    CommunicationEntity ce = (CommunicationEntity) getListAdapter().getItem(position);
                    if (ce != null && ce instanceof Tweet) {
                        final Tweet t = (Tweet) ce;
                        ReplyToExtractor extractor = new ReplyToExtractor();

                        // if reply_user is not included in the tweet text, prepend it before extracting
                        if (t.getText().contains(t.reply_user)) {
                            extractor.extract(t.getText());
                        } else {

                            // Example: with reply_user "user1" and text "thanks!", the extracted
                            // text becomes "@user1 thanks!".
                            String text = new StringBuilder().append("@")
                                    .append(t.reply_user)
                                    .append(" ")
                                    .append(t.getText())
                                    .toString();
                            extractor.extract(text);
                        }
                        List<String> users = extractor.getReplyToUsers();
                        final String usersArray[] = users.toArray(new String[users.size()]);
                        if (usersArray.length == 1) {
                            ActivityHelper.showProfile(getActivity(), usersArray[0], t.account_id);
                        } else if (!users.isEmpty()) {
                            new ReplyReceiversPreviewDialog()
                                    .show(getActivity(), usersArray, null, new ReplyReceiversPreviewDialog.OnDialogStateChanged() {

                                        // Only single selections act, so confirming the dialog has
                                        // nothing further to do.
                                        @Override
                                        public void onApply() {
                                        }

                                        @Override
                                        public void onSelectionChanged(int item, boolean isSelected) {
                                            ActivityHelper.showProfile(getActivity(), usersArray[item], t.account_id);
                                        }
                                    });
                        }
                    }
                }

                @Override
                public void quotedItemClick(long quotedTweetId) {
                    ActivityHelper.openTweet(getActivity(), null, quotedTweetId);
                }

                @Override
                public void imageClicked(int position) {

                    // Tries the native media of the item first. A video opens the video preview;
                    // otherwise the tweet's metadata is parsed, and more than one picture opens a
                    // gallery while one or none opens the full image URL. Without native media,
                    // the first link in the text that has a preview image is shown.
                    PicturePreviewDialogFragment picturePreviewFragment = null;
                    // to pick picture url, we need to dig in the list item
                    Object item = getListAdapter().getItem(position);
                    boolean found = false;

                    if (item instanceof Tweet) {

                        Tweet t = (Tweet) item;

                        ImagePreviewHelper.RemoteImage ri = TweetAdapter.extractNativeMediaUrl(t);
                        // EMPTY_REMOTE_IMAGE is a shared sentinel compared by identity, so a null
                        // and an empty result are both skipped.
                        if (ri != null && ri != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                            if (isVideoInAttachment(t)) {
                                VideoEntity ve = (VideoEntity) t.getMediaEntities()[0];
                                picturePreviewFragment = new PicturePreviewDialogFragment(ve);
                            } else {
                                TweetMetadata metaData = new TweetMetadata().parse(getActivity(), t);
                                if (metaData != null && metaData.getPictures() != null) {
                                    if (metaData.getPictures().size() > 1) {
                                        ArrayList<String> listOfPictures = new ArrayList<String>();
                                        for (TweetMetadata.Item pictureItem : metaData.getPictures()) {
                                            listOfPictures.add(pictureItem.getUrl());
                                        }
                                        picturePreviewFragment = new PicturePreviewDialogFragment(listOfPictures);
                                    } else {
                                        picturePreviewFragment = new PicturePreviewDialogFragment(ri.getFullImageUrl());
                                    }
                                } else {
                                    picturePreviewFragment = new PicturePreviewDialogFragment(ri.getFullImageUrl());
                                }
                            }
                            found = true;

                            // The video flag is set after the dialog is built, so every branch
                            // above gets it the same way.
                            picturePreviewFragment.setItsAVideoUrl(isVideoInAttachment(t));
                            picturePreviewFragment.show(getFragmentManager(), "PicturePreviewDialogFragment");
                        }

                        if (!found) {
                            URLSpan[] spans = t.getDisplayText().getSpans();

                            for (URLSpan span : spans) {
                                if (span instanceof StringSpanInfo) {
                                    StringSpanInfo info = (StringSpanInfo) span;
                                    ImagePreviewHelper.RemoteImage rm = ImagePreviewHelper.getPreviewImage(info.getURL(),
                                            200);
                                    // The first link whose preview is not the empty sentinel wins,
                                    // and break stops the scan so only one dialog opens.
                                    if (rm != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                                        picturePreviewFragment = new PicturePreviewDialogFragment(info.getURL());
                                        picturePreviewFragment.show(getFragmentManager(), "PicturePreviewDialogFragment");
                                        break;
                                    }
                                }
                            }

                        }
                    } else if (item instanceof DirectMessage) {
                        // Direct messages have no multi-picture gallery. Each dialog here is also
                        // marked private or not by its URL, and image dialogs receive the shared
                        // imageFetcher.
                        DirectMessage dm = (DirectMessage) item;
                        ImagePreviewHelper.RemoteImage ri = TweetAdapter.extractNativeMediaUrl(dm);
                        if (ri != null && ri != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                            if (isVideoInAttachment(dm)) {
                                VideoEntity ve = (VideoEntity) dm.getMediaEntities()[0];
                                picturePreviewFragment = new PicturePreviewDialogFragment(ve);
                                picturePreviewFragment.setIsPrivateUrl(isPrivateUrl(ve.getSutableVideoUrl()));
                            } else {
                                picturePreviewFragment = new PicturePreviewDialogFragment(ri.getFullImageUrl());
                                picturePreviewFragment.setIsPrivateUrl(isPrivateUrl(ri.getFullImageUrl()));
                                picturePreviewFragment.setImageFetcher(imageFetcher);
                            }
                            found = true;

                            picturePreviewFragment.setItsAVideoUrl(isVideoInAttachment(dm));
                            picturePreviewFragment.show(getFragmentManager(), "PicturePreviewDialogFragment");
                        }

                        if (!found) {
                            URLSpan[] spans = dm.getDisplayText().getSpans();

                            for (URLSpan span : spans) {
                                if (span instanceof StringSpanInfo) {
                                    StringSpanInfo info = (StringSpanInfo) span;
                                    ImagePreviewHelper.RemoteImage rm = ImagePreviewHelper.getPreviewImage(info.getURL(),
                                            200);
                                    if (rm != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                                        picturePreviewFragment = new PicturePreviewDialogFragment(info.getURL());
                                        picturePreviewFragment.setIsPrivateUrl(isPrivateUrl(info.getURL()));
                                        picturePreviewFragment.setImageFetcher(imageFetcher);
                                        picturePreviewFragment.show(getFragmentManager(), "PicturePreviewDialogFragment");
                                        break;
                                    }
                                }
                            }

                        }

                    }

                }

                // A plain substring test, so a URL containing any of these parts anywhere, even in
                // its query, counts as private.
                private boolean isPrivateUrl(String url) {
                    return (url.contains("twitter") || url.contains("ton.") || url.contains("video.twimg"));
                }

                @Override
                public void linkClicked(String text) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(text));

                    // When no app can handle the link, the failure is logged and the tap does
                    // nothing.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        UCLogger.e(TAG, "Can't start activity for intent " + intent.toString());
                    }
                }

                @Override
                public void avatarClicked(int position) {

                }

            });
        }

        // Adapters that support the detector handle row taps through it. Any other adapter, or
        // null, gets the click listener set directly on the ListView.
        if (adapter != null && adapter instanceof TweetSubItemsDetectorSupport) {
            ((TweetSubItemsDetectorSupport) adapter).setTweetSubItemsDetector(mTweetSubItemsDetector);
        } else {
            getListView().setOnItemClickListener(listener);

            getListView().setOnItemLongClickListener(listener);
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // If the base call throws a NullPointerException, the method returns early and no
        // indicator reset or onTimelineVisible call happens.
        try {
            super.setUserVisibleHint(isVisibleToUser);
        } catch (NullPointerException npe) {
            return;
        }

        // we'll reset the message indicators after 3 seconds
        if (isVisibleToUser == true) {
            try {
                super.setUserVisibleHint(isVisibleToUser);

                if (isVisibleToUser == false) {

                } else {

                    if (mHandler == null) {
                        mHandler = new Handler();
                    }

                    // The reset runs on the handler's thread 3000 ms later, even if the fragment
                    // has been hidden in the meantime.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            resetMessageIndicators();

                        }
                    }, 3000);
                }
            } catch (NullPointerException e) {
                UCLogger.e(TAG, "NPE inside Fragment.setUserVisibleHint()", e);
            } catch (Exception e) {
                UCLogger.e(TAG, "Error inside Fragment.setUserVisibleHint()", e);
            }
        }

        // onTimelineVisible fires only when becoming visible, a fragment manager exists, and a
        // fragment with the single tweet id is found and currently visible.
        if (isVisibleToUser == true && getFragmentManager() != null) {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.single_tweet_fragment);
            if (fragment != null) {
                if (getUserVisibleHint() == true && fragment.isVisible()) {
                    onTimelineVisible();
                }
            }
        }
    }

    protected void onTimelineVisible() {

    }

    public TweetAdapter getTweetAdapter() {
        // Null passes through unchanged, but any adapter that is not a TweetAdapter throws a
        // ClassCastException.
        return (TweetAdapter) getListAdapter();
    }

    public int getUnreadItemsCount() {
        return 0;
    }

    public void requestMessageIndicatorsReset() {
        resetMessageIndicators();
    }

    /**
     * Dispatches taps and long taps to the owner's hooks, swapping the two when the inverted
     * preference is set. It also plays the theme's click sound on every tap and forwards
     * DPAD-centre presses.
     */
    private static class InversableItemClickListener implements AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener, View.OnKeyListener {

        private ListView listView;
        private BaseTimelineFragment owner;
        private final boolean isInversed;

        public InversableItemClickListener(BaseTimelineFragment owner, boolean inverseItemClick) {
            this.isInversed = inverseItemClick;
            this.owner = owner;
            // Captures the ListView once, so it must be constructed after onViewCreated has made
            // getListView non-null.
            listView = owner.getListView();
        }

        private Object getItem(int position) {
            // Converts a ListView position to an adapter index. With 2 headers, position 5 maps to
            // index 3; positions 0 and 1 become negative and give null, as does any index at or
            // beyond the adapter count.
            position -= owner.getListView().getHeaderViewsCount();
            return position >= 0 && position < owner.getListAdapter().getCount() ? owner.getListAdapter().getItem(position)
                    : null;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ((BridavikApplication) BridavikApplication.getApp()).getSoundThemePlayer().playClick();

            Object item = getItem(position);
            if (item != null) {
                // The checked state uses the raw ListView position, headers included, unlike the
                // adapter lookup.
                listView.setItemChecked(position, true);
                if (!isInversed) {
                    owner.onItemClicked(item);
                } else {
                    owner.onItemLongClicked(item);
                }
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Object item = getItem(position);
            if (item != null) {
                if (!isInversed) {
                    owner.onItemLongClicked(item);
                } else {
                    owner.onItemClicked(item);
                }
                // Returning true consumes the long press; header rows and out-of-range rows return
                // false so default handling continues.
                return true;
            }
            return false;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only selected positions above 0 are handled, so position 0 falls through and the
            // event is left to default handling.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && listView.getSelectedItemPosition() > 0) {
                owner.onKeyItemSelected(listView.getSelectedItem());
                return true;
            }
            return false;
        }
    }

    /**
     * Once scrolling stops, walks the visible rows from first up to, but not including, last, and
     * asks ImagePreviewHelper for each link's preview until one returns a real image. The returned
     * image is discarded, so only the side effects of getPreviewImage matter.
     */
    private class PrefetchScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int arg1, int arg2, int arg3) {
            // not required
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

                int first = BaseTimelineFragment.this.getListView().getFirstVisiblePosition();
                int last = BaseTimelineFragment.this.getListView().getLastVisiblePosition();

                // we look if there are images with preview in the view

                for (int index = first; index < last; ++index) {
                    try {
                        // A failed cast, a null adapter or a null text throws inside the try, is
                        // logged, and the loop moves on to the next row.
                        CommunicationEntity item = (CommunicationEntity) BaseTimelineFragment.this.getListAdapter().getItem(
                                index);
                        for (URLSpan span : item.text.getSpans()) {
                            if (span instanceof StringSpanInfo) {
                                StringSpanInfo info = (StringSpanInfo) span;
                                ImagePreviewHelper.RemoteImage ri = ImagePreviewHelper
                                        .getPreviewImage(info.getURL(), 200);
                                if (ri != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                                    break;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // it is ok since its a prefetch, just log the error
                        UCLogger.e(TAG, "error prefetching image", ex);
                    }
                }
            }
        }
    }
}
