/*
 * Drives a movie either through live playback with a VideoRenderEngine or through file production
 * with a ProductionManager. The PlaybackMode given to the constructor decides which of the two
 * engines exists. Callbacks from either engine become Messages posted to an EventHandler bound to
 * the constructing thread's looper, or to the main looper, so listeners run on that thread.
 * Segment lists parsed from the movie's video and audio streams are stored under a shared lock and
 * handed to whichever engine is active. For playback the usual order is construct, setSurface and
 * setViewSize, setMovie, prepareAsync, then start; for production it is a single startProduction
 * call.
 */
package app.editor;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.audio.recorder.DebugConfig;
import app.media.playback.EncoderConfig;
import app.media.playback.ProductionManager;
import app.movie.render.ErrorHandler;
import app.movie.render.VideoRenderEngine;
import app.timeline2.Cut;
import app.timeline2.MediaStream;
import app.timeline2.Movie;
import app.timeline2.MovieValidator;
import app.timeline2.Segment2;
import app.timeline2.SegmentParser;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/********
 * This is the key class for manager of movie editing, production and rendering.
 */
public class MovieEditor {
	private static final String TAG = "a";
	/**
	 * Read once at class load; every log helper checks it first, so when it is false no format
	 * string is ever built.
	 */
	private static final boolean DEBUG = DebugConfig.hasLogcatConfig();

	// Event codes handled by the event handler.
	private static final int RENDER_NOP = 0;
	/**
	 * These codes arrive as Message.what; codes below 500 come from the render engine callback and
	 * codes from 500 up come from the production listener.
	 */
	private static final int RENDER_PREPARED = 1;
	private static final int RENDER_PLAYBACK_COMPLETE = 2;
	private static final int RENDER_SEEK_COMPLETE = 4;
	private static final int RENDER_PLAYBACK_STARTED = 5;
	private static final int RENDER_PLAYBACK_PAUSED = 6;
	private static final int RENDER_PLAYBACK_SNAPSHOT_DONE = 7;
	private static final int RENDER_PREPARING = 8;
	private static final int RENDER_PLAYBACK_CUT_SNAPSHOT_DONE = 9;
	private static final int RENDER_SEEK_TIME_OUT = 10;
	private static final int RENDER_PRODUCTION_PROGRESS = 500;
	private static final int RENDER_PRODUCTION_PREPARING = 501;
	private static final int RENDER_PRODUCTION_PREPARED = 502;
	private static final int RENDER_PRODUCTION_COMPLETE = 503;
	private static final int RENDER_PRODUCTION_TERMINATED = 504;

	/**
	 * Shared by every instance and read when a render engine or production manager is built, so
	 * setContext must run before constructing a playback editor or starting production.
	 */
	private static Context context = null;
	/**
	 * A value of -1 means not yet queried; getTotalMemory caches the first positive reading here.
	 */
	private static long totalMemory = -1;
	private static String processName = "Unknown";

	private final boolean enableSpecialROIForADR;
	/**
	 * Kept even without an engine so that a render engine created later and each new production
	 * pick up the last value passed to setMirrored.
	 */
	private boolean portraitMode, mirrored;
	/**
	 * Last percentage delivered, shared by the playback-preparing, production-preparing and
	 * production-progress events, so a value equal to the previous one from any of them is
	 * dropped.
	 */
	private int progress;

	/**
	 * Non-null only in playback modes, from initRenderEngine until stop or releaseRenderEngine;
	 * most playback methods log and return early while it is null.
	 */
	private VideoRenderEngine renderEngine = null;
	/**
	 * Starts as NONE so the constructor's setMode call always sees a change and either creates or
	 * releases the render engine.
	 */
	private PlaybackMode mode = PlaybackMode.NONE;
	private ProductionManager productionEngine = null;
	private final MovieValidator streamValidator = new MovieValidator();
	/**
	 * Written by parseMovieSegments and read when tracks are set or a production starts; index 0
	 * of the parser result goes here.
	 */
	private List<Segment2> videoSegments = null;
	private List<Segment2> audioSegments = null;
	/**
	 * Guards the segment lists; startProduction holds it across parsing and initProduction so the
	 * lists cannot change between the two.
	 */
	private final Object lock = new Object();

