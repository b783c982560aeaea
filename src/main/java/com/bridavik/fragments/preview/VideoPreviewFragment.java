/*
 * Plays one video in a preview screen with ExoPlayer, either paused behind a still preview image
 * with a play button or, in autoplay mode, started straight away with no preview. loadMedia resets
 * the playback state, builds the data source factory, releases any old player and then calls
 * initializePlayer. initializePlayer creates the player once and prepares a media source chosen by
 * the URL's inferred content type. releasePlayer records the window and position before tearing
 * the player down. The position is carried through onPause/onResume and through
 * onSaveInstanceState/onCreateView. Touches, the play button, the end of playback and decoder
 * errors switch between playing and the paused state with the button showing.
 */
package com.bridavik.fragments.preview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.ImagePreviewHelper;
import com.bridavik.helper.ThemeHelper;
import com.bridavik.net.ImageCache2;
import com.bridavik.net.image.ImageFetcher;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.solronex.model.twitter.MediaEntity;

import java.util.HashMap;
import java.util.List;

/**
 * Registers itself as the player's event listener and as the play button's click handler; most
 * player callbacks below only defer to the interface defaults.
 */
public class VideoPreviewFragment extends BaseVideoPreviewFragment implements Player.EventListener, View.OnClickListener {
    /**
     * Null until initializePlayer and again after releasePlayer; showControls and the seeks in
     * loadMedia use it unchecked, so they rely on initializePlayer having created it.
     */
    private SimpleExoPlayer player;
    ImageFetcher imageFetcher;
    /**
     * Built with the bandwidth meter in loadMedia and used by buildMediaSource to load media data
     * and HLS playlists; DASH and SmoothStreaming manifests use a separate factory built without
     * the meter.
     */
    private DataSource.Factory mediaDataSourceFactory;
    /**
     * Shared by every instance and passed to the application's factory only when
     * buildDataSourceFactory is called with true.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Created together with the player and cleared on release; onTracksChanged reads it to detect
     * unsupported tracks.
     */
    private DefaultTrackSelector trackSelector;
    private EventLogger eventLogger;
    private Handler mainHandler;
    private PlayerView videoView;
    /**
     * Captured in onResume to keep the screen on while the fragment is visible, and used in
     * onPause to clear that flag again.
     */
    private Window appWindow;
    /**
     * Read each time a data source factory is built, so setCookies must be called before loadMedia
     * to apply to the video requests.
     */
    private HashMap<String, String> cookies;
    ProgressBar progressBar;
    private ImageView videoPreview;

    @Override
    public void onAvailableCommandsChanged(Player.Commands availableCommands) {
        Player.EventListener.super.onAvailableCommandsChanged(availableCommands);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onEvents(Player player, Player.Events events) {
        Player.EventListener.super.onEvents(player, events);
    }

    @Override
    public void onIsLoadingChanged(boolean isLoading) {
        Player.EventListener.super.onIsLoadingChanged(isLoading);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.EventListener.super.onIsPlayingChanged(isPlaying);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    private boolean ignorePause = false;
    /**
     * When true, onCreateView leaves the theme background colours unset.
     */
    private boolean transparentBG = false;
    /**
     * Chooses between immediate playback without preview or button and a paused start behind the
     * preview; it also changes what a tap on the video does.
     */
    private boolean mAutoPlay = false;

    public void onMaxSeekToPreviousPositionChanged(int maxSeekToPreviousPositionMs) {
    }

    @Override
    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        Player.EventListener.super.onMediaItemTransition(mediaItem, reason);
    }

    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        Player.EventListener.super.onMediaMetadataChanged(mediaMetadata);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        Player.EventListener.super.onPlayWhenReadyChanged(playWhenReady, reason);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Player.EventListener.super.onPlaybackStateChanged(playbackState);
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
        Player.EventListener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
    }

    public void onPlayerErrorChanged(ExoPlaybackException error) {
    }

