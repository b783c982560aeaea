/*
 * Reads the leading run of @mentions in a reply text into an ordered map of receiver to selected
 * flag, then builds a "replying to" caption whose receiver part is a link that opens a selection
 * dialog. Call the chained setters for owner, vocabulary and display range before init, because
 * parsing and caption building read them. init sets the context, listener and theme, then reports
 * the selected list, caption and full list to the listener. Applying the dialog writes the choices
 * back into the map and reports again.
 */
package com.bridavik.helper.replies;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.helper.replies.reply.ReplyReceiversDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.helper.StringUtil;

public class ReplyRecieversController implements View.OnClickListener {

    public interface OnReceieversListChangedListener {
        void onReceieversListChanged(List<String> list, SpannableStringBuilder spannable, List<String> allList);
    }

    /**
     * When set, a token that is not a key here is accepted only if it equals a non-null owner.
     */
    private HashMap<String, String> mentionsVocabulary;
    private String owner = "";
    private Context mContext;
    private String mText;
    OnReceieversListChangedListener changeListener;
    /**
     * Order follows the order of mentions in the text, and a repeated mention keeps its first
     * position. The first init replaces this map; the second adds to it.
     */
    LinkedHashMap<String, Boolean> receiverSelections = new LinkedHashMap<String, Boolean>();
    /**
     * Returned as is once non-null; only the first init clears it.
     */
    private List<String> mCachedList;

    private BaseThemeParameters theme;

    /**
     * When start > 0, parsing looks only at the text before index start - 1.
     */
    private DisplayTextRange displayTextRange;

    private SpannableStringBuilder createSpananble(String receiver, String owner) {
        SpannableStringBuilder builder = null;
        if (!StringUtil.isBlank(owner)) {
            builder = new SpannableStringBuilder(receiver);
            final int start = receiver.indexOf(owner);
            final int end = start + owner.length();
            URLSpan urlSpan = new URLSpan(owner) {
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(theme.getLinkColor());
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(@NonNull View widget) {
                    // Dispatches through the outer instance, so a subclass override of onClick
                    // decides what a tap does.
                    ReplyRecieversController.this.onClick(widget);
                }
            };
            builder.setSpan(urlSpan, start, end, 0);
        }
        return builder;
    }

    /**
     * Returns null rather than an empty list when nothing is selected, and builds a new list on
     * each call.
     */
    private List<String> getSelectedReceivers() {
        List<String> selectedReceivers = null;
        if (!receiverSelections.isEmpty()) {
            for (Map.Entry<String, Boolean> entry : receiverSelections.entrySet()) {
                if (entry.getValue()) {
                    if (selectedReceivers == null) {
                        selectedReceivers = new ArrayList<String>();
                    }
                    selectedReceivers.add(entry.getKey());
                }
            }
        }
        return selectedReceivers;
    }

    /**
     * One receiver gives "X" and two give "X and Y", using the and string. Three or more give the
     * first name followed by and_others formatted with size - 1, e.g. 2 for three receivers. With
     * no receivers only a non-null owner is shown, and a null owner gives null.
     */
    private SpannableStringBuilder getText(List<String> receiversList) {
        SpannableStringBuilder builder = null;
        String receivers = "";
        String finalText = null;
        if (receiversList != null && !receiversList.isEmpty()) {
            if (!StringUtil.isBlank(this.owner)) {
                // This moves or inserts the owner in the caller's list. Arguments are evaluated
                // left to right, so in init and onApply the listener receives this same reordered
                // list.
                receiversList.remove(this.owner);
                receiversList.add(0, this.owner);
            }

            finalText = BridavikApplication.getApp().getResources().getString(
                    R.string.replying_to);
            int size = receiversList.size();
            for (int i = 0; i < size; i++) {
                if (size == 2 && i == 1) {
                    receivers += " " + BridavikApplication.getApp().getResources().getString(
                            R.string.and);
                } else if (i == 1 && size > 2) {
                    receivers += " "
                            + String.format(BridavikApplication.getApp().getResources()
                            .getString(R.string.and_others), size - 1);
                    break;
                }
                if (receivers.length() > 0) {
                    receivers += " ";
                }
                receivers += receiversList.get(i);
            }
            finalText += " " + receivers;
        } else if (this.owner != null) {
            finalText = BridavikApplication.getApp().getResources()
                    .getString(R.string.replying_to)
                    + " " + this.owner;
            receivers = this.owner;
        }
        if (!StringUtil.isBlank(finalText)) {
            builder = createSpananble(finalText, receivers);
        }
        return builder;
    }