	private final EventHandler eventHandler;

	private PreparingListener preparingListener;
	private StartedListener startedListener;
	private PausedListener pausedListener;
	private ProgressListener progressListener;
	private SeekListener seekListener;
	private SnapshotListener snapshotListener;
	private CompleteListener completeListener;
	private TerminatedListener terminatedListener;

	/**
	 * Forced to SYNCHRONOUS in production mode regardless of what the caller passed.
	 */
	private final PreProcessingMode preProcessing;
	private final boolean clearVideoPreProcessingCache;


	/**
	 * PLAYBACK_HIGH_QUALITY only sets a flag when the render engine is built; PLAYBACK_REPEAT
	 * makes the handler seek to 0 and start again after each completion.
	 */
	public enum PlaybackMode {
		NONE,
		PLAYBACK_NORMAL,
		PLAYBACK_REPEAT,            // REPEAT   : Repeat automatically.
		PLAYBACK_HIGH_QUALITY,
		PRODUCTION                  // PRODUCTION   : Production mode, no render engine is used.
	}

	/**
	 * Any value other than DISABLE turns on pre-processing during segment parsing; the value
	 * itself is forwarded to the render engine.
	 */
	public enum PreProcessingMode {
		DISABLE,
		ASYNCHRONOUS,
		SYNCHRONOUS
	}

	/**
	 * This is a handler class to manager rendering state event and control interface to user.
	 */
	private class EventHandler extends Handler {
		/**
		 * Passed as the first argument of every listener callback.
		 */
		private final MovieEditor owner;
		/**
		 * Maps each sent Message instance to its Movie, because a Message carries only what, arg1,
		 * arg2 and obj; identity keys are used since distinct messages must never collide. Access
		 * is synchronized because sendTracked and handleMessage may run on different threads.
		 */
		private final Map<Message, Movie> messages = new IdentityHashMap<>();

		EventHandler(MovieEditor encodeManager, Looper looper) {
			super(looper);
			owner = encodeManager;
		}

		/**
		 * The mapping is stored before sending so that handleMessage finds it even if the message
		 * is dispatched immediately; the result is the Handler's own send result.
		 */
		boolean sendTracked(Message msg, Movie movie) {
			synchronized (messages) {
				messages.put(msg, movie);
			}
			return super.sendMessage(msg);
		}

