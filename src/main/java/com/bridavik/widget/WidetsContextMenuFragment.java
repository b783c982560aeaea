/*
 * Shows a list menu of actions for one entity picked on a widget and carries out the chosen
 * action, closing the host activity afterwards in most cases. The caller must pass the mode and
 * entity through setArguments before onActivityCreated runs. onActivityCreated gathers the
 * entity's link spans, builds the label array and attaches the adapter and click listener. In
 * TWEET mode the list has five fixed actions followed by the links; otherwise it has two fixed
 * actions followed by the links. onItemClick maps a row back to a fixed action, or to an entry in
 * urls by subtracting the fixed-row count.
 */
package com.bridavik.widget;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.fragment.app.ListFragment;

import com.bridavik.R;
import com.bridavik.SingleDirectMessageActivity;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.model.twitter.CommunicationEntity;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.net.legacytasks.TwitterHandler;
import com.bridavik.net.legacytasks.base.UIInteractionListener;
import com.solronex.helper.UCLogger;
import com.solronex.ui.StringSpanInfo;

import java.util.ArrayList;
import java.util.List;

public class WidetsContextMenuFragment extends ListFragment implements AdapterView.OnItemClickListener {

	private static final String TAG = "WidetsContextMenuFragment";
	/**
	 * Row labels built in onActivityCreated; the length is the fixed-row count plus one per
	 * collected link.
	 */
	private String[] menuItems;
	/**
	 * Set only through setArguments, and read in onActivityCreated, so the entity must be present
	 * before that point.
	 */
	private WidgetsContextMenu.MODE currentMode;
	private long id;
	private CommunicationEntity tweet;
	
	/**
	 * These row indices apply only in TWEET mode; in the other mode only rows 0 and 1 are fixed,
	 * and link rows start at 2.
	 */
	private final int POSITION_OPEN = 0;
	private final int POSITION_PROFILE = 1;
	private final int POSITION_SHARE = 2;
	private final int POSITION_QUOTE = 3;
	private final int POSITION_RETWEET = 4;

	/**
	 * Links in span order; a row position minus the fixed-row count indexes into this list.
	 */
	private List<UrlEntry> urls = new ArrayList<UrlEntry>();
	
	/**
	 * Forwarded as the tab extra to the opened tweet or message; the direct-message intent omits
	 * it when it is null.
	 */
	private String tabExtra = null;

	/**
	 * Opens the author's profile by screen name, then closes the host activity.
	 */
	private void openProfile() {
		ActivityHelper.showProfile(getActivity(), tweet.user_screenname);
		getActivity().finish();
	}

