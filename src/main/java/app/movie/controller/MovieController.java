/*
 * Runs a video preview. It owns a VideoPlayer drawn into a MovieView's TextureView, keeps the
 * position and duration in atomic fields, and passes play, pause and seek requests from switcher
 * controls, timeline gestures and timer tasks to that player. internalSurfaceListener builds a new
 * player each time the surface becomes available and releases it when the surface is destroyed.
 * Pause and resume requests that arrive before both the player and the surface exist are kept in
 * pendingPause and pendingResume and replayed later. One Timer thread runs ProgressTask, which
 * polls the player and posts progress to the UI thread, and SeekTask, which spaces out seeks while
 * the user drags. Layout code fits the container to the aspect ratio, animates a bottom margin,
 * rotates the view for fullscreen and shows snap guides for the zoom overlay.
 */
package app.movie.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.MovieView;

import app.zoom.ZoomTouchListener;
import app.zoom.ZoomView;
import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;
import app.image.ActivityUtils;
import app.image.BitmapProcessor;
import app.image.LayoutUtils;
import app.image.Size;
import app.timeline2.Movie;
import video.pipeline.VideoPlayer;
import app.frames.FrameCache;
import app.timeline.Project;
import app.analytics2.Analytics;
import ui.editor.playback.ActiveStateListener;
import ui.editor.playback.FadingLabel;
import ui.editor.playback.PlayPauseControl;
import ui.editor.playback.PlayerControls;
import ui.editor.playback.SliderHost;
import ui.editor.playback.SwitcherControl;
import ui.editor.playback.TimeSpan;
import ui.editor.playback.TimelineController;
import ui.editor.playback.TimelineScrollListener;
import ui.editor.playback.TimelineView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class MovieController {
    /**
     * Each call is passed to Logs with this logger as the owner, so every line comes out under the
     * tag "MovieController".
     */
    public static final Logger2 logger = new Logger2() {
        @Override
        public String formatTime(String format, long time) {
            return Logs.formatTime(this, format, time);
        }

        @Override
        public void logInfo(String message) {
            Logs.logInfo(this, message);
        }

        @Override
        public void logErrorFormatted(String format, Object... args) {
            Logs.logErrorFormatted(this, format, args);
        }

        @Override
        public void logError(String message) {
            Logs.logError(this, message);
        }

        @Override
        public String getTag() {
            return "MovieController";
        }

        @Override
        public void logVerbose(String message) {
            Logs.logVerbose(this, message);
        }

        @Override
        public void logWarnThrowable(String message, Throwable error) {
            Logs.logWarnThrowable(this, message, error);
        }

        @Override
        public void logInfoFormatted(String format, Object... args) {
            Logs.logInfoFormatted(this, format, args);
        }

        @Override
        public String format2(String format, Object... args) {
            return Logs.format3(this, format, args);
        }

        @Override
        public void logVerboseFormatted(String format, Object... args) {
            Logs.logVerboseFormatted(this, format, args);
        }

        @Override
        public void logWarn(String message) {
            Logs.logWarn(this, message);
        }

        @Override
        public void logWarnFormatted(String format, Object... args) {
            Logs.logWarnFormatted(this, format, args);
        }

        @Override
        public void logErrorThrowable(String message, Throwable error) {
            Logs.logErrorThrowable(this, message, error);
        }

        @Override
        public String formatDate(String format, Date date) {
            return Logs.formatDate(this, format, date);
        }
    };

    /**
     * A weak reference does not keep the activity reachable. After clearActivity, get() returns
     * null, and isActivityInvalid passes that value to ActivityUtils.isFinishing.
     */
    public final WeakReference<Activity> activityRef;
    /**
     * Built with layoutCallback as its host. While hasOverlay is set, containerTouchRouter sends
     * every container touch here instead of to containerTouchListener.
     */
    public final TimelineView overlayManager;
    public final View rootView;
    public final MovieView movieView;
    public final ViewGroup container;

    /**
     * The first onPlaybackComplete reads this flag, seeks to 0 and clears it, so later completions
     * do nothing.
     */
    public boolean needsInitialSeek = true;
    /**
     * Set by beginSeek when playback was running. onSeekComplete then restarts playback, or keeps
     * it paused at the range end, and clears the flag.
     */
    public boolean resumeAfterSeek;

    public FrameCache.FrameListener frameListener;
    public TextureView.SurfaceTextureListener surfaceListener;

    /**
     * Holds the last position given to applySeekPosition, or -1 while no seek is under way.
     * onUserSeek compares new positions with it to spot a jump of 300000 ms or more.
     */
    public long lastSeekMillis = -1L;
    public PlaybackCallback movieListener;

    /**
     * bindViews hides each view with one of these IDs that exists under rootView.
     */
    public final int[] debugViewIds = {R.id.Debug_R90_LT,R.id.Debug_R90_RT,R.id.Debug_R90_LV,R.id.Debug_R90_Rotate, R.id.Debug_R90_RV,R.id.Debug_R90_LB,R.id.Debug_R90_LB_MV,R.id.Debug_R90_BH,R.id.Debug_R90_RB_MV,R.id.Debug_R90_RB,};

    /**
     * Guide views are supplied through setters. Each snap callback in layoutCallback does nothing
     * while either view of its pair is null. marginBottomView is the spacer whose height
     * resizeMovieContainer animates and setFullscreen zeroes.
     */
    public View marginBottomView,
            topLeftView,
            topRightView,
            leftView,
            rightView,
            bottomLeftView,
            bottomRightView;

    /**
     * True from onSurfaceTextureAvailable until onSurfaceTextureDestroyed. Together with a
     * non-null player it gates each player call through hasPlayerAndSurface.
     */
    public final AtomicBoolean surfaceReady = new AtomicBoolean(false);

    /**
     * The last known position. Seeks, stopPlayback and onBuffering write it on the calling thread,
     * and ProgressTask writes it on the timer thread, which is why it is atomic.
     */
    public final AtomicLong positionMillis = new AtomicLong(0);
    public final AtomicLong durationMillis = new AtomicLong(0);
    public ActiveStateListener overlayListener;

    /**
     * An optional playback range. While active, resolveStartMillis and resolveEndMillis return
     * start and end, and ProgressTask stops at end. While inactive, the range is 0 to the
     * duration.
     */
    public final TimeSpan progressState = new TimeSpan();
    /**
     * Guards creating, releasing and polling the player, so the UI thread and the Timer thread do
     * not use it at the same time.
     */
    public final Object lock = new Object();

    public AspectRatio displayConfig;
    public final TimelineScrollListener playbackState;
    public PanelController controlListener;
    public TimerTask progressTask;
    public SeekTask seekTask;
    public SeekListener resizeListener;

    /**
     * setOverlayInfo sets hasOverlay when it receives a callback. overlayEnabled copies that
     * callback's zoom flag, and movieView is made invisible while overlayEnabled is set.
     */
    public boolean hasOverlay = false;
    public boolean overlayEnabled = false;

    // True while playback is not running; cleared once the player has been started.
    public boolean stopped = true;
    /**
     * Holds the state to restore once the player is ready. startPlaybackInternal clears it;
     * stopPlayback and a loadMovieAt without a ready player set it. resumePlaybackIfReady starts
     * playback only when it is false.
     */
    public volatile boolean paused = true;
    // Requests that arrived before the player and its surface were ready.
    public volatile boolean pendingPause = false;
    public volatile boolean pendingResume = false;

    /**
     * The last size reported by the TextureView. When the resize animation ends,
     * resizeMovieContainer applies this size to the player.
     */
    public int surfaceWidth = 0;
    public int surfaceHeight = 0;
    public VideoPlayer player;
    public Timer timer;

    public Project movie;
    public Movie movieData;

    /**
     * mainSlot is the control refreshed when playback state changes. After bindSecondarySlot, both
     * fields refer to the same object.
     */
    public SwitcherControl mainSlot;
    public SwitcherControl secondarySlot;
    public FadingLabel totalTimeLabel;
    public FadingLabel currentTimeLabel;

    /**
     * The latest thumbnail request. onBitmapLoaded reads its rotation and precise flag when a
     * bitmap arrives, not when the frame was requested.
     */
    public ThumbnailRequest currentRequest;

    public CheckBox rotateCheckBox;
    public ImageView thumbnailView;
    public View.OnTouchListener rootTouchListener;
    public View.OnTouchListener containerTouchListener;
    public View.OnTouchListener movieTouchListener;

    public FadingLabel getCurrentTimeLabelView() { return currentTimeLabel; }

    /**
     * Activates the range. resolveStartMillis and resolveEndMillis return these two values until
     * resetProgressState deactivates it.
     */
    public void setProgressRange(long startMillis, long endMillis) {
        progressState.active = true;
        progressState.start = startMillis;
        progressState.end = endMillis;
    }

    /**
     * The switcher is hidden only while the secondary control reports itself enabled.
     */
    public void hideSecondarySlot() {
        if (secondarySlot.isEnabled()) {
            secondarySlot.getSwitcher().setVisibility(View.GONE);
        }
    }

    public void setTopLeftView(View topLeftView) {
        this.topLeftView = topLeftView;
    }

    /**
     * Releases any current player, then builds a new one unless the activity is finishing. The
     * portrait flag is read only here, so a new aspect ratio reaches the player only when it is
     * next recreated.
     */
    public final void recreatePlayer() {
        releasePlayer();
        if (isActivityInvalid()) return;
        boolean portrait = isPortraitAspect();
        // The player is assigned and its listener set inside the lock. ProgressTask polls under
        // the same lock, so it cannot see the new player before the listener is attached.
        synchronized (lock) {
            player = new VideoPlayer(portrait);
            player.setListener(playerListener);
        }
    }

    public void setTopRightView(View topRightView) {
        this.topRightView = topRightView;
    }

    public final boolean isActivityInvalid() {
        return ActivityUtils.isFinishing(activityRef.get());
    }

    public void setSurfaceListener(TextureView.SurfaceTextureListener listener) {
        surfaceListener = listener;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * rootView, container and movieView each already carry a forwarding OnTouchListener set in the
     * constructor. For those three views the gesture listener goes into the forwarder's slot;
     * setting it on the view directly would replace the forwarder, and for the container would
     * bypass the overlay routing.
     */
    public void bindTouchListener(View view) {
        if (view == movieView) {
            setMovieTouchListener(gestureTouchListener);
        } else if (view == container) {
            setContainerTouchListener(gestureTouchListener);
        } else if (view == rootView) {
            setRootTouchListener(gestureTouchListener);
        } else {
            view.setOnTouchListener(gestureTouchListener);
        }
    }

    public boolean isRunning() {
        return !isStopped();
    }

    /**
     * Refits the container only when the root's size changes. A layout pass that moves the root
     * without resizing it does nothing: for example, 0..1080 becoming 100..1180 keeps width 1080.
     */
    public final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            Size newSize = new Size(right - left, bottom - top);
            Size oldSize = new Size(oldRight - oldLeft, oldBottom - oldTop);
            if (newSize.equals(oldSize)) return;
            fitContainerToSize(newSize);
        }
    };

    public boolean resizing = false;
    public int marginBottom = 0;

    /**
     * The forwarder reads the field at touch time, so setRootTouchListener can swap the handler
     * later. With no handler set, the touch is not consumed.
     */
    public final View.OnTouchListener rootForwardTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return rootTouchListener != null && rootTouchListener.onTouch(view, motionEvent);
        }
    };

    /**
     * While an overlay is present, the overlay TimelineView receives every container touch and
     * containerTouchListener is skipped. Without an overlay and without a listener, the touch is
     * not consumed.
     */
    public final View.OnTouchListener containerTouchRouter = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean handled;
            if (hasOverlay) {
                handled = overlayManager.onTouch(view, motionEvent);
            } else {
                if (containerTouchListener == null) return false;
                handled = containerTouchListener.onTouch(view, motionEvent);
            }
            return handled;
        }
    };

    public final View.OnTouchListener movieForwardTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return movieTouchListener != null && movieTouchListener.onTouch(view, motionEvent);
        }
    };

    /**
     * Sends each event to the timeline scroll listener and consumes it, so a view bound to it
     * passes no touches on to views beneath it.
     */
    public final View.OnTouchListener gestureTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            playbackState.onTouch(view, motionEvent);
            return true;
        }
    };

    /**
     * The video view is looked up inside the root view, and its parent must be a ViewGroup. A null
     * ratio falls back to AspectRatio.SIXTEEN_NINE.
     */
    public MovieController(Activity activity, AspectRatio ratio, int rootViewId, int videoViewId) {
        activityRef = new WeakReference<>(activity);
        displayConfig = ratio != null ? ratio : AspectRatio.SIXTEEN_NINE;

        rootView = activity.findViewById(rootViewId);
        rootView.addOnLayoutChangeListener(layoutChangeListener);
        rootView.setOnTouchListener(rootForwardTouchListener);

        movieView = rootView.findViewById(videoViewId);
        // No player exists yet. This listener creates one once the texture's surface becomes
        // available.
        movieView.getTextureView().setSurfaceTextureListener(internalSurfaceListener);
        movieView.setOnTouchListener(movieForwardTouchListener);
        movieView.setDisplayAspectRatio(displayConfig.getRatio());

        container = (ViewGroup) movieView.getParent();
        container.setOnTouchListener(containerTouchRouter);

        // Both slots start as plain SwitcherControls that share playbackCallbacks.
        // setSecondarySlot and setMainSlot replace them later.
        mainSlot = new SwitcherControl(playbackCallbacks);
        secondarySlot = new SwitcherControl(playbackCallbacks);
        playbackState = new TimelineScrollListener(playbackStateSource);
        overlayManager = new TimelineView(activity, layoutCallback);
        // A java.util.Timer runs its tasks on one background thread, so ProgressTask and SeekTask
        // run one after the other, never at the same time.
        timer = new Timer("MovieController_Timer");
        bindViews();
    }

    /**
     * Stores the rotate checkbox, then hides each debug view that is present, the checkbox
     * included. setDisplayConfig calls this again after it re-adds movieView.
     */
    public final void bindViews() {
        rotateCheckBox = rootView.findViewById(R.id.Debug_R90_Rotate);
        for (int id : debugViewIds) {
            View debugView = rootView.findViewById(id);
            if (debugView != null) {
                debugView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Drives the player's lifecycle from the TextureView and then passes each callback on to
     * surfaceListener. The inner surface field holds the Surface wrapped around the current
     * texture until that texture is destroyed.
     */
    public final TextureView.SurfaceTextureListener internalSurfaceListener = new TextureView.SurfaceTextureListener() {
        public Surface surface = null;
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            logger.logErrorFormatted("onSurfaceTexture.Available : %s x %s", width, height);
            // Set before recreatePlayer, so hasPlayerAndSurface is true as soon as the new player
            // exists.
            surfaceReady.set(true);
            recreatePlayer();
            // recreatePlayer builds no player while the activity is finishing. The method then
            // returns here, and surfaceListener is not told that the surface is available.
            if (player == null) return;
            surface = new Surface(surfaceTexture);
            player.setSurface(surfaceTexture, surface);
            surfaceWidth = width;
            surfaceHeight = height;
            player.setSize(width, height);

            // Gives a movie stored earlier by setMovie the surface's size. fitMovieToView keeps a
            // size when both sides are positive. The plan is rebuilt with scope ALL, whatever
            // scope setMovie received.
            if (movie != null) {
                movie.setOutputSize(width, height);
                fitMovieToView(movie);
                movieData = movie.buildPlan(Project.ExportScope.ALL);
            }
            // Loads the plan into the new player at the stored position, keeps the paused flag,
            // and replays a pending resume.
            resumePlaybackAtPosition();
            if (surfaceListener != null) {
                surfaceListener.onSurfaceTextureAvailable(surfaceTexture, width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            logger.logError("onSurfaceTexture.Destroyed");
            // Cleared first, so later hasPlayerAndSurface checks fail and the timer tasks stop
            // using the player.
            surfaceReady.set(false);
            if (surface != null) {
                surface.release();
                surface = null;
            }
            // With the surface gone, pauseWhenReady cannot reach the player and only sets
            // pendingPause again. What this call actually does here is release the player.
            flushPendingPlayer();
            if (surfaceListener != null) {
                surfaceListener.onSurfaceTextureDestroyed(surfaceTexture);
            }
            return false;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            logger.logWarnFormatted("onSurfaceTexture.SizeChanged : %s x %s", width, height);
            surfaceWidth = width;
            surfaceHeight = height;
            // While resizeMovieContainer animates, sizes are only recorded here. The animation's
            // last frame sends the final recorded size to the player once.
            if (player != null && !resizing) player.setSize(width, height);
            if (surfaceListener != null) {
                surfaceListener.onSurfaceTextureSizeChanged(surfaceTexture, width, height);
            }
        }

        @Override public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            if (surfaceListener != null) {
                surfaceListener.onSurfaceTextureUpdated(surfaceTexture);
            }
            logger.logWarn("onSurfaceTexture.Updated");
        }
    };

    public final boolean hasPlayerAndSurface() {
        return player != null && surfaceReady.get();
    }

    /**
     * False when no ratio is set. A square ratio does not count as landscape.
     */
    public final boolean isLandscapeDisplay() {
        return displayConfig != null && displayConfig.width > displayConfig.height;
    }

    public void setRightView(View rightView) {
        this.rightView = rightView;
    }

    public void setLeftView(View leftView) {
        this.leftView = leftView;
    }

    public void pausePlaybackNow() {
        stopPlayback();
    }

    public void setBottomRightView(View bottomRightView) {
        this.bottomRightView = bottomRightView;
    }

    public void setBottomLeftView(View bottomLeftView) {
        this.bottomLeftView = bottomLeftView;
    }

    public void startPlayback() {
        startPlaybackInternal();
    }

    public void pausePlayback() {
        pausePlaybackNow();
    }

    /**
     * Schedules at most one ProgressTask and leaves a running one in place. The task first runs
     * after 10 ms, then every 100 ms, until cancelProgressTimer clears the field.
     */
    public final synchronized void startProgressTimerLocked() {
        if (timer == null) return;
        if (progressTask != null) return;
        progressTask = new ProgressTask();
        timer.schedule(progressTask, 10, 100);
    }

    /**
     * With a ready player, playback stops, but paused is then set to whether it had already
     * stopped. For example, while playing (stopped false), stopPlayback sets paused to true and it
     * is reset to false, so resumePlaybackIfReady later restarts it. Without a ready player, only
     * pendingPause is recorded.
     */
    public final synchronized void pauseWhenReady() {
        if (hasPlayerAndSurface()) {
            boolean wasStopped = stopped;
            stopPlayback();
            paused = wasStopped;
            pendingPause = false;
        } else {
            pendingPause = true;
        }
    }

    /**
     * Replaces any seek task with a new one that first runs after 50 ms and then every 10 ms. See
     * SeekTask for how it spaces out seeks.
     */
    public final void startSeekTimer(boolean scrubbing) {
        cancelSeekTask();
        seekTask = new SeekTask(scrubbing);
        timer.schedule(seekTask, 50, 10);
    }

    /**
     * Applies a pending pause, then releases the player. Both this and pauseWhenReady synchronize
     * on this object.
     */
    public final synchronized void flushPendingPlayer() {
        if (pendingPause) {
            pauseWhenReady();
        }
        releasePlayer();
    }

    public void restartPlayback() {
        beginSeek(false);
    }

    public final void pausePlaybackInternal() {
        stopPlayback();
    }

    /**
     * Resets the jump reference used by onUserSeek and starts a new seek task. If playback is
     * running, it pauses and marks it to be resumed by onSeekComplete.
     */
    public void beginSeek(boolean scrubbing) {
        lastSeekMillis = -1L;
        startSeekTimer(scrubbing);
        if (isRunning()) {
            resumeAfterSeek = true;
            pausePlaybackInternal();
        }
    }

    /**
     * Disarming makes the next SeekTask tick skip its seek and only re-arm. So while updates
     * arrive faster than one per tick, no seek is sent; the newest target is sought one tick after
     * the updates slow down.
     */
    public final void updateSeekTarget(long positionMillis) {
        if (seekTask != null) {
            seekTask.setArmed(false);
            seekTask.setTarget(positionMillis);
        }
    }

    public final void pausePlaybackForSeek() {
        pausePlaybackInternal();
    }

    /**
     * Removes movieView and re-adds it at index 0, making it the container's first child.
     */
    public void bringMovieToFront() {
        container.removeView(movieView);
        container.addView(movieView, 0);
    }

    /**
     * Pauses, then hands the source to the player again at the position instead of seeking in
     * place. Without a ready player or a plan, only the stored position changes.
     */
    public final void seekToPosition(long positionMillis) {
        pausePlaybackForSeek();
        loadMovieAt(positionMillis);
    }

    /**
     * Any Throwable from prepareAt is caught and logged at verbose level, so the caller does not
     * see the failure.
     */
    public void resetMovieAt(long positionMillis) {
        VideoPlayer player = this.player;
        if (player == null) {
            logger.logVerbose("Cesar player is null when reset movie");
        } else {
            try {
                player.prepareAt(positionMillis);
            }
            catch (Throwable e)
            {
                logger.logVerboseFormatted("",e);
            }
        }

    }

    public final void seekToProgressPosition() {
        seekToPosition(resolveStartMillis());
    }

    /**
     * Drops the activity reference and releases the player. recreatePlayer checks the activity
     * through isActivityInvalid before it builds another player.
     */
    public void clearActivity() {
        activityRef.clear();
        releasePlayer();
    }

    /**
     * Synchronized on this, like startProgressTimerLocked. A ProgressTask run that begins after
     * the field is cleared returns at its first check.
     */
    public final synchronized void cancelProgressTimer() {
        if (progressTask != null) {
            progressTask.cancel();
        }
        progressTask = null;
    }

    /**
     * Runs under the lock, so ProgressTask cannot poll a player while it is being released. A
     * second call finds null and does nothing.
     */
    public final void releasePlayer() {
        synchronized (lock) {
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }

    /**
     * SeekTask.run compares itself with seekTask, so a task cancelled here that still gets one
     * more run returns at once.
     */
    public final void cancelSeekTask() {
        if (seekTask != null) {
            seekTask.cancel();
            seekTask = null;
        }
    }

    public TimelineController getSeekController() {
        return seekController;
    }

    /**
     * Clears the image so the old frame does not remain while the new one loads. The frame request
     * reports to frameCallback, takes the request's size and forces a refresh.
     */
    public final void showFrame(ThumbnailRequest request, long position) {
        thumbnailView.setImageDrawable(null);
        FrameCache.FrameRequest frameRequest = new FrameCache.FrameRequest(request.path, request.looping, request.index, request.times, frameCallback, true, position)
                .withSize(request.width, request.height)
                .withForceRefresh(true);
        FrameCache.requestFrames(frameRequest);
    }

    /**
     * For example, with range 2000 to 8000, committing 1500 does not seek because it is below the
     * start, while committing 9000 seeks there accurately. If a resume is pending and the position
     * is then 9000, which is at or past 8000, playback stays paused and the controls are hidden;
     * otherwise playback restarts.
     */
    public void onSeekComplete(long positionMillis) {
        lastSeekMillis = -1L;
        cancelSeekTask();
        long start = resolveStartMillis();
        long end = resolveEndMillis();
        if (positionMillis >= start) {
            seekTo(positionMillis, false);
        }
        if (resumeAfterSeek) {
            long current = getPositionMillis();
            if (current >= end) {
                pausePlayback();
                mainSlot.refresh();
                if (controlListener != null && isStopped()) {
                    controlListener.onHide();
                }
            } else {
                startPlayback();
            }
            resumeAfterSeek = false;
        }
    }

    /**
     * onFrameLoaded only forwards. onBitmapLoaded rotates or mirrors the bitmap on the calling
     * thread and changes the view on the UI thread.
     */
    public FrameCache.FrameListener frameCallback = new FrameCache.FrameListener() {
        @Override
        public void onFrameLoaded(int position, long time, Bitmap bitmap) {
            if (frameListener != null) {
                frameListener.onFrameLoaded(position, time, bitmap);
            }
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap) {
            if (MovieController.this.isActivityInvalid()) return;
            if (currentRequest != null) {
                // A rotation value ending in 2 also asks for a mirrored frame.
                boolean invertX = currentRequest.rotation % 10 == 2;
                // For example, 92 gives a mirrored frame rotated 90 degrees, 180 gives a plain 180
                // rotation, and 0 leaves the bitmap untouched. Java's % keeps the sign, so -88 %
                // 10 is -8 and a negative value never asks for mirroring.
                int rotateDegrees = currentRequest.rotation + (invertX ? -2 : 0);
                if (rotateDegrees != 0 || invertX) {
                    bitmap = new BitmapProcessor().rotateAndFlip(bitmap, rotateDegrees, invertX);
                }
            }
            final Bitmap finalBitmap = bitmap;
            App.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    thumbnailView.setImageDrawable(new BitmapDrawable(activityRef.get().getResources(), finalBitmap));
                    // A precise request makes the thumbnail take the container's layout width and
                    // height, the pixel size set by applySizeToContainer.
                    if (currentRequest != null && currentRequest.precise) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) thumbnailView.getLayoutParams();
                        ViewGroup.LayoutParams movieParams = container.getLayoutParams();
                        params.width = movieParams.width;
                        params.height = movieParams.height;
                        thumbnailView.setLayoutParams(params);
                    }
                    if (frameListener != null) {
                        frameListener.onBitmapLoaded(finalBitmap);
                    }
                }
            });
        }
    };

    public void refreshPlayer() {
        if (player != null) player.refresh();
    }

    /**
     * Pauses, or records a pending pause, before removing movieView. attachMovieView adds it back
     * at index 0 and resumes.
     */
    public void detachMovieView() {
        pauseWhenReady();
        if (movieView.getParent() == container) {
            container.removeView(movieView);
        }
    }

    /**
     * Stores duration and position, fills in a missing output size and builds the plan with the
     * given scope. With a player, the source is loaded and the state is marked stopped, but
     * playback is not started. Without one, onSurfaceTextureAvailable later rebuilds the plan with
     * scope ALL.
     */
    public void setMovie(Project project, long positionMillis, Project.ExportScope scope) {
        durationMillis.set(project.getContentDuration());
        this.positionMillis.set(positionMillis);
        fitMovieToView(project);
        this.movie = project;
        this.movieData = project.buildPlan(scope);
        if (player == null) {
            logger.logVerbose("Cesar player is null when reset movie");
        } else {
            player.setSource(movieData, positionMillis);
            resetPlaybackFlags();
        }
    }

    public void flushPending() {
        flushPendingPlayer();
    }

    /**
     * While inactive, resolveEndMillis does not read the stored end; it uses the current duration
     * instead.
     */
    public void resetProgressState() {
        progressState.active = false;
        progressState.start = 0L;
        progressState.end = getDurationMillis();
    }

    /**
     * Afterwards mainSlot and secondarySlot are the same object. Its switcher is made visible and
     * its touches go to the timeline scroll listener.
     */
    public void bindSecondarySlot() {
        mainSlot = secondarySlot;
        mainSlot.getSwitcher().setVisibility(View.VISIBLE);
        mainSlot.getSwitcher().setOnTouchListener(playbackState);
        mainSlot.refresh();
    }

    /**
     * Animates marginBottomView's height from its current layout height to bottom over 300 ms and
     * requests a layout on each frame. If the target equals the last one, the listener is told the
     * resize is complete (1, true, true) without animating. Without the view, the problem is
     * reported to Analytics and nothing else happens.
     */
    public void resizeMovieContainer(final int bottom) {

        if (marginBottomView == null) {
            Exception e =new Exception("movieMarginBottom is null when calling resizeMovieContainer");
            Analytics.logMessage(e.getMessage());
            Analytics.logException(e);
            return;
        }

        if(marginBottom==bottom){
            if(resizeListener!=null){
                resizeListener.onProgressChanged(1,true,true);
            }
            return;
        }

        // Set before the animation starts, so onSurfaceTextureSizeChanged stops resizing the
        // player until the final frame.
        resizing = true;
        marginBottom = bottom;
        final int start = marginBottomView.getLayoutParams().height;
        Animation animation = new Animation() {
            @Override
            public void applyTransformation(float interpolation, Transformation transformation) {
                if (resizeListener != null) {
                    resizeListener.onProgressChanged(interpolation, hasStarted(), hasEnded());
                }
                // On the final frame the flag is cleared and the player gets the last surface size
                // once, before the final height is set.
                if (interpolation == 1.f && resizing) {
                    resizing = false;
                    if (player != null) {
                        player.setSize(surfaceWidth, surfaceHeight);
                    }
                }
                // For example, start 0, bottom 200 and interpolation 0.5 give 0 + (int)(0.5 × 200)
                // = 100.
                int height = start + (int) (interpolation * (bottom - start));
                LayoutUtils.setHeight(marginBottomView, height);
                rootView.requestLayout();
            }
        };

        animation.setDuration(300);
        rootView.startAnimation(animation);
    }

    public final long resolveStartMillis() {
        return progressState.active ? progressState.start : 0L;
    }

    public void setContainerTouchListener(View.OnTouchListener listener) {
        containerTouchListener = listener;
    }

    public final long resolveEndMillis() {
        return progressState.active ? progressState.end : getDurationMillis();
    }

    public void setMovieTouchListener(View.OnTouchListener listener) {
        movieTouchListener = listener;
    }

    /**
     * Marks the state stopped and stops progress polling. It does not pause the player.
     */
    public final void resetPlaybackFlags() {
        stopped = true;
        cancelProgressTimer();
    }

    public final void fitContainerToSize(Size newSize) {
        if (displayConfig == null) displayConfig = AspectRatio.SIXTEEN_NINE;
        applySizeToContainer(newSize, displayConfig.width, displayConfig.height);
    }

    public PlayerControls getPlaybackCallbacks() {
        return playbackCallbacks;
    }

    /**
     * Size.fitRect fits the width-to-height ratio into containerSize, and the result is rounded to
     * whole pixels. If it returns 1080 × 607.5, the container becomes 1080 × 608, since Math.round
     * rounds .5 up.
     */
    public final void applySizeToContainer(Size containerSize, int width, int height) {
        RectF fitted = containerSize.fitRect(width, height);
        int w = Math.round(fitted.width());
        int h = Math.round(fitted.height());
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.width = w;
        params.height = h;
        container.setLayoutParams(params);
    }

    public void setMovieListener(PlaybackCallback listener) {
        movieListener = listener;
    }

    /**
     * Adds movieView only when it has no parent, placing it at index 0. The resume then starts
     * playback or records pendingResume.
     */
    public void attachMovieView() {
        if (movieView.getParent() == null) {
            container.addView(movieView, 0);
        }
        resumePlaybackIfReady();
    }

    public void restoreAfterReload() {
        resumePlaybackAtPosition();
    }

    /**
     * Does nothing without a thumbnail view. The request takes movieView's current size, which is
     * 0 before the first layout, and leaves precise false. adjustBy becomes the frame request's
     * position argument.
     */
    public void showThumbnail(String path, boolean looping, int index, long time, int rotation, long adjustBy) {
        if (thumbnailView == null) return;
        currentRequest = new ThumbnailRequest(path, looping, index, Collections.singletonList(time), movieView.getWidth(), movieView.getHeight());
        currentRequest.rotation = rotation;
        showFrame(currentRequest, adjustBy);
    }

    public long getPositionMillis() {
        return positionMillis.get();
    }

    public void seekTo(long positionMillis, boolean fast) {
        seekPlayer(positionMillis, fast, true);
    }

    /**
     * The position is stored even when the player is not ready, so resumePlaybackAtPosition loads
     * from it later. fast uses the player's plain seekTo; otherwise seekWithMode receives smooth.
     * seekTo(long, boolean) passes smooth as true.
     */
    public void seekPlayer(long positionMillis, boolean fast, boolean smooth) {
        this.positionMillis.set(positionMillis);
        if (!hasPlayerAndSurface()) return;
        if (fast) {
            player.seekTo(positionMillis);
        } else {
            player.seekWithMode(positionMillis, smooth);
        }
    }

    /**
     * Seeks to 0, not to the range start.
     */
    public final void seekToStartPosition() {
        seekTo(0, false);
    }

    public void setControlListener(PanelController listener) {
        controlListener = listener;
    }

    public void setOverlayListener(ActiveStateListener listener) {
        overlayListener = listener;
    }

    public void setResizeListener(SeekListener listener) {
        resizeListener = listener;
    }

    /**
     * Wraps the switcher in a PlayPauseControl with the given child IDs, then makes it mainSlot as
     * well.
     */
    public void setSecondarySlot(ViewSwitcher slot, int pauseId, int restartId) {
        secondarySlot = new PlayPauseControl(slot, playbackCallbacks, pauseId, restartId);
        bindSecondarySlot();
    }

    /**
     * The player's position is saved before pausing, so the next start resumes from it. Without a
     * ready player, only the flags and the screen-on setting change.
     */
    public final void stopPlayback() {
        movieView.setKeepScreenOn(false);
        if (hasPlayerAndSurface()) {
            positionMillis.set(player.getPosition());
            player.pause();
        }
        paused = true;
        resetPlaybackFlags();
    }

    /**
     * Only a different ratio triggers relayout. movieView is hidden while the new ratio is
     * applied, the container is refitted to the root's size, and the view is re-added at index 0.
     * The player keeps its portrait flag until it is recreated.
     */
    public void setDisplayConfig(AspectRatio ratio) {
        boolean ratioChanged = !displayConfig.matches(ratio);
        displayConfig = ratio;
        if (rootView == null) return;
        if (ratioChanged) {
            // The root's laid-out size: its layout params may hold 0 for a weighted height.
            Size size = new Size(rootView.getWidth(), rootView.getHeight());
            movieView.setVisibility(View.INVISIBLE);
            movieView.setDisplayAspectRatio(displayConfig.getRatio());
            fitContainerToSize(size);
            container.removeView(movieView);
            container.addView(movieView, 0);
            movieView.setVisibility(View.VISIBLE);
            bindViews();
        }
    }

    public final void startPlaybackInternal() {
        paused = false;
        if (!hasPlayerAndSurface()) return;
        movieView.setKeepScreenOn(true);
        long startMillis = resolveStartMillis();
        long stopMillis = resolveEndMillis();
        // Near the end of the range playback restarts from the range start after a short delay.
        boolean shouldRewind = getPositionMillis() >= stopMillis - 60_000L;
        long delayMillis = shouldRewind ? 100L : 0L;
        // For example, with end 120000 and position 70000, 70000 ≥ 60000, so playback seeks to the
        // range start and starts 100 ms later. At position 30000 it starts without rewinding.
        // paused is already cleared above, so even when no player is ready, a later
        // resumePlaybackIfReady starts playback.
        if (shouldRewind) {
            seekTo(startMillis, false);
        }
        // Handler() with no Looper binds to the calling thread's Looper, so this method must run
        // on a thread that has one, normally the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again because the surface may be destroyed during the delay.
                if (!hasPlayerAndSurface()) return;
                player.start();
                stopped = false;
                startProgressTimerLocked();
            }
        }, delayMillis);
    }

    /**
     * Landscape fullscreen makes the wrapper a screenHeight square, gives the root screenHeight ×
     * screenWidth, and rotates it 90 degrees around its center. Leaving fullscreen restores
     * MATCH_PARENT, the stored bottom margin and a zero transform.
     */
    public void setFullscreen(boolean full) {
        boolean landscape = isLandscapeDisplay();
        int screenWidth = App.getContextSource().getScreenWidth();
        int screenHeight = App.getContextSource().getScreenHeight();
        View wrapper = (View) rootView.getParent();
        if (full) {
            if (landscape) {
                wrapper.getLayoutParams().width = screenHeight;
                wrapper.getLayoutParams().height = screenHeight;
                // For example, a 1080 × 1920 screen gives diff 840 and halfDiff 420, so
                // translation X is -420. Translation Y is 420 - 840 = -420 with a margin view, or
                // 420 without one.
                int diff = screenHeight - screenWidth;
                int halfDiff = diff / 2;
                rootView.setTranslationX(-halfDiff);
                rootView.setTranslationY(halfDiff - (marginBottomView == null ? 0 : diff));
                rootView.setRotation(90);
            }
            rootView.getLayoutParams().width = landscape ? screenHeight : screenWidth;
            rootView.getLayoutParams().height = landscape ? screenWidth : screenHeight;
            if (marginBottomView != null) {
                marginBottomView.getLayoutParams().height = 0;
            }
        } else {
            wrapper.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            wrapper.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            rootView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            rootView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (marginBottomView != null) {
                marginBottomView.getLayoutParams().height = marginBottom;
            }
            rootView.setTranslationX(0);
            rootView.setTranslationY(0);
            rootView.setRotation(0);
        }
    }

    /**
     * Gives the timeline scroll listener the range start as its origin and the range end as its
     * duration. The current time label and seekController are read each time they are asked for.
     */
    public TimelineScrollListener.ScrollHost playbackStateSource = new TimelineScrollListener.ScrollHost() {
        @Override public PlaybackCallback getPlaybackCallback() { return movieListener; }

        @Override
        public long getCurrentPosition() {
            return getPositionMillis();
        }

        @Override
        public TimelineController getController() {
            return seekController;
        }

        @Override
        public long getDuration() {
            return resolveEndMillis();
        }

        @Override
        public FadingLabel getLabel() {
            return currentTimeLabel;
        }

        @Override
        public long getOriginPosition() {
            return resolveStartMillis();
        }
    };


    /**
     * Turns timeline gestures into calls on this controller. Starting a drag opens a seek task,
     * moves during it go to applySeekPosition or onUserSeek, and the commit ends it in
     * onSeekComplete.
     */
    public TimelineController seekController = new TimelineController() {
        @Override
        public void setScrubbing(boolean scrubbing) {
            beginSeek(scrubbing);
        }

        @Override
        public void seekTo(long positionMillis, boolean smooth) {
            applySeekPosition(positionMillis, smooth);
        }

        @Override
        public void commitSeek(long positionMillis) {
            onSeekComplete(positionMillis);
        }

        @Override
        public void beginScrub() {
            restartPlayback();
        }

        @Override
        public void previewSeek(long positionMillis) {
            onUserSeek(positionMillis);
        }

        /** Moves the player alone: no seek task, no label or listener updates. */
        @Override
        public void seekToSilently(long positionMillis, boolean smooth) {
            seekPlayer(positionMillis, true, smooth);
        }
    };

    /**
     * play and pause change playback, then tell controlListener to show or hide the controls.
     */
    public PlayPauseControl.ControlHost playbackCallbacks = new PlayPauseControl.ControlHost() {
        @Override
        public void play() {
            startPlayback();
            if (controlListener != null) {
                controlListener.onShow();
            }
        }

        /**
         * True while playback is stopped: the switchers (SwitcherControl, PlayPauseControl,
         * InstaFillPlayPauseSwitcherView) show their play view then, and the pause view while it
         * runs.
         */
        @Override
        public boolean isPlaying() {
            return MovieController.this.isStopped();
        }

        @Override public PlaybackCallback getPlayerState() { return movieListener; }

        @Override
        public void pause() {
            pausePlaybackInternal();
            if (controlListener != null) {
                controlListener.onHide();
            }
        }
    };

    /**
     * Called by the VideoPlayer. Several callbacks report to controlListener only while playback
     * is stopped.
     */
    public final VideoPlayer.Listener playerListener = new VideoPlayer.Listener() {
        @Override
        public void onError() {
        }

        // Reloads the source at the range start through seekToProgressPosition, refreshes the
        // control, then reports the start and the player's duration and a completion to
        // movieListener.
        @Override
        public void onPrepared() {
            seekToProgressPosition();
            mainSlot.refresh();
            if (controlListener != null && isStopped()) {
                controlListener.onHide();
            }

            if(movieListener!=null){
                movieListener.onProgress(resolveStartMillis(),player.getDuration());
            }


            if(movieListener!=null){
                movieListener.onComplete();
            }

        }

        @Override
        public void onBuffering() {
            // Takes a snapshot of the player's position into positionMillis, so a later resume or
            // reload continues from it.
            positionMillis.set(player.getPosition());
            if (movieListener != null) {
                movieListener.onSeek(player.getPosition(), player.getDuration());
            }
        }

        @Override
        public void onStarted() {
            if (controlListener != null && isStopped()) {
                controlListener.onStop();
            }
        }

        @Override
        public void onProgress(int duration) {
            if (movieListener != null) {
                movieListener.onSpeedChanged(duration);
            }
        }

        @Override
        public void onSeekComplete() {
            if (controlListener != null) {
                controlListener.onStart();
            }
        }

        // Only the first completion acts: it seeks to 0 through seekTo, which stores the position
        // even without a ready player.
        @Override
        public void onPlaybackComplete() {
            if (needsInitialSeek) {
                seekToStartPosition();
                needsInitialSeek = false;
            }
        }
    };

    /**
     * Host for the overlay TimelineView. It places the thumbnail, reports the container's size and
     * screen position, and shows or hides the snap guides.
     */
    public SliderHost layoutCallback = new SliderHost() {

        // Vibrates for 50 ms only when the guide is not yet visible, so a guide that stays shown
        // does not vibrate again.
        public final void vibrateIfHidden(View view) {
            if (view.getVisibility() == View.VISIBLE) return;
            if (isActivityInvalid()) return;
            Vibrator vibrator = (Vibrator) activityRef.get().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
        }

        @Override
        public void applyZoom(int leftMargin, int topMargin, int width, int height, float scale, float scaleY, RectF r) {
            Point offset = new Point(leftMargin, topMargin);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) thumbnailView.getLayoutParams();
            params.leftMargin = offset.x;
            params.topMargin = offset.y;
            params.width = width;
            params.height = height;
            thumbnailView.setLayoutParams(params);
        }

        @Override
        public int getWidth() {
            return container.getWidth();
        }

        @Override
        public int getHeight() {
            return container.getHeight();
        }

        @Override
        public void setCenterSnap(boolean visible, boolean left) {
            if (topLeftView == null || topRightView == null) return;
            if (visible) {
                vibrateIfHidden(left ? topLeftView : topRightView);
            }
            if (left) {
                topLeftView.setVisibility(visible ? View.VISIBLE : View.GONE);
            } else {
                topRightView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void setVerticalSnap(boolean visible, boolean left) {
            if (leftView == null || rightView == null) return;
            if (visible) {
                vibrateIfHidden(left ? leftView : rightView);
            }
            if (left) {
                leftView.setVisibility(visible ? View.VISIBLE : View.GONE);
            } else {
                rightView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void setHorizontalSnap(boolean visible, boolean right) {
            if (bottomRightView == null || bottomLeftView == null) return;
            if (visible) {
                vibrateIfHidden(right ? bottomRightView : bottomLeftView);
            }
            if (right) {
                bottomRightView.setVisibility(visible ? View.VISIBLE : View.GONE);
            } else {
                bottomLeftView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        // With an overlay, visible controls the thumbnail; without one, the thumbnail stays gone.
        // movieView's visibility depends only on overlayEnabled.
        @Override
        public void setActive(boolean visible) {
            if (hasOverlay) {
                thumbnailView.setVisibility(visible ? View.VISIBLE : View.GONE);
            } else {
                thumbnailView.setVisibility(View.GONE);
            }

            movieView.setVisibility(overlayEnabled ? View.INVISIBLE : View.VISIBLE);

            if (overlayListener != null) {
                overlayListener.setActive(visible);
            }
        }

        // getLocationOnScreen fills the array with x then y.
        @Override
        public PointF getOffset() {
            int[] coords = new int[2];
            container.getLocationOnScreen(coords);
            return new PointF(coords[0], coords[1]);
        }
    };

    public void setRootTouchListener(View.OnTouchListener listener) {
        rootTouchListener = listener;
    }

    public ZoomView getLayoutCallback() {
        return layoutCallback;
    }

    public TimelineView getOverlayManager() {
        return overlayManager;
    }

    public void setTotalTimeLabel(TextView view) {
        totalTimeLabel = new FadingLabel(view);
    }

    public ImageView getThumbnailView() {
        return thumbnailView;
    }

    public void setThumbnailView(ImageView thumbnailView) {
        this.thumbnailView = thumbnailView;
    }

    public void setMarginBottomView(View view) {
        marginBottomView = view;
    }

    public FadingLabel getTotalTimeLabel() {
        return totalTimeLabel;
    }

    public SwitcherControl getMainSlot() {
        return mainSlot;
    }

    public void setMainSlot(SwitcherControl slot) {
        if (slot == null) {
            bindSecondarySlot();
        } else {
            mainSlot = slot;
            mainSlot.refresh();
            hideSecondarySlot();
        }
    }

    /**
     * True only for a ratio that matches 9:16; recreatePlayer passes this flag to a new
     * VideoPlayer.
     */
    public final boolean isPortraitAspect() {
        return displayConfig != null && displayConfig.matchesSize(9, 16);
    }

    /**
     * Leaves a project that already has both output sides positive unchanged. Otherwise
     * movieView's measured size is used, and when either side is 0 a 1080-based size is derived
     * from the ratio.
     */
    public final void fitMovieToView(Project project) {
        if (project != null) {
            boolean hasSize = project.getOutputWidth() > 0 && project.getOutputHeight() > 0;
            if (hasSize) return;

            int width = 0;
            int height = 0;

            if (movieView != null) {
                width = movieView.getMeasuredWidth();
                height = movieView.getMeasuredHeight();
            }

            // For example, a landscape ratio of 0.5625 gives 1080 × Math.round(607.5) = 1080 ×
            // 608. A portrait ratio of 1.5 gives Math.round(1080 / 1.5) = 720 × 1080.
            if (width == 0 || height == 0) {
                float ratio = (float) project.getSize().getRatio();
                boolean portrait = project.isPortrait();

                if (portrait) {
                    width = Math.round(1080 / ratio);
                    height = 1080;
                } else {
                    width = 1080;
                    height = Math.round(1080 * ratio);
                }
            }

            project.setOutputSize(width, height);
        }
    }

    public Project getMovie() {
        return movie;
    }

    public void setCurrentTimeLabel(TextView view) {
        currentTimeLabel = new FadingLabel(view);
    }

    /**
     * A move counts as a far jump only when an earlier seek position exists and the move is at
     * least 300000 ms. For example, from 10000 to 400000 is 390000, a far jump. A near move keeps
     * a scrubbing seek task and defers the seek to it; a far jump switches to a non-scrubbing task
     * and seeks at once.
     */
    public void onUserSeek(long positionMillis) {
        boolean jumpedFar = lastSeekMillis >= 0L && Math.abs(positionMillis - lastSeekMillis) >= 300000L;
        if (!jumpedFar) {
            if (seekTask == null || !seekTask.scrubbing) {
                cancelSeekTask();
                startSeekTimer(true);
            }
            applySeekPosition(positionMillis, true);
        } else {
            if (seekTask == null || seekTask.scrubbing) {
                cancelSeekTask();
                startSeekTimer(false);
            }
            applySeekPosition(positionMillis, false);
        }
    }

    /**
     * Returns true only when the source was handed to the player. Without a ready player it also
     * marks playback paused.
     */
    public final boolean loadMovieAt(long positionMillis) {
        this.positionMillis.set(positionMillis);
        if (!hasPlayerAndSurface()) {
            paused = true;
            return false;
        } else if (movieData == null) {
            return false;
        } else {
            player.setSource(movieData, positionMillis);
            return true;
        }
    }

    /**
     * A non-smooth call seeks at once with the fast mode. In both cases the target goes to the
     * seek task, which follows with a seekWithMode seek.
     */
    public void applySeekPosition(long positionMillis, boolean smooth) {
        lastSeekMillis = positionMillis;
        if (!smooth) {
            seekTo(positionMillis, true);
        }
        updateSeekTarget(positionMillis);
    }

    public long getDurationMillis() {
        return durationMillis.get();
    }

    /**
     * A null callback clears the overlay and zoom flags. When a thumbnail view exists, its
     * visibility is updated and a new overlay fades it in from transparent.
     */
    public void setOverlayInfo(ZoomTouchListener.ZoomCallback info) {
        hasOverlay = info != null;
        overlayEnabled = info != null ? info.isZoomEnabled() : false;
        overlayManager.setCallback(info);

        if (thumbnailView != null) {
            layoutCallback.setActive(overlayEnabled);
            if (hasOverlay) {
                thumbnailView.setAlpha(0.0F);
                thumbnailView.animate().alpha(1.0F).start();
            }
        }
    }

    /**
     * seekToPosition pauses through stopPlayback, which sets paused to true, so the earlier value
     * is saved and restored. A resume that was waiting for the player is then replayed.
     */
    public final synchronized void resumePlaybackAtPosition() {
        boolean wasPaused = paused;
        seekToPosition(positionMillis.get());
        paused = wasPaused;
        if (pendingResume) {
            resumePlaybackIfReady();
        }
    }

    /**
     * Starts playback only when a ready player exists and paused is false. Without one,
     * pendingResume is set so resumePlaybackAtPosition retries after the surface appears.
     */
    public final synchronized void resumePlaybackIfReady() {
        if (hasPlayerAndSurface()) {
            if (!paused) {
                startPlaybackInternal();
            }
            pendingResume = false;
        } else {
            pendingResume = true;
        }
    }

    /**
     * Thumbnail parameters. onBitmapLoaded reads rotation as degrees, plus 2 to mirror, and reads
     * precise to match the container's size; precise starts false.
     */
    public class ThumbnailRequest {
        public int rotation;
        public boolean precise;
        public String path;
        public boolean looping;
        public int index;
        public List<Long> times;
        public int width;
        public int height;

        public ThumbnailRequest(String path, boolean looping, int index, List<Long> times, int width, int height) {
            this.path = path;
            this.looping = looping;
            this.index = index;
            this.times = times;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Runs on the Timer thread and reports progress to the UI thread.
     */
    public class ProgressTask extends TimerTask {
        @Override
        public void run() {
            // A task replaced or cancelled through cancelProgressTimer no longer matches the field
            // and returns.
            if (progressTask != this) return;
            long positionMillis;
            long durationMillis;
            // Reads the player under the lock, so a release on another thread cannot happen
            // mid-read.
            synchronized (lock) {
                if (!hasPlayerAndSurface()) return;
                positionMillis = player.getPosition();
                durationMillis = player.getDuration();
                MovieController.this.positionMillis.set(positionMillis);
            }
            // At or past the active range end, polling is cancelled. On the UI thread the source
            // is reloaded at the range start, the pause button is clicked so the control updates,
            // the controls are hidden, and the listener gets a progress report and completion.
            if (progressState.active && positionMillis >= progressState.end) {
                if (progressTask != null) {
                    cancel();
                    App.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            seekToProgressPosition();
                            mainSlot.getPauseButton().performClick();
                            if (controlListener != null) {
                                controlListener.onHide();
                            }
                            if(movieListener!=null){
                                movieListener.onProgress(resolveStartMillis(),player.getDuration());
                            }


                            if(movieListener!=null){
                                movieListener.onComplete();
                            }
                        }
                    });
                }
            } else {
                // The posted runnable checks progressTask again, so a cancel before it runs
                // suppresses the report.
                App.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressTask != null && movieListener != null) {
                            movieListener.onProgress(positionMillis, durationMillis);
                        }
                    }
                });
            }
        }
    }

    /**
     * Wakes every 10 ms. It seeks only when it is armed, the player is ready and the target
     * changed, which limits how often seeks reach the player.
     */
    public class SeekTask extends TimerTask {
        public boolean armed;
        public long lastPosition = -1L;
        public long targetPosition = -1L;
        public boolean scrubbing;

        public SeekTask(boolean scrubbing) {
            this.scrubbing = scrubbing;
        }

        public void setTarget(long positionMillis) {
            targetPosition = positionMillis;
        }

        public void setArmed(boolean armed) {
            this.armed = armed;
        }

        @Override
        public void run() {
            // A task replaced by startSeekTimer or cleared by cancelSeekTask returns here.
            if (seekTask != this) return;
            if (hasPlayerAndSurface() && armed) {
                // Skips the initial -1, a target of 0, and a target already sought. A scrubbing
                // task sends smooth as false to seekWithMode.
                if (targetPosition > 0L && targetPosition != lastPosition) {
                    seekPlayer(targetPosition, false, !scrubbing);
                    lastPosition = targetPosition;
                }
            }
            // Re-armed after every tick, so one updateSeekTarget call delays the seek by exactly
            // one tick.
            armed = true;
        }

    }

}
