/*
 * Shows the chooser's items as a single-choice list in an alert dialog and reports the tapped item
 * to the listener. addItem and removeItem keep the items in a plain list. show builds the dialog
 * from that list and puts a row with the text of the item it was opened for at the top. The built
 * dialog is kept while it is open, so further show calls do nothing until it is dismissed; the
 * next show then rebuilds it with the current items.
 */
package com.bridavik.ui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bridavik.R;

import java.util.ArrayList;

class UserActionBarDialogView implements UserActionBarItemChooser {

    private UserActionBarItemChooser.OnActionListener mActionListener;
    private AlertDialog mDialog;
    private final ArrayList<UserActionBarItemView> mItems = new ArrayList<UserActionBarItemView>();
    private Context mContext;
    /**
     * Position in mItems of the last tapped row, after removing the offset of the leading row; -1
     * until a row is tapped.
     */
    private int mSelectedItem = -1;
    private UserActionBarItemView mBroughtForItem;

    public UserActionBarDialogView(Context context) {
        super();
        mContext = context;
    }

    /**
     * Row 0 holds the text of the item the dialog was opened for, or an empty string when that
     * item is null. Rows 1..n hold mItems in order. An empty list yields no rows, so show builds
     * no dialog.
     */
    private CharSequence[] prepareItems() {
        if (mItems == null || mItems.size() == 0) {
            return new CharSequence[0];
        }
        CharSequence[] arr = new CharSequence[mItems.size() + 1];
        arr[0] = mBroughtForItem != null ? mBroughtForItem.getText() : "";
        int i = 1;
        for (UserActionBarItemView item : mItems) {
            arr[i++] = item.getText();
        }
        return arr;
    }

    @Override
    public void addItem(UserActionBarItemView item) {
        addItem(item, null);
    }

    @Override
    public void hide() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    public boolean isAnimating() {
        return false;
    }

    @Override
    public boolean isView() {
        return false;
    }

    @Override
    public void removeAllItems() {
        if (mItems == null || mItems.size() == 0) {
            return;
        } else {
            mItems.clear();
        }
    }

    @Override
    public int removeItem(UserActionBarItemView item) {
        // Returns the position the item had before removal, or -1 when it is null or not held.
        int index = -1;
        if (item == null || mItems == null || mItems.size() == 0 || !mItems.contains(item)) {
            return index;
        } else {
            index = mItems.indexOf(item);
            mItems.remove(item);
        }
        return index;
    }

    @Override
    public void show(UserActionBarItemView item) {
        mBroughtForItem = item;
        if (mDialog == null) {
            AlertDialog.Builder menuBuilder = new AlertDialog.Builder(mContext);
            menuBuilder.setTitle(R.string.dialogtitle_customize_tab);
            CharSequence[] items = prepareItems();
            if (items.length > 0) {
                menuBuilder.setSingleChoiceItems(items, 0, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Rows are offset by one because of the leading row. With items [A, B] the
                        // rows are [opener, A, B], so tapping B gives which 2 and index 1, while
                        // tapping the leading row gives -1 and no callback.
                        mSelectedItem = --which;
                        if (mSelectedItem >= 0 && mItems != null &&
                                        mSelectedItem < mItems.size() && mActionListener != null) {
                            mActionListener.itemSelected(mItems.get(mSelectedItem));
                        }
                    }
                });
                menuBuilder.setNegativeButton(R.string.general_cancel, new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                mDialog = menuBuilder.create();
                // Clearing the reference on any dismiss, whether from hide, the cancel button or
                // the user, lets the next show build a fresh dialog.
                mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        mDialog = null;
                    }
                });
                mDialog.show();
            }
        }
    }

    @Override
    public void addItem(UserActionBarItemView item, Integer index) {
        if (item == null) {
            return;
        }
        if (!mItems.contains(item)) {
            // A null or -1 index appends and any other value inserts at that position; an item
            // already held is ignored.
            if (index != null && index != -1) {
                mItems.add(index, item);
            } else {
                mItems.add(item);
            }
        }
    }

    @Override
    public ArrayList<UserActionBarItemView> getItems() {
        return mItems;
    }

    @Override
    public void setOnActionListener(OnActionListener listener) {
        mActionListener = listener;
    }

    @Override
    public void setItemHeight(int size) {
    }

    @Override
    public void setItemWidth(int size) {
    }
}
