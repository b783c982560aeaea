/*
 * Compose-and-send screen that keeps its state in fields: the sending account, the MediaModel list
 * mirrored by preview views in attachmentsHolder, the reply mentions, the quote target, and an
 * optional location and place. onCreate wires the views, reads the launching intent and sizes the
 * counter. Picked media comes back through onActivityResult, MediaContentHelper and ChoosePhoto
 * into addMediaForUpload. sendTweet checks the text and starts SendTask, which snapshots the
 * state, uploads each attachment, posts, and restores the shared API account. No network or a
 * connection failure writes an outbox row; any other failure shows an error and keeps the screen
 * open.
 */
package com.bridavik.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridavik.BridavikCustomization;
import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.dao.sqlite.UTDatabaseOpenHelper;
import com.bridavik.dialog.DialogFactory;
import com.bridavik.fragments.AddMediBottomDialogFragment;
import com.bridavik.fragments.base.BaseBridavikFragment;
import com.bridavik.helper.AutoCompleteHelper;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.PermissionHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.helper.TweetMetadata;
import com.bridavik.helper.UrlShortener;
import com.bridavik.model.twitter.Place;
import com.bridavik.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.AnalyticsHelper;
import com.bridavik.net.api.image.PhotoProvider;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.net.tasks.BaseAsyncTask;
import com.bridavik.net.tasks.GetPlacesAsyncTask;
import com.bridavik.photoeditor.EditImageActivity;
import com.bridavik.service.ConnectionAvailableReceiver;
import com.bridavik.ui.ChoosePhoto;
import com.bridavik.ui.ImageCache;
import com.bridavik.ui.adapter.AutoCompleteBaseAdapter;
import com.bridavik.ui.adapter.AutoCompleteFriendsAdapter;
import com.bridavik.ui.adapter.AutoCompleteHashTagsAdapter;
import com.bridavik.ui.widgets.MyEditText;
import com.solronex.async.AsyncTask;
import com.solronex.helper.LocationHelper;
import com.solronex.helper.MediaContentHelper;
import com.solronex.helper.UCLogger;
import com.solronex.model.twitter.MentionEntity;
import com.solronex.net.api.twitter.TwitterException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Compose screen for a new tweet, a reply (EXTRA_REPLY_STATUS_ID above -1) or a quote
 * (EXTRA_QUOTE_ID). The text is counted by MyEditText against the char limit from the
 * preferences, @names and #tags are completed from the local database, and up to four photos, or
 * one GIF or video, plus a location or place can be attached. Sending uploads the media through
 * PhotoProvider and posts through TwitterApiWrapper; a tweet that cannot reach the server is kept
 * in the outbox table instead.
 */