    /**
     * Returns false only when a vocabulary is set, the token is not in it, and a non-null owner
     * differs from the token.
     */
    private boolean isValidMention(String token) {
        if (mentionsVocabulary != null) {
            String entity = mentionsVocabulary.get(token);
            if (entity == null) {
                if (owner != null) {
                    return token.equals(owner);
                }
                return true;
            }
        }
        return true;
    }

    private LinkedHashMap<String, Boolean> parseReceivers(String text) {
        if (StringUtil.isBlank(text)) {
            return null;
        }
        if (displayTextRange != null && displayTextRange.start > 0) {
            text = text.substring(0, displayTextRange.start - 1);
        }
        String[] splits = text.split("\\s+");
        if (splits != null && splits.length > 0) {
            LinkedHashMap<String, Boolean> receiverSelections = new LinkedHashMap<String, Boolean>();

            for (String receiver : splits) {
                if (receiver != null && receiver.length() > 0
                        && receiver.substring(0, 1).equals("@")) {
                    if (isValidMention(receiver)) {
                        receiverSelections.put(receiver, true);
                    }
                } else {
                    return receiverSelections;
                }
            }
            return receiverSelections;
        }
        return null;
    }

    /**
     * Copies the map into parallel arrays. Toggles change only the local array, and the map
     * changes only when onApply rewrites every key.
     */
    private void showMultipleRepliesDialog() {
        if (!receiverSelections.isEmpty()) {
            final String[] names = new String[receiverSelections.size()];
            final boolean[] selections = new boolean[receiverSelections.size()];
            int i = 0;
            for (Map.Entry<String, Boolean> entry : receiverSelections.entrySet()) {
                names[i] = entry.getKey();
                selections[i] = entry.getValue();
                i++;
            }

            ReplyReceiversDialog dialog = new ReplyReceiversDialog();
            dialog.setOwner(owner)
                    .show(mContext, names, selections, new ReplyReceiversDialog.OnDialogStateChanged() {

                        @Override
                        public void onSelectionChanged(int i, boolean checked) {
                            selections[i] = checked;
                        }

                        @Override
                        public void onApply() {
                            int i = 0;
                            for (CharSequence key : names) {
                                receiverSelections.put(key.toString(), selections[i]);
                                i++;
                            }
                            if (changeListener != null) {
                                List<String> receiversList = getSelectedReceivers();
                                changeListener.onReceieversListChanged(receiversList,
                                        getText(receiversList), getAllReceiversList());
                            }
                        }
                    });
        }
    }

    /**
     * Space-joins every key, selected or not, in map order, without moving the owner.
     */
    public String getAllReceivers() {
        String receiversString = "";
        if (!receiverSelections.isEmpty()) {
            for (Map.Entry<String, Boolean> entry : receiverSelections.entrySet()) {
                if (receiversString.length() > 0) {
                    receiversString += " ";
                }
                receiversString += entry.getKey();
            }
        }
        return receiversString;
    }

    /**
     * A non-blank owner is moved or added to the front. With an empty map the list holds only the
     * owner, or is null when the owner is blank; a null result is not kept, so the list is rebuilt
     * on the next call.
     */
    public List<String> getAllReceiversList() {
        if (this.mCachedList != null) {
            return this.mCachedList;
        }
        List<String> receiversList = null;
        if (!receiverSelections.isEmpty()) {
            for (Map.Entry<String, Boolean> entry : receiverSelections.entrySet()) {
                if (receiversList == null) {
                    receiversList = new ArrayList<String>();
                }
                receiversList.add(entry.getKey());
            }
            if (!StringUtil.isBlank(owner)) {
                receiversList.remove(owner);
                receiversList.add(0, owner);
            }
        } else if (!StringUtil.isBlank(owner)) {
            receiversList = new ArrayList<String>();
            receiversList.add(owner);
        }
        this.mCachedList = receiversList;
        return receiversList;
    }

