/*
 * Shows one direct-message conversation and lets the user send replies to that user, with an
 * optional single attachment. The conversation partner's id comes from the arguments, the local
 * follower table, or a stored message, in that order. showContent reloads the thread from the
 * database into the MessageAdapter, and updateContentOnTop first pulls new messages from the
 * network. Each background task sets topGapVisible in onPreExecute and clears it in onPostExecute,
 * so sends and refreshes refuse to start while one is running. A picked image or video goes
 * through handleMediaSelection and ChoosePhoto into addMediaForUpload, which fills attachedMedia;
 * sendTweet uploads that media first and then sends the message.
 */
package com.bridavik.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridavik.BridavikCustomization;
import com.bridavik.R;
import com.bridavik.SingleDirectMessageActivity;
import com.bridavik.activity.PluginVideoRecorder;
import com.bridavik.activity.SendTweet;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.dialog.AutoCompleteDialog;
import com.bridavik.dialog.DialogFactory;
import com.bridavik.dialog.DirectMessageDialog;
import com.bridavik.fragments.base.BaseTimelineFragment;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.NotificationHelper;
import com.bridavik.helper.PermissionHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.helper.UIHelper;
import com.bridavik.model.NetworkException;
import com.bridavik.model.twitter.DirectMessage;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.model.twitter.User;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.AnalyticsHelper;
import com.bridavik.net.api.UberCoreAPI;
import com.bridavik.net.api.image.PhotoProvider;
import com.bridavik.photoeditor.EditImageActivity;
import com.bridavik.ui.ChoosePhoto;
import com.bridavik.ui.adapter.MessageAdapter;
import com.bridavik.ui.widgets.MyEditText;
import com.solronex.async.AsyncTask;
import com.solronex.helper.MediaContentHelper;
import com.solronex.helper.UCLogger;
import com.solronex.net.api.twitter.TwitterException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Acts as ChoosePhoto's attachment callback and as the listener of the add-media bottom sheet, so
 * picks from the chooser, the camera and the editor all come back into this fragment.
 */
