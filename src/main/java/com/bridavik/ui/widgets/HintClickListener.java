package com.bridavik.ui.widgets;

import android.view.View;

/**
 * A tap on the hint text answers the hint like its Ok button.
 */
class HintClickListener implements View.OnClickListener {
	final BufferHintView hintView;

	HintClickListener(BufferHintView hintView) {
		this.hintView = hintView;
	}

	@Override
	public void onClick(View v) {
		hintView.okButton.performClick();
	}
}