    public String getSelectedReceiversString() {
        String receivers = "";
        if (!receiverSelections.isEmpty()) {
            if (owner != null) {
                receivers += owner;
            }
            for (Map.Entry<String, Boolean> entry : receiverSelections.entrySet()) {
                if (entry.getValue() && !entry.getKey().equals(owner)) {
                    if (receivers.length() > 0) {
                        receivers += " ";
                    }
                    receivers += entry.getKey();
                }
            }
        }
        return receivers;
    }

    /**
     * mentionsVocab must be non-null when any unselected non-owner key exists. A key with no id
     * adds nothing, but a comma is still added when text precedes it, so ids 1, none and 2 give
     * "1,,2".
     */
    public String getUnSelectedReceiversIdsString(HashMap<String, String> mentionsVocab) {
        String receivers = "";
        if (!receiverSelections.isEmpty()) {
            for (Map.Entry<String, Boolean> entry : receiverSelections.entrySet()) {
                if (!entry.getValue() && !entry.getKey().equals(owner)) {
                    if (receivers.length() > 0) {
                        receivers += ",";
                    }
                    String mention = mentionsVocab.get(entry.getKey());
                    if (!StringUtil.isBlank(mention)) {
                        receivers += mention;
                    }
                }
            }
        }
        return receivers;
    }

    public String getUnSelectedReceiversString() {
        String receivers = "";
        if (!receiverSelections.isEmpty()) {
            for (Map.Entry<String, Boolean> entry : receiverSelections.entrySet()) {
                if (!entry.getValue() && !entry.getKey().equals(owner)) {
                    if (receivers.length() > 0) {
                        receivers += ",";
                    }
                    receivers += entry.getKey();
                }
            }
        }
        return receivers;
    }

    /**
     * Uses an empty map when parsing returns null. The theme is set before the listener call
     * because drawing the caption link reads it.
     */
    public void init(Context context, String text, OnReceieversListChangedListener listener) {
        this.mCachedList = null;
        this.mContext = context;
        this.mText = text;
        changeListener = listener;
        LinkedHashMap<String, Boolean> parsed = parseReceivers(text);
        receiverSelections = parsed != null ? parsed : new LinkedHashMap<String, Boolean>();
        theme = ThemeHelper.getAdditionalThemeParameters();
        if (changeListener != null) {
            List<String> receiversList = getSelectedReceivers();
            changeListener.onReceieversListChanged(receiversList, getText(receiversList),
                    getAllReceiversList());
        }
    }

    /**
     * Keeps the existing map and cache and does not parse the text. Unknown receivers are appended
     * as selected, and the parameter is then reused for the selected list.
     */
    public void init(Context context, String text, List<String> receiversList,
                     OnReceieversListChangedListener listener) {
        this.mContext = context;
        this.mText = text;
        changeListener = listener;
        theme = ThemeHelper.getAdditionalThemeParameters();
        if (receiversList != null) {
            for (String receiver : receiversList) {
                receiverSelections.put(receiver, true);
            }
        }
        if (changeListener != null) {
            receiversList = getSelectedReceivers();
            changeListener.onReceieversListChanged(receiversList, getText(receiversList),
                    getAllReceiversList());
        }
    }

    public void reset() {

    }


    /**
     * Does nothing when the map is empty.
     */
    @Override
    public void onClick(View v) {
        showMultipleRepliesDialog();
    }

    public ReplyRecieversController setDisplayTextRange(DisplayTextRange displayTextRange) {
        this.displayTextRange = displayTextRange;
        return this;
    }

    public ReplyRecieversController setMentionsVocabulary(
            HashMap<String, String> mentionsVocabulary) {
        this.mentionsVocabulary = mentionsVocabulary;
        return this;
    }

    public ReplyRecieversController setOwner(String owner) {
        this.owner = owner;
        return this;
    }
}
