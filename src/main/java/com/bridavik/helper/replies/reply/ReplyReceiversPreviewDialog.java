/*
 * Shows the receiver names as plain text rows in a dialog whose only button is Cancel, with the
 * owner's row disabled. Tapping any other row calls onSelectionChanged with true every time. The
 * checked array is never read, and onApply is never called here. The callback interface has the
 * same shape as the one in ReplyReceiversDialog but is a separate type.
 */
package com.bridavik.helper.replies.reply;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bridavik.R;

public class ReplyReceiversPreviewDialog {

        public interface OnDialogStateChanged {
            void onSelectionChanged(int which, boolean isChecked);
            void onApply();
        }

        private AlertDialog dialog;
        private String owner = "";

        public ReplyReceiversPreviewDialog setOwner(String owner) {
            this.owner = owner;
            return this;
        }

        public void show(Context context, String[] items, boolean[] checked, OnDialogStateChanged listener) {
            // Built with the platform android.app.AlertDialog, not the AppCompat one.
            dialog = new AlertDialog.Builder(context)
                    .setIcon(R.drawable.logo_splash_bridavik)
                    .setTitle(R.string.reply_view_users_title)
                    .setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items) {
                        @NonNull
                        @Override
                        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                            final View ret = super.getView(position, convertView, parent);
                            // The owner's row is drawn disabled; isEnabled below also makes it
                            // ignore taps.
                            if (items[position].equals(owner)) {
                                ret.setEnabled(false);
                                return ret;
                            } else {
                                ret.setEnabled(true);
                            }
                            return ret;
                        }

                        @Override
                        public boolean isEnabled(int position) {
                            return !items[position].equals(owner) && super.isEnabled(position);
                        }
                    }, null)
                    .setNegativeButton(android.R.string.cancel, (di, which) -> di.dismiss())
                    .create();

            ListView lv = dialog.getListView();
            // The ListView records choice state even though simple_list_item_1 rows are not
            // checkable views.
            lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            lv.setOnItemClickListener((parent, view, position, id) -> {
                if (listener != null) {
                    TextView cv = (TextView) view;
                    // Always reports true, so tapping the same row twice gives true both times and
                    // never reports a deselect.
                    listener.onSelectionChanged(position, true);
                }
            });
            lv.setDivider(null);
            lv.setDividerHeight(-1);

            dialog.show();
        }
}