public class SingleDirectMessageFragment extends BaseTimelineFragment implements ChoosePhoto.AttachmentInterface,
        AddMediBottomDialogFragment.OnAddVideoItemClicked {

    /**
     * Menu item id added in onCreateOptionsMenu; onOptionsItemSelected routes it to
     * deleteAllDirectMessages.
     */
    private static final int DELETE_ALL_DM = 11;
    private static final String TAG = "SingleDirectMessageFragment";

    /**
     * Item id that onOptionsItemSelected routes to updateContent.
     */
    private static final int REFRESH_MENU_ID = 61;
    /**
     * Argument key for the partner's numeric id. Bundle.getLong returns 0 when the key is absent,
     * which handleIntentData treats as "unresolved".
     */
    public static final String EXTRA_CONVERSATION_USER_ID = "EXTRA_CONVERSATION_USER_ID";
    public static final String EXTRA_CONVERSATION_USER_SCREEN_NAME = "EXTRA_CONVERSATION_USER_SCREEN_NAME";
    /**
     * Broadcast action that newMessageBroadcastReceiver is registered for in onResume.
     */
    public static final String NEW_MESSAGE_RECEIVED = "NEW_MESSAGE_RECEIVED";

    /**
     * Character limit given to the edit text counter and checked again in sendTweet before any
     * network work starts.
     */
    public static final int DM_CHARS_LIMIT = 10000;

    /**
     * Raw list of DirectMessage objects. initContent hands it to the adapter, showContent replaces
     * it with the database thread, and deleteAllDirectMessages walks it on a background thread.
     */
    List directMessages = new ArrayList();

    MessageAdapter messageAdapter;
    /**
     * Zero means the partner could not be resolved; showContent then loads nothing, and sendTweet
     * retries the follower lookup by screen name.
     */
    long conversationUserId;
    User conversationUser;
    String conversationScreenName;

    MyEditText messageEditText;
    ImageButton takePhotoButton;
    ImageButton attachVideoButton;
    TextView charCounterView;

    /**
     * URI strings of picked media. Any entry in addedVideoUris makes editImage refuse to open the
     * editor until deleteAttachment removes it.
     */
    Set<String> addedImageUris = new HashSet<String>();
    Set<String> addedVideoUris = new HashSet<String>();

    private Handler handler;
    private OnDissmissListener onDissmissListener;
    private LinearLayout attachmentsHolder;
    /**
     * Media handed in through Intent.EXTRA_STREAM, attached in handleIntentData once storage
     * access is available.
     */
    private Uri mSharedMedia;

    /**
     * Local paths reported by handleMediaSelection; deleteAttachment removes the matching path
     * when its preview is removed.
     */
    private ArrayList<String> filePaths = new ArrayList<String>();

    /**
     * Minimum gap in milliseconds between two successful sends, compared against the timestamp
     * stored in prefs after each send.
     */
    public static final long SEND_COOLDOWN = 5 * 1000;
    /**
     * When true, finishActivity closes the host activity after a successful send.
     */
    private boolean closeAfterSend = false;

    /**
     * The options menu is needed for the delete-all item. Because the instance is not retained,
     * onCreate runs handleIntentData again after each recreation.
     */
    public SingleDirectMessageFragment() {
        setHasOptionsMenu(true);
        setRetainInstance(false);
    }

    /**
     * The single pending attachment; null means the next send is text only. addMediaForUpload sets
     * it and deleteAttachment clears it.
     */
    SendTweet.MediaModel attachedMedia = null;
    /**
     * Grows across calls to extractMentions and is shared with the edit text by reference.
     */
    private List<String> mentions = new ArrayList<String>();

    /**
     * Only views tagged with a MediaModel are handled, so a null or untagged view does nothing.
     * Removing the preview also hides the whole holder and shows the add buttons again, because
     * only one attachment is held at a time.
     */
    private void deleteAttachment(View v) {
        if (v == null)
            return;

        if (v.getTag() != null && v.getTag() instanceof SendTweet.MediaModel) {
            SendTweet.MediaModel model = (SendTweet.MediaModel) v.getTag();
            attachedMedia = null;

            // The counter is recomputed without any length reserved for the attachment.
            messageEditText.attachedMediaLength = 0;
            messageEditText.updateLengthCounter();
            attachmentsHolder.removeView(v);
            attachmentsHolder.setVisibility(View.GONE);

            // Dropping the video URI lets editImage open the editor again for later image
            // attachments.
            if (addedVideoUris != null && !addedVideoUris.isEmpty()) {
                if (addedVideoUris.contains(model.getOriginUri().toString())) {
                    addedVideoUris.remove(model.getOriginUri().toString());
                }
            }

            if (filePaths != null && filePaths.contains(model.getOriginalPath())) {
                filePaths.remove(model.getOriginalPath());
            }

            // addMediaForUpload hid these buttons while an attachment was present.
            takePhotoButton.setVisibility(View.VISIBLE);
            attachVideoButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the MediaStore entry before the file itself; a path with no file behind it is
     * ignored.
     */
    private void deleteMedia(String filename) {
        File file = new File(filename);
        if (file.exists()) {
            ChoosePhoto.deleteFileFromMediaStore(getActivity().getContentResolver(), file);
            if (file.delete()) {
                System.out.println("file Deleted :" + filename);
            } else {
                System.out.println("file not Deleted :" + filename);
            }
        }
    }

    private String extractMentions(String tweetText) {
        if (tweetText != null) {
            String[] mentionsStrings = tweetText.split("\\s+");
            if (mentionsStrings != null) {
                for (String mention : mentionsStrings) {
                    if (mention.startsWith("@")) {
                        mentions.add(mention);
                    } else {
                        break;
                    }
                }
            }
        }
        // The edit text gets the same list object, so it also sees mentions added later.
        messageEditText.mentions = mentions;
        return tweetText;
    }

    /**
     * Does nothing unless closeAfterSend was set. It waits 3000 ms and then finishes the host
     * activity, but only if the fragment is still attached.
     */
    private void finishActivity() {
        if (closeAfterSend) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }, 3000);
        }
    }

    /**
     * Resolves the partner id in order: the bundle value, then a follower lookup by screen name,
     * then the filter user id of a stored message for that name. For example, a bundle carrying
     * only a screen name yields 0 from getLong, which starts the follower lookup. Shared media is
     * attached at once unless both storage permissions are missing.
     */
    private void handleIntentData(Bundle data) {
        if (data != null) {
            conversationScreenName = data.getString(EXTRA_CONVERSATION_USER_SCREEN_NAME);
            conversationUserId = data.getLong(EXTRA_CONVERSATION_USER_ID);

            mSharedMedia = data.getParcelable(Intent.EXTRA_STREAM);
            if (conversationUserId <= 0) {
                User user = TwitterApiPlus.getInstance().DBgetFollower(conversationScreenName);
                if (user != null) {
                    conversationUserId = user.getId();
                } else {
                    conversationUserId = 0;
                }
            }

            // This fallback is reached only when the follower lookup also failed and a screen name
            // is available.
            if (conversationUserId == 0 && !TextUtils.isEmpty(conversationScreenName)) {
                DirectMessage db_dm = api.getDirectMessage(conversationScreenName);
                if (db_dm != null) {
                    conversationUserId = db_dm.getFilterUserId();
                }
            }

            if (mSharedMedia != null) {
                // The dialog appears only when write and read access are both denied; if either
                // one is granted, the media goes straight to addImage.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        &&
                        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // OK requests both storage permissions with code 214.
                    // onRequestPermissionsResult maps that code to the image chooser, not to
                    // re-adding mSharedMedia.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.sdcard_permission_request_media)
                            .setTitle(R.string.sdcard_permission_request_title)
                            .setPositiveButton(R.string.general_ok,
                                    (dialog, id) -> {
                                        // User clicked OK button
                                        ActivityCompat.requestPermissions(getActivity(),
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                        Manifest.permission.READ_EXTERNAL_STORAGE},
                                                214);
                                    }).setNegativeButton(R.string.general_cancel,
                            (dialog, id) -> {
                                // User cancelled the dialog
                                PermissionHelper.showPermissionWarning(getActivity(), R.string.warning_sdcard_media);
                            });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    addImage(mSharedMedia);
                }
            }
        }
    }

    /**
     * Called from the send task's doInBackground, so it runs off the main thread. A
     * TwitterException with reason 14 while the network is up leads to a dialog naming the target
     * user. Other TwitterExceptions get nothing extra here. Any other exception is broadcast
     * through NetworkManager if the fragment is still attached.
     */
    private void handleSendDMErrors(Exception e, final String targetUser) {
        if (e instanceof TwitterException) {
            if(NetworkManager.getInstance().isNetworkAvailable()){
                if(((TwitterException) e).getReason() == 14) {
                    final String msg = CrashAvoidanceHelper.getString(this, R.string.dm_message_cantsend1) + " " + targetUser + " " + CrashAvoidanceHelper.getString(this, R.string.dm_message_cantsend2);
                    // The dialog is posted through the handler created on the main thread in
                    // onCreateView, because this code runs on the worker thread.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            showErrorDialog(msg);
                        }
                    });
                    topGapVisible = false;
                }
            }
        }
        else {
            //general operation error
            if (getActivity() != null) {
                NetworkManager.broadcastError(this, e, getActivity());
            }
        }
    }

    /**
     * Same as the one-argument factory, but also stores a listener that onDestroyView notifies.
     */
    public static SingleDirectMessageFragment newInstance(Bundle extras, OnDissmissListener onDismissListener) {
        SingleDirectMessageFragment singleDirectMessageFragment = new SingleDirectMessageFragment();
        singleDirectMessageFragment.setOnDissmissListener(onDismissListener);
        singleDirectMessageFragment.setArguments(extras);
        return singleDirectMessageFragment;
    }

    /**
     * Stays silent when UberCoreAPI reports the application is already in an error state;
     * otherwise it wraps the text in a NetworkException and broadcasts it.
     */
    private void showError(String msg) {
        if (!UberCoreAPI.checkApplicationStatusIsError(getActivity())) {
            NetworkManager.broadcastError(this, new NetworkException(msg), getActivity());
        }
    }

    /**
     * Passes the media type as its ordinal under "MEDIA_TYPE" and registers this fragment as the
     * sheet's listener, so the chosen action comes back through the on*Clicked callbacks.
     */
    private void showMediaChooserDialog(AddMediBottomDialogFragment.MediaType mediaType) {
        AddMediBottomDialogFragment addMediaBS = AddMediBottomDialogFragment.newInstance();
        Bundle arg = new
                Bundle();
        arg.putInt("MEDIA_TYPE", mediaType.ordinal());
        addMediaBS.setArguments(arg);
        addMediaBS.setOnAddVideoItemClickedListener(this);

        addMediaBS.show(getFragmentManager(), "add_video_dialog_fragment");
    }

    /**
     * Does nothing when the fragment is detached. OK only dismisses the dialog.
     */
    public void showErrorDialog(String message) {
        if (getActivity() != null) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setMessage(message);
            builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.create().show();
        }
    }

    /**
     * Asks for confirmation before calling deleteAttachment on the given preview view; Cancel
     * leaves it in place.
     */
    private void showRemoveMediaDialog(final View removeAtView) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setMessage(R.string.remove_photo_message_dm);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAttachment(removeAtView);
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * A null URI is ignored. The image projection and isVideo=false select the image path in
     * MediaContentHelper.
     */
    @Override
    public void addImage(Uri fileUri) {
        if (fileUri != null) {
            addedImageUris.add(fileUri.toString());
            handleMediaSelection(fileUri, new String[]{Images.Media.DATA, Images.Media.MIME_TYPE, Images.Media._ID, Images.Media.ORIENTATION}, false, null);
        }
    }

    /**
     * The preview task gets its inputs as strings in the order path, orientation, media id, URI.
     */
    @Override
    public void addImageForUpload(final Uri uri, String path, int mediaId, int orientation) {
        ChoosePhoto.GetImagePreviewAsyncTask task = new ChoosePhoto.GetImagePreviewAsyncTask(this, getActivity());
        task.execute(new String[] {path, String.valueOf(orientation), String.valueOf(mediaId), uri.toString()});
    }

    /**
     * Builds a square preview sized by attachment_def_preview_size, with margins of 8 dp on the
     * left and 4 dp on the right, converted by density. At density 2.0 those are 16 px and 8 px.
     * It then records the model as attachedMedia and hides both add buttons. A null attachment
     * leaves everything unchanged.
     */
    @Override
    public void addMediaForUpload(final SendTweet.MediaModel attachment) {
        float previewSize = (float) getResources().getDimension(R.dimen.attachment_def_preview_size);
        if (attachment != null) {

            ImageView img = new ImageView(getActivity());
            img.setAdjustViewBounds(true);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) previewSize, (int) previewSize);
            params.setMargins((int) (8 * getResources().getDisplayMetrics().density), 0, (int) (4 * getResources().getDisplayMetrics().density), 0);
            img.setLayoutParams(params);
            if (attachment.getImage() != null) {
                img.setImageDrawable(new BitmapDrawable(getResources(), attachment.getImage()));
            } else {
                img.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_menu_camera));
            }
            // Tapping a still image opens the editor; tapping a GIF or video offers removal
            // instead.
            img.setOnClickListener(v -> {
                if (!((SendTweet.MediaModel) v.getTag()).isGif() && !((SendTweet.MediaModel) v.getTag()).isVideo()) {
                    editImage(((SendTweet.MediaModel) v.getTag()).getOriginUri().toString());
                } else {
                    showRemoveMediaDialog(v);
                }
            });
            img.setOnLongClickListener(v -> {
                showRemoveMediaDialog(v);
                return false;
            });

            // The tag carries the model that deleteAttachment, the click handlers and
            // onActivityResult read back.
            img.setTag(attachment);
            attachedMedia = attachment;

            takePhotoButton.setVisibility(View.GONE);
            attachVideoButton.setVisibility(View.GONE);

            attachmentsHolder.setVisibility(View.VISIBLE);
            attachmentsHolder.addView(img);

            String provider = null;
            // The upload provider comes from the active account or from global prefs, depending on
            // the customization flag.
            if (BridavikCustomization.INDIVIDUAL_PHOTO_UPLOAD_PREFERENCE) {
                TwitterAccount account = AccountManager.getInstance().getActiveAccount();
                provider = account.getImageProvider();
            } else {
                provider = prefs.getImageProvider();
            }

            // For the "native" provider, uploadedUrl becomes a string of NUL characters as long as
            // the configured native URL length. Any other provider gets a fixed 22-character
            // placeholder.
            if (provider != null && provider.equals("native")) {
                attachment.uploadedUrl = new String(new char[app.getPrefs().getNativeImageUrlLength()]);
            } else {
                attachment.uploadedUrl = "http://t.co/xxxxxxxxxx";
            }
        }
    }

    /**
     * Records any leading mentions, inserts the text into the edit text, and refreshes the length
     * counter.
     */
    public void addTweetText(String text) {
        text = extractMentions(text);
        UIHelper.addTweetText(messageEditText, text);
        messageEditText.updateLengthCounter();
    }

    /**
     * Recording the video URI also blocks editImage until the attachment is removed. The video
     * projection omits the orientation column used for images.
     */
    @Override
    public void addVideo(Uri selectedVideo) {
        addedVideoUris.add(selectedVideo.toString());
        handleMediaSelection(selectedVideo, new String[]{Video.Media.DATA, Video.Media.MIME_TYPE, Video.Media._ID}, true, null);
    }

    /**
     * Deletes each loaded message remotely and then locally, one at a time. The first
     * TwitterException stops the loop, so messages handled before it stay deleted and the rest
     * remain. The unread DM count is reset only after the loop finishes.
     */
    public void deleteAllDirectMessages() {
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {

                try {
                    Iterator it = directMessages.iterator();

                    while (it.hasNext()) {
                        DirectMessage dm = (DirectMessage) it.next();
                        api.getTwitterApi().destroyDirectMessage(dm.getId());
                        api.deleteMessage(dm.getId());

                    }

                    prefs.resetDirectMessageCount(getActivity());
                } catch (TwitterException ex) {
                    ex.printStackTrace();
                    return ex;
                }

                return null;
            }

            // On success the list reloads and a tab-switch broadcast goes out. In its own
            // SingleDirectMessageActivity the activity closes; when embedded, a
            // "timelines.refresh" local broadcast lets other views update. A failure only hides
            // the progress bar.
            protected void onPostExecute(Exception ex) {
                super.onPostExecute(ex);
                hideProgressBar();
                topGapVisible = false;
                if (ex == null) {
                    showContent();
                    sendTabSwitchBroadcast();
                    Activity activity = getActivity();
                    if (activity != null && activity instanceof SingleDirectMessageActivity) {
                        UCLogger.d(TAG, "Shown as new window, close activity");
                        activity.finish();
                    } else {
                        UCLogger.d(TAG, "Shown as preview, no need to close activity. But update broadcast needed!");
                        Intent updateBroadcast = new Intent("timelines.refresh");
                        LocalBroadcastManager.getInstance(app).sendBroadcast(updateBroadcast);
                    }
                }
            }

            // Setting topGapVisible here makes sendTweet and updateContentOnTop refuse to start
            // while the deletion runs.
            protected void onPreExecute() {
                super.onPreExecute();
                topGapVisible = true;
                showProgressBar();
            }
        }.execute();
    }

    /**
     * Refused whenever a video URI is recorded. Otherwise the image opens in EditImageActivity,
     * and its result returns to onActivityResult under EDIT_IMAGE_REQUEST_CODE.
     */
    @Override
    public void editImage(String uriPath) {

        Uri imgUri = Uri.parse(uriPath);
        if (addedVideoUris != null && !addedVideoUris.isEmpty()) {
            return;
        }
        Intent intent = new Intent(getActivity(), EditImageActivity.class);
        intent.setDataAndType(imgUri, "image/*");
        startActivityForResult(intent, ChoosePhoto.EDIT_IMAGE_REQUEST_CODE);
    }

    /**
     * The dialog receives the list adapter, and it returns early when the fragment is detached.
     */
    protected void showMessageDialog(DirectMessage message) {
        if (getActivity() == null) {
            return;
        }

        DirectMessageDialog messageDialog = new DirectMessageDialog(getActivity(), message, uiListener);
        messageDialog.setMessagesAdapter(getListAdapter());
        messageDialog.show();
    }

    public void hideSoftKeyboard() {
        if (messageEditText != null) {
            hideKeyboard(messageEditText);
        }
    }

    /**
     * The skip flag is read from both the host intent and the arguments; either one being true
     * skips the reload.
     */
    protected void showContentIfNeeded() {

        Boolean networkUpdateCanBeSkipped = false;
        Intent intent = getActivity().getIntent();
        Bundle argumentsBundle = getArguments();

        if (argumentsBundle != null) {
            networkUpdateCanBeSkipped = argumentsBundle.getBoolean("EXTRA_NETWORK_UPDATE_CAN_BE_SKIPPED", false);
        }

        if ((intent != null && intent.getBooleanExtra("EXTRA_NETWORK_UPDATE_CAN_BE_SKIPPED", false)) || networkUpdateCanBeSkipped) {
            UCLogger.i(TAG, "Network update skipped for this direct message");
        } else {
            showContent();
        }
    }

    /**
     * Notified from onDestroyView before the view is torn down.
     */
    public interface OnDissmissListener {
        public void onDismiss();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Swaps the edited image in for the original. If the bitmap was not changed, the returned
        // data URI is used as the result and the input file is deleted. The preview whose origin
        // URI equals data.getData() is removed, and the result is then attached through addImage.
        if (requestCode == ChoosePhoto.EDIT_IMAGE_REQUEST_CODE && data != null) {
            // A cancelled editor returning no Intent is ignored here.
            boolean isChanged = data.getBooleanExtra("bitmap-changed", false);
            Uri renderOutputUri = data.getParcelableExtra("EXTRA_OUTPUT_URI");
            Uri inputUri = data.getParcelableExtra(Intent.EXTRA_STREAM);
            Uri intentOutput = data.getData();
            if (!isChanged) {
                renderOutputUri = data.getData();
            }

            // The input URI's string form is used directly as a file path by deleteMedia.
            if (!isChanged && inputUri != null) {
                deleteMedia(inputUri.toString());

            }

            if (renderOutputUri != null) {
                int childCounts = attachmentsHolder.getChildCount();
                View v;
                int i = 0;
                if (childCounts > 0) {
                    // At most one preview is removed, namely the first one whose origin matches
                    // the editor's returned URI.
                    while (i < childCounts) {
                        v = attachmentsHolder.getChildAt(i);
                        if (v != null) {
                            if (((SendTweet.MediaModel) v.getTag()).getOriginUri().toString()
                                    .equals(intentOutput.toString())) {
                                deleteAttachment(v);
                                break;
                            }
                        }
                        i++;

                    }
                }
                // Cleared so that only the edited image's URI is tracked from now on.
                addedImageUris.clear();
                addImage(renderOutputUri);

            }
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolving the conversation here means the partner id is known before onResume calls
        // showContent.
        handleIntentData(getArguments());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only the delete-all item is added here.
        menu.add(0, DELETE_ALL_DM, 1, CrashAvoidanceHelper.getText(this, R.string.menu_delete_allhreads))
                .setIcon(R.drawable.ic_content_discard_enabled_light);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class's list layout is placed inside this fragment's root and anchored above
        // the bottom controls, so the list never sits under the compose bar.
        FrameLayout pullToRefreshLayout = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.fragment_directmessage_fragment, null);

        //add bottom controls
        View bottomControls = root.findViewById(R.id.bottom_controls_holder);
        bottomControls.setBackgroundDrawable(ThemeHelper.getBottomBarDrawable(prefs.getThemeName(), getActivity()));

        //move pullToRefreshListView on top of the bottom bar
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ABOVE, R.id.bottom_controls_holder);
        root.addView(pullToRefreshLayout, params);

        //add actions icons to bottom bar
        takePhotoButton = (ImageButton) root.findViewById(R.id.bottom_take_photo);
        attachVideoButton = (ImageButton) root.findViewById(R.id.bottom_attach_video);

        ThemeHelper.applyIcon(takePhotoButton, ThemeHelper.getAdditionalThemeParameters().getTakePhotoDrawable());
        ThemeHelper.applyIcon(attachVideoButton, ThemeHelper.getAdditionalThemeParameters().getAttachVideoDrawable());

        // A GIF already attached blocks adding anything. Otherwise the image chooser opens if
        // permissions are present, or they are requested with code 214, which leads to the image
        // chooser once granted.
        takePhotoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (attachedMedia != null && attachedMedia.isGif()) {
                    String msg = getString(R.string.alert_only_one_animated_entity);
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                } else {
                    if (ChoosePhoto.checkPermissions(getActivity(), SingleDirectMessageFragment.this, false)
                    ) {
                        showMediaChooserDialog(AddMediBottomDialogFragment.MediaType.IMAGE);
                    } else {
                        ChoosePhoto.askForPermissions(getActivity(), SingleDirectMessageFragment.this, 214);
                    }
                }

            }
        });
        // Permission requests use code 213, which onRequestPermissionsResult maps to the video
        // chooser.
        attachVideoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {


                if (ChoosePhoto.checkPermissions(getActivity(), SingleDirectMessageFragment.this, false)
                ) {
                    showMediaChooserDialog(AddMediBottomDialogFragment.MediaType.VIDEO);
                } else {
                    ChoosePhoto.askForPermissions(getActivity(), SingleDirectMessageFragment.this, 213);
                }
            }
        });


        attachmentsHolder = (LinearLayout) root.findViewById(R.id.attachments_holder);

        messageEditText = (MyEditText) root.findViewById(R.id.updateText);

        // Created on the main thread; the send task's error handling and the photo uploader post
        // to it from background work.
        handler = new Handler();

        messageEditText.setTextColor(ThemeHelper.getAdditionalThemeParameters().getEditTextColor());

        // The keyboard's Send action uses the same path as the send button, sending with the
        // active account.
        messageEditText.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendTweet(AccountManager.getInstance().getActiveAccount());
                return true;
            }
            return false;
        });

        messageEditText.setCharCounterText(charCounterView);
        // The edit text's counter is bounded by the same limit that sendTweet enforces.
        messageEditText.setAllowedLength(DM_CHARS_LIMIT);
        if (prefs.isEnableAutocomplete()) {
            messageEditText.setATKeyListener(new MyEditText.OnATButtonListener() {
                @Override
                public void buttonPress(String text) {
                    AutoCompleteDialog aut = new AutoCompleteDialog(getActivity()) {
                        @Override
                        public void onUserSelect(String user) {
                            // If the text is longer than one character and ends in "@", the picked
                            // name and a space are appended and the cursor moves to the end; for
                            // example, "hi @" plus "bob" gives "hi @bob ". A text that is exactly
                            // "@" goes through addTweetText, and any other text gets "@name "
                            // inserted at the cursor.
                            if (messageEditText.getText().length() > 1
                                    && messageEditText.getText().subSequence(messageEditText.getText().length() - 1, messageEditText.getText().length()).toString().equals("@")) {
                                messageEditText.setText(messageEditText.getText() + user.replace("@", "")
                                        + " ");
                                messageEditText.moveCursorToTextEnd();
                            } else if (messageEditText.getText().length() != 0
                                    && messageEditText.getText().subSequence(messageEditText.getText().length() - 1, messageEditText.getText().length()).toString().equals("@")) {
                                UIHelper.addTweetText(messageEditText, user.replace("@", "") + " ");
                            } else {
                                UIHelper.insertTweetText(messageEditText, "@" + user.replace("@", "") + " ", messageEditText.getSelectionStart());
                            }
                        }

                    };
                    // For texts longer than one character, the dialog starts with the last
                    // character as its filter text.
                    if (messageEditText.getText().length() > 1) {
                        aut.setText(messageEditText.getText().subSequence(messageEditText.getText().length() - 1, messageEditText.getText().length()).toString());
                    }
                    aut.show();
                }
            });
        }

        ImageButton sendButton = (ImageButton) root.findViewById(R.id.update);
        sendButton.setImageDrawable(ThemeHelper.getAdditionalThemeParameters().getSendDrawable());
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                sendTweet(AccountManager.getInstance().getActiveAccount());
            }
        });

        // getArguments() must not be null here. Any shared EXTRA_TEXT prefills the box with a
        // trailing space appended.
        if (getArguments().containsKey(Intent.EXTRA_TEXT)) {
            String defaultDM = getArguments().getString(Intent.EXTRA_TEXT) + " ";

            addTweetText(defaultDM);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        // The dismiss listener runs before the base class tears down the view.
        if (onDissmissListener != null) {
            onDissmissListener.onDismiss();
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case REFRESH_MENU_ID:
                updateContent();
                return true;
            // The delete runs asynchronously; the menu event is consumed at once.
            case DELETE_ALL_DM: {
                deleteAllDirectMessages();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver registered in onResume, keeping the two calls paired.
        if (getActivity() != null) {
            getActivity().unregisterReceiver(newMessageBroadcastReceiver);
        }
    }

    @Override
    public void onRefresh(boolean force) {
        // A pull-to-refresh always triggers the network pull, which returns early if another task
        // is running.
        super.onRefresh(force);
        updateContentOnTop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Expects two results, in the storage-permission order used by the requests; fewer
        // results are treated as denied.
        if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            AnalyticsHelper.getInstance().event("permission/sdcard", AnalyticsHelper.asMap("permission", "granted"));
            AnalyticsHelper.getInstance().trackPermission("sdcard", "granted");

            switch (requestCode) {
                case 213:
                case 216:
                    showMediaChooserDialog(AddMediBottomDialogFragment.MediaType.VIDEO);
                    break;
                case 214:
                case 215:
                    showMediaChooserDialog(AddMediBottomDialogFragment.MediaType.IMAGE);
                    break;
            }


        } else {
            AnalyticsHelper.getInstance().event("permission/sdcard", AnalyticsHelper.asMap("permission", "denied"));
            AnalyticsHelper.getInstance().trackPermission("sdcard", "denied");

            PermissionHelper.showPermissionWarning(getActivity(), R.string.warning_sdcard_media);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The thread reloads from the database before the receiver is registered.
        // showContentIfNeeded may then reload it a second time.
        showContent();

        //Register to receive new message broadcasts
        if (getActivity() != null) {
            getActivity().registerReceiver(newMessageBroadcastReceiver, new IntentFilter(NEW_MESSAGE_RECEIVED));
        }

        showContentIfNeeded();

        // Focus goes to the compose box each time the fragment resumes.
        messageEditText.requestFocus();
    }

    @Override
    public void onTakeVideoClicked() {
        // Started from the host activity with request code 84, so the result goes to the
        // activity's onActivityResult rather than this fragment's.
        Intent intent = new Intent(getActivity(), PluginVideoRecorder.class);
        getActivity().startActivityForResult(intent, 84);
    }

    /**
     * Checks run in this order: length over DM_CHARS_LIMIT, a task already running, an
     * unresolvable recipient, empty text with no attachment, the cooldown, and text equal to the
     * last sent message. Only when all pass does a background task upload any attachment, send the
     * message, store it locally, and record its text and time for the next cooldown and duplicate
     * checks.
     */
    public void sendTweet(TwitterAccount account) {
        final TwitterAccount sendAccount = account;

        // If the message length is bigger then the allowed length, do not send, just show the dialog
        if (messageEditText.getText().toString().length() > DM_CHARS_LIMIT) {
            DialogFactory.createMsgTooLongDialog(getActivity()).show();
            return;
        }

        hideKeyboard(messageEditText);

        if (topGapVisible) {
            UCLogger.i(TAG, "::sendTweet  -Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
            showError(CrashAvoidanceHelper.getString(this, R.string.general_sending_please_wait));
            return;
        }

        // Bundles the recipient, text, media and screen name passed to the background task as its
        // parameter.
        class Message {

            public long recipientId;
            public String text;
            public com.bridavik.activity.SendTweet.MediaModel media;
            public String screenName;
        }
        ;

        final Message msg = new Message();
        // An unresolved partner id gets one more follower lookup by screen name; if that also
        // fails, nothing is sent.
        if (conversationUserId <= 0) {
            User user = TwitterApiPlus.getInstance().DBgetFollower(conversationScreenName);
            if (user == null) {
                showError(CrashAvoidanceHelper.getString(this, R.string.dm_message_unknown_user));
                return;
            }
            msg.recipientId = user.getId();
        } else {
            msg.recipientId = conversationUserId;
        }
        // screenName is used only in handleSendDMErrors; without conversationUser it stays null.
        if (conversationUser != null) {
            msg.screenName = conversationUser.screenName;
        }
        msg.text = messageEditText.getText().toString();

        if (TextUtils.isEmpty(msg.text) && attachedMedia == null) {
            showError(CrashAvoidanceHelper.getString(this, R.string.dm_message_empty_msg_text));
            return;
        }

        UCLogger.i(TAG, "::sendTweet User selected: " + msg.recipientId);

        //--------------------------------------------------
        // Anti spam check
        //--------------------------------------------------

        boolean canSend = true;
        // For example, with the last send at t and now t+4000, the difference of 4000 is not
        // greater than 5000, so a toast is shown and nothing is sent. At t+5001 the send may
        // proceed.
        canSend = (System.currentTimeMillis() - prefs.getLastDMSentTimestamp()) > SEND_COOLDOWN;
        UCLogger.d(TAG, "diff for canSend " + (System.currentTimeMillis() - prefs.getLastDMSentTimestamp()));

        String lastMessage = prefs.getLastDMMessage();
        if (!canSend) {

            CrashAvoidanceHelper.showToast(getActivity(), CrashAvoidanceHelper.getText(this, R.string.dialog_cooldown_text).toString());
            return;

        } else if (TextUtils.equals(lastMessage, msg.text)) {

            CrashAvoidanceHelper.showToast(getActivity(), CrashAvoidanceHelper.getText(this, R.string.dialog_duplicated_dm_text).toString());
            return;
        }

        //--------------------------------------------------
        // Continue with asynctask
        //--------------------------------------------------
        new AsyncTask<Message, Void, Exception>() {
            @Override
            protected Exception doInBackground(Message... params2) {
                try {

                    // The account is set on the API before the upload and send so both run as the
                    // chosen account.
                    api.getTwitterApi().setAccount(sendAccount);
                    String uploadedPhotoUrl = null;

                    if (attachedMedia != null) {

                        String service = null;

                        PhotoProvider provider;

                        if (attachedMedia.isVideo()) {
                            // Videos always go through "native_video" whatever image provider is
                            // configured; images use the per-account or global provider depending
                            // on BridavikCustomization.
                            provider = PhotoProvider.getInstance(sendAccount, "native_video", 100, true);
                        } else {
                            if (BridavikCustomization.INDIVIDUAL_PHOTO_UPLOAD_PREFERENCE) {
                                service = sendAccount.getImageProvider();
                            } else {
                                service = prefs.getImageProvider();
                            }

                            // An image with an applied filter (non-zero) is requested with quality
                            // 0; an unfiltered one uses the image-quality preference.
                            provider = PhotoProvider.getInstance(sendAccount, service, attachedMedia.getAppliedFilter() == 0 ? app.getPrefs().getImageQuality() : 0, true);
                        }

                        // The returned URL is passed to sendDirectMessage. Without an attachment
                        // it stays null, so only the text is sent. The listener's callbacks do
                        // nothing.
                        uploadedPhotoUrl = provider.uploadPhoto(
                                sendAccount,
                                ChoosePhoto.getMediaFileName(attachedMedia),
                                getActivity(),
                                prefs,
                                handler,
                                params2[0].text,
                                app.getCachedApi().getTwitterApi().getSignatureHeadersMap(sendAccount),
                                new PhotoProvider.OnPhotoUploadListener() {

                                    @Override
                                    public void onPhotoUploadComplete(String url) {
                                    }

                                    @Override
                                    public void onProgress(int progress) {
                                    }

                                    public void onError(String code, Exception e) {

                                    }
                                }, false, 0, 0, "", -1);
                    }

                    // After the API send, the returned message is tagged with the sender's user id
                    // and stored locally, and hashtags are parsed from the edit text. The
                    // last-message text and timestamp are saved only on this success path.
                    DirectMessage db_dm = api.getTwitterApi().sendDirectMessage(sendAccount, params2[0].recipientId,
                            params2[0].text, uploadedPhotoUrl);
                    db_dm.setAccount_user_id(sendAccount.getUserId());
                    api.insertMessage(db_dm, 1);
                    api.parseAndInsertHashTags(messageEditText.getText().toString());

                    AnalyticsHelper.getInstance().event("DM", null);
                    AnalyticsHelper.getInstance().trackDMSent("dm_composer");

                    prefs.setLastDMMessage(params2[0].text);
                    prefs.setLastDMSentTimestamp(System.currentTimeMillis());

                    return null;
                } catch (Exception e) {
                    // Every failure goes through handleSendDMErrors and is also returned, so
                    // onPostExecute shows the generic failure message as well.
                    UCLogger.i(TAG, "::sendTweet DM messag failed reason: " + e.getMessage() + " Exception:  " + e);
                    e.printStackTrace();
                    handleSendDMErrors(e, params2[0].screenName);
                    return e;
                }
            }

            // On success the text and attachment are cleared, a toast confirms the send, the
            // thread reloads, and the activity may close after the delay. Either way topGapVisible
            // is cleared, allowing the next send.
            protected void onPostExecute(Exception ex) {
                super.onPostExecute(ex);
                topGapVisible = false;
                hideProgressBar();
                if (ex == null) {
                    messageEditText.setText("");
                    clearAttachment();
                    CrashAvoidanceHelper.showToast(getActivity(), CrashAvoidanceHelper.getText(SingleDirectMessageFragment.this, R.string.info_direct_sent).toString());
                    showContent();
                    finishActivity();
                } else {
                    showError(CrashAvoidanceHelper.getText(SingleDirectMessageFragment.this, R.string.dm_message_sending_failed).toString());
                }
            }

            // The progress bar and busy flag are set before doInBackground starts, so a second tap
            // meanwhile is refused.
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressBar();
                topGapVisible = true;
            }
        }.execute(msg);
    }

    @Override
    protected void showContent() {
        // Nothing loads while the partner id is 0. Otherwise the thread for the active account
        // replaces directMessages, the list jumps to its last row, and unread indicators are
        // reset.
        if (conversationUserId != 0) {
            this.directMessages = api.DBgetDirectMessagesThread(AccountManager.getInstance().getActiveAccount(), conversationUserId);
            messageAdapter.setTweets((ArrayList) directMessages, -1);

            //trying set last message always on the screen
            getListView().setSelection(directMessages.size() - 1);
            resetMessageIndicators();
        }
    }

    @Override
    protected void resetMessageIndicators() {
        // The tab-switch broadcast is sent only when the stored DM count was above zero and
        // resetting it reports a change.
        super.resetMessageIndicators();
        if (getActivity() == null) {
            return;
        }
        // Reset the direct message indicator
        if (BridavikPreferences.getDirectCount(getActivity()) > 0) {
            if (prefs.resetDirectMessageCount(getActivity())) {
                sendTabSwitchBroadcast();
            }
        }
    }

    /**
     * Read only by finishActivity after a successful send.
     */
    public void setCloseAfterSendFlag(boolean isClose) {
        closeAfterSend = isClose;
    }

    public void setOnDissmissListener(OnDissmissListener oldl) {
        onDissmissListener = oldl;
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
    }

    @Override
    public boolean canHaveAdvertismentUnitOnTop() {
        // This fragment never shows an advertisement unit above its list.
        return false;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onInsertImageClicked() {
        // The three chooser callbacks hand this fragment to ChoosePhoto, which reports picks back
        // through addImage, addVideo or addImageForUpload.
        ChoosePhoto.choosePhoto(getActivity(), this);
    }

    @Override
    public void onInsertVideoClicked() {
        ChoosePhoto.onlyChooseVideo(getActivity(), this);
    }

    @Override
    public void onTakePhotoClicked() {
        ChoosePhoto.takePhoto(getActivity(), this);
    }

    @Override
    protected void initContent() {
        // The adapter starts with the current directMessages list; showContent later replaces its
        // contents with setTweets.
        messageAdapter = new MessageAdapter(getActivity(), directMessages);
        messageAdapter.setmImageFetcher(imageFetcher);
        setListAdapter(messageAdapter);
    }

    @Override
    protected void onItemLongClicked(Object obj) {
        // Assumes every list item is a DirectMessage.
        showMessageDialog((DirectMessage) obj);
    }

    @Override
    public void updateContent() {

        // Shows the progress bar, which the pull task hides when it finishes.
        showProgressBar();

        updateContentOnTop();
    }

    @Override
    protected boolean isRefreshAllowed() {
        return false;
    }

    /**
     * Pulls new direct messages from the network and then reloads the conversation.
     */
    public void updateContentOnTop() {
        // Returns immediately while any send, delete or pull task is running.
        if (topGapVisible) {
            UCLogger.i(TAG, "::updateInbox Be patient, it's a mobile phone connection and no Gigabit Ethernet!!");
            return;
        }

        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    // New messages are fetched for the active account from the last-check marker,
                    // using the account's latest database.
                    long lastPullFeed_msgs = app.getPrefs().getLastDirectMessageCheck(app.getCachedApi().getDB());

                    api.UpdateDirectMessagesForAccount(AccountManager.getInstance().getActiveAccount(), lastPullFeed_msgs,
                            app.getCachedApi().getLatestDbForAccount(AccountManager.getInstance().getActiveAccount()));

                } catch (TwitterException ex) {
                    ex.printStackTrace();
                    // Errors are broadcast from the background thread and only if the fragment is
                    // still attached; the list is not reloaded after a failure.
                    if (getActivity() != null) {
                        NetworkManager.broadcastError(SingleDirectMessageFragment.this, ex, getActivity());
                    }
                    return ex;
                }

                return null;
            }

            protected void onPostExecute(Exception ex) {
                super.onPostExecute(ex);
                hideProgressBar();
                topGapVisible = false;
                if (ex == null) {
                    showContent();
                }
                // The pull-to-refresh spinner stops whether or not the pull succeeded.
                getPullToRefreshListView().onRefreshComplete();
            }

            protected void onPreExecute() {
                super.onPreExecute();
                topGapVisible = true;
            }
        }.execute();
    }

    public void updateContent(Bundle extras) {
        // Does nothing while the fragment is not visible; otherwise it resolves the conversation
        // from the new extras and reloads the list.
        if (!isVisible()) {
            return;
        }
        handleIntentData(extras);
        showContent();
    }

    private BroadcastReceiver newMessageBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            long messageId = intent.getLongExtra("EXTRA_MESSAGE_ID", -1);
            long recipientId = intent.getLongExtra("EXTRA_ACTION_RECIPIENT_ID", -1);
            String screenName = intent.getStringExtra("EXTRA_ACTION_SCREENNAME");
            // Acts only on positive message and recipient ids, when the recipient is the active
            // account's user and the screen name equals this conversation's. If the sender marks
            // the network update as skippable, the thread reloads from the database and its
            // notification is cleared; otherwise a network pull runs.
            if (messageId > 0 && recipientId > 0 && screenName != null
                    && AccountManager.getInstance().getActiveAccount().getUserId() == recipientId
                    && screenName.equals(conversationScreenName)) {
                boolean skipNetworkUpdate = intent.getBooleanExtra("EXTRA_NETWORK_UPDATE_CAN_BE_SKIPPED", false);

                if (skipNetworkUpdate) {
                    showContent();
                    NotificationHelper.clearNotification(NotificationHelper.NOTIFICATION_TYPE.DM, intent.getLongExtra("EXTRA_MESSAGE_ID", 0), context);
                } else {
                    updateContentOnTop();
                }
            }
        }


    };

    /**
     * Used when no dismiss listener is needed.
     */
    public static SingleDirectMessageFragment newInstance(Bundle extras) {
        SingleDirectMessageFragment dmf = new SingleDirectMessageFragment();
        dmf.setArguments(extras);
        return dmf;
    }

    /**
     * Removes only the first preview. With no children, getChildAt returns null and
     * deleteAttachment does nothing.
     */
    private void clearAttachment() {
        View v = attachmentsHolder.getChildAt(0);
        deleteAttachment(v);
    }

    private void handleMediaSelection(Uri selectedMedia, String[] proj, boolean isVideo, String bmpEffects) {
        // Failure codes map to toasts for resolution, size and duration limits or a generic image
        // error; any other code is ignored. On success, the file path is recorded in filePaths and
        // ChoosePhoto.addAttachment is called with this fragment as the callback.
        MediaContentHelper.handleMediaSelection(
                selectedMedia,
                proj,
                isVideo,
                getActivity(),
                new MediaContentHelper.MediaHandlerListener() {

                    @Override
                    public void fail(int error) {
                        // Other codes are ignored silently.
                        switch (error) {
                            case MediaContentHelper.REASON_RESOLUTION:
                                CrashAvoidanceHelper.showToast(getActivity(), getString(R.string.alert_video_resolution));
                                break;
                            case MediaContentHelper.REASON_SIZE:
                                CrashAvoidanceHelper.showToast(getActivity(), getString(R.string.alert_video_size));
                                break;
                            case MediaContentHelper.REASON_DURATION:
                                CrashAvoidanceHelper.showToast(getActivity(), getString(R.string.alert_video_duration));
                                break;
                            case MediaContentHelper.REASON_OTHER:
                                Toast.makeText(getActivity(), "Can't process an image", Toast.LENGTH_SHORT).show();
                                break;
                        }

                    }

                    @Override
                    public void result(Uri selectedMedia, String filePath, int effects, int grayEffects, boolean isVideo) {
                        SingleDirectMessageFragment.this.filePaths.add(filePath);
                        ChoosePhoto.addAttachment(selectedMedia,
                                effects, filePath, grayEffects, isVideo,
                                SingleDirectMessageFragment.this, getActivity());
                    }
                },
                bmpEffects
        );
    }
}
