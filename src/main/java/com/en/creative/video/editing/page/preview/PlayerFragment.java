/*
 * Plays one video or shows one image, taken from a path and a media type in the fragment
 * arguments. onViewCreated reads the arguments, binds views and wires the listeners in initViews,
 * then loads either through VideoView callbacks or through Glide into a subsampling image view.
 * Once a video is prepared it starts at once. progressUpdater then reposts itself every 100 ms
 * while playing to update the seek bar, position text, buffer level and play/pause icon. Layering
 * uses bringToFront: the loading bar goes on top while waiting, and the video and controls come
 * back up once frames render.
 */
package com.en.creative.video.editing.page.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import androidx.constraintlayout.widget.ConstraintSet;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import app.core.TimeFormat;
import app.core.TimeFormatter;
import app.image.Stopwatch;
import app.audio.recorder.StringUtils;
import app.audio.recorder.Toaster;
import app.ui.base.LoggingFragment;
import app.view.overlay.AutoHideController;
import d.e.a.logging.Logger2;

public class PlayerFragment extends LoggingFragment implements Logger2, TimeFormat {


    /**
     * Implemented by the host activity so a tap on the background can ask it to close the player.
     */
    public interface PreviewClickListener {
        void onClose();
    }

    /**
     * Set in onAttach only when the context implements the interface; otherwise it stays null and
     * background taps do nothing.
     */
    public PreviewClickListener host;

    public String sourcePath = "";
    /**
     * 0 selects video and 1 selects image, with image as the default. Any other value loads
     * nothing and leaves the controls hidden.
     */
    public int mediaType = 1;
    public boolean sourceFromWeb = false;
    /**
     * Width and height serve as both the Glide decode size and the container's dimension ratio.
     * With the zero defaults the ratio string is "0:0".
     */
    public int videoHeight = 0;
    public int videoWidth = 0;
    public ProgressBar loadingBar;
    public AutoHideController touchController;
    /**
     * While true, finished playback restarts from the completion listener. The error listener
     * clears it, so playback does not restart after an error.
     */
    public boolean autoReplay = true;
    public ViewSwitcher playPauseSwitcher;
    public SeekBar progressSeekBar;
    public TextView positionText;
    public View previewControlsView;
    public View previewContainer;
    public View playPauseView;
    public View touchTargetView;
    public SubsamplingScaleImageView imageView;
    public VideoView videoView;
    public ConstraintLayout ratioLayout;

    /**
     * Handed to AutoHideController when initViews builds it, so it must be set before the view is
     * created.
     */
    public boolean gestureEnabled = true;

    /**
     * Drives seeking from the seek bar. Programmatic progress updates from progressUpdater pass
     * through onProgressChanged too, but only user drags call seekTo.
     */
    public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        // Records whether playback was running when the drag began, so releasing the bar resumes
        // only a video that was playing.
        boolean wasPlayingBeforeSeek;
        public void onStopTrackingTouch(SeekBar seekBar) {
            touchController.show().scheduleAutoHide();
            if (wasPlayingBeforeSeek) {
                videoView.start();
                startProgressTracking();
            }
        }
        public void onStartTrackingTouch(SeekBar seekBar) {
            touchController.show();
            wasPlayingBeforeSeek = videoView.isPlaying();
            if (wasPlayingBeforeSeek) {
                videoView.pause();
            }
        }
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int duration = videoView.getDuration();
            // Maps bar progress to milliseconds. For example, a duration of 60000, progress 250
            // and a max of 1000 give 15000.
            int value = Math.round(duration * 1.0F * progress / seekBar.getMax());
            if (fromUser) {
                videoView.seekTo(value);
            }
            updatePositionText(value, duration);

