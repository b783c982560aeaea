/*
 * Makes clickable spans in a TextView fire on a long press instead of a tap. onTouchEvent
 * remembers the widget and, on down and up events, finds the ClickableSpan under the finger,
 * storing it or null. It then passes every event to a GestureDetector, whose long-press callback
 * calls the stored span with the stored widget. The single instance from getInstance holds that
 * widget and span for every TextView that uses it, so they always reflect the most recent touch.
 */
package com.bridavik.helper.replies.reply;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

public class LongClickMovementMethod extends LinkMovementMethod {

    private TextView widget;
    private ClickableSpan link;
    private static LongClickMovementMethod sInstance;

    /**
     * Creates the shared instance on the first call and returns the same one afterwards.
     */
    public static LongClickMovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new LongClickMovementMethod();
        }
        return sInstance;
    }


    /**
     * On a long press, calls the span recorded by the latest down or up event; when that touch
     * missed every span, link is null and nothing fires.
     */
    final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            if (link != null) {
                link.onClick(widget);
            }
        }
    });

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        this.widget = widget;
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates: a touch at x=50 with 10 px left
            // padding and scrollX 20 maps to 50-10+20 = 60.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-width range at off returns the spans covering that character; only the first
            // is kept.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    this.link = link[0];
                } else if (action == MotionEvent.ACTION_DOWN) {
                    this.link = link[0];
                    Selection.removeSelection(buffer);
                }
            } else {
                this.link = null;
                Selection.removeSelection(buffer);
            }
        }

        // Only the gesture detector decides the return value, so LinkMovementMethod's own tap
        // handling never runs.
        return gestureDetector.onTouchEvent(event);
    }
}
