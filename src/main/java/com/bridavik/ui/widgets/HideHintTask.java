package com.bridavik.ui.widgets;

import android.view.View;

/**
 * Takes the Buffer hint off the screen.
 */
class HideHintTask implements Runnable {
	final BufferHintView hintView;

	HideHintTask(BufferHintView hintView) {
		this.hintView = hintView;
	}

	@Override
	public void run() {
		hintView.hide();
		hintView.setVisibility(View.INVISIBLE);
		hintView.hintShown = false;
	}
}
