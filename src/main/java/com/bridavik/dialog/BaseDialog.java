/*
 * Wraps an AlertDialog that shows a titled list of ContextMenuItem labels. Items are added,
 * deduplicated by key, into an ordered list. Each show() builds a new AlertDialog: it first runs
 * the onPrepareShow hook, then turns the list into labels and maps the clicked position back to
 * its item for onItemSelected. The title and cancelable setters only reach a dialog already built
 * by show(). The dismiss listener is stored and applied at show().
 */
package com.bridavik.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bridavik.R;
import com.bridavik.net.legacytasks.base.UIInteractionListener;

import java.util.ArrayList;

public class BaseDialog {
    private static final String TAG = "BaseDialog";

    protected AlertDialog alertDialog;
    protected Activity activity;

    /**
     * Equality and hash use only the key. Two items with key 3 but different labels count as
     * equal, so addItem keeps the first one.
     */
    public static class ContextMenuItem {
        private final int mKey;
        private final String mValue;

        public ContextMenuItem(int key, String value) {
            mKey = key;
            mValue = value;
        }

        public int getKey() {
            return mKey;
        }

        public String getValue() {
            return mValue;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ContextMenuItem)) return false;

            ContextMenuItem that = (ContextMenuItem) o;
            return mKey == that.mKey;
        }

        @Override
        public int hashCode() {
            return mKey;
        }
    }

    private ArrayList<ContextMenuItem> mItems = new ArrayList<ContextMenuItem>();
    protected UIInteractionListener interactionListener;
    protected DialogInterface.OnDismissListener dismissListener;

    public BaseDialog(Activity activity, UIInteractionListener interactionListener) {
        this.interactionListener = interactionListener;
        this.activity = activity;
    }

    /**
     * Labels keep insertion order, so a position in the AlertDialog list equals the index in
     * mItems, which the click handler relies on.
     */
    private CharSequence[] prepareItems() {
        CharSequence[] items = new CharSequence[mItems.size()];
        int i = 0;
        for (ContextMenuItem item : mItems) {
            items[i++] = item.getValue();
        }
        return items;
    }

    public void addItem(ContextMenuItem item) {
        if (!mItems.contains(item))
            mItems.add(item);
    }

    public void addItems(ArrayList<ContextMenuItem> items) {
        for (ContextMenuItem item : items) {
            addItem(item);
        }
    }

    public void dismiss() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialogtitle_tweet_options);
        // Runs before prepareItems, so items a subclass adds here are shown. They stay in mItems
        // for later shows, where re-adding the same keys is ignored.
        onPrepareShow();
        builder.setItems(prepareItems(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                onItemSelected(mItems.get(item));
            }
        });

        alertDialog = builder.create();
        // The listener is read at show time. A later setOnDismissListener call reaches only the
        // next show().
        alertDialog.setOnDismissListener(dismissListener);
        alertDialog.show();
    }

    protected void onPrepareShow() {
    }

    protected Activity getActivity() {
        return activity;
    }

    /**
     * The default just closes the dialog, so overrides that want it closed must call super or
     * dismiss themselves.
     */
    protected void onItemSelected(ContextMenuItem item) {
        dismiss();
    }

    public Context getContext() {
        return getActivity();
    }

    /**
     * Does nothing before the first show(), because alertDialog is still null. The same holds for
     * the other setters below.
     */
    public void setTitle(int resource) {
        if (alertDialog != null)
            alertDialog.setTitle(resource);
    }

    public void setTitle(CharSequence title) {
        if (alertDialog != null)
            alertDialog.setTitle(title);
    }

    public void setCancelable(boolean flag) {
        if (alertDialog != null)
            alertDialog.setCancelable(flag);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }
}
