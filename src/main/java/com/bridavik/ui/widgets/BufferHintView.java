package com.bridavik.ui.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.ui.StringUrlSpan;

/**
 * View with a hint about sending to Buffer
 */
public class BufferHintView extends RelativeLayout {

	/** Arrow pointing to hint element */
	private ImageView arrowView;
	/** Ok button */
	Button okButton;
	/** Handler for delayed events. */
	private Handler handler;
	/** Click listener set for the Ok button */
	OnClickListener okListener;
	Context context;
	/** Holds hint open/close status */
	boolean hintShown = false;

	public BufferHintView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public BufferHintView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

	}

	public BufferHintView(Context context) {
		super(context);
		init(context);
	}

	@SuppressLint("NewApi")
	public void setArrowXPosition(int x) {
		// Before Honeycomb, View.setX does not exist, so left padding is used to shift the arrow
		// instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			arrowView.setPadding(x, 0, 0, 0);
		else
			arrowView.setX(x);
	}

	/**
	 * Sets click event that happens after Ok hint button click.
	 * @param listener - OnClickListener.
	 */
	public void setOkBtnListener(OnClickListener listener) {
		this.okListener = listener;
	}

	/**
	 * Shows the hint arrow
	 */
	public void show() {
		arrowView.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the hint arrow
	 */
	public void hide() {
		arrowView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Schedules the delayed show/hide events for the hint.
	 */
	public void scheduleAutoHide() {
		// The hint is hidden after 3 seconds and shown again after 18 seconds. Both callbacks stay
		// queued on the handler even if the view is detached.
		handler.postDelayed(new HideHintTask(this), 3000);
		handler.postDelayed(new ShowHintTask(this), 18000);
	}

	/**
	 * @return whether hint is shown now.
	 */
	public boolean isHintShown() {
		return hintShown;

	}
	
	/**
	 * Inits hint view components
	 * @param context
	 */
	private void init(Context context) {
		handler = new Handler();
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);
		inflater.inflate(R.layout.dialog_buffer_hint, this);
		// The whole view starts invisible; show and hide only toggle the arrow.
		setVisibility(View.INVISIBLE);
		// format the text to show in hint.
		TextView textView = (TextView) findViewById(R.id.buffer_hint_text);
		String str = (String) context.getText(R.string.info_buffer_hint);
		SpannableString ss = new StringUrlSpan(str, null);
		// If the text has no "Buffer", indexOf returns -1, the span would cover -1 to 5, and
		// setSpan would throw.
		int bufferTextStart = str.indexOf("Buffer");
		int bufferTextEnd = bufferTextStart + "Buffer".length();
		ss.setSpan(
				new ForegroundColorSpan(ThemeHelper.getAdditionalThemeParameters().getLinkColor()),
				bufferTextStart, bufferTextEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(ss);
		textView.setOnClickListener(new HintClickListener(this));
		okButton = (Button) findViewById(R.id.buffer_hint_btn);
		okButton.setOnClickListener(new OkClickListener(this));
		arrowView = (ImageView) findViewById(R.id.buffer_hint_arrow);
	}

}
