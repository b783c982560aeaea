/*
 * Shows a preview dialog for one URL, a list of URLs or a video entity, and hosts the actual
 * viewer as a child fragment in the preview_fragment container. onCreateView builds the toolbar
 * with its controls disabled. onStart then picks the viewer: several URLs become a gallery, a
 * video entity becomes a video player, and a single URL goes through handleUrl, which sorts it
 * into image or video and resolves some hosts first. Each viewer is stored in currentFragment,
 * which the toolbar clicks, state saving and child callbacks read. Download copies the file
 * reported through onPreviewLoadFinished, asking for storage permission first and finishing the
 * copy in onResume once it is granted.
 */
package com.bridavik.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.fragments.preview.BasePreviewFragment;
import com.bridavik.fragments.preview.BaseVideoPreviewFragment;
import com.bridavik.fragments.preview.EmbeddedHtmlPreviewFragment;
import com.bridavik.fragments.preview.GalleryPreviewFragment;
import com.bridavik.fragments.preview.ImageInlinePreviewFragment;
import com.bridavik.fragments.preview.VideoPreviewFragment;
import com.bridavik.fragments.preview.YoutubePreviewFragment;
import com.bridavik.fragments.preview.common.BaseFetcher;
import com.bridavik.fragments.preview.instagram.HTMLUrlFetcher;
import com.bridavik.fragments.preview.periscope.UrlFetcher;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.ImagePreviewHelper;
import com.bridavik.helper.PermissionHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.helper.util.FileUtils;
import com.bridavik.net.api.image.FlickrAPI;
import com.bridavik.net.image.ImageFetcher;
import com.solronex.helper.UCLogger;
import com.solronex.model.twitter.VideoEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements OnClickListener for the five toolbar buttons and OnStateChangedListener so child
 * viewers can report load completion and taps back to the dialog.
 */
public class PicturePreviewDialogFragment extends DialogFragment implements View.OnClickListener, BasePreviewFragment.OnStateChangedListener {

	private static final String TAG = "PicturePreviewDialogFr";
	
	/**
	 * Request code sent with the storage permission request from the download dialog; completion
	 * is detected by re-reading the permissions in onResume.
	 */
	static final int PERMISSION_REQUEST_CODE = 112;

	/**
	 * Kinds of viewer showPreview can install; VIDEO covers every video source, and showPreview
	 * itself tells YouTube, page-resolved hosts and direct links apart.
	 */
	enum PREVIEW_TYPE {
		GALLERY, IMAGE, VIDEO, YOUTUBE
	}

	/**
	 * The URLs to use for this picture preview
	 */
    private ArrayList<String> urls = new ArrayList<>();
	/**
	 * Page the gallery opens on; 0 unless restored from saved state.
	 */
	private int pagerPosition = 0;
    /**
     * When set, onStart plays this entity directly instead of looking at urls, and the browser
     * button falls back to its video URL.
     */
    private VideoEntity videoEntity = null;

    private ImageFetcher mImageFetcher;
    /**
     * When true the browser and share buttons are hidden; it must be set before onCreateView runs
     * and survives recreation through saved state.
     */
    private boolean mIsPrivateUrl;
    /**
     * Forces handleUrl to treat the URL as video even when no host check matches, including when
     * the preview helper returns its empty image.
     */
    private boolean mItsAVideoUrl = false;
	
	/**
	 * Path of the file the current viewer downloaded, set by onPreviewLoadFinished for inline
	 * images or read from the gallery at click time; the download button does nothing while it is
	 * null or empty.
	 */
	private String localPath;
	
	private ImageButton rotateCW;
	private ImageButton rotateCCW;
	private ImageButton browser;
	private ImageButton share;
	private ImageButton download;
	private File copyDesFile;
	private BridavikApplication application;
	private ProgressBar progress;
	/**
	 * Created in onStart on the main thread, so background callbacks post their UI work here.
	 */
	private Handler mHandler;
	
	
	/**
	 * Used when the framework recreates the fragment; content then comes only from saved state,
	 * and with no URL and no video entity onStart shows nothing.
	 */
	@SuppressWarnings("unused")
	public PicturePreviewDialogFragment() {
		setStyle(STYLE_NORMAL, R.style.PreviewDialog);
	}

