/*
 * Shows a single consent dialog at a time and records the user's answer. A button press stores the
 * answer and a "dialog shown" mark in the app preferences, reports the stored answer to SolroNex
 * on a background thread, then notifies the caller's listener. The enum's single instance holds
 * the current dialog and a showing flag across calls. A later successful report also sets a
 * "consent sent" mark in the preferences.
 */
package com.bridavik.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.solronex.SolroNexDataCollectionCall;
import com.solronex.helper.UCLogger;

public enum GDPRDialogHelper {
	
	INSTANCE;
	
	private AlertDialog gdprDialog;
	private boolean isShowingDialog = false;

	public void askGdprPermission(Context context, final GDPRDialogListener callback) {

        // Any earlier dialog is closed before a new one is built, so only one dialog is ever held
        // here.
        if(gdprDialog!=null) {
            gdprDialog.dismiss();
            gdprDialog = null;
        } else if (gdprDialog!=null) {
            gdprDialog = null;
        }

        // Because the dialog is not cancelable, the back key or an outside touch cannot close it,
        // so the user must press one of the two buttons.
        gdprDialog = new AlertDialog.Builder(context)
        .setTitle(R.string.gdpr_data_collection_dlg_title)
        .setMessage(R.string.gdpr_dlg_message)
        .setPositiveButton(R.string.gdpr_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            	isShowingDialog = false;
            	BridavikApplication.getApp().getPrefs().setUserHasAllowedDataCollection(true);
                BridavikApplication.getApp().getPrefs().setGdprDialogWasShown();
            	// The background call reads the stored consent flag, so it starts once the answer
            	// is stored.
            	sendGdprConsentDataToSolroNex();

            	if(callback!=null) {
            		callback.onPositiveReply();
            	}
            }
        })
        .setNegativeButton(R.string.gdpr_decline, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            	isShowingDialog = false;
            	BridavikApplication.getApp().getPrefs().setUserHasAllowedDataCollection(false);
                BridavikApplication.getApp().getPrefs().setGdprDialogWasShown();
            	// A decline is reported too, so the server also learns of a refusal.
            	sendGdprConsentDataToSolroNex();
                
            	if(callback!=null) {
            		callback.onNegativeReply();
            	}	
            }
        })
        .setCancelable(false)
        .show();
        // This flag stays true from here until one of the buttons is pressed.
        isShowingDialog = true;

        // make links in the message clickable
        ((TextView)gdprDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * dismiss alert
     */
    public void dissmiss() {
        if(gdprDialog!=null) {
            gdprDialog.dismiss();
            gdprDialog = null;
        }
    }
	
	public interface GDPRDialogListener {
		
		public void onPositiveReply();
		
		public void onNegativeReply();
	}
	
	/**
	 * Can also be called on its own to retry the report. It sends whatever answer is stored at the
	 * moment the task runs.
	 */
	public void sendGdprConsentDataToSolroNex(){
		
		new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						return SolroNexDataCollectionCall.sendDataCollectionConsent(BridavikApplication.getApp().getPrefs().userHasAllowedDataCollection());
					} catch (Exception e) {
						UCLogger.e("GDPR Dialog", "Cant send GDPR consent data", e);
						// A failed call counts as not sent, so the "consent sent" mark stays
						// unset.
						return false;
					}
				}
				
				@Override
				protected void onPostExecute(Boolean result) {
					
					UCLogger.i("GDPR", "GDPR consent call returned "+result);
					
					// Only a true result sets the mark.
					if(result) {
						BridavikApplication.getApp().getPrefs().setGdprDataConsentWasSent();
					}
				}
				
		}.execute(new Void[]{});

	}
	
	/**
	 * Returns the flag that is set when the dialog is shown and cleared when a button is pressed.
	 */
	public boolean checkIfDialogShoulBeShowed() {
		return isShowingDialog;
	}
}
