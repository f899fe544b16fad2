/*
 * Shows a preview screen for one of two sources: a single media item from a MediaHost activity, or
 * a whole Project from a MovieEditHost activity. onAttach records which host the activity is.
 * onViewCreated then checks the arguments with readArguments and binds one of three control
 * layouts. It builds the AutoHideController and the MovieController, then passes the source to
 * showMedia, which either shows a still image or loads the timeline into the player and starts
 * playback. The host tests in readArguments, bindViews, updateTimeText and setupPreviewClick each
 * pick a branch separately, so they must stay in step.
 */
package com.en.creative.video.editing.page.preview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.en.creative.video.editing.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import app.core.TimeFormat;
import app.core.TimeFormatter;
import app.music.MediaItemInfo;
import app.timeline.MediaClip;
import app.timeline.Project;
import app.timeline.TimelineUnit;
import app.ui.base.LoggingFragment;
import app.movie.controller.AspectRatio;
import app.movie.controller.MovieController;
import app.movie.controller.SeekBarProgress;
import ui.editor.playback.ProgressSeekListener;
import ui.editor.playback.SwitcherControl;
import app.view.overlay.AutoHideController;
import app.image.DisplayHelper;

public class PreviewFragment extends LoggingFragment implements TimeFormat {
    /**
     * Title-bar controls, used by bindViews for a MovieEditHost outside FULL_SCREEN_PLAYER mode;
     * the other id groups are hidden then.
     */
    public final int[] titleControlIds = new int[]{
            R.id.screenTitleBack,
            R.id.screenTitleSimpleControl,
            R.id.screenTitleSimplePlayPause,
            R.id.screenTitleSimplePosition,
            R.id.screenTitleSimpleDuration,
            R.id.screenTitleSimpleSeekbar
    };
    /**
     * Full-screen controls, chosen by bindViews when there is no MediaHost or the MediaHost
     * reports no media.
     */
    public final int[] screenControlIds = new int[]{
            R.id.screenBack,
            R.id.screenSimpleControl,
            R.id.screenSimplePlay,
            R.id.screenSimpleTimeText,
            R.id.screenSimpleSeekbar
    };
    /**
     * Share button, made visible only in the full-screen layout and only when shareEnabled is
     * true.
     */
    public final int[] shareControlIds = new int[]{
            R.id.screenShare
    };
    /**
     * Media controls, chosen by bindViews when a MediaHost reports that it has media.
     */
    public final int[] mediaControlIds = new int[]{
            R.id.screenMediaSimpleControl,
            R.id.screenMediaSimplePlayPause,
            R.id.screenMediaSimplePosition,
            R.id.screenMediaSimpleDuration,
            R.id.screenMediaSimpleSeekbar,
    };
    /**
     * When true, touches on the movie view go to the player and a click on it toggles the
     * controls; when false, touches on the control view show the controls. readArguments reads it
     * from the arguments for a MediaHost and forces it false for a MovieEditHost.
     */
    public boolean swipeToSeek = false;
    public boolean shareEnabled = false;
    public boolean showScreenTitle = true;
    public boolean showPlayControls = true;
    /**
     * Starts as VANISH. advanceScreenMode turns that into FULL_SCREEN at the end of setup, unless
     * readArguments has already set FULL_SCREEN_PLAYER, which is then kept.
     */
    public PreviewMode screenMode = PreviewMode.VANISH;
    public AutoHideController controlsManager;
    public SwitcherControl switcherControl;
    public MovieEditHost movieEditHost;
    /**
     * Set by detachFragment; the lifecycle overrides skip the player while it is true.
     */
    public boolean detached = false;
    /**
     * Filled by prepareSource from the media item or the project's content duration. showMedia
     * sets the seek bar maximum from it, and updateTimeText formats it as the total.
     */
    public long durationMs;
    public MediaItemInfo mediaItem;
    /**
     * The two image-loading flags come from the arguments and steer loadPreviewImage between the
     * plain ImageView, a Glide bitmap, and loading by URI.
     */
    public boolean useAndroidImageView;
    public boolean useGlideBitmap;
    public DisplayHelper contextProvider;
    public View previewContainer, backgroundView, controlView, shareView;
    public int anchorHeight;
    public MediaHost mediaHost;
    public View movieView;
    public SubsamplingScaleImageView scaleImageView;
    public ImageView imageView;
    /**
     * Starts as an empty Project, which applyMediaItem fills with one clip for a MediaHost; for a
     * MovieEditHost, prepareSource replaces it with the host's own project.
     */
    public Project timeline = new Project();
    public boolean hideControlsWhenIdle;
    public ViewSwitcher playPauseSwitcher;
    public ProgressSeekListener seekListener;
    public SeekBarProgress completionListener;
    public MovieController player;
    public View backButton;
    public TextView positionText;
    public TextView durationText;
    public SeekBar seekBar;
    public ScreenStateListener screenStateListener;
    /**
     * Default ratio; readArguments replaces it from the media item's size or the project's size.
     */
    public AspectRatio videoSize = AspectRatio.SIXTEEN_NINE;