	/**
	 * Single-URL preview; onStart routes it through handleUrl.
	 */
	public PicturePreviewDialogFragment(String url) {
		setStyle(STYLE_NORMAL, R.style.PreviewDialog);
		
		urls.add(url);
	}

	public PicturePreviewDialogFragment(VideoEntity videoEntity) {
		setStyle(STYLE_NORMAL, R.style.PreviewDialog);
		this.videoEntity = videoEntity;
	}
	
	/**
	 * The list reference is kept as given; more than one entry makes onStart show a gallery, a
	 * single entry goes through handleUrl.
	 */
	public PicturePreviewDialogFragment(ArrayList<String> urls) {
		setStyle(STYLE_NORMAL, R.style.PreviewDialog);
		this.urls = urls;
	}
	

	/**
	 * Must be called before onStart to affect how the URL is routed.
	 */
	public void setItsAVideoUrl(boolean value) {
		mItsAVideoUrl = value;
	}

	public void setIsPrivateUrl(boolean value) {
		mIsPrivateUrl = value;
	}

	/**
	 * Handed to every viewer created here; it is not kept in saved state.
	 */
	public void setImageFetcher(ImageFetcher imageFetcher) {
		mImageFetcher = imageFetcher;
	}

	
	/**
	 * progress is assigned in onCreateView, so this needs the view to exist.
	 */
	private void hideProgressBar() {
		progress.setVisibility(View.GONE);
	}
	
