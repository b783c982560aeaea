/*
 * Shows a multi-choice dialog of receiver names in which the row equal to owner is greyed out and
 * cannot be tapped. Each time a row is bound, its check state is set from the caller's checked
 * array. Taps report the row and its new state to the listener, and OK calls onApply. Set owner
 * with setOwner before show, because show reads it while binding rows.
 */
package com.bridavik.helper.replies.reply;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.bridavik.R;

public class ReplyReceiversDialog {

    /**
     * Callbacks raised by row taps and by the OK button.
     */
    public interface OnDialogStateChanged {
        void onSelectionChanged(int which, boolean isChecked);
        void onApply();
    }

    private AlertDialog dialog;
    /**
     * Compared to each item with equals; the empty default matches only an empty item.
     */
    private String owner = "";

    public ReplyReceiversDialog setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    /**
     * items and checked are parallel arrays, so checked needs at least items.length entries or
     * binding a row throws.
     */
    public void show(Context context, String[] items, boolean[] checked, OnDialogStateChanged listener) {

            dialog = new AlertDialog.Builder(context)
                    .setIcon(R.drawable.logo_splash_bridavik)
                    .setTitle(R.string.reply_view_users_title)
                    .setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, items) {
                        @NonNull
                        @Override
                        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                            final View ret = super.getView(position, convertView, parent);
                            if (items[position].equals(owner)) {
                                ret.setEnabled(false);
                            } else {
                                ret.setEnabled(true);
                                dialog.getListView().setItemChecked(position, checked[position]);
                            }
                            // The check state comes from checked[position] on every bind, so a row
                            // scrolled back into view shows the array's value; the listener must
                            // update the array for a toggle to survive rebinding.
                            dialog.getListView().setItemChecked(position, checked[position]);
                            return ret;
                        }

                        @Override
                        public boolean isEnabled(int position) {
                            // Returning false for the owner's row makes the ListView ignore taps
                            // on it, so onSelectionChanged is never raised for the owner.
                            return !items[position].equals(owner) && super.isEnabled(position);
                        }
                    }, null)
                    .setPositiveButton(android.R.string.ok, (di, which) -> {
                        if (listener != null) listener.onApply();
                    })
                    .setNegativeButton(android.R.string.cancel, (di, which) -> di.dismiss())
                    .create();
            ListView lv = dialog.getListView();
            // Set after create() and before show(), so the list is in multi-choice mode when it
            // first appears.
            lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            lv.setOnItemClickListener((parent, view, position, id) -> {
                if (listener != null) {
                    // The ListView toggles the row's check state before calling this listener, so
                    // isChecked() already gives the new state.
                    CheckedTextView cv = (CheckedTextView) view;
                    listener.onSelectionChanged(position, cv.isChecked());
                }
            });
            lv.setDivider(null);
            lv.setDividerHeight(-1);

            dialog.show();
    }
}
