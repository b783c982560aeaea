/*
 * Declares the callbacks background tasks use to drive a screen: loading bar control, timeline
 * update and redraw, text lookup by id, modal loading and error dialogs and plain messages.
 */
package com.bridavik.net.legacytasks.base;

public interface UIInteractionListener {
	
	public void showLoadingBar(int txtId, String txt);
	public void updateLoadingBarProgress(int val);
	public void hideLoadingBar();
	public void updateTimeline();
	public void redrawTimeline();
	public CharSequence getTxt (int id);
	public void showModalLoadingDialog(int id, String msg);
	public void hideModalLoadingDialog();
	public void showErrorDialog(int title, int err, String errDetails);
	public void showMessage(int title, String message);
	
}