	/**
	 * Classifies a single URL and installs the matching viewer. A null URL only hides the spinner.
	 * When the helper returns its empty marker, the URL is shown only if flagged as video;
	 * otherwise nothing is installed and the spinner stays.
	 */
	private void handleUrl(String url) {
		
		if (url == null) {
			hideProgressBar();
			return;
		}
		
		int dwidth = getActivity().getWindow().getWindowManager()
				.getDefaultDisplay().getWidth();
		UCLogger.d(TAG, "Redirecting to " + url);

		final ImagePreviewHelper.RemoteImage remoteImage = ImagePreviewHelper
				.getPreviewImage(url, dwidth);

		if (remoteImage != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {

			// Flickr links need a network lookup for the source photo, so it runs on a new thread;
			// the result is applied on the UI thread only while an activity is attached, and any
			// failure just hides the spinner through mHandler.
			if (ImagePreviewHelper.isFlickr(url)) {
				Thread flickrPhotoThread = new Thread(new Runnable() {

					public void run() {
						try {
							// get the flickr source photo
							final FlickrAPI.FlickrSourceURL photoUrl = FlickrAPI
									.getPhotoUrl(ImagePreviewHelper
											.extractFlickrPhotoID(remoteImage
													.getFullImageUrl()));
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										previewSingleUrl(PREVIEW_TYPE.IMAGE,
												photoUrl.source);
										setControlsEnabled(true);
									}
								});
							}
						} catch (Exception e) {
							// there was failure getting the flickr photo
							// URL
							mHandler.post(new Runnable() {
								public void run() {
									hideProgressBar();
								}
							});
						}
					}
				});
				flickrPhotoThread.start();
			} else if (ImagePreviewHelper.isYoutubeVideo(url) 
					|| ImagePreviewHelper.isPosibleInstagramVideo(url)
					|| ImagePreviewHelper.isPosiblePeriscopeVideo(url) 
					|| ImagePreviewHelper.isPosibleMobyVideo(url)
					|| ImagePreviewHelper.isPosibleVineVideo(url) 
					|| url.contains("video.twimg") || mItsAVideoUrl) {
				// Any recognised video host, a Twitter video link or the caller's video flag sends
				// the URL to the VIDEO branch of showPreview, which picks the player per host.
				previewSingleUrl(PREVIEW_TYPE.VIDEO, url);
			} else {
				// Anything else that has a preview image is shown as an inline picture.
				previewSingleUrl(PREVIEW_TYPE.IMAGE, url);
			}
		} else if (mItsAVideoUrl) {
			previewSingleUrl(PREVIEW_TYPE.VIDEO, url);
		}
		
	}

	/**
	 * Switches rotate and download together and dims disabled ones to 30% opacity; browser and
	 * share are not touched here, so they stay usable while a video plays.
	 */
	void setControlsEnabled(boolean flag) {
		rotateCCW.setEnabled(flag);
		rotateCCW.setAlpha(flag ? 1.0f : 0.3f);
		rotateCW.setEnabled(flag);
		rotateCW.setAlpha(flag ? 1.0f : 0.3f);
		download.setEnabled(flag);
		download.setAlpha(flag ? 1.0f : 0.3f);
	}

	/**
	 * Dismisses allowing state loss, so it does not throw when called after the host saved its
	 * state; while detached from an activity the call does nothing.
	 */
	@Override
	public void dismiss() {

		FragmentActivity activity = getActivity();
		if (activity != null) {
			FragmentManager fragMgr = activity.getSupportFragmentManager();
			if (fragMgr != null) {
				super.dismissAllowingStateLoss();
			}
		}
	}

	/**
	 * Prefers the dialog's own context when it is an Activity, falling back to getActivity(); used
	 * for starting intents and for permission checks and requests.
	 */
	protected Activity getHostActivity() {
		Activity host = null;
		if (getDialog() != null && getDialog().getContext() instanceof Activity)
			host = (Activity) getDialog().getContext();
		else
			host = getActivity();
		return host;
	}

	/**
	 * Wraps one URL in a list because showPreview takes a list and reads only its first item for
	 * non-gallery types.
	 */
	void previewSingleUrl(PREVIEW_TYPE type, String url) {
		ArrayList<String> list = new ArrayList<String>();
		list.add(url);

		showPreview(type, list);
	}

	/**
	 * The viewer currently in preview_fragment; replaced on each install and read by the toolbar
	 * handlers, state saving and onStart.
	 */
	BasePreviewFragment currentFragment;

	/**
	 * Show a preview based on the type set
	 * 
	 * @param type
	 * @param urlList
	 */
	void showPreview(PREVIEW_TYPE type, ArrayList<String> urlList) {
		// urlList must hold at least one item; an empty list throws here.
		String url = urlList.get(0);
		
		switch (type) {
		case IMAGE:
			// Make the image fit inside the dialog
			currentFragment = (ImageInlinePreviewFragment
					.instantiate(getActivity(), "img" + System.currentTimeMillis(), this,
							mImageFetcher));
			// The tag carries the current time so each new child gets a distinct name.
			currentFragment.setUrl(url);
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// replace drops the previous viewer from the container; commitAllowingStateLoss lets
			// the swap happen after the host saved its state, though such a swap is lost on
			// recreation.
			ft.replace(R.id.preview_fragment, currentFragment);
			ft.commitAllowingStateLoss();
			
			setControlsEnabled(true);
			break;
		case GALLERY:
			
			// A gallery already showing is left alone, so a second call does not reset its page.
			if (currentFragment != null && currentFragment instanceof GalleryPreviewFragment)
				return;
			
			// The gallery opens at pagerPosition, which is 0 unless restored.
			currentFragment = (GalleryPreviewFragment
					.instantiateInline(getActivity(), "gallery" + System.currentTimeMillis(), 
							this, mImageFetcher, pagerPosition));
			((GalleryPreviewFragment)currentFragment).setUrls(urlList);
			
			fm = getChildFragmentManager();
			ft = fm.beginTransaction();
			ft.replace(R.id.preview_fragment, currentFragment);
			ft.commitAllowingStateLoss();
			
			setControlsEnabled(true);
			break;
			
		case VIDEO:
			// YouTube links get their own player that starts playing at once; rotate and download
			// stay disabled while it shows.
			if (ImagePreviewHelper.isYoutubeVideo(url)) {
				currentFragment = (YoutubePreviewFragment
						.instantiate(getActivity(), "video" + System.currentTimeMillis(), mImageFetcher, this));
				((YoutubePreviewFragment)currentFragment).setAutoPlay(true);
				currentFragment.setUrl(url);
				fm = getChildFragmentManager();
				ft = fm.beginTransaction();
				ft.replace(R.id.preview_fragment, currentFragment);
				ft.commitAllowingStateLoss();
				
				setControlsEnabled(false);
			}else if (ImagePreviewHelper.isPosiblePeriscopeVideo(url) 
						|| ImagePreviewHelper.isPosibleMobyVideo(url)
						|| ImagePreviewHelper.isPosibleInstagramVideo(url)
						|| ImagePreviewHelper.isPosibleVineVideo(url)) {
				
				
				// These hosts need their page resolved first; when a URL matches more than one
				// test, the order decides the fetcher, with Periscope checked first and Vine taken
				// as the fallback.
				BaseFetcher fetcher;
				if(ImagePreviewHelper.isPosiblePeriscopeVideo(url)){
					
					fetcher = UrlFetcher.getInstance();
					
				}else if (ImagePreviewHelper.isPosibleMobyVideo(url)) {
					
					fetcher = com.bridavik.fragments.preview.moby.UrlFetcher.getInstance();
				
				}else if(ImagePreviewHelper.isPosibleInstagramVideo(url)){
					
					fetcher = HTMLUrlFetcher.getInstance();
					
				}else{
					
					fetcher = com.bridavik.fragments.preview.vine.UrlFetcher.getInstance();
				}
				
				// Asynchronous resolve with a null holder. The result may carry "video" (with
				// optional "image" and "cookies"), "html" or "image", checked in that order, and
				// the first key present decides the viewer.
				fetcher.fetch(null, url, new BaseFetcher.OnHtmlFetchedListener() {
					
					@Override
					public void onSuccess(BaseFetcher.ViewHolder holder,
							HashMap<String, Object> result) {
						
						// The callback may arrive after the dialog closed, so it does nothing
						// unless the fragment is still added, its activity is not finishing and a
						// result came back; a map with none of the three keys installs nothing and
						// leaves the spinner.
						if (isAdded() && (getActivity() == null || !getActivity().isFinishing()) && result != null) {
							if (result.containsKey("video")) {
								currentFragment = (VideoPreviewFragment
										.instantiateTransparent(getActivity(), "video" + System.currentTimeMillis(), mImageFetcher, PicturePreviewDialogFragment.this));
								if (result.containsKey("cookies")) {
									HashMap cookies = (HashMap) result.get("cookies");
									((VideoPreviewFragment)currentFragment).setCookies(cookies);
								}
								
								((BaseVideoPreviewFragment) currentFragment).setMediaEntity(
										new VideoEntity((String) result.get("image"), (String) result.get("video")));
								
								FragmentManager fm = getChildFragmentManager();
								FragmentTransaction ft = fm.beginTransaction();
								ft.replace(R.id.preview_fragment, currentFragment);
								ft.commitAllowingStateLoss();
								
								setControlsEnabled(false);
								
							}else if(result.containsKey("html")){
								currentFragment = (EmbeddedHtmlPreviewFragment
										.instantiate(getActivity(), "img" + System.currentTimeMillis(), 
												PicturePreviewDialogFragment.this, mImageFetcher));
								// The html value is passed as the viewer's URL.
								currentFragment.setUrl((String) result.get("html"));
								
								FragmentManager fm = getChildFragmentManager();
								FragmentTransaction ft = fm.beginTransaction();
								ft.replace(R.id.preview_fragment, currentFragment);
								ft.commitAllowingStateLoss();
								
								setControlsEnabled(false);
								
							}else if(result.containsKey("image")){
								currentFragment = (ImageInlinePreviewFragment
										.instantiate(getActivity(), "img" + System.currentTimeMillis(), 
												PicturePreviewDialogFragment.this, mImageFetcher));
								currentFragment.setUrl((String) result.get("image"));
								
								FragmentManager fm = getChildFragmentManager();
								FragmentTransaction ft = fm.beginTransaction();
								ft.replace(R.id.preview_fragment, currentFragment);
								ft.commitAllowingStateLoss();
								
								// Only a resolved still image re-enables rotate and download.
								setControlsEnabled(true);
							}
						}
					}
					
					@Override
					public void onFail() {
						// Failure is posted through mHandler so the spinner and toast are handled
						// on the main thread; the toast uses the application context and is
						// skipped once detached.
						mHandler.post(new Runnable() {
							public void run() {
								hideProgressBar();
								if (getActivity() != null)
									Toast.makeText(getActivity().getApplicationContext(), R.string.error_unsupported_video, Toast.LENGTH_LONG).show();
							}
						});
					}
				});
				
			}else {
				
				// Remaining video URLs, such as direct Twitter video links or ones flagged by the
				// caller, play directly in the transparent player.
				currentFragment = (VideoPreviewFragment
						.instantiateTransparent(getActivity(), "video" + System.currentTimeMillis(), mImageFetcher, this));
				currentFragment.setUrl(url);
				fm = getChildFragmentManager();
				ft = fm.beginTransaction();
				ft.replace(R.id.preview_fragment, currentFragment);
				ft.commitAllowingStateLoss();
				
				setControlsEnabled(false);
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Defaults to the first URL; a gallery supplies its current page's URL instead for browser and
	 * share.
	 */
	public void onClick(View v) {
		String url = null;
		if (!urls.isEmpty())
			url = urls.get(0);
		
		switch (v.getId()) {
		case R.id.rotate_cw:
			// Rotation is forwarded only to image and gallery viewers; for any other viewer the
			// press does nothing.
			if (currentFragment != null && currentFragment instanceof ImageInlinePreviewFragment)
				((ImageInlinePreviewFragment)currentFragment).rotate(R.id.rotate_cw);
			else if (currentFragment != null && currentFragment instanceof GalleryPreviewFragment)
				((GalleryPreviewFragment)currentFragment).rotate(R.id.rotate_cw);
			break;

		case R.id.rotate_ccw:
			if (currentFragment != null && currentFragment instanceof ImageInlinePreviewFragment)
				((ImageInlinePreviewFragment)currentFragment).rotate(R.id.rotate_ccw);
			else if (currentFragment != null && currentFragment instanceof GalleryPreviewFragment)
				((GalleryPreviewFragment)currentFragment).rotate(R.id.rotate_ccw);
			break;

		case R.id.browser:
			// A gallery gives its current page; otherwise, when no URL was given, a video entity's
			// suitable video URL is opened.
			if (currentFragment != null && currentFragment instanceof GalleryPreviewFragment)
				url = ((GalleryPreviewFragment)currentFragment).geCurrenttUrl();
			else if (url == null || url.length() == 0) {
				if (videoEntity != null)
					url = videoEntity.getSutableVideoUrl();
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			getHostActivity().startActivity(intent);
			break;

		case R.id.share:
			// Share sends the URL as plain text; a video player supplies its own URL.
			if (currentFragment != null && currentFragment instanceof GalleryPreviewFragment)
				url = ((GalleryPreviewFragment)currentFragment).geCurrenttUrl();
			else if (currentFragment instanceof VideoPreviewFragment)
				url = ((VideoPreviewFragment)currentFragment).getUrl();
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, url);
			sendIntent.setType("text/plain");
			getHostActivity().startActivity(sendIntent);
			break;
		case R.id.download:
			
			// The gallery's local path is read at click time and overwrites the one stored by
			// onPreviewLoadFinished.
			if (currentFragment != null && currentFragment instanceof GalleryPreviewFragment)
				localPath = ((GalleryPreviewFragment)currentFragment).getLocalPath();
			if (localPath != null && localPath.length() > 0) {
				int writeGranted = ContextCompat.checkSelfPermission(getHostActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE);
				int readGranted = ContextCompat.checkSelfPermission(getHostActivity(),Manifest.permission.READ_EXTERNAL_STORAGE);
				// With both storage permissions the file is copied at once; otherwise a rationale
				// dialog is shown first.
				if(writeGranted == PackageManager.PERMISSION_GRANTED && readGranted == PackageManager.PERMISSION_GRANTED)
				{
					FileUtils.copyDownloaded(copyDesFile,localPath,application);
				}else{

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

					// Add the buttons
					builder.setMessage(R.string.sdcard_permission_request_media_download)
							.setTitle(R.string.sdcard_permission_request_title)
							.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									/**
									 * To let the onResume code know we are expecting a response
									 * for media download permissions
									 */
									awaitingPermission = true;
									
									// The request runs on the host activity, so the outcome is
									// picked up here by onResume re-checking the permissions after
									// the system dialog closes.
									ActivityCompat
											.requestPermissions(getHostActivity(),
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},
													PERMISSION_REQUEST_CODE);
								}
							})
							.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Declining shows the helper's warning and leaves
									// awaitingPermission false, so onResume copies nothing.
									PermissionHelper.showPermissionWarning(getHostActivity(), R.string.warning_sdcard_media);
								}
							});
					// Create the AlertDialog
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
			break;
		}

	}

	private void onContentClick() {
		this.dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Restores what onSaveInstanceState stored; the child viewer is in the bundle only when it
		// was an inline image.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("urls"))
				urls = savedInstanceState.getStringArrayList("urls");

			pagerPosition = savedInstanceState.getInt("pager_position", 0);
			mIsPrivateUrl = savedInstanceState.getBoolean("private_url", mIsPrivateUrl);
			videoEntity = savedInstanceState.getParcelable("videoEntity");
			// getFragment returns null when no "mContent" entry exists, leaving currentFragment
			// null so onStart builds a fresh viewer.
			currentFragment = (BasePreviewFragment) getChildFragmentManager().getFragment(savedInstanceState, "mContent");
			
			if (currentFragment != null && currentFragment instanceof GalleryPreviewFragment)
				((GalleryPreviewFragment)currentFragment).setPosition(pagerPosition);
			
		}
		// The layout must provide the progress bar, the five buttons, preview_panel and the
		// preview_fragment container.
		View dialogView = inflater.inflate(R.layout.dialog_picture_preview, container);

		progress = (ProgressBar) dialogView.findViewById(R.id.inline_progress);
		
		rotateCW = (ImageButton)dialogView.findViewById(R.id.rotate_cw);
		rotateCCW = (ImageButton)dialogView.findViewById(R.id.rotate_ccw);
		browser = (ImageButton)dialogView.findViewById(R.id.browser);
		share = (ImageButton)dialogView.findViewById(R.id.share);
		download = (ImageButton)dialogView.findViewById(R.id.download);
		
		// Controls start disabled; the viewer chosen later enables them if it supports rotate and
		// download.
		setControlsEnabled(false);
		
		// Private URLs get no browser or share buttons.
		if (mIsPrivateUrl) {
			browser.setVisibility(View.GONE);
			share.setVisibility(View.GONE);
		}
		
		rotateCW.setOnClickListener(this);
		rotateCCW.setOnClickListener(this);
		browser.setOnClickListener(this);
		share.setOnClickListener(this);
		download.setOnClickListener(this);

		BaseThemeParameters helper = ThemeHelper.getAdditionalThemeParameters();
		ThemeHelper.applyIcon(rotateCCW, helper.getRotateLeftDrawable());
		ThemeHelper.applyIcon(rotateCW, helper.getRotateRightDrawable());
		ThemeHelper.applyIcon(share, helper.getShareMediaDrawable());
		ThemeHelper.applyIcon(download, helper.getDownloadMediaDrawable());
		ThemeHelper.applyIcon(browser, helper.getBrowseMediaDrawable());

		// apply background to toolbar
		View barView = dialogView.findViewById(R.id.preview_panel);
		barView.setBackground(ThemeHelper.getBottomBarDrawable(BridavikApplication.getApp(), BridavikApplication.getApp()));

		return dialogView;
	}

	/**
	 * Child viewers call this when loading ends; only an inline image's path is kept for download,
	 * and the spinner is hidden for every type.
	 */
	@Override
	public void onPreviewLoadFinished(BasePreviewFragment fragment, String localPath) {
		if (fragment instanceof ImageInlinePreviewFragment)
			this.localPath = localPath;
	
		hideProgressBar();
	}

	@Override
	public void onStateChanged(BasePreviewFragment fragment) {
	
	}
	
	/**
	 * A tap on the preview content closes the dialog through dismiss.
	 */
	@Override
	public void onClicked() {
		onContentClick();	
	}
	
	/**
	 * Set when the user accepts the permission rationale; onResume reads and clears it.
	 */
	boolean awaitingPermission = false;

	/**
	 * Runs again after the system permission dialog closes; if both permissions are now granted
	 * the pending copy runs, and the flag is cleared either way so a later resume does not copy
	 * again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(awaitingPermission)
		{
			int writeGranted = ContextCompat.checkSelfPermission(getHostActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int readGranted = ContextCompat.checkSelfPermission(getHostActivity(),Manifest.permission.READ_EXTERNAL_STORAGE);
			if(writeGranted == PackageManager.PERMISSION_GRANTED && readGranted == PackageManager.PERMISSION_GRANTED) {
				FileUtils.copyDownloaded(copyDesFile,localPath,application);
			}
		}
		awaitingPermission = false;
	}
	
	private int rotation = 0;
	
	/**
	 * The pager position is saved only for a gallery, using its current page, and the child viewer
	 * only when it is an inline image.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (currentFragment != null && currentFragment instanceof GalleryPreviewFragment)
			outState.putInt("pager_position", ((GalleryPreviewFragment)currentFragment).getCurrentPage());
		outState.putStringArrayList("urls", urls);
		outState.putBoolean("private_url", mIsPrivateUrl);
		outState.putParcelable("videoEntity", videoEntity);
		
		if (currentFragment instanceof ImageInlinePreviewFragment){
			FragmentManager fm = getChildFragmentManager();
			fm.putFragment(outState, "mContent", currentFragment);
		}
	}
	
	/**
	 * Chooses and installs the viewer here because it needs the dialog window and the host
	 * activity.
	 */
	@Override
	public void onStart() {
		super.onStart();
		application = (BridavikApplication) getHostActivity().getApplication();

		Window win = getDialog().getWindow();
	    WindowManager.LayoutParams params = win.getAttributes();
	    // A dim amount of 0 with FLAG_DIM_BEHIND leaves the area behind the dialog undimmed.
	    params.dimAmount = 0;
	    params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	    win.setAttributes(params);
	    
	    mHandler = new Handler();
	    
	    String url = null;
		if (!urls.isEmpty())
			url = urls.get(0);
	    
		// No URL and no video entity: nothing is installed and the spinner stays.
		if ((url == null || url.length() == 0) && videoEntity == null) {
			return;
		}
		
		// progress is null until onCreateView has run, and the later steps hide it.
		if (progress == null) return;
		
		// A preview already shown by this instance is kept as it is. A restored inline image has
		// lost its URL, listener and fetcher, so it is built again.
		if (currentFragment != null
				&& !(currentFragment instanceof ImageInlinePreviewFragment && currentFragment.getUrl() == null)) return;
		
		if (videoEntity == null) {
			// Two or more URLs show the gallery; exactly one goes through handleUrl.
			if (!urls.isEmpty() && urls.size() != 1) {
				showPreview(PREVIEW_TYPE.GALLERY, urls);
			} else {
				handleUrl(url);
			}
		} else {
			// A video entity needs no resolving, so the spinner is hidden at once and the player
			// gets the entity directly; controls stay disabled.
			progress.setVisibility(View.GONE);
			currentFragment = VideoPreviewFragment.instantiateTransparent(getActivity(),
					"video" + System.currentTimeMillis(), mImageFetcher, PicturePreviewDialogFragment.this);
			((BaseVideoPreviewFragment)currentFragment).setMediaEntity(videoEntity);
			FragmentManager fm = getChildFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.preview_fragment, currentFragment);
			ft.commitAllowingStateLoss();
		}
	}
	
}
