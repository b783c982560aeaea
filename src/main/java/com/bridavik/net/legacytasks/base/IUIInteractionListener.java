/*
 * Declares the callbacks a screen offers to background work: loading bar control, modal loading
 * and error dialogs, plain messages, text lookup by id and running a Runnable on the UI thread.
 */
package com.bridavik.net.legacytasks.base;

public interface IUIInteractionListener {
	
	public void showLoadingBar(int txtId, String txt);
	public void updateLoadingBarProgress(int val);
	public void hideLoadingBar();
	public CharSequence getText (int id);
	public void runOnUI(Runnable runnable);
	public void showModalLoadingDialog(int id, String msg);
	public void hideModalLoadingDialog();
	public void showErrorDialog(int title, int err, String errDetails);
	public void showMessage(int title, String message);
	
}
