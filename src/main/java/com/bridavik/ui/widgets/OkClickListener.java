package com.bridavik.ui.widgets;

import android.view.View;

/**
 * Closes the Buffer hint, then runs the listener set with setOkBtnListener, if any.
 */
class OkClickListener implements View.OnClickListener {
	final BufferHintView hintView;

	OkClickListener(BufferHintView hintView) {
		this.hintView = hintView;
	}

	@Override
	public void onClick(View v) {
		new HideHintTask(hintView).run();
		if (hintView.okListener != null) {
			hintView.okListener.onClick(v);
		}
	}
}