public class SendTweet extends BridavikBaseActivity implements ChoosePhoto.AttachmentInterface,
		AddMediBottomDialogFragment.OnAddVideoItemClicked {

	private static final String TAG = "SendTweet";

	/**
	 * Request code of every ChoosePhoto launcher and of PluginVideoRecorder.
	 */
	private static final int REQUEST_MEDIA = 84;
	/**
	 * Handled first in onRequestPermissionsResult, before the storage request codes.
	 */
	private static final int REQUEST_LOCATION_PERMISSION = 120;

	/**
	 * Twitter takes up to four photos, or a single GIF or video.
	 */
	private static final int MAX_IMAGES = 4;

	/**
	 * Outbox rows written here are tweets; recipientid holds the status replied to, -1 for none.
	 */
	private static final int OUTBOX_MESSAGE_TYPE_TWEET = 0;

	/**
	 * One attached photo, GIF or video. originUri is where it was picked from, originalPath the
	 * file that gets uploaded, fullPath the stored preview copy (the original itself when
	 * thumbnailFromCache is set) and image the small preview bitmap.
	 */
	public static class MediaModel {
		/**
		 * Also the key that findAttachmentView matches on and that editedUris is checked against.
		 */
		public Uri mOriginUri;
		private String mOriginalPath;
		private Bitmap mImage;
		private String mFullPath;
		private boolean mThumbnailFromCache;
		/**
		 * Videos go through the native video provider when uploaded, and deletePreviewCopy never
		 * deletes their fullPath.
		 */
		private boolean mIsVideo;
		private int mAppliedFilter;
		/**
		 * Placeholder of the length the media's link takes in the tweet, for the character
		 * counter.
		 */
		public String uploadedUrl;

		public MediaModel(Uri originUri, String originalPath, Bitmap image, String fullPath,
				boolean thumbnailFromCache, boolean isVideo) {
			mOriginUri = originUri;
			mOriginalPath = originalPath;
			mImage = image;
			mFullPath = fullPath;
			mThumbnailFromCache = thumbnailFromCache;
			mIsVideo = isVideo;
		}

		public Uri getOriginUri() {
			return mOriginUri;
		}

		public String getOriginalPath() {
			return mOriginalPath;
		}

		public Bitmap getImage() {
			return mImage;
		}

		public String getFullPath() {
			return mFullPath;
		}

		public boolean isThumbnailFromCache() {
			return mThumbnailFromCache;
		}

		public boolean isVideo() {
			return mIsVideo;
		}

		/**
		 * 0 for an image as picked; non-zero once the photo editor rendered it, which makes the
		 * upload skip the quality reduction.
		 */
		public int getAppliedFilter() {
			return mAppliedFilter;
		}

		public void setAppliedFilter(int appliedFilter) {
			mAppliedFilter = appliedFilter;
		}

		/**
		 * Decided by the file name, the original path first, then the Uri.
		 */
		public boolean isGif() {
			String name = mOriginalPath != null ? mOriginalPath : (mOriginUri != null ? mOriginUri.toString() : null);
			// Case is ignored, e.g. "IMG_1.GIF" counts as a GIF.
			return name != null && name.toLowerCase().endsWith(".gif");
		}

		/**
		 * Folder of the preview copy with a trailing separator, or null without a copy.
		 */
		public String getPath() {
			if (mFullPath == null) {
				return null;
			}
			String parent = new File(mFullPath).getParent();
			// For example, "/a/b/pic.jpg" gives "/a/b/", while a bare file name has no parent and
			// gives the empty string.
			return parent == null ? "" : parent + File.separator;
		}

		/**
		 * File name of the preview copy without its extension, or null without a copy.
		 */
		public String getName() {
			if (mFullPath == null) {
				return null;
			}
			String name = new File(mFullPath).getName();
			int dot = name.lastIndexOf('.');
			// The dot > 0 test keeps names that only start with a dot whole: "pic.jpg" gives
			// "pic", and ".nomedia" stays ".nomedia".
			return dot > 0 ? name.substring(0, dot) : name;
		}
	}

	private MyEditText tweetEditText;
	private TextView charCounterView;
	private LinearLayout attachmentsHolder;
	private ImageButton takePhotoButton;
	private ImageButton attachVideoButton;
	private ImageButton locationButton;
	private ImageButton sendButton;
	private ProgressBar sendProgress;
	private TextView placeText;

	private BridavikPreferences prefs;
	/**
	 * Created in onCreate, so it runs its tasks on the UI thread; used for image loading and
	 * handed to the uploads.
	 */
	private Handler handler;
	/**
	 * Chosen once in handleIntentData and used by every upload, post and outbox row.
	 */
	private TwitterAccount sendAccount;

	/**
	 * Kept in the same order as the views in attachmentsHolder, each view tagged with its model.
	 * The first entry sets the counted link length.
	 */
	private final ArrayList<MediaModel> attachments = new ArrayList<MediaModel>();
	/**
	 * Uris returned by the photo editor; images added from them are marked as filtered.
	 */
	private final Set<String> editedUris = new HashSet<String>();

	/**
	 * -1 means this is not a reply. Any value above -1 makes the send a reply and is stored in the
	 * outbox row's recipientid.
	 */
	private long replyToStatusId = -1;
	/**
	 * "@name" of everyone Twitter adds to the reply by itself: the author and the tweet's
	 * mentions.
	 */
	private final List<String> replyMentions = new ArrayList<String>();
	private ArrayList<MentionEntity> mentionEntities;
	/**
	 * Comma-separated ids from the caller, placed ahead of the removed mentions in
	 * getExcludedReplyUserIds.
	 */
	private String excludeReplyUserIds;

	/**
	 * Only values above 0 make a quote, while a reply needs replyToStatusId above -1.
	 */
	private long quoteId = -1;
	private String quoteScreenName;

	/**
	 * Non-null exactly while location is on. SendTask copies it when created, and the places
	 * callback compares it by identity.
	 */
	private Location location;
	private Place selectedPlace;
	/**
	 * The last places result and the coordinates it was fetched at, handed back to
	 * GetPlacesAsyncTask on each lookup and replaced by its result.
	 */
	private List<Place> lastPlacesSet;
	private double placesLastLatitude;
	private double placesLastLongitude;

	private AutoCompleteFriendsAdapter usersAdapter;
	private AutoCompleteHashTagsAdapter hashtagsAdapter;

	/**
	 * True from SendTask.onPreExecute to onPostExecute. It blocks a second send and stops
	 * onDestroy from deleting preview copies during an upload.
	 */
	private boolean sending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_sendtweet);
		ThemeHelper.ActionBarStyling(app, this, R.string.general_tweet, getSupportActionBar(), true);

		prefs = app.getPrefs();
		// Created on the UI thread, so posts to it run there.
		handler = new Handler();

		tweetEditText = (MyEditText) findViewById(R.id.updateText);
		charCounterView = (TextView) findViewById(R.id.char_counter);
		attachmentsHolder = (LinearLayout) findViewById(R.id.attachments_holder);
		takePhotoButton = (ImageButton) findViewById(R.id.bottom_take_photo);
		attachVideoButton = (ImageButton) findViewById(R.id.bottom_attach_video);
		locationButton = (ImageButton) findViewById(R.id.bottom_location);
		sendButton = (ImageButton) findViewById(R.id.update);
		sendProgress = (ProgressBar) findViewById(R.id.send_progress);
		placeText = (TextView) findViewById(R.id.place_text);

		BaseThemeParameters theme = ThemeHelper.getAdditionalThemeParameters();
		findViewById(R.id.bottom_controls_holder).setBackgroundDrawable(ThemeHelper.getBottomBarDrawable(prefs.getThemeName(), this));
		ThemeHelper.applyIcon(takePhotoButton, theme.getTakePhotoDrawable());
		ThemeHelper.applyIcon(attachVideoButton, theme.getAttachVideoDrawable());
		ThemeHelper.applyIcon(locationButton, theme.getLocationOffDrawable());
		sendButton.setImageDrawable(theme.getSendDrawable());
		tweetEditText.setTextColor(theme.getEditTextColor());
		charCounterView.setTextColor(theme.getEditTextColor());

		takePhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A GIF or video already attached allows no more media, so the chooser is not even
				// offered.
				if (hasAnimatedAttachment()) {
					Toast.makeText(SendTweet.this, R.string.alert_only_one_animated_entity, Toast.LENGTH_SHORT).show();
				} else if (ChoosePhoto.checkPermissions(SendTweet.this, null, false)) {
					showMediaChooserDialog(AddMediBottomDialogFragment.MediaType.IMAGE);
				} else {
					ChoosePhoto.askForPermissions(SendTweet.this, null, ChoosePhoto.REQUEST_READ_SDCARD_CODE_IMAGE);
				}
			}
		});
		attachVideoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No mixing check is needed here, since updateMediaButtons only shows this button
				// while nothing is attached.
				if (ChoosePhoto.checkPermissions(SendTweet.this, null, false)) {
					showMediaChooserDialog(AddMediBottomDialogFragment.MediaType.VIDEO);
				} else {
					ChoosePhoto.askForPermissions(SendTweet.this, null, ChoosePhoto.REQUEST_READ_SDCARD_CODE_VIDEO);
				}
			}
		});
		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleLocation();
			}
		});
		placeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The map opens only while a location is set.
				if (location != null) {
					Intent map = new Intent(SendTweet.this, LocationActivity.class);
					map.putExtra(LocationActivity.KEY_LATITUDE, location.getLatitude());
					map.putExtra(LocationActivity.KEY_LONGITUDE, location.getLongitude());
					startActivity(map);
				}
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendTweet();
			}
		});

		tweetEditText.setCharCounterText(charCounterView);
		// The limit comes from the preferences; MyEditText updates the counter view itself.
		tweetEditText.setAllowedLength(prefs.getCharLimit());
		if (prefs.isEnableAutocomplete()) {
			setupAutoComplete();
		}

		// The intent is read before the first count, because the prefilled text and the reply
		// mentions both change the counted length. updateMediaButtons then sets the initial button
		// state with no attachments.
		handleIntentData(getIntent());
		tweetEditText.updateLengthCounter();
		updateMediaButtons();

		app.getSoundThemePlayer().playOpenSendTweet();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Preview copies are only needed while the screen is open; a running send keeps its own.
		if (isFinishing() && !sending) {
			for (MediaModel model : attachments) {
				deletePreviewCopy(model);
			}
		}
	}

	/**
	 * Reads the account, the prefilled text and selection, and the reply or quote the screen was
	 * opened for.
	 */
	private void handleIntentData(Intent intent) {
		AccountManager accountManager = AccountManager.getInstance();
		int accountId = intent.getIntExtra("EXTRA_ACCOUNT_ID", -1);
		long userId = intent.getLongExtra("EXTRA_USER_ID", -1);
		// An account id wins over a user id. Both default to -1, and with neither matching the
		// active account is used.
		if (accountId > -1) {
			sendAccount = accountManager.getAccountsByAccountId(accountId);
		} else if (userId > -1) {
			sendAccount = accountManager.getAccountByUserId(userId);
		}
		if (sendAccount == null) {
			sendAccount = accountManager.getActiveAccount();
		}
		if (getSupportActionBar() != null && sendAccount != null) {
			getSupportActionBar().setSubtitle("@" + sendAccount.getUsername());
		}

		replyToStatusId = intent.getLongExtra("EXTRA_REPLY_STATUS_ID", -1);
		excludeReplyUserIds = intent.getStringExtra("EXTRA_EXCLUDE_REPLY_USER_IDS");
		mentionEntities = intent.getParcelableArrayListExtra("EXTRA_MENTIONS");
		// The author comes first, then each mention not yet listed, so the list holds no
		// duplicates. For example, replying to alice whose tweet mentions alice and bob gives
		// "@alice", "@bob".
		if (replyToStatusId > -1) {
			String replyToUser = intent.getStringExtra("REPLY_TO_USER");
			if (!TextUtils.isEmpty(replyToUser)) {
				replyMentions.add("@" + replyToUser);
			}
			if (mentionEntities != null) {
				for (MentionEntity entity : mentionEntities) {
					if (!replyMentions.contains("@" + entity.getScreenName())) {
						replyMentions.add("@" + entity.getScreenName());
					}
				}
			}
			// Leading mentions Twitter adds by itself do not count against the limit.
			tweetEditText.hasInReplyToStatusId = true;
			// An empty list is passed on as null.
			tweetEditText.mentions = replyMentions.isEmpty() ? null : replyMentions;
		}

		String originalText = intent.getStringExtra("EXTRA_ORIGINAL_TEXT");
		if (!TextUtils.isEmpty(originalText)) {
			TextView replyToText = (TextView) findViewById(R.id.reply_to_text);
			replyToText.setText(replyToStatusId > -1 ? getString(R.string.general_in_reply_to) + " " + originalText : originalText);
			replyToText.setTextColor(ThemeHelper.getAdditionalThemeParameters().getSmallTextColor());
			replyToText.setVisibility(View.VISIBLE);
		}

		quoteId = intent.getLongExtra("EXTRA_QUOTE_ID", -1);
		if (quoteId > 0) {
			quoteScreenName = intent.getStringExtra("EXTRA_QUOTE_SCREENNAME");
			TextView quoteText = (TextView) findViewById(R.id.quote_text);
			// Shown as "@name: text" of the quoted tweet.
			quoteText.setText("@" + quoteScreenName + ": " + intent.getStringExtra("EXTRA_QUOTE_TEXT"));
			quoteText.setTextColor(ThemeHelper.getAdditionalThemeParameters().getEditTextColor());
			TweetMetadata.PreviewMetaData metaData = intent.getParcelableExtra("EXTRA_PREVIEW_METADATA");
			// Type 3 carries the quoted tweet's first picture; videos show no picture.
			if (metaData != null && metaData.getType() == 3 && metaData.getUrl() != null) {
				ImageView quotePicture = (ImageView) findViewById(R.id.quote_picture);
				quotePicture.setVisibility(View.VISIBLE);
				ImageCache.assignRemoteImageToIcon(ImageCache.getStringHash(metaData.getUrl()), metaData.getUrl(), quotePicture, handler, false);
			}
			findViewById(R.id.quote_holder).setVisibility(View.VISIBLE);
		}

		CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
		if (!TextUtils.isEmpty(text)) {
			String prefill = text.toString();
			// Typing goes on after a space, e.g. "@alice " for a reply.
			if (!Character.isWhitespace(prefill.charAt(prefill.length() - 1))) {
				prefill += " ";
			}
			tweetEditText.setText(prefill);
			int[] selection = intent.getIntArrayExtra("EXTRA_SELECTION");
			// The selection is used only when it has two indexes in order and inside the padded
			// text, e.g. {0, 6} with "@alice " of length 7. Anything else puts the cursor at the
			// end.
			if (selection != null && selection.length == 2 && selection[0] >= 0
					&& selection[0] <= selection[1] && selection[1] <= prefill.length()) {
				tweetEditText.setSelection(selection[0], selection[1]);
			} else {
				tweetEditText.moveCursorToTextEnd();
			}
		}
	}

	/**
	 * Inline completion: the word under the cursor picks the adapter, "@" for users and "#" for
	 * hashtags, and a picked row replaces only that word.
	 */
	private void setupAutoComplete() {
		usersAdapter = new AutoCompleteFriendsAdapter(this);
		usersAdapter.setRefreshItemVisibility(true);
		hashtagsAdapter = new AutoCompleteHashTagsAdapter(this);
		hashtagsAdapter.setRefreshItemVisibility(true);

		// Completion is offered from the first typed character.
		tweetEditText.setThreshold(1);
		// The whole text is the filter input, so the default replacement would overwrite it.
		tweetEditText.setAutoCompletionCommitStatus(true);
		tweetEditText.setCursorWordListener(new MyEditText.OnCursorWordListener() {
			@Override
			public void wordExtracted(AutoCompleteHelper.Word word) {
				AutoCompleteBaseAdapter adapter = null;
				// A word starting with neither "@" nor "#" leaves no adapter, so nothing is
				// offered for it.
				if (word.text != null && word.text.length() > 0) {
					if (word.text.charAt(0) == '@') {
						adapter = usersAdapter;
					} else if (word.text.charAt(0) == '#') {
						adapter = hashtagsAdapter;
					}
				}
				// The adapter is swapped only when the kind of word changes, not on every cursor
				// move.
				if (tweetEditText.getAdapter() != adapter) {
					tweetEditText.setAdapter(adapter);
				}
			}
		});
		tweetEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows without a String tag are ignored.
				if (view != null && view.getTag() instanceof String) {
					String selected = (String) view.getTag();
					// User rows are tagged with the bare screen name, hashtag rows with "#tag".
					if (tweetEditText.getAdapter() == usersAdapter) {
						selected = "@" + selected;
					}
					tweetEditText.changeCurrentlySelectedWord(selected);
				}
			}
		});
		tweetEditText.setOnAdapterNeedsUpdateListener(new MyEditText.OnAdapterNeedsUpdateListener() {
			@Override
			public void queryUpdate(View view) {
				// The adapter in use decides which store is refreshed: hashtags, or friends for
				// every other adapter.
				final AutoCompleteBaseAdapter adapter = (AutoCompleteBaseAdapter) tweetEditText.getAdapter();
				if (adapter == null) {
					return;
				}
				AutoCompleteHelper.OnUpdateCompletedListener listener = new AutoCompleteHelper.OnUpdateCompletedListener() {
					@Override
					public void onSuccess() {
						// Both outcomes clear the refresh row; only success reopens the drop-down
						// with the new data.
						adapter.setRefreshInProgress(false);
						tweetEditText.updateDropDown();
					}

					@Override
					public void onFailed(Exception exception) {
						adapter.setRefreshInProgress(false);
						adapter.notifyDataSetChanged();
					}
				};
				// Set before the request, so the refresh row shows while it runs.
				adapter.setRefreshInProgress(true);
				if (adapter == hashtagsAdapter) {
					AutoCompleteHelper.updateHashtags(view, listener);
				} else {
					AutoCompleteHelper.updateFriends(app, view, listener);
				}
			}
		});
	}

	private void showMediaChooserDialog(AddMediBottomDialogFragment.MediaType mediaType) {
		AddMediBottomDialogFragment addMediaBS = AddMediBottomDialogFragment.newInstance();
		Bundle arg = new Bundle();
		// The type travels as its ordinal, so the fragment must read it back with the same enum
		// order.
		arg.putInt(AddMediBottomDialogFragment.MEDIA_TYPE, mediaType.ordinal());
		addMediaBS.setArguments(arg);
		addMediaBS.setOnAddVideoItemClickedListener(this);
		addMediaBS.show(getSupportFragmentManager(), "add_video_dialog_fragment");
	}

	/**
	 * The four chooser callbacks start ChoosePhoto flows whose results return through
	 * onActivityResult with REQUEST_MEDIA.
	 */
	@Override
	public void onInsertImageClicked() {
		ChoosePhoto.choosePhoto(this, null);
	}

	@Override
	public void onInsertVideoClicked() {
		ChoosePhoto.onlyChooseVideo(this, null);
	}

	@Override
	public void onTakePhotoClicked() {
		ChoosePhoto.takePhoto(this, null);
	}

	@Override
	public void onTakeVideoClicked() {
		ChoosePhoto.onlyRecordVideo(this, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Picked or captured media is handed to ChoosePhoto along with this screen as its
		// AttachmentInterface, which reports back through the methods below. A cancelled or empty
		// result is dropped.
		if (requestCode == REQUEST_MEDIA) {
			if (resultCode == RESULT_OK && data != null) {
				ChoosePhoto.processActivityResultData(this, data, prefs, this);
			}
		} else if (requestCode == ChoosePhoto.EDIT_IMAGE_REQUEST_CODE && data != null) {
			// The editor returns the image it was given as data, and the rendered copy as
			// EXTRA_OUTPUT_URI when it changed something.
			boolean isChanged = data.getBooleanExtra(EditImageActivity.EXTRA_BITMAP_CHANGED, false);
			Uri inputUri = data.getData();
			Uri outputUri = isChanged ? (Uri) data.getParcelableExtra(EditImageActivity.EXTRA_OUTPUT_URI) : inputUri;
			View attachedView = inputUri != null ? findAttachmentView(inputUri) : null;
			// Three cases follow. Unchanged and still attached does nothing. Unchanged but no
			// longer attached adds the input image again. Changed replaces any attached view with
			// the rendered copy.
			if (outputUri == null || (!isChanged && attachedView != null)) {
				return;
			}
			if (attachedView != null) {
				deleteAttachment(attachedView);
			}
			if (isChanged) {
				// Recorded before addImage, because addMediaForUpload checks this set to mark the
				// model as filtered.
				editedUris.add(outputUri.toString());
			}
			addImage(outputUri);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// granted needs at least one result and every result granted. An empty array, as from a
		// cancelled request, counts as denied.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			granted &= result == PackageManager.PERMISSION_GRANTED;
		}

		if (requestCode == REQUEST_LOCATION_PERMISSION) {
			// Either location permission is enough.
			if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
					|| (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED))) {
				determineLocation();
			} else {
				PermissionHelper.showPermissionWarning(this, R.string.permission_location_error);
			}
			return;
		}

		if (granted) {
			AnalyticsHelper.getInstance().event("permission/sdcard", AnalyticsHelper.asMap("permission", "granted"));
			AnalyticsHelper.getInstance().trackPermission("sdcard", "granted");
			// The image and video codes reopen the matching chooser; other codes pass without
			// action.
			switch (requestCode) {
				case ChoosePhoto.REQUEST_READ_SDCARD_CODE_VIDEO:
				case ChoosePhoto.REQUEST_READ_SDCARD_CODE_VIDEO_RECORD:
					showMediaChooserDialog(AddMediBottomDialogFragment.MediaType.VIDEO);
					break;
				case ChoosePhoto.REQUEST_READ_SDCARD_CODE_IMAGE:
				case ChoosePhoto.REQUEST_READ_SDCARD_CODE_IMAGE_TAKE:
					showMediaChooserDialog(AddMediBottomDialogFragment.MediaType.IMAGE);
					break;
			}
		} else {
			AnalyticsHelper.getInstance().event("permission/sdcard", AnalyticsHelper.asMap("permission", "denied"));
			AnalyticsHelper.getInstance().trackPermission("sdcard", "denied");
			PermissionHelper.showPermissionWarning(this, R.string.warning_sdcard_media);
		}
	}

	// ------------------------------------------------------------------
	// Attachments (ChoosePhoto.AttachmentInterface)
	// ------------------------------------------------------------------

	@Override
	public void addImage(Uri fileUri) {
		// addImage and addVideo differ only in the columns read and the video flag; both go
		// through MediaContentHelper's checks.
		if (fileUri != null) {
			handleMediaSelection(fileUri, new String[] { Images.Media.DATA, Images.Media.MIME_TYPE, Images.Media._ID, Images.Media.ORIENTATION }, false);
		}
	}

	@Override
	public void addVideo(Uri uri) {
		if (uri != null) {
			handleMediaSelection(uri, new String[] { Video.Media.DATA, Video.Media.MIME_TYPE, Video.Media._ID }, true);
		}
	}

	@Override
	public void editImage(String path) {
		// Videos cannot be combined with photos, so there is nothing to edit next to one.
		for (MediaModel model : attachments) {
			if (model.isVideo()) {
				return;
			}
		}
		Intent intent = new Intent(this, EditImageActivity.class);
		// The editor gets the path as a Uri and answers with EDIT_IMAGE_REQUEST_CODE, handled in
		// onActivityResult.
		intent.setDataAndType(Uri.parse(path), "image/*");
		startActivityForResult(intent, ChoosePhoto.EDIT_IMAGE_REQUEST_CODE);
	}

	@Override
	public void addImageForUpload(Uri uri, String path, int mediaId, int orientation) {
		// GetImagePreviewAsyncTask takes path, orientation, media id and Uri, in that order.
		ChoosePhoto.GetImagePreviewAsyncTask task = new ChoosePhoto.GetImagePreviewAsyncTask(this, this);
		task.execute(new String[] { path, String.valueOf(orientation), String.valueOf(mediaId), uri.toString() });
	}

	@Override
	public void addMediaForUpload(MediaModel mediaModel) {
		if (mediaModel == null) {
			return;
		}
		// Checked before the count: when anything is already attached, a new GIF or video, or
		// anything added next to an existing one, is refused. For example, one photo then a video
		// is refused, while a video on an empty screen is accepted.
		if (!attachments.isEmpty() && (hasAnimatedAttachment() || mediaModel.isVideo() || mediaModel.isGif())) {
			Toast.makeText(this, R.string.alert_only_one_animated_entity, Toast.LENGTH_SHORT).show();
			return;
		}
		// Only still photos get this far; a fifth one is refused.
		if (attachments.size() >= MAX_IMAGES) {
			Toast.makeText(this, R.string.alert_media_limit, Toast.LENGTH_SHORT).show();
			return;
		}
		if (mediaModel.getOriginUri() != null && editedUris.contains(mediaModel.getOriginUri().toString())) {
			// 1 is the only value set here, and any non-zero value counts as filtered.
			mediaModel.setAppliedFilter(1);
		}

		// Only the length of this string matters: a placeholder length of n adds n counted
		// characters.
		mediaModel.uploadedUrl = new String(new char[prefs.getNativeImageUrlLength()]);

		float previewSize = getResources().getDimension(R.dimen.attachment_def_preview_size);
		ImageView img = new ImageView(this);
		img.setAdjustViewBounds(true);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) previewSize, (int) previewSize);
		// 8 dp before and 4 dp after, converted to pixels by density; at density 2 that is 16 and
		// 8 px.
		params.setMargins((int) (8 * getResources().getDisplayMetrics().density), 0, (int) (4 * getResources().getDisplayMetrics().density), 0);
		img.setLayoutParams(params);
		if (mediaModel.getImage() != null) {
			img.setImageDrawable(new BitmapDrawable(getResources(), mediaModel.getImage()));
		} else {
			// Fallback icon when no preview bitmap was made.
			img.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_camera));
		}
		// Still photos open the editor on tap; GIFs and videos can only be removed.
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The model comes from the view's tag, so it is the one this view was built for.
				MediaModel model = (MediaModel) v.getTag();
				if (!model.isGif() && !model.isVideo() && model.getOriginUri() != null) {
					editImage(model.getOriginUri().toString());
				} else {
					showRemoveMediaDialog(v);
				}
			}
		});
		img.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showRemoveMediaDialog(v);
				return true;
			}
		});
		// The tag is set before the view is added, since the click handlers, findAttachmentView
		// and deleteAttachment all rely on it. The counted length and buttons are refreshed after
		// the list changes.
		img.setTag(mediaModel);

		attachments.add(mediaModel);
		attachmentsHolder.addView(img);
		updateAttachedMediaLength();
		updateMediaButtons();
	}

	private void handleMediaSelection(Uri selectedMedia, String[] proj, boolean isVideo) {
		MediaContentHelper.handleMediaSelection(selectedMedia, proj, isVideo, this,
				new MediaContentHelper.MediaHandlerListener() {

					@Override
					public void fail(int error) {
						// Only these reasons get a message; other codes show nothing.
						switch (error) {
							case MediaContentHelper.REASON_RESOLUTION:
							case MediaContentHelper.REASON_SMALL_RESOLUTION:
								CrashAvoidanceHelper.showToast(SendTweet.this, R.string.alert_video_resolution);
								break;
							case MediaContentHelper.REASON_SIZE:
								CrashAvoidanceHelper.showToast(SendTweet.this, R.string.alert_video_size);
								break;
							case MediaContentHelper.REASON_DURATION:
								CrashAvoidanceHelper.showToast(SendTweet.this, R.string.alert_video_duration);
								break;
							case MediaContentHelper.REASON_OTHER:
								Toast.makeText(SendTweet.this, "Can't process an image", Toast.LENGTH_SHORT).show();
								break;
						}
					}

					@Override
					public void result(Uri uri, String filePath, int mediaId, int orientation, boolean video) {
						// Passes the checked Uri, path, media id and orientation on to
						// ChoosePhoto, with this screen as both context and callback.
						ChoosePhoto.addAttachment(uri, mediaId, filePath, orientation, video, SendTweet.this, SendTweet.this);
					}
				}, null);
	}

	private void showRemoveMediaDialog(final View removeAtView) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(android.R.string.dialog_alert_title);
		builder.setMessage(R.string.remove_media_message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteAttachment(removeAtView);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.create().show();
	}

	private View findAttachmentView(Uri originUri) {
		for (int i = 0; i < attachmentsHolder.getChildCount(); i++) {
			View v = attachmentsHolder.getChildAt(i);
			MediaModel model = (MediaModel) v.getTag();
			// Uris are compared as strings. The first match is returned, or null when none
			// matches.
			if (model.getOriginUri() != null && model.getOriginUri().toString().equals(originUri.toString())) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Removes the attachment shown by v, and its preview copy when that is a copy made for this
	 * screen.
	 */
	private void deleteAttachment(View v) {
		MediaModel model = (MediaModel) v.getTag();
		attachments.remove(model);
		attachmentsHolder.removeView(v);
		// The preview file is deleted after the model leaves the list, then the counted length and
		// buttons are updated.
		deletePreviewCopy(model);
		updateAttachedMediaLength();
		updateMediaButtons();
	}

	private void deletePreviewCopy(MediaModel model) {
		// Cached thumbnails point at the original file and videos are left alone, so only copies
		// made for a still photo are deleted.
		if (!model.isThumbnailFromCache() && !model.isVideo() && model.getFullPath() != null) {
			new File(model.getFullPath()).delete();
		}
	}

	private boolean hasAnimatedAttachment() {
		for (MediaModel model : attachments) {
			if (model.isVideo() || model.isGif()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Photos and a video don't mix, and at most four photos or one GIF or video are allowed.
	 */
	private void updateMediaButtons() {
		// Three photos still show the photo button; a fourth photo, or any GIF or video, hides it.
		boolean full = hasAnimatedAttachment() || attachments.size() >= MAX_IMAGES;
		takePhotoButton.setVisibility(full ? View.GONE : View.VISIBLE);
		// The video button needs an empty list, so a video is always attached alone.
		attachVideoButton.setVisibility(attachments.isEmpty() ? View.VISIBLE : View.GONE);
		attachmentsHolder.setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
	}

	/**
	 * All uploaded media of a tweet share one link, so the length is counted once.
	 */
	private void updateAttachedMediaLength() {
		// All attachments count once: three photos with a placeholder length of n add n, not 3n.
		tweetEditText.attachedMediaLength = attachments.isEmpty() ? 0 : attachments.get(0).uploadedUrl.length();
		tweetEditText.updateLengthCounter();
	}

	private String getImageService() {
		// With per-account upload settings, the sending account's provider is used; otherwise the
		// global preference is.
		if (BridavikCustomization.INDIVIDUAL_PHOTO_UPLOAD_PREFERENCE) {
			return sendAccount.getImageProvider();
		}
		return prefs.getImageProvider();
	}

	// ------------------------------------------------------------------
	// Location
	// ------------------------------------------------------------------

	private void toggleLocation() {
		// Turning location off also drops the chosen place and restores the off icon.
		if (location != null) {
			location = null;
			selectedPlace = null;
			placeText.setVisibility(View.GONE);
			ThemeHelper.applyIcon(locationButton, ThemeHelper.getAdditionalThemeParameters().getLocationOffDrawable());
			return;
		}
		AnalyticsHelper.getInstance().trackTweetLocation();
		// Either permission lets the lookup run, and the request asks for both at once.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			determineLocation();
		} else {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_LOCATION_PERMISSION);
		}
	}

	/**
	 * Takes the last known position and looks up the places around it; without a position the
	 * location stays off.
	 */
	private void determineLocation() {
		final Location current = LocationHelper.getLocation(this);
		if (current == null) {
			CrashAvoidanceHelper.showToast(this, R.string.info_gps_no_signal_title);
			return;
		}
		location = current;
		ThemeHelper.applyIcon(locationButton, ThemeHelper.getAdditionalThemeParameters().getLocationOnDrawable());
		// The coordinates show at once; a place picked later replaces them.
		showPlace();

		GetPlacesAsyncTask.GetPlacesAsyncTaskParams params = new GetPlacesAsyncTask.GetPlacesAsyncTaskParams();
		params.currentLatitude = current.getLatitude();
		params.currentLongitude = current.getLongitude();
		// The previous result and the coordinates it was fetched at go back to the task together
		// with the new position.
		params.placesLastLatitude = placesLastLatitude;
		params.placesLastLongitude = placesLastLongitude;
		params.lastPlacesSet = lastPlacesSet;
		GetPlacesAsyncTask task = new GetPlacesAsyncTask(app);
		task.setResponseListener(new BaseAsyncTask.ResponseListener<GetPlacesAsyncTask.GetPlacesResult>() {
			@Override
			public void success(GetPlacesAsyncTask.GetPlacesResult result) {
				// The location may have been switched off meanwhile.
				if (result == null || location != current || isFinishing()) {
					return;
				}
				lastPlacesSet = result.lastPlacesSet;
				placesLastLatitude = result.placesLastLatitude;
				placesLastLongitude = result.placesLastLongitude;
				if (lastPlacesSet != null && !lastPlacesSet.isEmpty()) {
					// The chooser opens only when at least one place came back.
					showPlaceChooser();
				}
			}

			@Override
			public void failed(Exception e) {
				UCLogger.e(TAG, "Places lookup failed", e);
			}
		});
		task.execute(params);
	}

	/**
	 * Cancelling keeps the plain coordinates without a place.
	 */
	private void showPlaceChooser() {
		String[] names = new String[lastPlacesSet.size()];
		for (int i = 0; i < names.length; i++) {
			// Names follow lastPlacesSet's order, so the tapped index picks the matching place.
			names[i] = lastPlacesSet.get(i).getFullName();
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.choose_place_title)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedPlace = lastPlacesSet.get(which);
						showPlace();
					}
				})
				.setNegativeButton(R.string.general_cancel, null)
				.show();
	}

	private void showPlace() {
		if (selectedPlace != null) {
			placeText.setText(selectedPlace.getFullName());
		} else {
			// For example, 52.520008, 13.404954 shows as "52.5200, 13.4050".
			placeText.setText(String.format("%.4f, %.4f", location.getLatitude(), location.getLongitude()));
		}
		placeText.setTextColor(ThemeHelper.getAdditionalThemeParameters().getLinkColor());
		placeText.setVisibility(View.VISIBLE);
	}

	// ------------------------------------------------------------------
	// Sending
	// ------------------------------------------------------------------

	private void sendTweet() {
		if (sending) {
			Toast.makeText(this, R.string.general_sending_please_wait, Toast.LENGTH_SHORT).show();
			return;
		}
		// Trimmed, so whitespace alone counts as empty; media may still be sent without text.
		final String text = tweetEditText.getText().toString().trim();
		if (TextUtils.isEmpty(text) && attachments.isEmpty()) {
			Toast.makeText(this, R.string.alert_empty_tweet, Toast.LENGTH_SHORT).show();
			return;
		}
		// The counter reports a negative value once the text is over the allowed length.
		if (tweetEditText.getActualTextLength() < 0) {
			DialogFactory.createMsgTooLongDialog(this).show();
			return;
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(tweetEditText.getWindowToken(), 0);
		// The keyboard is closed first. SendTask takes its snapshot of text, attachments and
		// location in its constructor.
		new SendTask(text).execute();
	}

	/**
	 * The "@name" tokens the text starts with, e.g. "@alice @bob hi" gives both names.
	 */
	private static List<String> getLeadingMentions(String text) {
		List<String> leading = new ArrayList<String>();
		// The first token that is not a mention ends the scan. Empty text splits into one empty
		// token and so gives an empty list.
		for (String token : text.split("\\s+")) {
			if (!token.startsWith("@")) {
				break;
			}
			leading.add(token);
		}
		return leading;
	}

	/**
	 * Mentions Twitter adds to the reply by itself; they are taken out of the text so they don't
	 * appear twice.
	 */
	private List<String> getAutoPopulatedMentions(String text) {
		List<String> result = new ArrayList<String>();
		for (String token : getLeadingMentions(text)) {
			// For example, replyMentions "@alice", "@bob" with the text "@alice @carol hi" give
			// just "@alice". The method returns null when nothing matches.
			if (replyMentions.contains(token)) {
				result.add(token);
			}
		}
		return result.isEmpty() ? null : result;
	}

	/**
	 * Ids of the replied tweet's mentions the user removed from the text, plus the ids the caller
	 * excluded, comma separated.
	 */
	private String getExcludedReplyUserIds(String text) {
		StringBuilder ids = new StringBuilder();
		if (!TextUtils.isEmpty(excludeReplyUserIds)) {
			ids.append(excludeReplyUserIds);
		}
		if (mentionEntities != null) {
			List<String> leading = getLeadingMentions(text);
			for (MentionEntity entity : mentionEntities) {
				// For example, mentions alice (id 1) and bob (id 2), the text "@alice hi" and
				// caller ids "5" give "5,2". Null is returned when nothing is excluded.
				if (!leading.contains("@" + entity.getScreenName())) {
					if (ids.length() > 0) {
						ids.append(',');
					}
					ids.append(entity.getId());
				}
			}
		}
		return ids.length() > 0 ? ids.toString() : null;
	}

	private String uploadMedia(MediaModel media, String text, double lat, double lon, String placeId) throws Exception {
		PhotoProvider provider;
		if (media.isVideo()) {
			// Videos always go through the native video provider at quality 100, whatever the
			// settings say.
			provider = PhotoProvider.getInstance(sendAccount, PhotoProvider.PROVIDER_NATIVE_VIDEO, 100, true);
		} else {
			// Images the editor rendered are uploaded as they are.
			provider = PhotoProvider.getInstance(sendAccount, getImageService(), media.getAppliedFilter() == 0 ? prefs.getImageQuality() : 0, true);
		}
		// The listener only logs errors, and the result comes from the return value. A null
		// placeId is sent as an empty string.
		return provider.uploadPhoto(sendAccount, ChoosePhoto.getMediaFileName(media), this, prefs, handler, text,
				app.getCachedApi().getTwitterApi().getSignatureHeadersMap(sendAccount),
				new PhotoProvider.OnPhotoUploadListener() {

					@Override
					public void onPhotoUploadComplete(String url) {
					}

					@Override
					public void onProgress(int progress) {
					}

					public void onError(String code, Exception e) {
						UCLogger.e(TAG, "Upload error " + code, e);
					}
				}, false, lat, lon, placeId == null ? "" : placeId, -1);
	}

	/**
	 * Failures of the connection, as opposed to refusals by Twitter, send the tweet to the
	 * outbox.
	 */
	private static boolean isConnectionFailure(Exception e) {
		// Only the exception itself and its direct cause are looked at.
		if (e instanceof IOException || e.getCause() instanceof IOException) {
			return true;
		}
		return e instanceof TwitterException && ((TwitterException) e).getReason() == TwitterException.CONNECTION_FAILED;
	}

	/**
	 * Keeps the tweet in the outbox table. Only the first attachment fits the mediaurl column.
	 */
	private void saveToOutbox(String text, List<MediaModel> media, double lat, double lon, String errorMessage) {
		ContentValues values = new ContentValues();
		values.put("message", text);
		values.put("mediaurl", media.isEmpty() ? "" : ChoosePhoto.getMediaFileName(media.get(0)));
		// A null error is stored as an empty string, as in the no-network case.
		values.put("errormessage", errorMessage == null ? "" : errorMessage);
		values.put("account", sendAccount.getAccountId());
		values.put("latitude", lat);
		values.put("longitude", lon);
		values.put("messagetype", OUTBOX_MESSAGE_TYPE_TWEET);
		// Holds -1 when the tweet is not a reply.
		values.put("recipientid", replyToStatusId);
		app.getCachedApi().getDatabase().insert(UTDatabaseOpenHelper.OUTBOX_TABLE, null, values);
	}

	private void setSendingState(boolean isSending) {
		sending = isSending;
		sendProgress.setVisibility(isSending ? View.VISIBLE : View.GONE);
		// The send button is disabled for the whole send, in addition to the sending flag check.
		sendButton.setEnabled(!isSending);
	}

	private void showSendError(Exception e) {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.dialog_title_error)
				.setMessage(e.getMessage() != null ? e.getMessage() : getString(R.string.alert_connection_failed_sentence))
				.setPositiveButton(R.string.general_ok, null)
				.show();
	}

	/**
	 * Uploads the attachments, then posts the tweet, reply or quote from sendAccount. Returns the
	 * exception when Twitter refused it; connection failures end in the outbox instead.
	 */
	private class SendTask extends AsyncTask<Void, Void, Exception> {
		private final String text;
		/**
		 * A copy, so attachments removed while sending don't disturb the upload loop.
		 */
		private final List<MediaModel> media;
		private final boolean sendLocation;
		private final double lat;
		private final double lon;
		private final String placeId;
		private boolean savedToOutbox = false;

		/**
		 * Built on the UI thread, so the text, attachments and location are read before any
		 * background work. Later changes on the screen don't reach this send.
		 */
		SendTask(String text) {
			this.text = text;
			media = new ArrayList<MediaModel>(attachments);
			sendLocation = location != null;
			lat = sendLocation ? location.getLatitude() : 0;
			lon = sendLocation ? location.getLongitude() : 0;
			// A place is only sent together with a location.
			placeId = sendLocation && selectedPlace != null ? selectedPlace.getId() : null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setSendingState(true);
		}

		@Override
		protected Exception doInBackground(Void... params) {
			// Without network, the unshortened text goes straight to the outbox. Nothing is
			// uploaded and no error is returned.
			if (!NetworkManager.getInstance().isNetworkAvailable()) {
				saveToOutbox(text, media, lat, lon, null);
				savedToOutbox = true;
				return null;
			}

			// The links go out shortened as the settings choose.
			final String text = UrlShortener.shortenLinks(app.getPrefs().getOriginPreferences(), this.text);
			final TwitterApiPlus api = app.getCachedApi();
			final TwitterApiWrapper twitterApi = api.getTwitterApi();
			// Remembered so the finally block can put it back.
			final TwitterAccount previousAccount = twitterApi.getAccount();
			try {
				StringBuilder mediaIds = new StringBuilder();
				for (MediaModel model : media) {
					String uploaded = uploadMedia(model, text, lat, lon, placeId);
					// A null or "-1" result from any single upload stops the whole send before the
					// tweet is posted.
					if (uploaded == null || "-1".equals(uploaded)) {
						throw new TwitterException("Media upload failed", TwitterException.MEDIA_UPLOAD);
					}
					// Uploaded ids "111" and "222" give "111,222"; no attachments give null.
					if (mediaIds.length() > 0) {
						mediaIds.append(',');
					}
					mediaIds.append(uploaded);
				}
				String ids = mediaIds.length() > 0 ? mediaIds.toString() : null;

				Tweet tweet;
				// A reply takes precedence. The quote link is only built when the send is not a
				// reply.
				if (replyToStatusId > -1) {
					tweet = twitterApi.sendReply(sendAccount, text, replyToStatusId, sendLocation, lat, lon, placeId,
							ids, getExcludedReplyUserIds(text), getAutoPopulatedMentions(text));
				} else {
					// The link is built from the quoted screen name and the quote id.
					String quoteUrl = quoteId > 0 ? "https://twitter.com/" + quoteScreenName + "/status/" + quoteId : null;
					tweet = twitterApi.sendTweet(sendAccount, text, sendLocation, lat, lon, placeId, ids, quoteUrl);
				}

				// The returned tweet is stored locally, tagged with the sending account; a null
				// tweet is skipped.
				if (tweet != null) {
					tweet.account_id = sendAccount.getAccountId();
					api.insertTweet(tweet, -1, false);
				}
				// Hashtags are recorded from the sent text even when no tweet came back.
				api.parseAndInsertHashTags(text);
				return null;
			} catch (Exception e) {
				UCLogger.e(TAG, "Sending failed", e);
				// A connection failure becomes an outbox row holding the error message. Any other
				// exception is returned for onPostExecute to show.
				if (isConnectionFailure(e)) {
					saveToOutbox(text, media, lat, lon, e.getMessage());
					savedToOutbox = true;
					return null;
				}
				return e;
			} finally {
				// The API account is shared, so the one in use before is put back.
				if (previousAccount != null && previousAccount != sendAccount) {
					twitterApi.setAccount(previousAccount);
				}
			}
		}

		@Override
		protected void onPostExecute(Exception e) {
			super.onPostExecute(e);
			setSendingState(false);
			// On error the screen stays open so the tweet can be sent again. If the screen is
			// already closing, no dialog can be shown, so a toast on the application context
			// carries the message.
			if (e != null) {
				if (isFinishing()) {
					Toast.makeText(app, e.getMessage() != null ? e.getMessage() : getString(R.string.alert_connection_failed_sentence), Toast.LENGTH_LONG).show();
				} else {
					showSendError(e);
				}
				return;
			}

			if (savedToOutbox) {
				// Registers the connectivity receiver before the screen closes.
				ConnectionAvailableReceiver.register_CONNECTIVITY_CHANGE(SendTweet.this);
				Toast.makeText(SendTweet.this, R.string.info_saved_into_outbox, Toast.LENGTH_LONG).show();
			} else {
				// The tracked kind follows the same precedence as the send: reply, then quote,
				// then plain tweet.
				AnalyticsHelper.getInstance().trackTweetSent(replyToStatusId > -1 ? "reply" : (quoteId > 0 ? "quote" : "tweet"));
				app.getSoundThemePlayer().playSendTweet();
				Toast.makeText(SendTweet.this, R.string.info_tweet_sent, Toast.LENGTH_SHORT).show();
				if (prefs.isUpdateAfterTweet()) {
					LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(BaseBridavikFragment.BROADCAST_REFRESH));
				}
			}
			// Both the outbox case and the sent case close the screen. Because sending is already
			// false here, onDestroy then deletes the preview copies.
			finish();
		}
	}
}
