/*
 * Lets the user edit a profile's name, website, location and bio, and pick a new avatar or banner
 * from the gallery or the camera, then uploads each changed part with its own background task. The
 * edit form is added on top of the base timeline frame, whose list is hidden. The photo dialog is
 * built in onViewCreated, and the two buttons set isAvatarRequest so that onActivityResult knows
 * whether a picked image goes to the avatar or the banner. onActivityResult stores the path and
 * marks that part CHANGED; handleSaveProfileChanges then starts the needed uploads and broadcasts
 * on success. Three busy flags block a new save while an upload runs and decide when the progress
 * bar hides.
 */
package com.bridavik.fragments.echofragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.fragments.base.BaseTweetTimelineWithAccountSelection;
import com.bridavik.helper.AvatarLoadingHelper;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.model.twitter.User;
import com.bridavik.net.api.image.PhotoProvider;
import com.bridavik.net.tasks.BaseAsyncTask;
import com.bridavik.net.tasks.ExceptionHolder;
import com.bridavik.net.tasks.UpdateUserAvatarAsyncTask;
import com.bridavik.net.tasks.UpdateUserBannerAsyncTask;
import com.bridavik.net.tasks.UpdateUserInfoAsyncTask;
import com.bridavik.ui.ImageCache;
import com.bridavik.ui.widgets.ProfileTextItemView;
import com.bridavik.ui.widgets.UberPullToRefreshListView;
import com.solronex.helper.MediaContentHelper;
import com.solronex.ui.MyLinkify;

import java.io.File;
import java.util.List;

/**
 * Uses the account-selection timeline base only for its frame, progress bar and empty views;
 * initContent and updateContent do nothing here.
 */
public class EditProfileFragment extends BaseTweetTimelineWithAccountSelection {

	public static final int PROFILE_IMAGE_UPLOAD_OPERATION_TIMEOUT = 24000;
	
	private FrameLayout mMainLayout;

	/**
	 * Editable rows whose lengths are capped in setupViews; their hasChanges results decide
	 * whether the info upload runs and feed this class's hasChanges.
	 */
	private ProfileTextItemView mNameField, mUrlField, mLocationField, mBioField;
	
	private Button mChangeProfileImageButton;
	private Button mChangeProfileBannerButton;

	private ImageView mProfileImageView;

	/**
	 * Holds a MediaStore content URI string before a camera capture, or a file path after a
	 * gallery pick for the avatar; after a camera capture it is also copied to the banner path.
	 */
	private String mImageCapturePath;
	private AlertDialog mPhotoGrabDialog;

	private User mUser;

	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult.
	 */
	private final int PICK_FROM_CAMERA = 1;
	private final int PICK_FROM_FILE = 2;

	/**
	 * Each flag is true while its upload runs, and any one of them blocks
	 * handleSaveProfileChanges; the avatar and banner listeners hide the progress bar only if the
	 * info upload isn't running, and the info listener only if the avatar upload isn't.
	 */
	private boolean mAvatarUpdating, mInfoUpdating, mBannerUpdating;
	
	/**
	 * Key for the User parcelable in the fragment arguments and in the saved state.
	 */
	public static final String EXTRA_USER = "EXTRA_USER";
	
	/**
	 * Broadcast actions sent after a successful avatar or banner save (first) or info save
	 * (second).
	 */
	public static final String PROFILE_AVATAR_CHANGED = "bridavik.broadcast.profile.avatarchanged";
	public static final String PROFILE_INFO_CHANGED = "bridavik.broadcast.profile.infochanged";

	/**
	 * Null until an image is picked, CHANGED while a pick is unsaved, and SAVED after its upload
	 * succeeds.
	 */
	private MemberStatus mAvatarStatus, mBannerStatus;
	/**
	 * Chooses whether the next picked image goes to the avatar or the banner; it must be set
	 * before the dialog opens, because onActivityResult reads it when the pick returns.
	 */
	private boolean isAvatarRequest = false;
	/**
	 * Sent as the banner upload path: a file path from the gallery, or the MediaStore URI string
	 * after a camera capture.
	 */
	private String mSelectedBannerPath = "";
	/**
	 * Shares the value 1 with PICK_FROM_CAMERA, but it arrives through onRequestPermissionsResult,
	 * so the two never meet in one switch.
	 */
	private static final int REQUEST_READ_SDCARD_CODE = 1;

	enum MemberStatus {
		SAVED, CHANGED
	}

