/*
 * Wires every click target of one tweet row to a single OnItemClickListener, passing along the row
 * position. detect attaches listeners to the row, its text view, an optional quoted view, each
 * link span in the text, and the image, reply, avatar and username children it finds by id. The
 * instance fields isLongClick and mLastOperationType coordinate those listeners: a span tap
 * records its kind so the text-view click that follows does not also report an item click, and a
 * long press sets a flag that makes the next span or quoted tap do nothing. The listeners read
 * mListener only when a click happens, so setOnItemClickListener may be called before or after
 * detect.
 */
package com.bridavik.helper;

import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.ui.StringUrlSpan;
import com.bridavik.ui.widgets.ThumbViewWithArrow;
import com.solronex.ui.MyURLSpan;
import com.solronex.ui.StringSpanInfo;

/**
 * detects click items for different tweet styles
 */
public class TweetSubItemsDetector {

    public interface OnItemClickListener {
        public void itemClicked(AdapterView<?> l, View v, int position, long id);

        public void longItemClick(AdapterView<?> parent, View view, int position, long id);

        public void quotedItemClick(long quotedItemId);
        public void hashtagClicked(String hashtags);

        public void mentionClicked(String mention);

        public void linkClicked(String link);

        public void imageClicked(int position);

        public void avatarClicked(int position);

        public void replyToClicked(int position);

        public void profileClicked(int position);
    }

    /**
     * Set by a long press; the next span or quoted tap clears it and returns without acting, while
     * a row tap clears it and still acts.
     */
    private boolean isLongClick = false;
    // helper to recognize the click result to avoid double click on top item
    private OperationType mLastOperationType = OperationType.UNHANDLED;
    /**
     * The row, text, quoted and span listeners skip the callback when this is null.
     */
    private OnItemClickListener mListener;

    private enum OperationType {
        MENTION,
        HASHTAG,
        LINK,
        PREVIEW,
        QUOTE,
        UNHANDLED, PROFILE, REPLY_TO
    }

    /**
     * The same detector state is shared by every row passed here, so a flag left by one row
     * affects the next tap on any row.
     */
    public void detect(final View tweetLayout, TextView textView, final View quotedView, StringUrlSpan text, final int position) {
        URLSpan[] urls = text.getSpans();
        // LinkMovementMethod is what lets taps reach the spans' own click listeners.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (isLongClick) {
                    isLongClick = false;
                }
                // Only a tap that no span claimed counts as a row click; the type is then reset so
                // the next tap starts clean.
                if (mLastOperationType == OperationType.UNHANDLED
                        && mListener != null) {
                    tweetLayout.setSelected(true);
                    mListener.itemClicked(null, v, position, -1);
                }
                mLastOperationType = OperationType.UNHANDLED;

            }
        };

        // Returning true consumes the long press, and isLongClick stays set until a later tap
        // clears it.
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                isLongClick = true;
                if (mLastOperationType == OperationType.UNHANDLED
                        && mListener != null) {
                    tweetLayout.setSelected(true);
                    mListener.longItemClick(null, v, position, -1);
                }
                mLastOperationType = OperationType.UNHANDLED;
                return true;
            }
        };


        // The quoted view's tag must hold a non-null Long, the id passed to quotedItemClick, or
        // the cast and unboxing throw.
        final View.OnClickListener onQuotedClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (isLongClick) {
                    isLongClick = false;
                    return;
                }
                if (mLastOperationType == OperationType.UNHANDLED
                        && mListener != null) {
                    tweetLayout.setSelected(true);
                    mListener.quotedItemClick((Long) quotedView.getTag());
                }
                mLastOperationType = OperationType.UNHANDLED;

            }
        };


        // One listener object serves both the row and its text view, so a tap on plain text acts
        // like a tap on the row.
        tweetLayout.setOnClickListener(onClickListener);
        tweetLayout.setOnLongClickListener(onLongClickListener);

        // forward text view clicks to the item listeners
        textView.setOnClickListener(onClickListener);
        textView.setOnLongClickListener(onLongClickListener);

        if (quotedView != null) quotedView.setOnClickListener(onQuotedClickListener);
        // A MyURLSpan starting with "@" becomes a mention and one starting with "#" a hashtag,
        // while other MyURLSpans get no listener here; a StringSpanInfo becomes a link.
        for (URLSpan span : urls) {
            if (span instanceof MyURLSpan) {
                MyURLSpan clickableLink = (MyURLSpan) span;
                if (clickableLink.getURL().startsWith("@")) {
                    clickableLink.setOnClickListener(new MyURLSpan.OnClickListener() {

                        @Override
                        public void onLinkClicked(View widget, String link) {
                            if (isLongClick) {
                                isLongClick = false;
                                return;
                            }
                            mLastOperationType = OperationType.MENTION;
                            // Surrounding spaces and one leading "@" are removed, so "@name " is
                            // reported as "name".
                            String mention = link.trim();
                            if (mention.startsWith("@")) {
                                mention = mention.substring(1);
                            }
                            if (mListener != null) mListener.mentionClicked(mention);
                        }
                    });
                } else if (clickableLink.getURL().startsWith("#")) {
                    clickableLink.setOnClickListener(new MyURLSpan.OnClickListener() {

                        @Override
                        public void onLinkClicked(View widget, String link) {
                            if (isLongClick) {
                                isLongClick = false;
                                return;
                            }
                            mLastOperationType = OperationType.HASHTAG;
                            // The hashtag is passed as given, leading "#" included.
                            if (mListener != null) mListener.hashtagClicked(link);
                        }
                    });
                }
            }
            if (span instanceof StringSpanInfo) {
                ((StringSpanInfo) span).setOnClickListener(new StringSpanInfo.OnClickListener() {
                    @Override
                    public void onLinkClicked(View v, String href) {
                        if (isLongClick) {
                            isLongClick = false;
                            return;
                        }
                        mLastOperationType = OperationType.LINK;
                        if (mListener != null) mListener.linkClicked(href);
                    }
                });
            }
        }

        // support preview
        ImageView pictureView = (ImageView) tweetLayout.findViewById(R.id.tweet_image);
        // The operation type is set and reset around the call, so it is back to UNHANDLED when
        // this handler returns.
        if (pictureView != null) {
            pictureView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mLastOperationType = OperationType.PREVIEW;
                    mListener.imageClicked(position);
                    mLastOperationType = OperationType.UNHANDLED;
                }
            });
        }

        // support reply_to
        TextView reply = (TextView) tweetLayout.findViewById(R.id.reply_to);
        if (reply != null) {
            reply.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mLastOperationType = OperationType.REPLY_TO;
                    mListener.replyToClicked(position);
                    mLastOperationType = OperationType.UNHANDLED;
                }
            });
        }
        // The avatar and the username both report profileClicked with the row position.
        ThumbViewWithArrow thumbView = (ThumbViewWithArrow) tweetLayout.findViewById(R.id.icon);
        if (thumbView != null) {
            thumbView.setOnClickListener( v -> {
                    mLastOperationType = OperationType.PROFILE;
                    mListener.profileClicked(position);
                    mLastOperationType = OperationType.UNHANDLED;

            });
        }

        TextView user = (TextView) tweetLayout.findViewById(R.id.username);
        if (user != null) {
            user.setOnClickListener(v -> {
                    mLastOperationType = OperationType.PROFILE;
                    mListener.profileClicked(position);
                    mLastOperationType = OperationType.UNHANDLED;
                }
            );
        }

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mListener = listener;
    }

}