    /**
     * Static accessors through which the anonymous listener classes below reach the fragment's
     * fields.
     */
    public static AutoHideController getControlsManager(PreviewFragment fragment) {
        return fragment.controlsManager;
    }

    public static MediaHost getMediaHost(PreviewFragment fragment) {
        return fragment.mediaHost;
    }

    public static SubsamplingScaleImageView getScaleImageView(PreviewFragment fragment) {
        return fragment.scaleImageView;
    }

    public static View getMovieView(PreviewFragment fragment) {
        return fragment.movieView;
    }

    public static MovieEditHost getMovieEditHost(PreviewFragment fragment) {
        return fragment.movieEditHost;
    }

    public static MediaItemInfo getMediaItem(PreviewFragment fragment) {
        return fragment.mediaItem;
    }

    public static void updateTimeTextFor(PreviewFragment fragment, long progress) {
        fragment.updateTimeText(progress);
    }

    public static SwitcherControl getSwitcherControl(PreviewFragment fragment) {
        return fragment.switcherControl;
    }

    /**
     * Passes a click on the zoomable image to the movie view, so whatever click listener the movie
     * view has also handles image taps.
     */
    private void clickMovieView(View view) {
        this.movieView.callOnClick();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Picks how to show a still image and returns whether it handled it. Both path and MIME type
     * must be non-empty, or it returns false. A BMP, or useGlideBitmap, loads through Glide as a
     * Bitmap into the zoomable view. Otherwise a GIF, or useAndroidImageView, loads into the plain
     * ImageView and the zoomable view is hidden. Example: image/gif with both flags off takes the
     * ImageView path; image/jpeg with both flags off returns false, and the caller then loads it
     * by URI.
     */
    public final boolean loadPreviewImage(String path, String mimeType) {
        if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(mimeType)) {
            if (!mimeType.contains("bmp") && !this.useGlideBitmap) {
                if (mimeType.contains("gif") || this.useAndroidImageView) {
                    this.scaleImageView.setVisibility(View.GONE);
                    this.imageView.setVisibility(View.VISIBLE);
                    Glide.with(this).load(path).placeholder(R.drawable.thumbnail_photo_default_n).into(this.imageView);
                    return true;
                }
            } else {
                // The zoomable view is filled and shown later, in onResourceReady, after this
                // method has already returned true.
                Glide.with(this).asBitmap().load(path).placeholder(R.drawable.thumbnail_photo_default_n).into(new SimpleTarget<Bitmap>() {
                    private void onImageClick(View v) {
                        PreviewFragment.getMovieView(PreviewFragment.this).callOnClick();
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // Orientation 0 is used for the decoded bitmap, while the URI path in
                        // updatePreviewImage applies the item's own rotation.
                        PreviewFragment.getScaleImageView(PreviewFragment.this).setOrientation(0);
                        PreviewFragment.getScaleImageView(PreviewFragment.this).setImage(ImageSource.bitmap(resource));
                        PreviewFragment.getScaleImageView(PreviewFragment.this).setVisibility(View.VISIBLE);
                        PreviewFragment.getScaleImageView(PreviewFragment.this).setOnClickListener(v -> onImageClick(v));
                    }
                });
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.detached = false;
        // Drops the host references taken in onAttach so the fragment keeps no link to the
        // activity after detaching.
        this.screenStateListener = null;
        this.mediaHost = null;
        this.movieEditHost = null;
    }

    /**
     * Rebuilds track 0 as one clip covering the whole item: the clip's in and out points are 0 and
     * the item's duration, and the timeline unit spans the same range. Clearing the track first
     * stops repeated calls from stacking clips.
     */
    public final void applyMediaItem(MediaItemInfo media) {
        this.timeline.clearTrack(0);
        long duration = media.getDuration();
        MediaClip mediaClip = new MediaClip(media.getFilePath());
        mediaClip.setInTimeUs(0L);
        mediaClip.setOutTimeUs(duration);
        mediaClip.setOriginalDurationUs(duration);
        mediaClip.setMimeType(media.getMimeType());
        mediaClip.setWidth(media.getWidth());
        mediaClip.setHeight(media.getHeight());
        mediaClip.setOrientation(media.getRotation());
        TimelineUnit timelineItem = new TimelineUnit();
        timelineItem.setClip(mediaClip);
        timelineItem.setBeginUs(0L);
        timelineItem.setEndUs(duration);
        this.timeline.addClip(0, 0, timelineItem);
    }

    /**
     * Wraps the play/pause ViewSwitcher in a SwitcherControl driven by the player's playback
     * callbacks and registers it as the player's main slot. It needs bindViews to have run and the
     * player to exist. For a MediaHost, a pause also hides the auto-hide controls.
     */
    public final void initPlayer() {
        this.switcherControl = new SwitcherControl(this.playPauseSwitcher, this.player.getPlaybackCallbacks(), 0, 1);
        MovieController movieController = this.player;
        SwitcherControl switcherControl = this.switcherControl;
        movieController.setMainSlot(switcherControl);
        if (hasMediaHost()) {
            switcherControl.setPlayerHost(new SwitcherControl.PauseListener() {
                @Override
                public void onPause() {
                    PreviewFragment.getControlsManager(PreviewFragment.this).hide();
                }
            });
        }
    }

    /**
     * Wires the back and share buttons of whichever layout bindViews chose; either may be null.
     * Back closes through the MediaHost if there is one, otherwise through the MovieEditHost.
     * Share hands the current media item to the MediaHost and does nothing unless both exist.
     */
    public final void setupButtons() {
        View view = this.backButton;
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PreviewFragment.getMediaHost(PreviewFragment.this) != null) {
                        PreviewFragment.getMediaHost(PreviewFragment.this).onClose();
                    } else if (PreviewFragment.getMovieEditHost(PreviewFragment.this) != null) {
                        PreviewFragment.getMovieEditHost(PreviewFragment.this).onClose();
                    }
                }
            });
        }
        View share = this.shareView;
        if (share != null) {
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PreviewFragment.getMediaHost(PreviewFragment.this) != null && PreviewFragment.getMediaItem(PreviewFragment.this) != null) {
                        PreviewFragment.getMediaHost(PreviewFragment.this).onMediaSelected(PreviewFragment.getMediaItem(PreviewFragment.this));
                    }
                }
            });
        }
        // Runs here because the seek listener is built with durationMs, which prepareSource in
        // showMedia has just set.
        setupSeekBar();
    }

    /**
     * For an image item, shows it and makes the controls animate by force; for any other item,
     * hides the zoomable view and turns forced animation off. Returns with nothing changed when
     * there is no media item, as in the MovieEditHost case, or when an image has an empty path.
     */
    public final void updatePreviewImage() {
        if (this.mediaItem == null) {
            return;
        }
        if (isImageSource()) {
            String path = this.mediaItem.getFilePath();
            if (TextUtils.isEmpty(path)) {
                return;
            }
            // When loadPreviewImage declines, for example a JPEG with both flags off, the zoomable
            // view loads the file by URI, applies the item's rotation and forwards clicks to the
            // movie view.
            if (!loadPreviewImage(path, this.mediaItem.getMimeType())) {
                this.scaleImageView.setImage(ImageSource.uri(path));
                this.scaleImageView.setOrientation(this.mediaItem.getRotation());
                this.scaleImageView.setVisibility(View.VISIBLE);
                this.scaleImageView.setOnClickListener(v -> clickMovieView(v));
            }
            this.controlsManager.setForceAnimate(true);
            return;
        }
        this.scaleImageView.setVisibility(View.GONE);
        this.controlsManager.setForceAnimate(false);
    }

    /**
     * Routes touch input. When overrideTouch is true, the given listener replaces the default
     * handlers. With swipeToSeek, the movie view gets either that listener or the player's own
     * touch handling, and its click toggles the controls only when not overridden. Without
     * swipeToSeek, touches on the control view show the controls. The container toggles the
     * controls unless overridden. setupPreviewClick calls it with false and null.
     */
    public final void setTouchListeners(boolean overrideTouch, View.OnTouchListener onTouchListener) {
        if (this.swipeToSeek) {
            if (overrideTouch) {
                this.movieView.setOnTouchListener(onTouchListener);
            } else {
                this.player.bindTouchListener(this.movieView);
            }
            this.movieView.setOnClickListener(overrideTouch ? null : this.controlsManager.toggleClickListener);
        } else {
            this.controlView.setOnTouchListener(overrideTouch ? null : this.controlsManager.showTouchListener);
        }
        this.previewContainer.setOnTouchListener(!overrideTouch ? this.controlsManager.toggleTouchListener : null);
    }

    /**
     * Binds one of three control layouts into the shared fields and hides the other groups. Fields
     * a layout lacks keep their old value, so durationText stays unset in the full-screen layout
     * and backButton and shareView in the media layout. Later code null-checks them, or, like
     * updateTimeText, takes the branch that matches the layout.
     */
    public final void bindViews() {
        this.previewContainer = findViewById2(R.id.previewContainer);
        this.movieView = findViewById2(R.id.previewMovieView);
        this.scaleImageView = (SubsamplingScaleImageView) findViewById2(R.id.previewImageViewScale);
        this.imageView = (ImageView) findViewById2(R.id.previewImageView);
        this.backgroundView = findViewById2(R.id.previewBackground);
        // Title layout: a project preview that is not in FULL_SCREEN_PLAYER mode.
        if (hasMovieEditHost() && !isFullScreenPlayer()) {
            this.controlView = findViewById2(R.id.screenTitleSimpleControl);
            this.backButton = findViewById2(R.id.screenTitleBack);
            this.playPauseSwitcher = (ViewSwitcher) findViewById2(R.id.screenTitleSimplePlayPause);
            this.positionText = (TextView) findViewById2(R.id.screenTitleSimplePosition);
            this.durationText = (TextView) findViewById2(R.id.screenTitleSimpleDuration);
            this.seekBar = (SeekBar) findViewById2(R.id.screenTitleSimpleSeekbar);
            setViewsVisible(this.titleControlIds, true);
            setViewsVisible(this.screenControlIds, false);
            setViewsVisible(this.mediaControlIds, false);
        } else if (!hasMediaHost() || !isMediaSourceReady()) {
            this.shareView = findViewById2(R.id.screenShare);
            this.controlView = findViewById2(R.id.screenSimpleControl);
            this.backButton = findViewById2(R.id.screenBack);
            this.playPauseSwitcher = (ViewSwitcher) findViewById2(R.id.screenSimplePlay);
            this.positionText = (TextView) findViewById2(R.id.screenSimpleTimeText);
            this.seekBar = (SeekBar) findViewById2(R.id.screenSimpleSeekbar);
            setViewsVisible(this.titleControlIds, false);
            setViewsVisible(this.screenControlIds, true);
            setViewsVisible(this.mediaControlIds, false);
            setViewsVisible(this.shareControlIds, this.shareEnabled);
        } else {
            this.controlView = findViewById2(R.id.screenMediaSimpleControl);
            this.playPauseSwitcher = (ViewSwitcher) findViewById2(R.id.screenMediaSimplePlayPause);
            this.positionText = (TextView) findViewById2(R.id.screenMediaSimplePosition);
            this.durationText = (TextView) findViewById2(R.id.screenMediaSimpleDuration);
            this.seekBar = (SeekBar) findViewById2(R.id.screenMediaSimpleSeekbar);
            setViewsVisible(this.titleControlIds, false);
            setViewsVisible(this.screenControlIds, false);
            setViewsVisible(this.mediaControlIds, true);
            // Colour 0 is fully transparent, so in the media layout whatever lies behind the
            // preview shows through.
            this.previewContainer.setBackgroundColor(0);
            this.scaleImageView.setBackgroundColor(0);
            this.imageView.setBackgroundColor(0);
        }
    }

    public final boolean isMediaSourceReady() {
        MediaHost mediaHost = this.mediaHost;
        if (mediaHost == null) {
            return false;
        }
        return mediaHost.hasMedia();
    }

    /**
     * The two single-text layouts show position and total joined with a slash in positionText. The
     * title layout has separate position and duration views. The test matches the one bindViews
     * uses to pick the title layout.
     */
    public final void updateTimeText(long progress) {
        if (!hasMovieEditHost() || isFullScreenPlayer()) {
            this.positionText.setText(formatMinSecTenth(progress) + "/" + formatMinSecTenth(this.durationMs));
            return;
        }
        this.positionText.setText(formatMinSecTenth(progress));
        this.durationText.setText(formatMinSecTenth(this.durationMs));
    }

    /**
     * Sets the source, shows any still image, wires the buttons, and then, for a non-image source,
     * loads the timeline into the player, resets the seek bar and time text, and clicks play to
     * start. It must run after initPlayer, because it uses switcherControl. If the zoomable view
     * is visible at this point, the method stops before the player gets the timeline.
     */
    public final void showMedia(MediaItemInfo media) {
        prepareSource(media);
        updatePreviewImage();
        setupButtons();
        if (this.scaleImageView.getVisibility() == View.VISIBLE) {
            return;
        }
        this.player.setMovie(this.timeline, 0L, Project.ExportScope.ALL);
        // The maximum is durationMs divided by 1000, so 90000 gives 90; integer division drops any
        // remainder, and 999 gives 0.
        this.seekBar.setMax((int) (this.durationMs / 1000L));
        this.seekBar.setProgress(0);
        updateTimeText(0L);
        this.switcherControl.getPlayButton().performClick();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The player is null when onViewCreated detached before creating it; every lifecycle override guards
        // on this flag.
        if (this.detached) {
            return;
        }
        this.player.attachMovieView();
    }

    public final boolean hasMediaHost() {
        return this.mediaHost != null;
    }

    public final boolean hasMovieEditHost() {
        return this.movieEditHost != null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.detached) {
            return;
        }
        // When the fragment comes back in either full-screen mode, the controls are shown again.
        this.player.recreatePlayer();
        if (this.screenMode == PreviewMode.FULL_SCREEN || isFullScreenPlayer()) {
            this.controlsManager.show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.detached) {
            return;
        }
        this.player.restoreAfterReload();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.detached) {
            return;
        }
        this.player.flushPending();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A non-null message means the arguments or the host cannot be used. The fragment removes
        // itself before any view, controller or player is set up.
        String msg = readArguments();
        if (msg != null) {
            Log.w("PreviewFragment", msg);
            detachFragment();
            return;
        }
        bindViews();
        // Only the back button, plus the share button when sharing is on, are given to the
        // controller as views it can hide.
        View[] hideableViews = this.shareEnabled ? new View[]{this.backButton, this.shareView} : new View[]{this.backButton};
        this.controlsManager = new AutoHideController(hideableViews, this.controlView, this.hideControlsWhenIdle);
        // The player is built on the movie view inside the activity's preview container, so setup
        // stops and detaches when that view is missing.
        if (getActivity().findViewById(R.id.previewContainer).findViewById(R.id.previewMovieView) == null) {
            detachFragment();
            return;
        }
        this.player = new MovieController(getActivity(), this.videoSize, R.id.previewContainer, R.id.previewMovieView);
        this.player.setCurrentTimeLabel((TextView) findViewById2(R.id.previewMovieSeekingValueView));
        // Order matters: initPlayer creates switcherControl, which showMedia clicks;
        // updateControls sets forced animation before updatePreviewImage inside showMedia changes
        // it per item type.
        initPlayer();
        updateControls();
        showMedia(this.mediaItem);
        advanceScreenMode();
        setupPreviewClick();
    }

    /**
     * Runs the player steps of onPause, onStop and onDestroy in one call. It does not check
     * detached, so the player must already exist.
     */
    public void releasePlayer() {
        this.player.attachMovieView();
        this.player.flushPending();
        this.player.clearActivity();
    }

    /**
     * Only VANISH moves on, to FULL_SCREEN with a pausePlayback call; every other mode, including
     * FULL_SCREEN_PLAYER, stays as it is.
     */
    public void advanceScreenMode() {
        switch (this.screenMode) {
            case VANISH: {
                this.screenMode = PreviewMode.FULL_SCREEN;
                pausePlayback();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MediaHost) {
            this.mediaHost = (MediaHost) activity;
        } else if (activity instanceof MovieEditHost) {
            this.movieEditHost = (MovieEditHost) activity;
        }
        if (activity instanceof ScreenStateListener) {
            this.screenStateListener = (ScreenStateListener) activity;
        }
    }

    public final void detachFragment() {
        // The flag is set first so later lifecycle callbacks skip the player, which is never
        // created when onViewCreated detaches early.
        this.detached = true;
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    @TargetApi(23)
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the attach context so that DisplayHelper users can resolve it later.
        this.contextProvider = new DisplayHelper() {
            @Override
            public Context resolveContext() {
                return context;
            }
        };
    }

    /**
     * Only for a MediaHost, tells the player to leave full-screen; a project preview is left
     * alone.
     */
    public final void pausePlayback() {
        if (hasMediaHost()) {
            this.player.setFullscreen(false);
        }
    }

    /**
     * Implemented by the activity for single-item preview. hasMedia picks between the full-screen
     * and media layouts, onClose is called by back and by a background click, and onMediaSelected
     * by share.
     */
    public interface MediaHost {

        void onClose();

        void onMediaSelected(MediaItemInfo mediaItem);

        boolean hasMedia();
    }

    /**
     * Implemented by the activity for project preview; a null getMovieEdit result makes
     * readArguments reject the preview.
     */
    public interface MovieEditHost {

        void onClose();

        Project getMovieEdit();
    }

    /**
     * notifyScreenState calls the method that matches each SlideState.
     */
    public interface ScreenStateListener {

        void onMatchScreen();

        void onPartlyShown();

        void onVanished();
    }

    public enum SlideState {
        MATCH_SCREEN,
        PARTLY_SHOWN,
        VANISHED
    }

    /**
     * Here the mode starts at VANISH and becomes FULL_SCREEN in advanceScreenMode, or
     * FULL_SCREEN_PLAYER in readArguments; FULL_SCREEN_PLAYER changes the layout, the time text
     * and the resume behaviour.
     */
    public enum PreviewMode {
        FULL_SCREEN,
        BACKING_TO_FULL_SCREEN,
        CORNERING,
        CORNER,
        VANISHING,
        VANISH,
        FULL_SCREEN_PLAYER
    }

    public final boolean isImageSource() {
        // mediaItem must be non-null here. updatePreviewImage checks that first, and
        // setupPreviewClick calls this only for a MediaHost, where readArguments already required
        // an item.
        return this.mediaItem.getMimeType() != null && this.mediaItem.getMimeType().startsWith("image/");
    }

    public final boolean isFullScreenPlayer() {
        return this.screenMode == PreviewMode.FULL_SCREEN_PLAYER;
    }

    public final void notifyScreenState(SlideState state) {
        // Without a listener, no state is reported.
        if (this.screenStateListener != null) {
            switch (state) {
                case MATCH_SCREEN:
                    this.screenStateListener.onMatchScreen();
                    return;
                case PARTLY_SHOWN:
                    this.screenStateListener.onPartlyShown();
                    return;
                case VANISHED:
                    this.screenStateListener.onVanished();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Reads the fragment arguments; returns a message describing why the preview
     * cannot be shown, or null when the source is valid.
     */
    public final String readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // Both image flags are read whenever arguments exist, for either host, and keep their
            // current value when a key is absent.
            this.useAndroidImageView = args.getBoolean("Use_Android_ImageView", this.useAndroidImageView);
            this.useGlideBitmap = args.getBoolean("Use_Glide_LoadAsBitmap", this.useGlideBitmap);
        }
        // The source type follows the host found in onAttach, with MediaHost checked first.
        if (hasSource()) {
            if (hasMediaHost()) {
                if (args != null) {
                    this.anchorHeight = args.getInt("Anchor_Height");
                    this.mediaItem = (MediaItemInfo) args.getParcelable("Preview_MediaItem");
                }
                // A MediaHost preview needs both arguments and a parcelable media item; without
                // either, the fragment is detached.
                if (args == null || this.mediaItem == null) {
                    return "Preview invalid Media Item, fragment will be detached.";
                }
                // Swiping to seek and hiding idle controls default to true when their keys are
                // absent.
                this.swipeToSeek = args.getBoolean("Swipe_To_Seek_When_In_Full_Screen", true);
                this.hideControlsWhenIdle = args.getBoolean("Hide_Controls_When_Idle", true);
                this.shareEnabled = args.getBoolean("Share_Video", this.shareEnabled);
                int w = this.mediaItem.getWidth();
                int h = this.mediaItem.getHeight();
                this.videoSize = (!this.mediaItem.isLandscape() || !this.mediaItem.isPortrait()) ? new AspectRatio(w, h) : new AspectRatio(h, w);
            } else if (hasMovieEditHost()) {
                if (!hasMovieEdit()) {
                    return "Preview invalid Movie Edit, fragment will be detached.";
                }
                // A project preview never swipes to seek. If the Full_Screen_Player key is
                // present, idle controls are hidden whatever its value; only a true value switches
                // the mode.
                this.swipeToSeek = false;
                if (args != null && args.containsKey("Full_Screen_Player")) {
                    if (args.getBoolean("Full_Screen_Player")) {
                        this.screenMode = PreviewMode.FULL_SCREEN_PLAYER;
                    }
                    this.hideControlsWhenIdle = true;
                } else {
                    this.hideControlsWhenIdle = false;
                }
                this.videoSize = this.movieEditHost.getMovieEdit().getSize();
            } else {
                return "Preview with unknown source type, fragment will be detached.";
            }
            return null;
        }
        // No host at all: the message says whether arguments were present, to help tell the two
        // failure cases apart.
        return (args == null ? "Null" : "Non null") + " of Arguments & no source, fragment will be detached.";
    }

    public final boolean hasSource() {
        return hasMediaHost() || hasMovieEditHost();
    }

    public final boolean hasMovieEdit() {
        return hasMovieEditHost() && this.movieEditHost.getMovieEdit() != null;
    }

    /**
     * Connects the seek bar and the player both ways. User drags go to the player's seek
     * controller through ProgressSeekListener and refresh the time text. Player progress drives
     * the seek bar through SeekBarProgress, whose onComplete clicks the play button. It needs
     * player, seekBar, switcherControl and durationMs to be set.
     */
    public final void setupSeekBar() {
        this.seekListener = new ProgressSeekListener(this.player.getSeekController(), this.durationMs) {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                super.onProgressChanged(seekBar, progress, fromUser);
                PreviewFragment.updateTimeTextFor(PreviewFragment.this, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                super.onStartTrackingTouch(seekBar);
                PreviewFragment.getControlsManager(PreviewFragment.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                super.onStopTrackingTouch(seekBar);
                // The controls are shown again when the drag ends.
                PreviewFragment.getControlsManager(PreviewFragment.this).show();
            }
        };
        this.seekBar.setOnSeekBarChangeListener(this.seekListener);
        this.completionListener = new SeekBarProgress(this.seekBar) {
            @Override
            public void onComplete() {
                // On completion the play button is clicked through the SwitcherControl built in
                // initPlayer.
                PreviewFragment.getSwitcherControl(PreviewFragment.this).getPlayButton().callOnClick();
            }
        };
        this.player.setMovieListener(this.completionListener);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preview, container, false);
    }

    @Override
    public final Context getContext() {
        // Returns the activity's application context rather than the activity, so anything built
        // from it lacks the activity theme; it fails when the fragment has no activity.
        return getActivity().getApplicationContext();
    }

    /**
     * For a MediaHost with a non-null item, stores the item and its duration and rebuilds the
     * timeline; a null item changes nothing. For a MovieEditHost, the host's project becomes the
     * timeline and its content duration the total. With no host, it only logs.
     */
    public final void prepareSource(MediaItemInfo mediaItem) {
        if (hasMediaHost()) {
            if (mediaItem != null) {
                this.durationMs = mediaItem.getDuration();
                this.mediaItem = mediaItem;
                applyMediaItem(mediaItem);
                return;
            }
            return;
        } else if (hasMovieEditHost()) {
            this.timeline = this.movieEditHost.getMovieEdit();
            this.durationMs = this.timeline.getContentDuration();
            return;
        } else {
            Log.w("PreviewFragment", "No source to prepare movie, nothing is done.");
            return;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.detached) {
            return;
        }
        this.player.clearActivity();
    }

    public final void setControlsVisible(boolean visible) {
        View[] views = {this.backButton, this.controlView, this.playPauseSwitcher, this.positionText, this.seekBar};
        for (View view : views) {
            if (view != null) {
                // 0 and 8 are the values of View.VISIBLE and View.GONE; null fields, which depend
                // on the layout bindViews chose, are skipped.
                view.setVisibility(visible ? 0 : 8);
            }
        }
    }

    @Override
    public String formatMillis(long ms) {
        return TimeFormatter.formatMillis(this, ms);
    }

    @Override
    public int toSeconds(long ms) {
        return TimeFormatter.toSeconds(this, ms);
    }

    @Override
    public String formatMinSec(long ms) {
        return TimeFormatter.formatMinSec(this, ms);
    }

    @Override
    public String formatMinSecTenth(long ms) {
        return TimeFormatter.formatMinSecTenth(this, ms);
    }

    @Override
    public String formatHms(long ms) {
        return TimeFormatter.formatHms(this, ms);
    }

    public final void updateControls() {
        // Forced animation starts on for a MediaHost; updatePreviewImage then sets it per item
        // type.
        this.controlsManager.setForceAnimate(hasMediaHost());
    }

    /**
     * For a MediaHost, a background click closes the preview and the playback controls show only
     * for non-image items. Otherwise all controls show and the listener is told the preview fills
     * the screen. Both paths then install the default touch routing and show the controls.
     */
    public final void setupPreviewClick() {
        if (hasMediaHost()) {
            if (this.backgroundView != null) {
                this.backgroundView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PreviewFragment.getMediaHost(PreviewFragment.this) != null) {
                            PreviewFragment.getMediaHost(PreviewFragment.this).onClose();
                        }
                    }
                });
            }
            setControlsVisible(!isImageSource());
        } else {
            setControlsVisible(true);
            notifyScreenState(SlideState.MATCH_SCREEN);
        }
        setTouchListeners(false, null);
        this.controlsManager.show();
    }
}
