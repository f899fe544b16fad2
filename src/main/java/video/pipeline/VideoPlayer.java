/*
 * Wraps a playback-mode MovieEditor and holds back commands while a prepare is in flight. running
 * is true from setSource until onPrepared or a stream error. While it is set, seek, source and
 * stop requests are stored as PendingAction objects, position queries return pendingPosition, and
 * onPrepared replays the stored actions. The running object is also the monitor for these
 * decisions. Positions are cached in cachedPosition and re-read from the engine after each reset.
 * EngineListener ignores callbacks for any Movie other than pendingSource.
 */
package video.pipeline;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;

import app.editor.MovieEditor;
import app.exception.NotFoundException;
import app.movie.render.ErrorHandler;
import app.timeline2.Movie;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class VideoPlayer extends PlayerBase {
    /**
     * Also used as the synchronized monitor, so checking the flag and choosing between queueing
     * and calling the engine happen as one step.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);

    public AtomicLong pendingPosition = new AtomicLong(0);

    public AtomicReference<PendingAction> pendingPlayAction = new AtomicReference<>();

    public AtomicReference<PendingAction> pendingSeekAction = new AtomicReference<>();

    public AtomicReference<PendingAction> pendingStopAction = new AtomicReference<>();

    public AtomicReference<Movie> pendingSource = new AtomicReference<>();

    public VideoPlayer(boolean resetGraphics) {
        super(MovieEditor.PlaybackMode.PLAYBACK_NORMAL, resetGraphics);
    }

    @Override
    public void release() {
        engine.stop();
        super.release();
    }

    // Positions other than the end are shifted by 40000 before they reach the engine.
    public final long adjustPosition(long position) {
        // With a duration of 10000000, a position of 5000000 is sent as 5040000. A position equal
        // to the duration goes through unchanged, and any position at or below 0 becomes 0.
        int shift = position != getDuration() ? 40000 : 0;

        return position > 0 ? position + shift : 0;
    }

    public void seekTo(long position) {
        synchronized (running) {
            PendingAction action;
            // While a prepare runs, the seek is stored with withMode false and accurate true.
            // Otherwise it is applied at once and a NoOpAction replaces any older queued seek.
            // Only the latest seek is kept in either case.
            if(running.get()) {
                action = new SeekAction(position, false, true);
                pendingPosition.set(position);
            } else {
                cachePosition(position);
                action = new NoOpAction();
                engine.fastSeekTo(adjustPosition(position));
            }
            pendingSeekAction.set(action);
        }
    }

    public final AtomicBoolean positionCached = new AtomicBoolean(false);

    public final AtomicLong cachedPosition = new AtomicLong(0);

    public final long readPosition() {
        // Once isRenderReady is true the cache is cleared, so getCachedPosition reads the engine
        // again. Otherwise the last cached or set position is returned.
        if(engine.isRenderReady()) {
            resetPositionCache();
        }
        return getCachedPosition();
    }

    public long getPosition() {
        synchronized (running) {
            // During a prepare, the engine's position is not read; the requested position is
            // returned instead.
            if(running.get()) {
                return pendingPosition.get();
            } else {
                return readPosition();
            }
        }
    }

    public long getDuration() {
        return engine.getDuration();
    }

    /**
     * Lazy: the first call after a reset stores engine.getCurrentPosition(). Later calls return
     * that value until the next reset or cachePosition.
     */
    public final long getCachedPosition() {
        synchronized (positionCached) {
            if(!positionCached.get()) {
                cachedPosition.set(engine.getCurrentPosition());
                positionCached.set(true);
            }
            return cachedPosition.get();
        }
    }

    public final void resetPositionCache() {
        synchronized (positionCached) {
            positionCached.set(false);
        }
    }

    public final void cachePosition(long pos) {
        synchronized (positionCached) {
            cachedPosition.set(pos);
            positionCached.set(true);
        }
    }

    public void pause() {
        synchronized (running) {
            if(running.get()) {
                // While a prepare runs, this only clears a queued stop; no pause is queued.
                pendingStopAction.set(null);
            } else {
                engine.pause();
            }
        }
    }

    public void prepareAt(long position) {
        // Calls the engine directly without checking or setting running, and drops any queued
        // seek.
        if(released) {
            return;
        }
        pendingPosition.set(position);
        cachePosition(position);
        engine.prepareAsyncAt(adjustPosition(position), false);
        pendingSeekAction.set(null);
    }

    public void start() {
        synchronized (running) {
            // Does nothing during a prepare or when isRenderReady is true. engine.start runs after
            // the lock is released.
            if(running.get() || engine.isRenderReady()) {
                return;
            }
        }
        engine.start();
    }

    public void seekWithMode(long position, boolean accurate) {
        synchronized (running) {
            PendingAction action;
            if(running.get()) {
                action = new SeekAction(position, true, accurate);
                pendingPosition.set(position);
            } else {
                cachePosition(position);
                action = new NoOpAction();
                engine.seekToAsync(adjustPosition(position), accurate);
            }
            pendingSeekAction.set(action);
        }
    }

    public void setSource(Movie movie, long position) {
        if(released) {
            return;
        }
        synchronized (running) {
            // Only the latest queued source is kept. pendingSource is not changed yet, so
            // callbacks for the prepare in flight still pass isStale.
            if(running.get()) {
                pendingPlayAction.set(new PrepareAction(movie));
                pendingPosition.set(position);

            } else {
                // pendingSource is set before setMovie, so the new movie's callbacks are accepted.
                // If setMovie returns false, running stays false and no prepare starts.
                pendingSource.set(movie);
                if(engine.setMovie(movie)) {
                    pendingPosition.set(position);
                    running.set(true);
                    cachePosition(position);
                    engine.prepareAsync(adjustPosition(position));
                }
            }
            // Any queued seek is discarded; the position passed with the source replaces it.
            pendingSeekAction.set(null);
        }
    }

    public void setListener(Listener listener) {
        EngineListener engineListener = new EngineListener(listener);

        engine.setPreparingListener(engineListener);
        engine.setSeekListener(engineListener);
        engine.setCompleteListener(engineListener);
        engine.setErrorListener(engineListener);
        engine.setStreamListener(engineListener);
        engine.setStartedListener(engineListener);
        engine.setPausedListener(engineListener);
    }

    public void setSurface(SurfaceTexture surfaceTexture, Surface surface) {
        engine.setSurface(surfaceTexture, surface);
    }

    public void setSize(int width, int height) {
        engine.setViewSize(width, height);
    }

    public void stopPlayback() {
        synchronized (running) {
            if(running.get()) {
                // When idle, engine.start() is called. StopAction reaches that branch, because
                // onPrepared clears running before running it.
                pendingStopAction.set(new StopAction());
            } else {
                engine.start();
            }
        }
    }

    public class EngineListener implements
            MovieEditor.PreparingListener,
            MovieEditor.SeekListener,
            MovieEditor.CompleteListener,
            MovieEditor.ErrorListener,
            MovieEditor.StreamListener,
            MovieEditor.StartedListener,
            MovieEditor.PausedListener {

        public final Listener player;

        public final Set<String> ignoredErrors;

        public final Handler handler;

        public EngineListener(Listener listener) {
            player = listener;
            ignoredErrors = Collections.synchronizedSet(new HashSet<String>());
            // A no-argument Handler binds to the calling thread's Looper, so setListener must run
            // on a thread that has one.
            handler = new Handler();
        }

        @Override
        public void onSeekTimeout(MovieEditor me, String info, Long time) {
        }

        @Override
        public void onPreparing(MovieEditor me, Movie source, int percent) {
            if(isStale(source)) {
                return;
            }
            player.onProgress(percent);
        }

        @Override
        public void onSeekComplete(MovieEditor me, Movie source, Long timeUs) {
            if(isStale(source)) {
                return;
            }
            player.onBuffering();
        }

        @Override
        public void onPrepared(MovieEditor me, Movie source) {
            synchronized (running) {
                // running is cleared before the replay, so replayed actions take the immediate
                // path instead of queueing again. For example, seekTo(5000000) during a prepare is
                // run here as fastSeekTo(5040000).
                running.set(false);
                if(isStale(source)) {
                    return;
                }

                // A queued source change wins over queued seek and stop actions
                PendingAction playAction = pendingPlayAction.getAndSet(null);
                if(playAction == null) {
                    // With no queued source, the engine's prepared event is forwarded as
                    // onPlaybackComplete, then the queued seek runs, then the queued stop.
                    player.onPlaybackComplete();
                    PendingAction seekAction = pendingSeekAction.getAndSet(null);
                    if (seekAction != null) {
                        seekAction.run();
                    }
                    PendingAction stopAction = pendingStopAction.getAndSet(null);
                    if(stopAction != null) {
                        stopAction.run();
                    }
                } else {
                    // setSource runs again and sets running to true. It clears the queued seek,
                    // but a queued stop waits for the next onPrepared.
                    playAction.run();
                }
            }
        }

        @Override
        public void onComplete(MovieEditor me, Movie source) {
            if(isStale(source)) {
                return;
            }

            // The engine's completion is forwarded to the listener's onPrepared; paused likewise
            // becomes onSeekComplete.
            resetPositionCache();
            player.onPrepared();
        }

        @Override
        public void onPaused(MovieEditor me, Movie source) {
            if(isStale(source)) {
                return;
            }

            resetPositionCache();
            player.onSeekComplete();
        }

        @Override
        public void onError(Exception warning) {
            // The same missing resource is reported at most once every 5 seconds
            if (warning instanceof NotFoundException) {
                final String name = ((NotFoundException) warning).resourceName;
                // A name stays in the set for 5000 ms; a repeat report inside that window finds it
                // present and schedules nothing.
                if (!ignoredErrors.contains(name)) {
                    ignoredErrors.add(name);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ignoredErrors.remove(name);
                        }
                    }, 5000);
                }
            }
        }

        @Override
        public boolean onStream(MovieEditor me, ErrorHandler.MovieError e) {
            // No isStale check here. running and the queued stop are cleared, but a queued source
            // or seek stays stored.
            resetPositionCache();
            running.set(false);
            pendingStopAction.set(null);

            setLogLevel(e.type.getCode());
            player.onError();
            return false;
        }

        @Override
        public void onStarted(MovieEditor me, Movie source) {
            if(isStale(source)) {
                return;
            }
            resetPositionCache();
            player.onStarted();
        }

        public final boolean isStale(Movie source) {
            // Compares by identity, so only the exact Movie last passed to setSource counts as
            // current.
            return source != pendingSource.get();
        }
    }

    public interface Listener {
        void onPrepared();

        void onError();

        void onSeekComplete();

        void onPlaybackComplete();

        void onStarted();

        void onProgress(int percent);

        void onBuffering();
    }

    public interface PendingAction {
        void run();
    }

    /**
     * Stored after a seek that was applied at once, replacing any older queued seek; running it
     * does nothing.
     */
    public static class NoOpAction implements PendingAction {
        @Override
        public void run() {
        }
    }

    public class SeekAction implements PendingAction {
        public final long position;
        public final boolean accurate;
        public final boolean withMode;

        public SeekAction(long position, boolean withMode, boolean accurate) {
            this.position = position;
            this.withMode = withMode;
            this.accurate = accurate;
        }

        @Override
        public void run() {
            // Re-enters the public seek methods. When run from onPrepared, running is false, so
            // they call the engine at once.
            if(withMode) {
                seekWithMode(position, accurate);
            } else {
                seekTo(position);
            }
        }
    }

    public class PrepareAction implements PendingAction {
        public final Movie source;

        public PrepareAction(Movie source) {
            this.source = source;
        }

        @Override
        public void run() {
            // Reads pendingPosition when it runs, not when it was queued. A seek made after the
            // source was queued moves the start point.
            setSource(source, pendingPosition.get());
        }
    }

    public class StopAction implements PendingAction {
        @Override
        public void run() {
            stopPlayback();
        }
    }

    /** Prepares again at the current position with a refresh, so the engine redraws the frame. */
    public void refresh() {
        if(released) {
            return;
        }
        // During a prepare, getPosition returns pendingPosition, so the refresh targets the
        // requested position.
        engine.prepareAsyncAt(adjustPosition(getPosition()), true);
    }
}