		@Override
		public void handleMessage(Message msg) {
			// Stays null for messages sent without tracking, such as all production events, so
			// those listeners receive a null movie.
			Movie movie;
			synchronized (messages) {
				// The entry is removed at once; the looper recycles the Message after dispatch,
				// and a reused instance would otherwise map to an old movie.
				movie = messages.get(msg);
				messages.remove(msg);
			}
			switch (msg.what) {
				case RENDER_PREPARING:
					// Repeated percentages are skipped: with arg1 values 40, 40, 41 the listener
					// is called twice, once for 40 and once for 41.
					if (progress != msg.arg1) {
						progress = msg.arg1;
						logDebug("RENDER_PREPARING: %d", msg.arg1);
						if (null != preparingListener) {
							preparingListener.onPreparing(owner, movie, msg.arg1);
						}
					}
					break;
				case RENDER_PREPARED:
					logDebug("RENDER_PREPARED");
					if (null != preparingListener) {
						// A 100 percent preparing call is sent before onPrepared, so progress
						// displays reach full; the shared progress field is not updated here.
						preparingListener.onPreparing(owner, movie, 100);
						preparingListener.onPrepared(owner, movie);
					}
					break;
				case RENDER_PLAYBACK_PAUSED:
					logDebug("RENDER_PLAYBACK_PAUSED");
					if (null != pausedListener) {
						pausedListener.onPaused(owner, movie);
					}
					break;
				case RENDER_PLAYBACK_STARTED:
					logDebug("RENDER_PLAYBACK_STARTED");
					if (null != startedListener) {
						startedListener.onStarted(owner, movie);
					}
					break;
				case RENDER_PLAYBACK_COMPLETE:
					logDebug("RENDER_PLAYBACK_COMPLETE");
					if (null != completeListener) {
						completeListener.onComplete(owner, movie);
					}
					// In repeat mode listeners are notified first, then playback seeks to 0 with a
					// playback seek and starts again.
					if (PlaybackMode.PLAYBACK_REPEAT == mode) {
						owner.seekTo(0);
						owner.start();
					}
					break;
				case RENDER_PLAYBACK_SNAPSHOT_DONE:
					logDebug("RENDER_PLAYBACK_SNAPSHOT_DONE");
					if (null != snapshotListener) {
						snapshotListener.onSnapshot(owner, movie);
					}
					break;
				case RENDER_SEEK_COMPLETE:
					logDebug("RENDER_SEEK_COMPLETE");
					if (null != seekListener) {
						// For this code obj holds the boxed seek time.
						seekListener.onSeekComplete(owner, movie, (Long) msg.obj);
					}
					break;
				case RENDER_NOP:
					logDebug("RENDER_NOP");
					break;
				case RENDER_SEEK_TIME_OUT:
					if (null != seekListener) {
						// For a timeout obj is a SeekEvent, and the listener receives the media
						// file name and durationUs rather than the movie.
						final VideoRenderEngine.SeekEvent seekEvent = (VideoRenderEngine.SeekEvent) msg.obj;
						logDebug("RENDER_SEEK_TIME_OUT: %s, %d",
								seekEvent.event.getMedia().getFileName(), seekEvent.durationUs);
						seekListener.onSeekTimeout(owner, seekEvent.event.getMedia().getFileName(), seekEvent.durationUs);
					}
					break;
				case RENDER_PLAYBACK_CUT_SNAPSHOT_DONE:
					// For this code obj holds the Cut whose snapshot finished.
					Cut cut = (Cut) msg.obj;
					logDebug("RENDER_PLAYBACK_CUT_SNAPSHOT_DONE: Cut %s", cut);
					if (null != snapshotListener) {
						snapshotListener.onCutSnapshot(owner, movie, cut);
					}
					break;
				case RENDER_PRODUCTION_PROGRESS:
					if (progress != msg.arg1) {
						progress = msg.arg1;
						logDebug("RENDER_PRODUCTION_PROGRESS: %d", msg.arg1);
						if (null != progressListener) {
							progressListener.onProgress(owner, movie, msg.arg1);
						}
					}
					break;
				case RENDER_PRODUCTION_PREPARING:
					if (progress != msg.arg1) {
						progress = msg.arg1;
						logDebug("RENDER_PRODUCTION_PREPARING: %d", msg.arg1);
						if (null != progressListener) {
							progressListener.onPreparingProgress(owner, movie, msg.arg1);
						}
					}
					break;
				// Unlike RENDER_PREPARED, a production prepare calls only onPrepared, with no 100
				// percent preparing call before it.
				case RENDER_PRODUCTION_PREPARED:
					logDebug("RENDER_PRODUCTION_PREPARED");
					if (null != preparingListener) {
						preparingListener.onPrepared(owner, movie);
					}
					break;
				case RENDER_PRODUCTION_COMPLETE:
					logDebug("RENDER_PRODUCTION_COMPLETE");
					if (null != completeListener) {
						completeListener.onComplete(owner, movie);
					}
					break;
				case RENDER_PRODUCTION_TERMINATED:
					logDebug("RENDER_PRODUCTION_TERMINATED");
					if (null != terminatedListener) {
						terminatedListener.onTerminated(owner, movie);
					}
					break;
				default:
					// Unknown codes are only logged, and only when DEBUG is set.
					logErrorDetail("Unknown message type: %d", msg.what);
					break;
			}
		}
	}


	/**
	 * Static and process-wide: every instance shares the name.
	 */
	public static void setProcessName(String name) {
		MovieEditor.processName = name;
	}

	public static void setContext(Context context) {
		MovieEditor.context = context;
	}

