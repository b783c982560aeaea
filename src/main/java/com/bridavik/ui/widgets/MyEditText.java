/*
 * Auto-complete text field for composing a post. It reports '@' or '#' typed at the end of the
 * text, deletions and the word under the cursor to listeners, and keeps a remaining-characters
 * counter current. Each text change runs onTextChanged, which re-runs onSelectionChanged for the
 * cursor word, notifies the key listeners and calls updateLengthCounter. updateLengthCounter gets
 * its value from getActualTextLength, which builds on the weighted length returned by
 * TwitterTextParser. Drop-down clicks go through a wrapper installed in every constructor: rows
 * tagged as update commands keep the list open and ask for an adapter refresh, and other rows
 * reach the listener given to setOnItemClickListener.
 */
package com.bridavik.ui.widgets;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.helper.AutoCompleteHelper;
import com.bridavik.helper.AutoCompleteHelper.Word;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.ui.adapter.AutoCompleteBaseAdapter;
import com.twitter.twittertext.TwitterTextParser;
import com.solronex.helper.UCLogger;

import java.util.List;

/**
 * Auto-completing text field providing listeners for '@' and '#' input and
 * counting characters against a changeable upper bound
 */
public class MyEditText extends AppCompatAutoCompleteTextView {
    public static final int TWITTER_URL_LENGTH = 22;
    /**
     * Subtracted from the remaining count in getActualTextLength; it is public and not changed
     * inside this class.
     */
    public int attachedMediaLength;
    /**
     * In a reply, leading mention tokens found in this list are left out of the length; when the
     * list is null, every leading mention is left out.
     */
    public List<String> mentions;
    BridavikPreferences preferences;
    private AdapterView.OnItemClickListener mItemClicklistener;

