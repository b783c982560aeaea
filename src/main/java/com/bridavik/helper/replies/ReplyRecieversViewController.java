/*
 * Subclass whose empty onClick means tapping the caption link opens no receivers dialog; the given
 * context is only stored.
 */
package com.bridavik.helper.replies;

import android.content.Context;
import android.view.View;

public class ReplyRecieversViewController extends ReplyRecieversController {

    private final Context mActivity;

    public ReplyRecieversViewController(Context mActivity) {
        super();
        this.mActivity = mActivity;
    }

    @Override
    public void onClick(View v) {

    }
}