	/**
	 * Casts the entity to Tweet, so it is reached only from the TWEET-mode menu; any exception
	 * from the handler is logged rather than propagated.
	 */
	private void retweet() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					TwitterHandler.tweetRetweet(WidetsContextMenuFragment.this.getActivity(), (Tweet)tweet, new UIInteractionListener() {
						
						@Override
						public void updateTimeline() {

						}
						
						@Override
						public void updateLoadingBarProgress(int percent) {
						}
						
						@Override
						public void showModalLoadingDialog(int titleId, String text) {
						}
						
						@Override
						public void showMessage(int messageId, String text) {
						}
						
						// Only this callback and hideLoadingBar react. This one shows a
						// non-cancelable progress dialog while sending; the other callbacks do
						// nothing.
						@Override
						public void showLoadingBar(int titleId, String text) {
							ProgressDialog pd = new ProgressDialog(WidetsContextMenuFragment.this.getActivity());
							pd.setMessage(CrashAvoidanceHelper.getString(WidetsContextMenuFragment.this.getActivity(), R.string.info_sending));
							pd.setCancelable(false);
							pd.show();
						}
						
						@Override
						public void showErrorDialog(int titleId, int errorCode, String text) {
						}
						
						@Override
						public void redrawTimeline() {
						}
						
						@Override
						public void hideModalLoadingDialog() {
						}
						
						@Override
						public void hideLoadingBar() {
							// Closes the host activity once the handler hides its loading bar.
							WidetsContextMenuFragment.this.getActivity().finish();
						}
						
						@Override
						public CharSequence getTxt(int txtId) {
							return null;
						}
					});
				}
				catch(Exception ex){
					UCLogger.e(TAG, "retweet error: ", ex);
				}
			}
		}).run();
	}

	private void shareTweet(){
		final Intent theIntent = new Intent(android.content.Intent.ACTION_SEND);
		
		theIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getText(R.string.dialog_button_share_title));
		theIntent.putExtra(android.content.Intent.EXTRA_TEXT, "@" + tweet.user_screenname + ":\n\n" + tweet.getTextWithoutShrinking() + "\n\n" + getText(R.string.dialog_button_share_text1));
		theIntent.setType("text/plain");
		startActivity(Intent.createChooser(theIntent, null));	
		getActivity().finish();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Only StringSpanInfo spans become links, taking their display text as the label and
		// getURL() as the target; plain URLSpans are skipped.
		URLSpan[] allSpans = tweet.getDisplayText().getSpans();
		for(URLSpan oneSpan :allSpans){
			if(oneSpan instanceof StringSpanInfo){
				urls.add(new UrlEntry(((StringSpanInfo) oneSpan).display, oneSpan.getURL()));
			}
		}
		
		// Two links in TWEET mode give 5 + 2 = 7 rows, with the links at rows 5 and 6; in the
		// other mode they give 4 rows, with the links at 2 and 3.
		int array_size = this.currentMode == WidgetsContextMenu.MODE.TWEET ? urls.size() + 5 : urls.size() + 2;
		
		menuItems = new String[array_size]; 
		menuItems[POSITION_OPEN] = CrashAvoidanceHelper.getString(getActivity(), R.string.widget_context_open);
		menuItems[POSITION_PROFILE] = CrashAvoidanceHelper.getString(getActivity(), R.string.general_show_profile);
		if(this.currentMode == WidgetsContextMenu.MODE.TWEET){
			menuItems[POSITION_SHARE] = CrashAvoidanceHelper.getString(getActivity(), R.string.dialog_button_share);
			menuItems[POSITION_RETWEET] = CrashAvoidanceHelper.getString(getActivity(), R.string.dialog_retweet);
			menuItems[POSITION_QUOTE] = CrashAvoidanceHelper.getString(getActivity(), R.string.menu_quote);
		}
		
		// Link i goes to row index + 1, which is i + 5 in TWEET mode and i + 2 otherwise. These
		// match the offsets that onItemClick subtracts.
		for (int i = 0; i<urls.size(); i++){
			int index = 1;
			if(this.currentMode == WidgetsContextMenu.MODE.TWEET){
				index = i + 4;
			}
			else{
				index = i + 1;
			}
			menuItems[index + 1] = urls.get(i).getDisplayUrl().toString();
		}
		
		setListAdapter(new ArrayAdapter<String>(getActivity(),android.R.layout.simple_list_item_1, menuItems));
		// getListView() needs the list inflated in onCreateView, so this step must come after it.
		getListView().setOnItemClickListener(this);
	}

	/**
	 * Opens the compose screen with the tweet quoted; unlike the other actions, it leaves the host
	 * activity open.
	 */
	private void quote() {
		ActivityHelper.showTweetBoxQuoted(getActivity(), (Tweet)tweet);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
		// Positions 0 to 4 are the fixed actions here; any higher position is a link row.
		if(this.currentMode == WidgetsContextMenu.MODE.TWEET){
			switch (position) {
			case POSITION_OPEN:
				ActivityHelper.openTweet(getActivity(), null, tweet.id, tabExtra);
				getActivity().finish();
				break;
			case POSITION_PROFILE:
				openProfile();
				break;
			case POSITION_SHARE:
				shareTweet();
				break;
			case POSITION_QUOTE:
				quote();
				break;
			case POSITION_RETWEET:
				retweet();
				break;

			default:
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Row 5 maps to urls[0]. If no activity can open the link, the error is logged and
				// the host activity still closes.
				i.setData(Uri.parse(urls.get(position - 5).getTargetUrl().toString()));
				try {
					startActivity(i);
				}
				catch(ActivityNotFoundException e){
					UCLogger.e(TAG, "No way to open this link", e);
				}
				getActivity().finish();
				break;
			}
		}
		else{
			// Only rows 0 and 1 are fixed here. Row 0 opens the full message screen with the
			// entity as EXTRA_MESSAGE; row 1 opens the author's profile.
			switch (position) {
			case 0:
				Intent i = new Intent(getActivity(), SingleDirectMessageActivity.class);
				i.putExtra("EXTRA_MESSAGE", tweet);
				if(tabExtra != null)
					i.putExtra("TabName", tabExtra);
				startActivity(i);
				getActivity().finish();
				break;
			case 1:
				openProfile();
				break;
			default:
				i = new Intent(Intent.ACTION_VIEW);
				// Link rows start at 2, so position 2 maps to urls[0].
				i.setData(Uri.parse(urls.get(position - 2).getTargetUrl().toString()));
				startActivity(i);
				getActivity().finish();
				break;
			}
		}	
	}
	
	/**
	 * This overload is separate from Fragment.setArguments(Bundle) and stores the values in plain
	 * fields. It must be called before onActivityCreated.
	 */
	public void setArguments(WidgetsContextMenu.MODE mode, CommunicationEntity tweet){
		this.currentMode = mode;
		this.tweet = tweet;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// ListFragment expects a custom layout to contain a ListView with the id
		// android.R.id.list, which getListView() returns.
		View v = inflater.inflate(R.layout.fragment_widgets_context_menu, container, false);
		
		return v;
	}

	/**
	 * Pairs a link's shown label with the URL that is opened when its row is clicked.
	 */
	private class UrlEntry{
		
		private CharSequence displayUrl;
		private CharSequence targetUrl;
		
		public UrlEntry(CharSequence display, CharSequence target) {
			displayUrl = display;
			targetUrl = target;
		}
		
		public CharSequence getDisplayUrl() {
			return displayUrl;
		}
		
		public CharSequence getTargetUrl() {
			return targetUrl;
		}
		
	}
}