	private static void logVerbose(String message, Object... args) {
		if (DEBUG) {
			Log.v(TAG, String.format(Locale.US, message, args));
		}
	}

	private static void logErrorDetail(String message, Object... args) {
		if (DEBUG) {
			Log.e(TAG, String.format(Locale.US, message, args));
		}
	}

	private static void logDebug(String message, Object... args) {
		if (DEBUG) {
			Log.v(TAG, String.format(Locale.US, message, args));
		}
	}

	public static String getProcessName() {
		return processName;
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Queries ActivityManager once and caches totalMem. If the service is unavailable it returns
	 * -1 and tries again on the next call. context must already be set, since it is dereferenced
	 * here.
	 */
	public static long getTotalMemory() {
		if (totalMemory > 0) {
			return totalMemory;
		}

		ActivityManager activityManager =
				(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null) {
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			MovieEditor.totalMemory = memoryInfo.totalMem;
		}
		return MovieEditor.totalMemory;
	}

	public MovieEditor(@NonNull PlaybackMode mode, boolean portraitMode, boolean enableSpecialROIForADR) {
		// Defaults to no pre-processing and clearing the video pre-processing cache.
		this(mode, portraitMode, enableSpecialROIForADR, PreProcessingMode.DISABLE, true);
	}

	public MovieEditor(@NonNull PlaybackMode mode, boolean portraitMode, boolean enableSpecialROIForADR,
					   PreProcessingMode preProcessingMode, boolean clearVideoPreProcessingCache) {
		Looper looper;

		// Prefers the calling thread's looper so callbacks come back on the thread that built the
		// editor; threads without a looper fall back to the main looper.
		if (null != (looper = Looper.myLooper())) {
			eventHandler = new EventHandler(this, looper);
		} else if (null != (looper = Looper.getMainLooper())) {
			eventHandler = new EventHandler(this, looper);
		} else {
			eventHandler = null;
		}
		this.portraitMode = portraitMode;
		this.enableSpecialROIForADR = enableSpecialROIForADR;

		MovieEditor.logDebug("EditingManager(), portraitMode %b, enableSpecialROIForADR %b", portraitMode, enableSpecialROIForADR);

		// Production always uses synchronous pre-processing, overriding the caller's choice.
		if (PlaybackMode.PRODUCTION == mode) {
			preProcessingMode = PreProcessingMode.SYNCHRONOUS;
		}
		this.preProcessing = preProcessingMode;
		this.clearVideoPreProcessingCache = clearVideoPreProcessingCache;

		MovieEditor.logDebug("  PreProcessing %s, clearVideoPreProcessingCache %b", preProcessingMode, clearVideoPreProcessingCache);

		// Runs last because initRenderEngine reads portraitMode, preProcessing and the other
		// fields set above.
		setMode(mode);
	}

	/**
	 * Does nothing if the mode is unchanged. Production releases any render engine; every other
	 * mode stops any production and creates the render engine.
	 */
	private void setMode(PlaybackMode mode) {
		if (this.mode == mode) {
			return;
		}

		this.mode = mode;
		MovieEditor.logDebug("Set mode to %s", mode);
		if (PlaybackMode.PRODUCTION == mode) {
			releaseRenderEngine();
		} else {
			stopProduction();
			initRenderEngine();
		}
	}

	public boolean isRenderReady() {
		if (null == renderEngine) {
			return false;
		}
		// Ready means an engine exists and reports its play status; without an engine the answer
		// is false.
		return renderEngine.isStatusPlay();
	}


	public boolean isPreProcessingEnabled() {
		return PreProcessingMode.DISABLE != preProcessing;
	}

	/**
	 * Works only while a render engine exists. It validates the video stream, then the audio
	 * stream, parses both into segments and passes them to the engine, returning false at the
	 * first step that fails.
	 */
	public boolean setMovie(Movie movie) {
		if (null == renderEngine) {
			MovieEditor.logErrorDetail("setMovie: mRenderEngine == null");
			return false;
		}

		if (!this.streamValidator.validate(movie.getVideoStream())) {
			MovieEditor.logErrorDetail("setMovie: Video stream validate FAIL");
			return false;
		}

		if (!this.streamValidator.validate(movie.getAudioStream())) {
			MovieEditor.logErrorDetail("setMovie: Audio stream validate FAIL");
			return false;
		}

		MovieEditor.logDebug("setMovie:");
		dumpMovie(movie);

		if (!parseMovieSegments(movie)) {
			MovieEditor.logErrorDetail("setMovie: parseAndSetMovie FAIL");
			return false;
		}
		renderEngine.setTracks(movie, this.videoSegments, this.audioSegments);
		MovieEditor.logDebug("setMovie End");
		return true;
	}

	public void prepareAsync(long seekTimeUs) {
		prepareAsyncAt(seekTimeUs, false);
	}

	/**
	 * Preparation progress comes back as RENDER_PREPARING and RENDER_PREPARED events; prepareAsync
	 * passes needRefresh as false.
	 */
	public void prepareAsyncAt(long seekTimeUs, boolean needRefresh) {
		if (null == renderEngine) {
			MovieEditor.logErrorDetail("prepareAsync: mRenderEngine == null");
			return;
		}

		MovieEditor.logDebug("prepareAsync: seekTimeUs: %d", seekTimeUs);

		renderEngine.prepare(seekTimeUs, needRefresh);
	}

	/**
	 * @param movie          : movie source for production.
	 * @param videoBitrate   : video bit rate for encoder.
	 * @param audioBitrate   : audio bit rate for encoder.
	 * @param videoWidth     : video frame width.
	 * @param videoHeight    : video frame height.
	 * @param frameRate      : video fps.
	 * @param iFrameInterval : I-frame interval.
	 * @param audioEncType   : audio encoding type.
	 * @param audioEnabled   : production include audio stream if true. if false, means only video output (without audio)
	 */
	public void startProduction(@NonNull Movie movie, int videoBitrate, int audioBitrate,
								int videoWidth, int videoHeight, int frameRate, int iFrameInterval,
								@NonNull String audioEncType, boolean audioEnabled) {
		// Outside production mode this logs and returns without notifying any listener.
		if (mode != PlaybackMode.PRODUCTION) {
			MovieEditor.logErrorDetail("startProduction Error, wrong mode!!!");
			return;
		}

		MovieEditor.logDebug("startProduction");

		dumpMovie(movie);

		// parseMovieSegments locks the same monitor again, which is allowed because Java monitors
		// are reentrant.
		synchronized (lock) {
			if (!parseMovieSegments(movie)) {
				// A parse failure returns silently, and no listener is notified.
				return;
			}

			// Start production job.
			final EncoderConfig config = new EncoderConfig(videoBitrate, audioBitrate, videoWidth, videoHeight,
					frameRate, iFrameInterval, audioEncType, audioEnabled);

			// Any production already running is released before the new one starts.
			initProduction(config);
		}
		MovieEditor.logDebug("startProduction END");
		return;
	}

	public void resume() {
		if (renderEngine != null) {
			// Only asks the engine to render again; it does not change the play state the way
			// start does.
			renderEngine.requestRender();
		}
	}

	public void pause() {
		if (null == renderEngine) {
			MovieEditor.logErrorDetail("pause: mRenderEngine == null");
			return;
		}
		MovieEditor.logDebug("pause");
		renderEngine.pause();
		MovieEditor.logDebug("pause END");
	}

	/***
	 * Start playback.
	 */
	public void start() {
		if (null == renderEngine) {
			MovieEditor.logErrorDetail("start: mRenderEngine == null");
			return;
		}
		MovieEditor.logDebug("start");
		// Play is requested before the engine is started.
		renderEngine.play();
		renderEngine.start();
		MovieEditor.logDebug("start END");
	}

	/**
	 * Go to the specified playback/production position.
	 *
	 * @param seekTimeUs position in microseconds (us = 1e-6 second)
	 */
	public void seekTo(long seekTimeUs) {
		// Always seeks with seekPlayback set to true.
		seekToAsync(seekTimeUs, true);
	}

	/**
	 * Go to the specified playback/production position.
	 *
	 * @param seekTimeUs position in microseconds (us = 1e-6 second)
	 */
	public void seekToAsync(long seekTimeUs, boolean seekPlayback) {
		if (null == renderEngine) {
			MovieEditor.logErrorDetail("seekTo: mRenderEngine == null");
			return;
		}
		MovieEditor.logDebug("seekToAsync: %d", seekTimeUs);
		renderEngine.seek(seekTimeUs, seekPlayback);
	}

	public void fastSeekTo(long seekTimeUs) {
		if (null == renderEngine) {
			MovieEditor.logErrorDetail("fastseekTo: mRenderEngine == null");
			return;
		}
		// Uses the engine's fast seek path, without the playback flag that seekToAsync passes.
		renderEngine.seekFast(seekTimeUs);
	}

	/**
	 * @return the current position in microseconds (us = 1e-6 second)
	 */
	public long getCurrentPosition() {
		if (null == renderEngine) {
			MovieEditor.logErrorDetail("getCurrentPosition: mRenderEngine == null");
			// Returns -1 without an engine, which cannot be confused with a valid position of 0 or
			// more.
			return -1;
		}
		return renderEngine.getCurrentPositionUs();
	}

	/**
	 * @return the duration of current render in microseconds (us = 1e-6 second)
	 */
	public long getDuration() {
		if (null == renderEngine) {
			MovieEditor.logErrorDetail("getDuration: mRenderEngine == null");
			return -1;
		}
		return renderEngine.getDurationUs();
	}

	/**
	 * After stop the editor cannot play again: the engine is created only through setMode from the
	 * constructor, and stop leaves the mode unchanged.
	 */
	public void stop() {
		if (null == renderEngine) {
			MovieEditor.logErrorDetail("stop: mRenderEngine == null");
			return;
		}
		MovieEditor.logDebug("stop");
		renderEngine.stop();
		renderEngine = null;

		// A null token removes every pending message, and clearing the map afterwards means no
		// listener fires for events queued before stop.
		eventHandler.removeCallbacksAndMessages(null);
		synchronized (eventHandler.messages) {
			eventHandler.messages.clear();
		}
		MovieEditor.logDebug("stop END");
	}

	/**
	 * Asks the manager to release and drops the reference; completion or cancel events it posts
	 * later still reach the handler.
	 */
	public void stopProduction() {
		if (null != productionEngine) {
			MovieEditor.logDebug("stopProduction");
			productionEngine.requestRelease();
			productionEngine = null;
			MovieEditor.logDebug("stopProduction END");
		}
	}

	@SuppressWarnings("unused")
	public void releaseRenderEngine() {
		if (null != renderEngine) {
			MovieEditor.logDebug("releaseRenderEngine");
			renderEngine.stop();
			renderEngine = null;
			MovieEditor.logDebug("releaseRenderEngine END");
		}
	}

	/**
	 * Parses the video stream at index 0 and the audio stream at index 1; a parser result with
	 * fewer than two lists makes get throw, and that is reported as false.
	 */
	private boolean parseMovieSegments(Movie movie) {
		synchronized(lock) {
			List<MediaStream> allStreams = new ArrayList<>();
			allStreams.add(movie.getVideoStream());
			allStreams.add(movie.getAudioStream());

			List<List<Segment2>> segmentsList =
					SegmentParser.parseAllStreams(allStreams, isPreProcessingEnabled());

			try {
				this.videoSegments = segmentsList.get(0);
				this.audioSegments = segmentsList.get(1);
			} catch (IndexOutOfBoundsException e) {
				return false;
			}

			// Logs each segment's start and end only when debug output is on.
			if (DEBUG) {
				if (null != this.videoSegments) {
					for (Segment2 videoSegment : videoSegments) {
						MovieEditor.logDebug("Video Segment : %d - %d", videoSegment.getStartTime(), videoSegment.getEndTime());
					}
				}
				if (null != this.audioSegments) {
					for (Segment2 audioSegment : audioSegments) {
						MovieEditor.logDebug("Audio Segment : %d - %d", audioSegment.getStartTime(), audioSegment.getEndTime());
					}
				}
			}
			return true;
		}
	}

	/**
	 * Create the render engine for playback modes.
	 */
	private void initRenderEngine() {
		if (PlaybackMode.PRODUCTION == mode) {
			// Production mode must never create a render engine; setMode releases it for that mode
			// instead.
			throw new IllegalArgumentException("Production mode cannot use RenderEngine.");
		}

		// An existing engine is kept, and its settings are not refreshed.
		if (null != renderEngine) {
			logErrorDetail("initRenderEngine: mRenderEngine already init.");
			return;
		}

		// The last argument is true only in PLAYBACK_HIGH_QUALITY mode.
		renderEngine = new VideoRenderEngine(getContext(),portraitMode, enableSpecialROIForADR, preProcessing,
				clearVideoPreProcessingCache, PlaybackMode.PLAYBACK_HIGH_QUALITY == mode);

		// A 2,000,000 microsecond preload gap is 2 seconds; the same number is passed to
		// ProductionManager.
		renderEngine.setPreloadGapUs(2_000_000);

		// Each engine event is posted with arg1 = arg and arg2 = 0, the movie is tracked for the
		// handler, and the return value reports whether it was queued.
		renderEngine.setCallback(new VideoRenderEngine.Callback() {
			@Override
			public boolean onEvent(@NonNull VideoRenderEngine engine, @Nullable Movie movie, int what, int arg) {
				final Message message = eventHandler.obtainMessage(what, arg, 0);
				return eventHandler.sendTracked(message, movie);
			}

			@Override
			public boolean onEventData(@NonNull VideoRenderEngine engine, @Nullable Movie movie, int what, int arg, @Nullable Object obj) {
				final Message msg = eventHandler.obtainMessage(what, arg, 0, obj);
				return eventHandler.sendTracked(msg, movie);
			}
		});
		// Applies the mirroring stored before the engine existed.
		renderEngine.setDisplayMode(mirrored);

	}

	private void initProduction(EncoderConfig config) {
		MovieEditor.logDebug("initialProduction");


		// Production events are sent with plain sendMessage, so no movie is tracked. onProgress
		// becomes RENDER_PRODUCTION_PREPARING, onEncodeProgress becomes
		// RENDER_PRODUCTION_PROGRESS, and onCancelled becomes RENDER_PRODUCTION_TERMINATED.
		final ProductionManager.ProductionListener productionEngineListener = new ProductionManager.ProductionListener() {
			@Override
			public void onPrepared() {
				Message msg = eventHandler.obtainMessage(RENDER_PRODUCTION_PREPARED);
				eventHandler.sendMessage(msg);
			}

			@Override
			public void onProgress(int progress) {
				Message msg = eventHandler.obtainMessage(RENDER_PRODUCTION_PREPARING, progress, 0);
				eventHandler.sendMessage(msg);
			}

			@Override
			public void onEncodeProgress(int progress) {
				Message msg = eventHandler.obtainMessage(RENDER_PRODUCTION_PROGRESS, progress, 0);
				eventHandler.sendMessage(msg);
			}

			@Override
			public void onComplete() {
				Message msg = eventHandler.obtainMessage(RENDER_PRODUCTION_COMPLETE);
				eventHandler.sendMessage(msg);
			}

			@Override
			public void onCancelled() {
				Message msg = eventHandler.obtainMessage(RENDER_PRODUCTION_TERMINATED);
				eventHandler.sendMessage(msg);
			}
		};

		// Releases any earlier production so only one manager holds the segment lists at a time.
		stopProduction();
		productionEngine = new ProductionManager(
				getContext(), config,
				this.videoSegments, this.audioSegments,
				2_000_000,
				mirrored,
				portraitMode, config.audioEnabled,
				enableSpecialROIForADR,
				clearVideoPreProcessingCache);
		// The listener is set before requestStart so that events sent right after the start are
		// not missed.
		productionEngine.setListener(productionEngineListener);
		productionEngine.requestStart();

		MovieEditor.logDebug("initialProduction END");
	}

	private void dumpMovie(Movie movie) {
		if (DEBUG) {
			MovieEditor.logVerbose("dumpMovie :\n");
			// Prints the movie's description line by line, starting at indent level 0.
			for (String line : movie.describe(0)) {
				MovieEditor.logVerbose("%s", line);
			}
		}
	}

	public void setStreamListener(StreamListener listener) {
		// Unlike the other listeners, this one is not stored in a field but registered with
		// ErrorHandler together with this editor.
		ErrorHandler.register(listener, this);
	}

	public void setPreparingListener(PreparingListener listener) {
		preparingListener = listener;
	}

	public void setStartedListener(StartedListener listener) {
		startedListener = listener;
	}

	public void setPausedListener(PausedListener listener) {
		pausedListener = listener;
	}

	public void setProgressListener(ProgressListener listener) {
		progressListener = listener;
	}

	public void setSeekListener(SeekListener listener) {
		seekListener = listener;
	}

	public void setCompleteListener(CompleteListener listener) {
		completeListener = listener;
	}

	public void setErrorListener(ErrorListener listener) {
		// Passed to ErrorHandler's static setter rather than kept on this editor.
		ErrorHandler.setExceptionHandler(listener);
	}

	public void setMirrored(boolean enable) {
		// Stored first so engines created later use it, then applied to a live engine at once.
		mirrored = enable;
		if (null != renderEngine) {
			renderEngine.setDisplayMode(enable);
		}
	}

	public void setSurface(SurfaceTexture origin, Surface surface) {
		if (null == renderEngine) {
			MovieEditor.logErrorDetail("setSurface: mRenderEngine == null");
			return;
		}
		MovieEditor.logDebug("setSurface");

		// Both the SurfaceTexture and the Surface go to the engine; without an engine the call is
		// ignored.
		renderEngine.attachSurface(origin, surface);
	}

	public void setViewSize(int width, int height) {
		if (null == renderEngine) {
			MovieEditor.logErrorDetail("setViewSize: mRenderEngine == null");
			return;
		}
		MovieEditor.logDebug("setViewSize %dx%d", width, height);
		// Without an engine the size is dropped and is not replayed when an engine exists later.
		renderEngine.setSurfaceSize(width, height);
	}

	/**
	 * Percentages come from arg1; in playback, onPreparing receives 100 just before onPrepared.
	 */
	public interface PreparingListener {
		void onPreparing(MovieEditor editor, Movie movie, int percent);

		void onPrepared(MovieEditor editor, Movie movie);
	}

	/**
	 * The boolean results of both methods are ignored by the event handler.
	 */
	public interface ProgressListener {
		// Preparing progress for production.
		boolean onPreparingProgress(MovieEditor editor, Movie movie, int progress);

		// Progress event for production, that send events like encoding progress.
		boolean onProgress(MovieEditor editor, Movie movie, int progress);
	}

	public interface StartedListener {
		void onStarted(MovieEditor editor, Movie movie);
	}

	public interface PausedListener {
		void onPaused(MovieEditor editor, Movie movie);
	}

	/**
	 * onSeekTimeout gets the file name of the media being sought as its second argument and the
	 * timeout duration as its third.
	 */
	public interface SeekListener {
		void onSeekComplete(MovieEditor editor, Movie movie, Long seekTime);

		void onSeekTimeout(MovieEditor editor, String currentPostprocessUs, Long durationUs);
	}

	public interface CompleteListener {
		void onComplete(MovieEditor editor, Movie movie);
	}

	/**
	 * onSnapshot answers a whole snapshot event; onCutSnapshot also receives the Cut carried in
	 * the message.
	 */
	public interface SnapshotListener {
		void onSnapshot(MovieEditor editor, Movie movie);

		void onCutSnapshot(MovieEditor editor, Movie movie, Cut snapshotCut);
	}

	public interface ErrorListener {
		void onError(Exception e);
	}

	public interface TerminatedListener {
		void onTerminated(MovieEditor editor, Movie movie);
	}

	public interface StreamListener {
		boolean onStream(MovieEditor editor, ErrorHandler.MovieError movieError);
	}
}
