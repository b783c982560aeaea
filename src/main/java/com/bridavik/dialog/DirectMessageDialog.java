/*
 * Offers a context menu for one direct message, built in onPrepareShow and handled in
 * onItemSelected, with entries to open the sender's profile, delete the message or share it.
 * Sharing sends a plain-text chooser intent with the message details as extras. Deleting runs in
 * the background against the remote API and then the local cache, then updates whichever list
 * adapter was set through setMessagesAdapter, informs the interaction listener and broadcasts a
 * change notice.
 */
package com.bridavik.dialog;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.echofragments.DirectMessageFragment;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.model.twitter.CommunicationEntity;
import com.bridavik.model.twitter.DirectMessage;
import com.bridavik.net.legacytasks.base.UIInteractionListener;
import com.bridavik.ui.StringUrlSpan;
import com.bridavik.ui.adapter.MessageAdapter;
import com.bridavik.ui.adapter.MessageThreadsdapter;
import com.solronex.async.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;

public class DirectMessageDialog extends BaseDialog {
	
	private final static String TAG = "DirectMessageDialog";
	private DirectMessage currentMessage;
	/**
	 * Cached API from the application, used both to find the signed-in account and to delete the
	 * message remotely and locally.
	 */
	private TwitterApiPlus twApiPlus;
	
	/**
	 * Optional; when it was never set, a delete leaves every list untouched.
	 */
	private ListAdapter adapter;

	public DirectMessageDialog(Activity activity, DirectMessage currentMessage, UIInteractionListener listener) {
		super(activity, listener);
		this.currentMessage = currentMessage;
		this.interactionListener=listener;
		twApiPlus = ((BridavikApplication)this.activity.getApplication()).getCachedApi();
	}
	
	@Override
	protected void onPrepareShow() {
		super.onPrepareShow();
		ArrayList<ContextMenuItem> items = new ArrayList<ContextMenuItem>();
		
		// The profile entry appears only when the message's screen name differs from the account's
		// own username.
		if (!twApiPlus.getTwitterApi().getAccount().getUsername().equals(currentMessage.user_screenname)) {
			items.add(new ContextMenuItem(R.string.general_show_profile, 
						CrashAvoidanceHelper.getString(getContext(), R.string.general_show_profile)));
		}
		items.add(new ContextMenuItem(R.string.general_delete, CrashAvoidanceHelper.getString(getContext(), R.string.general_delete)));
		items.add(new ContextMenuItem(R.string.dialog_button_share_dm, CrashAvoidanceHelper.getString(getContext(), R.string.dialog_button_share_dm)));
		
		addItems(items);
	}
	
	@Override
	protected void onItemSelected(ContextMenuItem item) {
		
		// The menu closes before any action runs.
		dismiss();
		
		switch (item.getKey()) {
			case R.string.dialog_button_share:
			// Both share keys lead to the same chooser, though only the DM key is added to this
			// menu.
			case R.string.dialog_button_share_dm:
				if(currentMessage != null) {
			        Intent intent = new Intent(android.content.Intent.ACTION_SEND); 
			        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getContext().getText(R.string.dialog_button_share_title));
			        intent.putExtra(android.content.Intent.EXTRA_TEXT, "@" + currentMessage.user_screenname + ":\n\n" 
			        		+ currentMessage.getText() + "\n\n"
			        		+ getContext().getText(R.string.dialog_button_share_text1)
			        		);
			        
			        // Carries the display text with media links expanded, beside the plain text
			        // placed in EXTRA_TEXT.
			        intent.putExtra("direct_message", this.unpackMediaUrls(currentMessage.getDisplayText()));
			        intent.putExtra("direct_message_id", currentMessage.getId());
			        intent.putExtra("name", currentMessage.user_name);
			        intent.putExtra("screenname", currentMessage.user_screenname);
			        intent.putExtra("avatar", currentMessage.user_avatar);
			        
			        intent.setType("text/plain");
			        getContext().startActivity(Intent.createChooser(intent, null));
				}
				break;
			case R.string.general_delete:
				// The delete runs off the UI thread. Removing the message from the server comes
				// first, then from the local cache, and the list is updated last, on the UI thread
				// that draws it, so a failed call leaves everything in place.
				new AsyncTask<DirectMessage, Void, Exception>() {

					@Override
					protected Exception doInBackground(DirectMessage... params) {
						
						try {
							
							// api call
							twApiPlus.getTwitterApi().destroyDirectMessage(params[0].getId());
							// The local copy is removed only after the remote call returns; an
							// exception from either step skips the rest and is handed to
							// onPostExecute.
							twApiPlus.deleteMessage(params[0].getId());
							
						} catch (Exception e) {
						
							e.printStackTrace();
							return e;
						}
						return null;
					}
					
					@Override
					protected void onPostExecute(Exception result) {
						
						super.onPostExecute(result);
						
						dismiss();
						
						interactionListener.hideLoadingBar();
						
						if(result == null) {
							
							/*update list*/
							if(adapter != null) {
								
								// The message is removed through whichever adapter type is
								// attached, since each keeps its own list.
								if(	adapter instanceof MessageThreadsdapter) 
								{
									((MessageThreadsdapter)adapter).getMessages().remove(currentMessage);
									((MessageThreadsdapter)adapter).refresh();
								
								} else if(adapter instanceof MessageAdapter) {
									
									MessageAdapter msgAdapter = (MessageAdapter)adapter;
									
									Iterator<? extends CommunicationEntity> it = msgAdapter.getTweets().iterator();
									
									while(it.hasNext()){
										DirectMessage message = (DirectMessage)it.next();
										// Matches on id, not object identity, because the adapter
										// may hold a different instance of the same message.
										if(message.id == currentMessage.id){
											msgAdapter.getTweets().remove(message);
											msgAdapter.refresh();
											interactionListener.redrawTimeline();
											// Leaves the loop right after the removal so the
											// iterator is not advanced over the changed list.
											break;
										}
									}
								}
							}
							
							// Success is reported whether or not an adapter was set.
							interactionListener.showMessage(R.string.info_message_deleted, null);
							interactionListener.updateTimeline();
							// notify direct message views of the change
							activity.sendBroadcast(new Intent(DirectMessageFragment.DIRECT_MESSAGE_CHANGED));
							
						} else {
							
							// Any exception from the background step is reported as a network
							// error, and the lists stay as they were.
							Toast.makeText(activity, "Network error", Toast.LENGTH_SHORT).show();
						}
					}
					
					@Override
					protected void onPreExecute() {
						
						interactionListener.showLoadingBar(R.string.info_deleting, null);
					}
					
				}.execute(new DirectMessage[] { currentMessage } );
				break;
			case R.string.general_show_profile:
				if (currentMessage == null) {
					return;
				}
				
				Log.i(TAG,"show profile clicked : " + currentMessage.user_screenname);
				
				// A profile can be opened only with a positive account user id; otherwise a toast
				// explains that no account was found.
				if (currentMessage.account_user_id > 0) {
					ActivityHelper.showProfile(getContext(), currentMessage.user_screenname, currentMessage.account_user_id);
				} else {
					Toast.makeText(getContext(), "Cant't find account", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				super.onItemSelected(item);
				break;
		}
	}
	
	public void show() {
		super.show();
		// The title is set after super.show returns.
		setTitle(R.string.dialogtitle_tweet_options);
	}
	
    private String unpackMediaUrls(StringUrlSpan message) {
	    
		// Returns the text with link spans written out in full.
		return message.toExpandedString();
    }

	/**
	 * Links this menu to the list whose adapter is updated after a successful delete.
	 */
	public void setMessagesAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		
	}
}
