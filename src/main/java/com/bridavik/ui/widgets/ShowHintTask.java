package com.bridavik.ui.widgets;

import android.view.View;

/**
 * Puts the Buffer hint, with its arrow, on the screen.
 */
class ShowHintTask implements Runnable {
	final BufferHintView hintView;

	ShowHintTask(BufferHintView hintView) {
		this.hintView = hintView;
	}

	@Override
	public void run() {
		hintView.setVisibility(View.VISIBLE);
		hintView.show();
		hintView.hintShown = true;
	}
}