    public MyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        preferences = new BridavikPreferences(context);
        initOnItemClickListener();
        turnOnAutoTextCorrection();
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        preferences = new BridavikPreferences(context);
        initOnItemClickListener();
        turnOnAutoTextCorrection();
    }

    public MyEditText(Context context) {
        super(context);   
        preferences = new BridavikPreferences(context);
        initOnItemClickListener();
        turnOnAutoTextCorrection();
    }

    /**
     * When true, replaceText ignores auto-complete commits, so picking a drop-down row leaves the
     * text as it is.
     */
    private boolean mIsAutoCompletionCommitDisabled;

    /**
     * Either a TextView or a MenuItem; an object of any other type is accepted but never updated
     * by updateLengthCounter.
     */
    private Object charCounterText = null;
    private boolean appendCharLeftText = false;
    private OnATButtonListener myButtonATListener = null;
    private OnHashButtonListener myButtonHashListener = null;
    private OnEmptyTextFieldListener myButtonTextFieldListener = null;


    public boolean hasInReplyToStatusId = false;
    private OnCursorWordListener mCursorWordListener = null;
    /**
     * The starting limit comes from the app preferences at construction; setAllowedLength
     * overrides it.
     */
    private int allowedLength = BridavikApplication.getApp().getPrefs().getCharLimit();
    private OnAdapterNeedsUpdateListener mAdapterNeedsUpdateListener = null;
    
    /**
     * Set by a click on an update row so that the next dismissDropDown call keeps the list open;
     * that call clears it again.
     */
    private boolean mCancelAutoCompleteClosing;


    private void initOnItemClickListener() {

        // Calls the superclass directly because this class overrides setOnItemClickListener to
        // store the caller's listener, so this wrapper is the only listener the base view ever
        // holds.
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> aa, View view, int position,
                    long id) {
                // Only a String tag counts; rows without one, or with a tag of another type, go to
                // the caller's listener.
                String tag = (view != null && view.getTag() != null && view
                        .getTag() instanceof String) ? (String) view.getTag()
                        : null;
                if (tag != null
                        && ((tag.equals(getResources().getString(
                                R.string.update_hashtags)))
                        || (tag.equals(getResources().getString(
                                R.string.update_followers))))) {
                    mCancelAutoCompleteClosing = true;
                    
                    if (mAdapterNeedsUpdateListener != null) {
                        mAdapterNeedsUpdateListener.queryUpdate(view);
                    }
                } else {
                    if (mItemClicklistener != null) {
                        mItemClicklistener.onItemClick(aa, view, position, id);
                    }
                }
            }
        });
    }

    public int getActualTextLength() {
        int realLength = getTextLength();
        UCLogger.d("MyEditText", "real length = " + realLength);
        // Attached media counts against the allowed length as well
        UCLogger.d("MyEditText", "Actual length = " + (realLength));
        // Example: a limit of 280, a text length of 30 and an attachedMediaLength of 24 give 280 -
        // 30 - 24 = 226 characters left; the result goes negative once the text is too long.
        return (allowedLength - (realLength)) - attachedMediaLength;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
    }


    public int getTextLength() {
        int actualLength = 0;
        String statusText = getText().toString();
        if(statusText != null){
            actualLength = TwitterTextParser.parseTweet(statusText).weightedLength;
            // In a reply, the run of '@' tokens at the start is subtracted by plain character
            // count, stopping at the first token that does not start with '@'. Example: "@abc hi"
            // has weighted length 7; with mentions null, the result is 7 - 4 = 3.
            if(actualLength > 0 && hasInReplyToStatusId) {
                // Leading whitespace yields an empty first token, which fails the length check and
                // ends the loop, so no mention is subtracted.
                String[] spaceSeparatedTokens = statusText.split("\\s+");
                if(spaceSeparatedTokens != null && spaceSeparatedTokens.length > 0) {
                    for (String token : spaceSeparatedTokens) {
                        if (token != null && token.length() > 0 && token.substring(0, 1).equals("@")) {

                            // A listed token loses its full length; an unlisted token subtracts
                            // nothing, but the loop still goes on to the next token.
                            int sizeToRemove = mentions != null ? mentions.contains(token) ? token.length() : 0 : token.length();
                            actualLength -= sizeToRemove;
                        } else
                            break;
                    }
                }
            }
        }
        return actualLength;
    }
    

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // clicking inside of text changes cursor position and removes selection
        // but position can also changed due to some other actions

        if(mCursorWordListener != null){
            // Uses selStart, so when a range is selected, the word at the start of the range is
            // reported.
            Word word = AutoCompleteHelper.extractWord(getText(), selStart);        	
            mCursorWordListener.wordExtracted(word);
        }

        // Keeps the adapter's cursor position in step with this view on every selection change.
        if(getAdapter() instanceof AutoCompleteBaseAdapter)
            ((AutoCompleteBaseAdapter) getAdapter()).setAutoCompleteTextViewCursorPosition(selStart);


    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count){

        super.onTextChanged(s, start, before, count);

        // Edits move the cursor, so the cursor-word listener and the adapter are updated here as
        // well as on plain selection changes.
        onSelectionChanged(getSelectionStart(), getSelectionEnd());

        try {
            // Checks only the last character of the whole text, and only when characters were
            // added. Typing '@' in the middle does not notify, while any insertion that leaves '@'
            // as the last character does.
            if (count > before && s.length() > 0 && s.subSequence(s.length()-1, s.length()).toString().equals("@")) {
                Log.i("MyEditText","AT Char detected");

                if (myButtonATListener != null) {
                    myButtonATListener.buttonPress(s.subSequence(s.length()-1, s.length()).toString());
                }
            }

            if (count > before && s.length() > 0 && s.subSequence(s.length()-1, s.length()).toString().equals("#")) {
                Log.i("MyEditText","Hash detected");

                if (myButtonHashListener != null) {

                    myButtonHashListener.buttonPress(s.subSequence(s.length()-1, s.length()).toString());

                }
            }

            // Any pure deletion (before > 0, count 0) calls emptyText, even when text is still
            // left in the field.
            if (before > count) {
                if (count == 0) {
                    if (myButtonTextFieldListener != null) {
                        Log.i("TweetEntryField","Reset reply status");
                        myButtonTextFieldListener.emptyText();
                    }
                }
            }

            // Runs on every change so the counter follows each keystroke; exceptions from
            // listeners or the counter are logged and swallowed, and the text change itself stays
            // applied.
            updateLengthCounter();
        }
        catch (Exception ex) {UCLogger.printStackTrace(ex);}
    }

    @Override
    protected void replaceText(CharSequence text) {
         if (!mIsAutoCompletionCommitDisabled)
            super.replaceText(text);
    }
    /**
	 * Basically, just calls to {@link performFiltering} with the current
	 * content of the MyEditText. Useful to refresh AutoCompleteTextView's drop-down
	 * list.
	 */
	public synchronized void updateDropDown() {
		// Filtering is re-run only while the drop-down is showing and the text is not empty; the
		// last character of the text is passed as the key.
		if (!isPopupShowing())
			return;
		Editable source = getText();
		if (source == null)
			return;
		int length = source.length();
        if (length > 0) {
			ListAdapter adapter = getAdapter();
			if ((adapter != null) && (adapter instanceof AutoCompleteBaseAdapter)) {
				AutoCompleteBaseAdapter autoCompoliteAdapter = (AutoCompleteBaseAdapter) adapter;
				if (autoCompoliteAdapter.getFilter() != null) {
					try{
						performFiltering(source, source.charAt(length-1));
					}catch(Exception ex){
						ex.printStackTrace();
					}
					// Notified even when filtering threw, so the list redraws with whatever data
					// the adapter holds.
					autoCompoliteAdapter.notifyDataSetChanged();
				}
			}
		}
	}

    public void updateLengthCounter() {
        Integer allowedTextLength = getActualTextLength();
        // The update is skipped only when the text length plus attachedMediaLength is negative.
        // The label is the count alone, or the count followed by the chars-left string when
        // appendCharLeftText is set.
        if ((charCounterText != null) && (allowedTextLength <= getAllowedLength())) {
            if (charCounterText instanceof TextView) {
                ((TextView) charCounterText).setText(allowedTextLength.toString() + (isAppendCharLeftText() ? " " + getContext().getText(R.string.info_chars_left) : ""));
            } else if (charCounterText instanceof MenuItem) {
                ((MenuItem) charCounterText).setTitle(allowedTextLength.toString() + (isAppendCharLeftText() ? " " + getContext().getText(R.string.info_chars_left) : ""));
            }
        }
    }

    public boolean isAppendCharLeftText() {
        return appendCharLeftText;
    }

    public void moveCursorTo(int position) {
        int length = position;
        setSelection(length, length);
    }

    public void moveCursorToTextEnd() {
        int length = getText().length();
        setSelection(length, length);
    }


    /**
     * Abstract class providing interface for setting hotkey
     *
     */
    public static abstract class OnATButtonListener {
        public abstract void buttonPress(String text);
    }


    /**
     * Abstract class providing interface for setting hotkey
     *
     */
    public static abstract class OnHashButtonListener {
        public abstract void buttonPress(String text);
    }

    public static abstract class OnEmptyTextFieldListener {
        public abstract void emptyText();
    }


    public static abstract class OnCursorWordListener {
        public abstract void wordExtracted(Word word);
    }

    public void setATKeyListener(OnATButtonListener listener) {
        myButtonATListener = listener;
    }

    public void setHashKeyListener(OnHashButtonListener listener){
        myButtonHashListener = listener;
    }

    public void setEmptyFieldListener(OnEmptyTextFieldListener listener) {
        myButtonTextFieldListener = listener;
    }

    public void setCursorWordListener(OnCursorWordListener listener){
        mCursorWordListener = listener;
    }
    
    public void changeCurrentlySelectedWord(CharSequence corrected){
        if (corrected == null)
            return;        
        // Replaces the word at the cursor and appends a space unless one already follows the word.
        Word oldWord = AutoCompleteHelper.extractWord(getText(), getSelectionStart());
        // When a space already follows, the cursor moves one position further to land after it.
        // Example: "hel" at 0..3 followed by a space, corrected to "hello", puts the cursor at 0 +
        // 5 + 1 = 6; without the space, "hello " also gives 0 + 6 = 6.
        boolean einsMore = (oldWord.endSeparator != null && oldWord.endSeparator.charValue() == ' ');
        if (oldWord.endSeparator == null || oldWord.endSeparator.charValue() != ' ') {
        	corrected = corrected + " ";
        }
        getText().replace(oldWord.startIndex.intValue(), oldWord.endIndex.intValue(), corrected);
        try {
            // Wrapped because setSelection throws when the computed position lies past the end of
            // the text.
            moveCursorTo(oldWord.startIndex.intValue() + corrected.length() + (einsMore ? 1 : 0));
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
    }

    public void setAllowedLength(int allowedLength) {
        this.allowedLength = allowedLength;
    }

    public void setAppendCharLeftText(boolean appendCharLeftText) {
        this.appendCharLeftText = appendCharLeftText;
    }

    public void setCharCounterText(Object charCounterText) {
        this.charCounterText = charCounterText;
    }
    
    
	public abstract static class OnAdapterNeedsUpdateListener {
		public abstract void queryUpdate(View view);
	}
    
    
    public int getAllowedLength() {
		return allowedLength;
	}
    
    
    public void setAutoCompletionCommitStatus(boolean pIsAutoCompletionCommitDisabled) {
        mIsAutoCompletionCommitDisabled = pIsAutoCompletionCommitDisabled;
    }
    
    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener aList){
    	// Stores the listener for the wrapper from initOnItemClickListener instead of replacing
    	// that wrapper.
    	mItemClicklistener = aList;
    }

    public void setOnAdapterNeedsUpdateListener(OnAdapterNeedsUpdateListener pListener){
		mAdapterNeedsUpdateListener = pListener;
	}
    
	@Override
	public void dismissDropDown() {
		// A pending keep-open request cancels exactly one dismissal.
		if (!mCancelAutoCompleteClosing){
			super.dismissDropDown();
		}else{
			mCancelAutoCompleteClosing = false;
		}
	}
    
    private void turnOnAutoTextCorrection(){
        int inputCode = getInputType(); // save current input type
        // Clears only the auto-complete flag from the current input type and keeps every other
        // flag.
        setRawInputType(inputCode & ~EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE);
    }

}