    public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Player.EventListener.super.onPositionDiscontinuity(reason);
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                                        Player.PositionInfo newPosition, int reason) {
        Player.EventListener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Player.EventListener.super.onRepeatModeChanged(repeatMode);
    }

    public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
    }

    public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
    }

    @Override
    public void onSeekProcessed() {
        Player.EventListener.super.onSeekProcessed();
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Player.EventListener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
    }

    @Override
    public void onStaticMetadataChanged(List metadataList) {
        Player.EventListener.super.onStaticMetadataChanged(metadataList);
    }

    /**
     * Creates a fragment that starts paused behind its preview image on the theme background; only
     * the image fetcher and listener are stored here.
     */
    public static BasePreviewFragment instantiate(Context context, String mediaUrl, ImageFetcher imageFetcher, OnStateChangedListener stateChangedListener)
    {
        VideoPreviewFragment fragment = new VideoPreviewFragment();
        fragment.setImageFetcher(imageFetcher);
        fragment.setOnStateChangedListener(stateChangedListener);
        return fragment;
    }

    /**
     * Same as instantiate but autoplaying and without theme background colours.
     */
    public static BasePreviewFragment instantiateTransparent(Context context, String mediaUrl, ImageFetcher imageFetcher, OnStateChangedListener stateChangedListener) {
        VideoPreviewFragment fragment = new VideoPreviewFragment();
        fragment.setTransparentBG(true);
        fragment.setAutoPlay(true);
        fragment.setImageFetcher(imageFetcher);
        fragment.setOnStateChangedListener(stateChangedListener);
        return fragment;
    }

    /**
     * Uses the entity's media URL when an entity is set, otherwise the base url, and returns
     * before loading anything when neither exists.
     */
    private void loadVieoPreview(MediaEntity mediaEntity) {
        if (mediaEntity == null && url == null) return;
        String previewImgUrl = mediaEntity != null ? mediaEntity.getMediaUrl() : url;
        ImagePreviewHelper.RemoteImage previewImage = ImagePreviewHelper.getPreviewImage(previewImgUrl, 600);
        // Compared by reference, so only the helper's shared empty instance stops the load.
        if (previewImage == ImagePreviewHelper.EMPTY_REMOTE_IMAGE) return;
        previewImgUrl = mediaEntity != null ? mediaEntity.getMediaUrl() : url;
        if (previewImgUrl != null) {
            // Images on this host go through Glide straight into the view; all others go through
            // ImageCache2 with a callback.
            if (previewImgUrl.contains("video.twimg")) {
                Glide.with(getContext()).asBitmap().load(previewImgUrl).into(videoPreview);
            } else {
                ImageCache2.getPicture(previewImgUrl, null, new ImageCache2.ImageCacheListener() {
                    @Override
                    public void pictureDownloaded(final Bitmap b, String picUrl, String file) {
                        // The callback can arrive after the fragment has detached; the bitmap is
                        // then dropped, and otherwise it is set only on the UI thread.
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                videoPreview.setImageBitmap(b);
                            }
                        });
                    }

                    @Override
                    public void pictureDownloadedFailed() {
                    }
                });
            }
        }

        // Fires as soon as the image load has been started, not when it completes, and passes
        // null; initializePlayer later notifies again with the video URL.
        if (getOnStateChangedListener() != null) {
            getOnStateChangedListener().onPreviewLoadFinished(this, null);
        }
    }

    private void showToast(int messageId) {
        showToast(getString(messageId));
    }

    /**
     * Uses the application context for the toast but still needs an attached activity to reach it.
     */
    private void showToast(String message) {
        Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * The content type comes from the last path segment's extension unless an override extension
     * is given, which gets a leading dot. For example, a URL ending in playlist.m3u8 maps to HLS,
     * while clip.mp4 maps to TYPE_OTHER and becomes a progressive source.
     */
    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        int type = TextUtils.isEmpty(overrideExtension)
                ? Util.inferContentType(uri.getLastPathSegment())
                : Util.inferContentType("." + overrideExtension);
        switch (type) {
            case C.TYPE_DASH:
                // For DASH and SmoothStreaming, segments load through the metered factory and the
                // manifest through a fresh factory without the meter.
                DashMediaSource dashMediaSource = new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)
                ).createMediaSource(uri);
                return dashMediaSource;
            case C.TYPE_SS:
                SsMediaSource ssMediaSource = new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)
                ).createMediaSource(uri);
                return ssMediaSource;
            case C.TYPE_HLS:
                HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(uri);
                return hlsMediaSource;
            case C.TYPE_OTHER:
                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(uri);
                // entities of type 5 play in a loop
                if (mediaEntity!=null && mediaEntity.getType() == 5) {
                    return new LoopingMediaSource(mediaSource);
                }
                return mediaSource;
            // Any other type value throws, and the exception propagates out of initializePlayer
            // and loadMedia.
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * Delegates to the application object, so the fragment must be attached and its activity's
     * Application must be a BridavikApplication or the cast fails.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return ((BridavikApplication) getActivity().getApplication())
                .buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null,cookies);
    }

    /**
     * Runs in two phases: the first creates and wires the player only when none exists and then
     * marks that a source is needed; the second prepares the source whenever one is needed, so a
     * call after an error re-prepares the existing player.
     */
    private void initializePlayer() {
        if (player == null) {
            AdaptiveTrackSelection.Factory adaptiveTrackSelection = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(adaptiveTrackSelection);
            player = new SimpleExoPlayer.Builder(getContext()).setTrackSelector(trackSelector)
                    .setLoadControl(new DefaultLoadControl())
                    .build();

            player.addListener(this);

            eventLogger = new EventLogger(trackSelector);
            player.addAnalyticsListener(eventLogger);
            videoView.setPlayer(player);

            // Reacts only to ACTION_UP; in autoplay mode a tap stops playback and forwards the
            // click, but does nothing without a listener, while otherwise it pauses and shows the
            // play button. It returns false so the PlayerView still handles the touch.
            videoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    if(mAutoPlay){
                        if (onStateChangedListener != null) {
                            if (VideoPreviewFragment.this.player != null) {
                                VideoPreviewFragment.this.player.stop();
                            }
                            onStateChangedListener.onClicked();
                        }
                    }
                    else {
                        VideoPreviewFragment.this.setPlaying(false);
                    }
                    return false;
                }
            });
            // Restores the window and position recorded by releasePlayer, but only when the last
            // timeline was static; C.TIME_UNSET means that window was not seekable, so the default
            // position is used instead.
            if (isTimelineStatic) {
                if (playerPosition == C.TIME_UNSET) {
                    player.seekToDefaultPosition(playerWindow);
                } else {
                    player.seekTo(playerWindow, playerPosition);
                }
            }
            playerNeedsSource = true;
        }
        if (playerNeedsSource) {
            // Always a single URI: the entity's chosen video URL when an entity is set, otherwise
            // the base url.
            uris = new Uri[] {Uri.parse(mediaEntity != null ? mediaEntity.getSutableVideoUrl() : url)};
            // When reading this URI needs storage permission, the request is made and setup stops
            // with playerNeedsSource still true, so a later call prepares it.
            if (Util.maybeRequestReadExternalStoragePermission(getActivity(), uris)) {
                return;
            }
            MediaSource[] mediaSources = new MediaSource[uris.length];
            for (int i = 0; i < uris.length; i++) {
                mediaSources[i] = buildMediaSource(uris[i], null);
            }
            // One URI uses its source directly; concatenation applies only when there are several.
            MediaSource mediaSource = mediaSources.length == 1 ? mediaSources[0]
                    : new ConcatenatingMediaSource(mediaSources);
            // Position and state are reset unless the timeline was static, which keeps the seek
            // made above.
            player.prepare(mediaSource, !isTimelineStatic, !isTimelineStatic);
            if (getOnStateChangedListener() != null) {
                OnStateChangedListener listener = getOnStateChangedListener();
                // Unlike the preview notification, this one passes the actual video URL.
                listener.onPreviewLoadFinished(this, uris[0].toString());
            }
            playerNeedsSource = false;
        }
    }

    /**
     * Records the current window and, when the timeline is non-empty and that window is seekable,
     * the position; otherwise the position becomes C.TIME_UNSET. It reads into the window field,
     * which loadMedia creates before calling this.
     */
    private void releasePlayer() {
        if (player != null) {
            playerWindow = player.getCurrentWindowIndex();
            playerPosition = C.TIME_UNSET;
            Timeline timeline = player.getCurrentTimeline();
            if (!timeline.isEmpty() && timeline.getWindow(playerWindow, window).isSeekable) {
                playerPosition = player.getCurrentPosition();
            }
            player.release();
            player = null;
            trackSelector = null;
            eventLogger = null;
        }
    }

    /**
     * Set when a new player is created and after a playback error, and cleared once a source has
     * been prepared.
     */
    private boolean playerNeedsSource;
    private Uri[] uris;
    /**
     * Reusable scratch object filled by Timeline.getWindow; created in loadMedia and shared with
     * onTimelineChanged.
     */
    private Timeline.Window window;
    /**
     * Position within the window saved by releasePlayer, or C.TIME_UNSET when it was not seekable.
     */
    private long playerPosition;
    private int playerWindow;
    /**
     * Set by onTimelineChanged and reset to false at the start of each loadMedia.
     */
    private boolean isTimelineStatic;

    /**
     * Pauses and shows the play button, then rewinds when the position has reached the duration.
     * For example, a playback that ended at 12000 of 12000 ms seeks to 0 so the next play starts
     * over. With an unknown duration, getDuration returns C.TIME_UNSET, a large negative value, so
     * the check passes as well.
     */
    private void showControls() {
        setPlaying(false);
        videoView.getPlayer().setPlayWhenReady(false);

        if(player.getCurrentPosition() >= player.getDuration()){
            player.seekTo(0);
        }
    }

    private Button videoBtn;

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Order matters here: the window scratch object must exist before releasePlayer reads into it,
     * and the data source factory before initializePlayer builds the media source.
     */
    @Override
    protected void loadMedia() {
        window = new Timeline.Window();
        isTimelineStatic = false;
        mediaDataSourceFactory = buildDataSourceFactory(true);
        mainHandler = new Handler();
        releasePlayer();
        hideProgressBar();
        // load preview
        if(!mAutoPlay) {
            videoBtn.setVisibility(View.VISIBLE);
            videoPreview.setVisibility(View.VISIBLE);
        }else{
            videoBtn.setVisibility(View.GONE);
            videoPreview.setVisibility(View.GONE);
        }
        if(!mAutoPlay) {
            loadVieoPreview(mediaEntity);
        }
        initializePlayer();
        // position is 0 on first load, or the value restored in onCreateView; the player exists
        // here even when initializePlayer stopped for a permission request.
        if(mAutoPlay) {
            player.seekTo(position);
            player.setPlayWhenReady(true);
        }
        else {
            player.seekTo(position);
            player.setPlayWhenReady(false);
        }
        videoBtn.setOnClickListener(this);
        videoView.requestFocus();
    }
    public void setCookies(HashMap<String, String> cookies) {
        this.cookies = cookies;
    }

    /**
     * Stores the position so onResume or a later loadMedia can seek back to it, pauses, and lets
     * the screen turn off again.
     */
    @Override
    public void onPause() {
        if (player != null) {
            position = player.getCurrentPosition();
            player.setPlayWhenReady(false);
        }
        if(appWindow!=null) {
            appWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onPause();
    }

    /**
     * Playback position in milliseconds, restored from saved state, updated in onPause and used by
     * loadMedia and onResume.
     */
    private long position = 0;

    @Override
    public void onResume() {
        super.onResume();
        // The keep-screen-on flag is only set when the fragment's context is an Activity.
        if (getContext() instanceof Activity) {
            appWindow = ((Activity) getContext()).getWindow();
            appWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (player != null) {
            // A zero position is treated as not started yet, so playback stays paused. Any other
            // value resumes playing from that point unless the play button is showing.
            if (position != 0 && videoBtn.getVisibility() != View.VISIBLE) {
                player.setPlayWhenReady(true);
            }
            player.seekTo(position);

        }

    }

    /**
     * Saves the position under the same key onCreateView reads; without a player nothing is saved,
     * so a recreated fragment starts at 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (player != null) {
            outState.putLong("position", player.getCurrentPosition());
        }
    }

    private boolean readyToPlay = false;

    /**
     * Hides the button while playing and shows it when paused; the preview image is only ever
     * hidden here, so after the first play a pause shows the button over the video rather than
     * over the preview.
     */
    void setPlaying(boolean isPlaying) {
        videoBtn.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (isPlaying) {
            videoPreview.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (player != null) {
            player.setPlayWhenReady(isPlaying);
        }
    }

    /**
     * Picks the URL the same way initializePlayer does.
     */
    @Override
    public String getUrl() {
        Uri uri = Uri.parse(mediaEntity != null ? mediaEntity.getSutableVideoUrl() : url);
        return uri != null ? uri.toString() : null;

    }

    /**
     * Only the play button is handled; it starts playback and hides the preview.
     */
    @Override
    public void onClick(View view) {
        if (view == videoBtn) {
            ignorePause = true;
            setPlaying(true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Restores the position written by onSaveInstanceState, defaulting to 0.
        if (savedInstanceState != null) {
            position = savedInstanceState.getLong("position", 0);
        }
        View root = inflater.inflate(R.layout.preview_video, null);
        videoBtn = root.findViewById(R.id.video_button);
        videoBtn.setOnClickListener(this);
        videoPreview = root.findViewById(R.id.videoPreview);
        videoView = root.findViewById(R.id.videoView);
        // Posted so that it runs after layout, when the root has a real height; both the video and
        // the preview are then stretched to that height. The casts require the parent layout to
        // give margin layout params.
        root.post(() -> {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) videoView.getLayoutParams();
            lp.height = root.getHeight();
            videoView.setLayoutParams(lp);
            lp = (ViewGroup.MarginLayoutParams) videoPreview.getLayoutParams();
            lp.height = root.getHeight();
            videoPreview.setLayoutParams(lp);
        });
        progressBar =  root.findViewById(R.id.progress);
        // In the transparent variant both backgrounds stay as the layout defines them.
        if (!transparentBG) {
            BaseThemeParameters params = ThemeHelper.getAdditionalThemeParameters();
            root.setBackgroundColor(params.getBackgroundColor());
            videoPreview.setBackgroundColor(params.getBackgroundColor());
        }

        return root;
    }

    /**
     * Releasing here stops the player from outliving its view and records the window and position
     * for the next initialization.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releasePlayer();
    }

    /**
     * Reaching the end pauses, rewinds and shows the play button.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == Player.STATE_ENDED) {
            showControls();
        }
        updateButtonVisibilities();
    }

    /**
     * Static means a non-empty timeline whose last window is not dynamic, as for a single finished
     * file; a live stream's dynamic window makes it false.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        isTimelineStatic = !timeline.isEmpty()
                && !timeline.getWindow(timeline.getWindowCount() - 1, window).isDynamic;
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        updateButtonVisibilities();
        // The mapped info is null until tracks have been mapped; each unsupported video or audio
        // track type shows its own toast.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
            if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                    == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                showToast(R.string.error_unsupported_video);
            }
            if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                    == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                showToast(R.string.error_unsupported_audio);
            }
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        String errorString = null;
        if (e instanceof ExoPlaybackException) {
            ExoPlaybackException playbackException = (ExoPlaybackException) e;
            Throwable cause = playbackException.getCause();
            // Only decoder initialization failures produce a message; every other error still
            // resets the source and shows the controls without a toast.
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                // Special case for decoder initialization failures.
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecRenderer.DecoderInitializationException) cause;
                // A null codecInfo means no decoder was chosen: the decoder query failed, a secure
                // decoder was needed, or none exists for the mime type; otherwise the named
                // decoder failed to start.
                if (decoderInitializationException.codecInfo == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        errorString = getString(R.string.error_querying_decoders);
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString =
                                getString(
                                        R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                    } else {
                        errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                    }
                } else {
                    errorString =
                            getString(
                                    R.string.error_instantiating_decoder,
                                    decoderInitializationException.codecInfo.name);
                }
            }
        }
        if (errorString != null) {
            showToast(errorString);
        }
        // Makes the next initializePlayer call prepare the source again while keeping the existing
        // player.
        playerNeedsSource = true;
        updateButtonVisibilities();
        showControls();
    }

    private void updateButtonVisibilities() {
    }

    private void setTransparentBG(boolean transparentBG) {
        this.transparentBG = transparentBG;
    }

    public void setAutoPlay(boolean mAutoPlay) {
        this.mAutoPlay = mAutoPlay;
    }

    public void setImageFetcher(ImageFetcher imageFetcher) {
        this.imageFetcher = imageFetcher;
    }
}