            updateBufferProgress();
        }
    };
    public MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            logVerboseFormatted("X_X error : what = %s, extra = %s, mp = %s", what, extra, mediaPlayer);
            // Returning false leaves the error unhandled, so VideoView's default handling runs.
            // autoReplay is cleared first so any completion callback that follows does not restart
            // playback.
            autoReplay = false;
            videoView.bringToFront();
            previewControlsView.bringToFront();
            return false;
        }
    };
    public MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            logVerboseFormatted("onComplete %s", mediaPlayer);
            if (autoReplay) {
                mediaPlayer.start();
                startProgressTracking();
            }
        }
    };
    public MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            logVerboseFormatted("^_^ info : what = %s, extra = %s, mp = %s", what, extra, mediaPlayer);
            // Buffering raises the loading bar; the first rendered frame or the end of buffering
            // puts the video and its controls back on top.
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    loadingBar.bringToFront();
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    videoView.bringToFront();
                    previewControlsView.bringToFront();
                    break;
            }
            return false;
        }
    };
    public MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            logVerbose("onPrepared");
            // The play/pause switcher appears only once the media is prepared, and playback starts
            // immediately without waiting for the user.
            playPauseSwitcher.setVisibility(View.VISIBLE);
            mp.start();
            startProgressTracking();
        }
    };
    /**
     * Moves the seek bar to the current position on its own scale. For example, position 30000,
     * duration 120000 and a max of 100 give 25. The runnable reposts itself on positionText every
     * 100 ms only while playing, so the chain stops after a pause. The last pass then shows
     * switcher child 0.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int currentPosition = videoView.getCurrentPosition();
            int durationMs = videoView.getDuration();
            updatePositionText(currentPosition, durationMs);

            int progress = Math.round(progressSeekBar.getMax() * 1.0F * currentPosition / durationMs);
            progressSeekBar.setProgress(progress);

            boolean isStillPlaying = videoView.isPlaying();
            setPlayPauseShown(isStillPlaying);

            updateBufferProgress();

            if (isStillPlaying) {
                positionText.postDelayed(progressUpdater, 100L);
            }
        }
    };







    /**
     * Adopts the context as host only when it implements PreviewClickListener.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof PreviewClickListener) {
            host = (PreviewClickListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {


        return layoutInflater.inflate(R.layout.fragment_player, viewGroup, false);
    }

    /**
     * readArguments must run before initViews, because view visibility depends on mediaType.
     * initViews must run before loading, because both loaders use the bound views. The network
     * toast is only a warning, and loading goes ahead anyway.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readArguments();
        initViews();
        if (isVideoMedia()) {
            loadVideo();
        } else if (isImageMedia()) {
            loadImage();
        }

        if (sourceFromWeb) {
            if (!App.isNetworkAvailable()) {
                Toaster.show(getActivity(), R.string.network_not_available);
            }
        }


    }

    /**
     * Shows the controls and schedules their auto-hide, then switches to child 0 and posts the
     * updater. The updater's first pass moves the switcher to child 1 if the video is playing.
     */
    public final void startProgressTracking() {
        touchController.show().scheduleAutoHide();
        setPlayPauseShown(false);
        positionText.post(progressUpdater);
    }

    /**
     * Each key falls back to the field's current value when absent. With no bundle, the defaults
     * stay: image mode and an empty path. It always returns null.
     */
    public final String readArguments() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return null;
        }
        sourcePath = bundle.getString("sourcePath", sourcePath);
        videoHeight = bundle.getInt("videoHeight",videoHeight);
        videoWidth = bundle.getInt("videoWidth", videoWidth);
        mediaType = bundle.getInt("mediaType", mediaType);
        sourceFromWeb = bundle.getBoolean("sourceFromWeb", sourceFromWeb);
        return null;
    }

    public final boolean isImageMedia() {
        return mediaType == 1;
    }

    public final boolean isVideoMedia() {
        return mediaType == 0;
    }

    /**
     * An empty path returns before anything is shown. The bitmap is decoded at videoWidth by
     * videoHeight and then raised above the loading bar, and the stopwatch lap logs its size.
     */
    public final void loadImage() {
        if (TextUtils.isEmpty(sourcePath)) {
            return;
        }
        final SubsamplingScaleImageView image = imageView;
        loadingBar.bringToFront();
        image.setVisibility(View.VISIBLE);

        final Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();

        ((RequestBuilder) Glide.with(this).asBitmap().load(sourcePath)
                .override(videoWidth, videoHeight))
                .into(new SimpleTarget<Bitmap>() {

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {


                        stopwatch.lap("onResourceReady, bmp = %s x %s",
                                resource.getWidth(),
                                resource.getHeight()

                        );
                        logErrorFormatted("ready %s", sourcePath);
                        image.setImage(ImageSource.bitmap(resource));
                        image.setOrientation(SubsamplingScaleImageView.ORIENTATION_0);
                        image.bringToFront();
                    }


                });
    }

    /**
     * Only sets the path and listeners here; playback starts later in preparedListener. The
     * loading bar stays on top until the info listener raises the video.
     */
    public final void loadVideo() {

        loadingBar.bringToFront();
        videoView.setVideoPath(sourcePath);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnInfoListener(infoListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnErrorListener(errorListener);


    }

    /**
     * Builds a ratio string such as "1920:1080" from the stored size and applies it to
     * video_view_container through a cloned ConstraintSet.
     */
    public final void applyVideoRatio() {
        ConstraintSet set = new ConstraintSet();
          set.clone(ratioLayout);

        set.setDimensionRatio(R.id.video_view_container, videoWidth + ":" + videoHeight);

        set.applyTo(ratioLayout);
    }

    public final void initViews() {
        previewControlsView = findViewById2(R.id.previewMediaSimpleControl);
        playPauseSwitcher = (ViewSwitcher) findViewById2(R.id.screenMediaSimplePlayPause);
        progressSeekBar = (SeekBar) findViewById2(R.id.screenMediaSimpleSeekbar);
        positionText = (TextView) findViewById2(R.id.screenMediaSimplePosition);
        ratioLayout = (ConstraintLayout) findViewById2(R.id.video_view_ratio_layout);

        // touchTargetView is never assigned in this class, so unless a caller sets it before the
        // view is created the controller gets null targets.
        touchController = new AutoHideController(touchTargetView == null ? null : new View[]{touchTargetView}, previewControlsView, gestureEnabled);
        touchController.setForceAnimate(true);


        View.OnClickListener playPauseClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                    setPlayPauseShown(false);
                } else {
                    videoView.start();
                    startProgressTracking();
                }
            }
        };
        // Both switcher children share one toggle, so tapping either icon pauses a playing video
        // or starts a stopped one.
        playPauseSwitcher.getChildAt(0).setOnClickListener(playPauseClickListener);
        playPauseSwitcher.getChildAt(1).setOnClickListener(playPauseClickListener);
        progressSeekBar.setOnSeekBarChangeListener(seekBarListener);

        previewContainer = findViewById2(R.id.previewContainer);
        playPauseView = findViewById2(R.id.playPauseView);

        // Playback controls are hidden for images.
        previewControlsView.setVisibility(isVideoMedia() ? View.VISIBLE : View.GONE);


        // Placeholder text shown until the first position update replaces it.
        positionText.setText("--:--/--:--");

        loadingBar = (ProgressBar) findViewById2(R.id.previewLoading);
        imageView = (SubsamplingScaleImageView) findViewById2(R.id.previewImage);

        videoView = (VideoView) findViewById2(R.id.previewVideo);
       if(isImageMedia()) {
           imageView.setVisibility(View.VISIBLE);
           videoView.setVisibility(View.GONE);
           playPauseView.setVisibility(View.GONE);
       }else if(isVideoMedia()){
           imageView.setVisibility(View.GONE);
           videoView.setVisibility(View.VISIBLE);
           playPauseView.setVisibility(View.VISIBLE);
       }

        // Touching anywhere on the container shows the auto-hiding controls.
        previewContainer.setOnTouchListener(touchController.showTouchListener);
        // This local lookup shadows the playPauseView field and is null-checked before use.
        View playPauseView = findViewById2(R.id.playPauseView);
        if (playPauseView != null) {
            playPauseView.setOnClickListener(playPauseClickListener);
        }

        View previewBackground = findViewById2(R.id.previewBackground);
        if (previewBackground != null) {
            previewBackground.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (host != null) {
                        host.onClose();
                    }
                }
            });
        }

        applyVideoRatio();
    }

    /**
     * Child 1 is shown while playing and child 0 otherwise.
     */
    public final void setPlayPauseShown(boolean playing) {
        playPauseSwitcher.setDisplayedChild(playing ? 1 : 0);
    }

    /**
     * The buffer percentage is set as secondary progress without rescaling to the bar's max.
     */
    public final void setBufferProgress(int progress) {
        progressSeekBar.setSecondaryProgress(progress);
    }

    /**
     * Joins the position and duration, each formatted by StringUtils.formatTime, with a slash.
     */
    public final void updatePositionText(int position, int duration) {
        String posStr = StringUtils.formatTime(position);
        String durationStr = StringUtils.formatTime(duration);

        positionText.setText(posStr + "/" + durationStr);
    }

    public final void updateBufferProgress() {
        int percent = videoView.getBufferPercentage();
        setBufferProgress(percent);
    }

    /**
     * The TimeFormat methods below all delegate to TimeFormatter, passing this fragment.
     */
    @Override
    public String formatMinSec(long timeMs) {
        return TimeFormatter.formatMinSec(this, timeMs);
    }

    @Override
    public String formatHms(long timeMs) {
        return TimeFormatter.formatHms(this, timeMs);
    }

    @Override
    public String formatMillis(long timeMs) {
        return TimeFormatter.formatMillis(this, timeMs);
    }

    @Override
    public String formatMinSecTenth(long timeMs) {
        return TimeFormatter.formatMinSecTenth(this, timeMs);
    }

    @Override
    public int toSeconds(long timeMs) {
        return TimeFormatter.toSeconds(this, timeMs);
    }

}