	/**
	 * Builds the two-item chooser once and keeps it for both avatar and banner picks: item 0 opens
	 * a content picker with PICK_FROM_FILE, and item 1 creates an empty MediaStore image row and
	 * starts the camera writing into it with PICK_FROM_CAMERA.
	 */
	private void initPhotoGrabDialog() {

		String choosePhoto = CrashAvoidanceHelper.getString(this, R.string.profile_edit_choose_from_gallery);
		String takePhoto = CrashAvoidanceHelper.getString(this, R.string.profile_edit_take_photo);
		String[] items = new String[] { choosePhoto, takePhoto };

		ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item, items);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(CrashAvoidanceHelper.getString(this, R.string.profile_edit_upload_avatar));

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {

				// The item index follows the order of the items array: 0 is the gallery and 1 is
				// the camera.
				if (item == 0) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(intent, CrashAvoidanceHelper.getString(EditProfileFragment.this, R.string.dialog_complete_action_using)), PICK_FROM_FILE);

				} else if (item == 1) {

					ContentValues values = new ContentValues();

					values.put(MediaStore.Images.Media.TITLE, "Image");
					values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
					values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by Bridavik");

					Uri mImageCaptureUri = null;

					try {
						// Creates the empty image row that the camera fills; its URI is read back
						// later in onActivityResult.
						mImageCaptureUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					} catch (Exception e) {
					}

					// If the MediaStore insert throws, the URI stays null and the camera is not
					// launched. The URI string is kept so onActivityResult
					// can find the captured image, because the camera returns no data for
					// EXTRA_OUTPUT captures.
					if (mImageCaptureUri == null) {
						return;
					}
					setImageCaptureUri(mImageCaptureUri.toString());

					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

					// Only a missing camera app is caught; the MediaStore row created above then
					// stays empty.
					try {
						intent.putExtra("return-data", true);
						startActivityForResult(intent, PICK_FROM_CAMERA);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		});
		setPhotoGrabDialog(builder.create());
	}

	/**
	 * The args should carry the User under EXTRA_USER, which onCreate and onViewCreated read.
	 */
	public static EditProfileFragment newInstance(Bundle args) {
		EditProfileFragment fragment = new EditProfileFragment();

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater menuInflater) {

		Drawable saveIcon = ThemeHelper.getStyledDrawableByName(getActivity(), "ic_menu_save");

		// The string resource id doubles as the item id, which onOptionsItemSelected matches.
		MenuItem saveItem = menu.add(-1, R.string.general_save, 2, R.string.general_save);
		saveItem.setIcon(saveIcon);
		MenuItemCompat.setShowAsAction(saveItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.string.general_save) {
			// Saving from the menu keeps the screen open, so closeOnUpdate is false.
			handleSaveProfileChanges(false);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Called after a successful info save; the null checks let it run even if setupViews never
	 * found the rows.
	 */
	private void notifyUserDataChanged() {
		
		if (mNameField != null)
			mNameField.notifyDataChanged();
		
		if (mUrlField != null)
			mUrlField.notifyDataChanged();
		
		if (mLocationField != null)
			mLocationField.notifyDataChanged();
		
		if (mBioField != null)
			mBioField.notifyDataChanged();
	}

	/**
	 * Finds the four rows in the inflated form and caps their lengths, for example 160 characters
	 * for the bio, which is the only multi-line row. Must run after onCreateView has set
	 * mMainLayout, because the row lookups and setters here aren't null-checked.
	 */
	private void setupViews() {
		mNameField = (ProfileTextItemView) mMainLayout.findViewById(R.id.name_field);
		mUrlField = (ProfileTextItemView) mMainLayout.findViewById(R.id.url_field);
		mLocationField = (ProfileTextItemView) mMainLayout.findViewById(R.id.location_field);
		mBioField = (ProfileTextItemView) mMainLayout.findViewById(R.id.bio_field);
		
		mNameField.setMaxLength(20);
		mUrlField.setMaxLength(100);
		mLocationField.setMaxLength(30);
		mBioField.setMaxLength(160);
		
		mBioField.setSingleLine(false);
		
		mNameField.setLabel(R.string.profile_edit_name_label);
		mUrlField.setLabel(R.string.profile_edit_url_label);
		mLocationField.setLabel(R.string.profile_edit_location_label);
		mBioField.setLabel(R.string.profile_edit_bio_label);
		
		mNameField.setHint(R.string.profile_edit_name_hint);
		mUrlField.setHint(R.string.profile_edit_url_hint);
		mLocationField.setHint(R.string.profile_edit_location_hint);
		mBioField.setHint(R.string.profile_edit_bio_hint);
		
		// These use the null-safe findViewById helper below, so a missing button just goes
		// unwired.
		mProfileImageView = (ImageView) findViewById(R.id.profile_image);
		mChangeProfileImageButton = (Button) findViewById(R.id.change_profile_image);
		mChangeProfileBannerButton = (Button) findViewById(R.id.change_profile_banner);

		if (mChangeProfileImageButton != null) {
			mChangeProfileImageButton.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Set before the permission check, so the dialog opened after a grant serves
					// this button's target.
					isAvatarRequest = true;

					// Without storage permission, an explanation dialog comes first; OK asks the
					// system, while Cancel shows the warning without asking.
					if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setMessage(R.string.sdcard_permission_request_profile)
								.setTitle(R.string.sdcard_permission_request_title)
								.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_READ_SDCARD_CODE);
									}
								})
								.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										showPermissionWarning(R.string.warning_sdcard_profile);
									}
								});

						AlertDialog ad = builder.create();
						ad.show();
					} else {
						if (getPhotoGrabDialog() != null) {
							isAvatarRequest = true;
							getPhotoGrabDialog().show();
						}
					}

				}
			});
		}

		if (mChangeProfileBannerButton != null) {
			mChangeProfileBannerButton.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same flow as the avatar button, with the flag cleared so the pick goes to
					// the banner.
					isAvatarRequest = false;

					if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setMessage(R.string.sdcard_permission_request_profile)
								.setTitle(R.string.sdcard_permission_request_title)
								.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_READ_SDCARD_CODE);
									}
								})
								.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										showPermissionWarning(R.string.warning_sdcard_profile);
									}
								});

						AlertDialog ad = builder.create();
						ad.show();
					} else {
						if (getPhotoGrabDialog() != null) {
							isAvatarRequest = false;
							getPhotoGrabDialog().show();
						}
					}
				}
			});
		}

		// The timeline list is hidden in onCreateView, so its empty view is dropped too.
		getPullToRefreshListView().setEmptyView(null);

		hideEmptyViews();
	}

	/**
	 * Shows an OK-only message; the OK handler is empty and just lets the dialog close.
	 */
	private void showPermissionWarning(@StringRes int warningId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(warningId)
				.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog ad = builder.create();
		ad.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case REQUEST_READ_SDCARD_CODE:
				// Both buttons ask with the same request code; each sets isAvatarRequest on click,
				// so after a grant the dialog opens with the target of the button that asked.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (getPhotoGrabDialog() != null) {
						getPhotoGrabDialog().show();
					}
				} else {
					// A denial, or an empty result when the request was cancelled, only warns and
					// doesn't open the dialog.
					showPermissionWarning(R.string.warning_sdcard_profile);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Decodes the chosen image with PhotoProvider (argument 2), writes it to a temporary JPEG and
	 * previews that file. Without a chosen path nothing happens; on failure a toast shows and the
	 * view stays cleared.
	 */
	private void updateAvatar() {
		if (mProfileImageView != null) {
			if (getImageCaptureUri() != null) {

				// ImageView skips reloading when given the same URI again, so clearing first
				// forces the new image in.
				mProfileImageView.setImageURI(null);

				try {
					Bitmap postImage = PhotoProvider.getBitmapToPost(getActivity(), getImageCaptureUri().toString(), 2);

					File imageStorage = PhotoProvider.saveBitmapToTemporaryJPGFile(getActivity(), postImage);

					mProfileImageView.setImageURI(Uri.parse(imageStorage.getAbsolutePath()));

				} catch (Exception e) {
					Toast.makeText(getActivity(), "Can't process this image", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Hides the keyboard for the first focused row, checking name, URL, location and bio in that
	 * order; if no row has focus, nothing happens.
	 */
	public void closeSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			if (mNameField != null && mNameField.isFocused()) {
				imm.hideSoftInputFromWindow(mNameField.getWindowToken(), 0);
			} else if (mUrlField != null && mUrlField.isFocused()) {
				imm.hideSoftInputFromWindow(mUrlField.getWindowToken(), 0);
			} else if (mLocationField != null && mLocationField.isFocused()) {
				imm.hideSoftInputFromWindow(mLocationField.getWindowToken(), 0);
			} else if (mBioField != null && mBioField.isFocused()) {
				imm.hideSoftInputFromWindow(mBioField.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Starts up to three independent uploads, in order avatar, info, banner, each only if its part
	 * changed. Nothing starts while any upload runs or no user is loaded. With closeOnUpdate, a
	 * success listener finishes the activity.
	 */
	@SuppressWarnings("ConstantConditions")
	public void handleSaveProfileChanges(final boolean closeOnUpdate) {

		closeSoftKeyboard();

		if (!mAvatarUpdating && !mBannerUpdating && !mInfoUpdating && getUser() != null) {

			// mAvatarStatus is null until an image is picked, so an untouched avatar never
			// uploads.
			if (mAvatarStatus == MemberStatus.CHANGED) {

				mAvatarUpdating = true;

				showProgressBar();

				UpdateUserAvatarAsyncTask task = new UpdateUserAvatarAsyncTask(app2);

				UpdateUserAvatarAsyncTask.UpdateUserAvatarAsyncTaskParams params = new UpdateUserAvatarAsyncTask.UpdateUserAvatarAsyncTaskParams();
				params.activity = getActivity();
				// A content URI string after a camera capture, or a file path after a gallery
				// pick.
				params.filePath = getImageCaptureUri() != null ? getImageCaptureUri().toString() : null;

				task.setResponseListener(new BaseAsyncTask.ResponseListener<ExceptionHolder>() {
					@Override public void failed(Exception e) {
						if (!mInfoUpdating) {
							hideProgressBar();
						}
						mAvatarUpdating = false;
						Toast.makeText(app2, app2.getString(R.string.alert_connection_failed_sentence), Toast.LENGTH_SHORT).show();
					}

					@Override public void success(ExceptionHolder holder) {

						User user = getUser();

						if (user != null) {
							// Drops the cached avatar for this hash and writes the picked image in
							// its place, at the image cache path plus the hash.
							ImageCache.deleteCacheFor(user.getAvatarHash());

							try {
								ImageCache.fakeProfileImage(getActivity(), getImageCaptureUri(), BridavikPreferences.getImageCachePath() + user.getAvatarHash());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						mAvatarStatus = MemberStatus.SAVED;

						Intent avatarChanged = new Intent(EditProfileFragment.PROFILE_AVATAR_CHANGED);

						Activity activity = getActivity();
						if (activity != null) {
							if (!activity.isFinishing()) {
								activity.sendBroadcast(avatarChanged);
							}
						} else {
							// Left with Back before the save ended: the profile below is told through
							// the application.
							app2.sendBroadcast(avatarChanged);
						}

						mAvatarUpdating = false;

						if (!mInfoUpdating) {
							hideProgressBar();
						}

						// Only the info flag is checked here; if the info save is still running,
						// its own listener finishes the activity.
						if (closeOnUpdate && !mInfoUpdating) {
							getActivity().finish();
						}
					}
				});

				task.execute(params);
			}

			// Any changed row sends all four values, not just the changed ones.
			if (mNameField.hasChanges() || mUrlField.hasChanges() || mLocationField.hasChanges() || mBioField.hasChanges()) {

				// A name such as "   " trims to empty and is refused. Returning here also skips
				// the banner upload, while an avatar upload already started keeps running.
				if (mNameField.getValue().toString().trim().length() == 0) {
					String name_blank = getString(R.string.alert_name_blank);
					Toast.makeText(getActivity(), name_blank, Toast.LENGTH_SHORT).show();
					return;
				}

				// An empty URL passes; a non-empty one must match MyLinkify.WEB_URL_PATTERN2 as a
				// whole after trimming.
				if (	mUrlField.getValue().toString().trim().length() > 0
				        	&&  !MyLinkify.WEB_URL_PATTERN2. matcher( mUrlField.getValue().toString().trim() ).matches() ) {
					String wrong_url = getString(R.string.alert_wrong_url);
					Toast.makeText(getActivity(), wrong_url, Toast.LENGTH_SHORT).show();
					return;
				}

				mInfoUpdating = true;

				showProgressBar();

				UpdateUserInfoAsyncTask task = new UpdateUserInfoAsyncTask(app2);

				final UpdateUserInfoAsyncTask.UpdateUserInfoAsyncTaskParams params = new UpdateUserInfoAsyncTask.UpdateUserInfoAsyncTaskParams();
				params.name = mNameField != null ? mNameField.getValue().toString() : null;
				params.url = mUrlField != null ? mUrlField.getValue().toString() : null;
				params.location = mLocationField != null ? mLocationField.getValue().toString() : null;
				params.bio = mBioField != null ? mBioField.getValue().toString() : null;
				params.accountUserId = getUser() != null ? getUser().getId() : 0;

				task.setResponseListener(new BaseAsyncTask.ResponseListener<ExceptionHolder>() {
					@Override
					public void failed(Exception e) {
						if (!mAvatarUpdating) {
							hideProgressBar();
						}
						mInfoUpdating = false;
					}

					@Override
					public void success(ExceptionHolder holder) {
						User user = getUser();

						if (user != null) {
							// Sets the new full name on every stored account whose username
							// matches the user's screen name, ignoring case.
							final List<TwitterAccount> accounts = AccountManager.getInstance().getAccounts();
							for (final TwitterAccount account : accounts) {
								if (account.getUsername() != null && user.getScreenName() != null && account.getUsername().equalsIgnoreCase(user.getScreenName())) {
									account.setUserFullName(params.name);
								}
							}

						}

						// The application, as Back may have detached the fragment before the save ended.
						final String info_profile_updated = app2.getString(R.string.info_profile_updated);
						Toast.makeText(app2, info_profile_updated, Toast.LENGTH_SHORT).show();

						Intent infoChanged = new Intent(EditProfileFragment.PROFILE_INFO_CHANGED);

						Activity activity = getActivity();
						if (activity != null) {
							if (!activity.isFinishing()) {
								activity.sendBroadcast(infoChanged);
							}
						} else {
							// Left with Back before the save ended: the profile below is told through
							// the application.
							app2.sendBroadcast(infoChanged);
						}

						if (!mAvatarUpdating) {
							hideProgressBar();
						}
						mInfoUpdating = false;

						notifyUserDataChanged();

						// Unlike the avatar and banner listeners, this one finishes without
						// checking the other busy flags.
						if (closeOnUpdate) {
							getActivity().finish();
						}
					}
				});

				task.execute(params);
			}

			if (mBannerStatus == MemberStatus.CHANGED) {

				mBannerUpdating = true;

				showProgressBar();

				UpdateUserBannerAsyncTask task = new UpdateUserBannerAsyncTask(app2);

				UpdateUserBannerAsyncTask.UpdateUserBannerAsyncTaskParams params = new UpdateUserBannerAsyncTask.UpdateUserBannerAsyncTaskParams();
				params.activity = getActivity();
				// The banner path as stored by onActivityResult.
				params.filePath = mSelectedBannerPath;

				task.setResponseListener(new BaseAsyncTask.ResponseListener<ExceptionHolder>() {
					@Override
					public void failed(Exception e) {
						if (!mInfoUpdating) {
							hideProgressBar();
						}
						mBannerUpdating = false;
						Toast.makeText(app2, app2.getString(R.string.alert_connection_failed_sentence), Toast.LENGTH_SHORT).show();
					}

					@Override
					public void success(ExceptionHolder holder) {

						mBannerStatus = MemberStatus.SAVED;

						// The avatar-changed action has listeners reload the profile, which shows
						// the new banner; the avatar cache is left as it is.
						Intent avatarChanged = new Intent(EditProfileFragment.PROFILE_AVATAR_CHANGED);

						Activity activity = getActivity();
						if (activity != null) {
							if (!activity.isFinishing()) {
								activity.sendBroadcast(avatarChanged);
							}
						} else {
							// Left with Back before the save ended: the profile below is told through
							// the application.
							app2.sendBroadcast(avatarChanged);
						}

						mBannerUpdating = false;

						if (!mInfoUpdating) {
							hideProgressBar();
						}

						if (closeOnUpdate && !mInfoUpdating) {
							getActivity().finish();
						}
					}
				});

				task.execute(params);
			}
		}
	}
	
	/**
	 * True while the avatar or info upload runs.
	 */
	public boolean inProgress() {
		return mAvatarUpdating || mInfoUpdating;
	}
	
	/**
	 * True if an image pick is unsaved or any row has changes. The rows aren't null-checked, so
	 * this must not run before setupViews.
	 */
	public boolean hasChanges() {
		if (mAvatarStatus == MemberStatus.CHANGED) {
			return true;
		}

        if (mBannerStatus == MemberStatus.CHANGED) {
            return true;
        }

		if (mNameField.hasChanges())
			return true;

		if (mUrlField.hasChanges())
			return true;
		
		if (mLocationField.hasChanges())
			return true;
		
		if (mBioField.hasChanges())
			return true;
		
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick leaves both the paths and the statuses untouched.
		if (resultCode != Activity.RESULT_OK)
			return;

		switch (requestCode) {
			case PICK_FROM_CAMERA:
            if (isAvatarRequest) {
                updateAvatar();

                mAvatarStatus = MemberStatus.CHANGED;
            } else {
                // For a camera capture, the banner path is the MediaStore URI string saved before
                // the camera started.
                mSelectedBannerPath = getImageCaptureUri();
                mBannerStatus = MemberStatus.CHANGED;
            }

			break;

			case PICK_FROM_FILE:

            // For ACTION_GET_CONTENT, the picked item's URI comes in the result intent's data.
            Uri mImageCaptureUri = data.getData();

            String[] filePathColumn = {

                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.ORIENTATION

            };

            // Resolves the picked URI to a file path through these columns; result stores the path
            // for the current target, and fail only shows a toast.
            MediaContentHelper.handleMediaSelection(mImageCaptureUri, filePathColumn, false, getActivity(), new MediaContentHelper.MediaHandlerListener() {

                @Override
                public void result(Uri uri, String filePath, int orientation, int mime_type, boolean isVideo) {

                    if (isAvatarRequest) {
                        setImageCaptureUri(filePath);
                        updateAvatar();
                        mAvatarStatus = MemberStatus.CHANGED;
                    } else {
                        mSelectedBannerPath = filePath;
                        mBannerStatus = MemberStatus.CHANGED;
                    }

                }

                @Override
                public void fail(int code) {
                    Toast.makeText(getActivity(), "Can't process an image", Toast.LENGTH_SHORT).show();
                }
            }, null);

			break;

		}
	}

	/**
	 * Restores the user from saved state first, otherwise from the arguments; with neither, the
	 * user stays null and saving does nothing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			setUser(savedInstanceState.<User>getParcelable(EXTRA_USER));
			
		} else {
			Bundle args = getArguments();
			if (args != null) {
				setUser(args.<User>getParcelable(EXTRA_USER));
			}
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base view must be a FrameLayout; the edit form is added over it and the base list is
		// hidden.
		mMainLayout = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);

		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_profile_edit, container, false);

		mMainLayout.addView(layout);

		UberPullToRefreshListView mListView = (UberPullToRefreshListView)mMainLayout.findViewById(R.id.list);

		if (mListView != null)
			mListView.setVisibility(View.GONE);

		return mMainLayout;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the user is saved; picked image paths and statuses aren't restored after
		// recreation.
		super.onSaveInstanceState(outState);
		
		if (getUser() != null)
			outState.putParcelable(EXTRA_USER, getUser());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		if (savedInstanceState != null) {
			setUser(savedInstanceState.<User>getParcelable(EXTRA_USER));
			
		} else {
			Bundle args = getArguments();
			if (args != null) {
				setUser(args.<User>getParcelable(EXTRA_USER));
			}
		}

		initPhotoGrabDialog();

		setupViews();
	}

	@Override
	protected void initContent() {

	}

	@Override
	public void updateContent() {
		
	}

	/**
	 * Fills the avatar and the rows from the user; a null field leaves that row's current value in
	 * place.
	 */
	@Override
	protected void showContent() {
		
		if (getUser() != null) {
			AvatarLoadingHelper.loadProfileImage(null, mProfileImageView, getUser().getAvatarHash(), getUser().profileImageUrl);
			
			if (getUser().getName() != null && mNameField != null)
				mNameField.setValue(getUser().getName());
			
			if (getUser().getWebsite() != null && mUrlField != null)
				mUrlField.setValue(getUser().getWebsite());
			
			if (getUser().getLocation() != null && mLocationField != null)
				mLocationField.setValue(getUser().getLocation());
			
			if (getUser().getDescription() != null && mBioField != null)
				mBioField.setValue(getUser().getDescription());
		}
	}
	
	/**
	 * Null-safe lookup in the fragment's own layout; it returns null before onCreateView has run.
	 */
	private View findViewById(int id) { 
		return mMainLayout != null ? mMainLayout.findViewById(id) : null;
	}

	/**
	 * Returns the stored string, which may be a content URI string or a file path.
	 */
	private String getImageCaptureUri() {
		return mImageCapturePath;
	}

	private AlertDialog getPhotoGrabDialog() {
		return mPhotoGrabDialog;
	}

	private User getUser() {
		return mUser;
	}

	private void setImageCaptureUri(String imageCaptureUri) {
		mImageCapturePath = imageCaptureUri;
	}

	private void setPhotoGrabDialog(AlertDialog photoGrabDialog) {
		mPhotoGrabDialog = photoGrabDialog;
	}

	private void setUser(User user) {
		mUser = user;
	}
}
