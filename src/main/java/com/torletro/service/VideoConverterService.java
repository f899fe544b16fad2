/*
 * Runs video jobs requested through a bound interface: a resize conversion, a trimmed transcode
 * that may also reverse, and a stabilization analysis that writes per-frame data files. Each
 * binder start call cancels the current task, checks that the input exists and has a readable
 * video size, scales that size, then queues a new task on a one-thread executor. Each task blocks
 * its worker thread in wait() on its own monitor until the engine's completion callback calls
 * notifyAll. Progress, the finished path or a numeric error code go to the caller's
 * ConverterListener. Conversion and transcode output is written to a ".tmp" sibling that is
 * renamed into place only on success.
 */
package com.torletro.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.torletro.media.CLMediaFormat;
import com.torletro.stabilizer.StabilizerDetector;
import com.torletro.stabilizer.StabilizerProcessor;

import app.media.codec.DataSource;
import app.media.codec.SampleExtractor;
import video.converter.ipc.ConverterListener;
import video.converter.ipc.VideoConverter;
import app.media.cache.CacheEntry;
import app.media.cache.CacheFiles;
import app.audio.recorder.Size;
import media.reverse.ConvertEngine;
import media.reverse.VideoTranscoder;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tracks one task at a time in currentTask, and guards that reference with the binder's monitor
 * both in the binder methods and in onDestroy.
 */
public class VideoConverterService extends Service {
    /**
     * Gives the three tasks a shared cancel flag. Subclasses check it before starting work and
     * again in their completion callbacks, where a set flag turns any failed status into error
     * 41218.
     */
    abstract static class BaseTask implements Runnable {
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        /**
         * Sets the flag before onCancel, so a completion callback fired by the interrupted engine
         * already sees isCancelled() as true and reports the cancellation code.
         */
        void cancel() {
            cancelled.set(true);
            onCancel();
        }

        boolean isCancelled() {
            return cancelled.get();
        }

        /**
         * Runs on the executor's single worker thread and returns only when doInBackground has
         * finished waiting for its engine, so the next queued task cannot start earlier.
         */
        @Override
        public void run() {
            doInBackground();
        }

        abstract void doInBackground();

        abstract void onCancel();
    }

    /**
     * Transcodes the range from request.timestamp to request.lastAccess into a sized cache file.
     * The first pass runs with reversing disabled. If it fails for a reason other than
     * cancellation, license or full storage, a second pass with reversing enabled runs before the
     * task gives up.
     */
    private static class ReverseTask extends BaseTask {
        /**
         * Guards replacing and interrupting reverseTask, so a cancel from a binder thread cannot
         * interleave with the worker setting up a new engine.
         */
        private final Object lock = new Object();
        private final Context context;
        private final CacheEntry request;
        private final Size size;
        private final ConverterListener callback;

        /**
         * Highest value sent to the listener. The worker, the timer thread and engine callbacks
         * all write it through the synchronized reportProgress.
         */
        private int progress = 0;

        private final File outputFile;

        private VideoTranscoder reverseTask;
        private Timer progressTimer;

        /**
         * A non-empty request.key selects the keyed cache location; otherwise a subdirectory of
         * getOutputDir is used. finishReverse makes the same choice when storing the file, so the
         * two must stay in step.
         */
        private ReverseTask(final Context context, final CacheEntry request, final Size size, final ConverterListener callback) {
            this.context = context;
            this.request = request;
            this.size = size;
            this.callback = callback;

            if (request.key != null && request.key.length() > 0) {
                outputFile = CacheFiles.getSizedCacheFile(request.key, request.path, new File(request.hash), request.timestamp, request.lastAccess);
            } else {
                outputFile = CacheFiles.getSizedSubdirFile(getOutputDir(context), request.path, new File(request.hash), request.timestamp, request.lastAccess);
            }
        }

        /**
         * The cancelled check only skips tasks that were cancelled before reaching the worker. A
         * cancel during the run is handled by interrupting the engine instead.
         */
        @Override
        public void doInBackground() {
            if (isCancelled()) {
                return;
            }
            if (outputFile == null) {
                reportError(40963);
                return;
            }
            // Reuses an existing non-empty result without starting an engine. The loop reports 0,
            // 10, … 90 in ten steps of 60 ms, so the caller sees about 0.6 s of progress before
            // finishReverse sends 100.
            if (outputFile.exists() && outputFile.length() > 0) {
                for (int i = 0; i < 100; i += 10) {
                    reportProgress(i);
                    SystemClock.sleep(60);
                }
                finishReverse();
                return;
            }

            // The timer fills the engine's preparation phase, when it may report nothing.
            // runReverse blocks until every pass has completed, so the final
            // stopProgressTimer(100) cancels whatever timer is still running.
            startProgressTimer();
            runReverse(false);
            stopProgressTimer(100);
        }

        @Override
        void onCancel() {
            cancelTask();
        }

        /**
         * Interrupts the current engine only if it is not already interrupted, then drops the
         * reference, so a repeated cancel finds null and does nothing.
         */
        private void cancelTask() {
            synchronized (lock) {
                if (reverseTask != null && !reverseTask.isInterrupted()) {
                    reverseTask.interrupt();
                    reverseTask = null;
                }
            }
        }

        /**
         * Called either from doInBackground for a reused file or from the engine callback after
         * commitFile. It asks the media scanner to index the path and passes the file to
         * CacheFiles, using the same key-or-subdirectory choice as the constructor, before
         * reporting completion.
         */
        private void finishReverse() {
            final String path = outputFile.getAbsolutePath();
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] { path }, null, null);
            if (request.key != null && request.key.length() > 0) {
                CacheFiles.storeSized(request.key, request.path, new File(request.hash), outputFile, request.timestamp, request.lastAccess);
            } else {
                CacheFiles.storeSizedInSubdir(getOutputDir(context), request.path, new File(request.hash), outputFile, request.timestamp, request.lastAccess);
            }
            try {
                // Sends 100 straight to the listener rather than through reportProgress. It is
                // therefore delivered even if the progress field already holds 100, and the field
                // itself stays unchanged.
                callback.onProgress(100);
                callback.onFinished(path);
            } catch (RemoteException re) {
                Log.e(LOG_TAG, "Failed to callback complete with path: " + path, re);
            }
        }

        private void reportError(final int errorCode) {
            try {
                callback.onError(errorCode);
            } catch (RemoteException re) {
                Log.e(LOG_TAG, "Failed to callback error with code: " + errorCode, re);
            }
        }

        /**
         * Synchronized because the timer thread and engine callbacks call it while the worker
         * runs. Values not above the current progress are dropped, so the listener only sees
         * rising numbers. Example: after the timer has sent 3, an engine report of 2 is ignored
         * and a report of 5 is forwarded.
         */
        private synchronized void reportProgress(final int progressValue) {
            try {
                if (progress < progressValue) {
                    progress = progressValue;
                    callback.onProgress(progressValue);
                }
            } catch (RemoteException re) {
                Log.e(LOG_TAG, "Failed to callback progress with progress: " + progressValue, re);
            }
        }

        /**
         * Runs one engine pass and blocks until its callback fires. reverseEnabled is false on the
         * call from doInBackground and true on the single recursive call, and the true pass
         * reports an error instead of retrying, so at most two passes run.
         */
        private void runReverse(final boolean reverseEnabled) {
            configureReverseTask(reverseEnabled);

            // Carries the retry decision from the engine's callback thread back to the worker. The
            // worker acts on it after wait() returns, so the second pass starts on the worker
            // thread rather than inside the callback.
            final AtomicBoolean shouldRetry = new AtomicBoolean(false);
            reverseTask.setProgressListener(new VideoTranscoder.ProgressListener() {
                @Override
                public void onFinished(VideoTranscoder reverse) {
                    if (reverse.isFinished()) {
                        final VideoTranscoder.Status status = reverse.getStatus();
                        switch (status) {
                            case STATUS_SUCCESS:
                                // A failed rename of the .tmp file is reported as 40961 even
                                // though the engine itself succeeded.
                                if (commitFile(outputFile)) {
                                    finishReverse();
                                } else {
                                    reportError(40961);
                                }
                                break;
                            // The checks run in a fixed order: cancellation overrides any status,
                            // then the license and storage statuses are checked. Any remaining
                            // failure reports 40961 on the reversing pass and requests a retry on
                            // the first pass.
                            default:
                                if (isCancelled()) {
                                    reportError(41218);
                                } else if (status == VideoTranscoder.Status.STATUS_ERROR_INSUFFICIENT_LICENSE) {
                                    reportError(40967);
                                } else if (status == VideoTranscoder.Status.STATUS_ERROR_STORAGE_FULL) {
                                    reportError(40964);
                                } else if (reverseEnabled) {
                                    reportError(40961);
                                } else {
                                    shouldRetry.set(true);
                                }
                                break;
                        }
                        // Removes a leftover .tmp file after a failure. After a successful rename
                        // there is no such file, and the call just returns false.
                        cleanupTempFile(outputFile);
                        // Wakes the worker blocked in runReverse. It comes after the status
                        // handling, so the worker sees shouldRetry and any finished report once it
                        // resumes.
                        synchronized (ReverseTask.this) {
                            ReverseTask.this.notifyAll();
                        }
                    }
                }

                @Override
                public void onProgress(int progressValue) {
                    // Cancels the preparation timer once the engine reports a value above the
                    // current progress, so real progress replaces the artificial ticks. A lower
                    // report leaves the timer running.
                    stopProgressTimer(progressValue);
                    reportProgress(progressValue);
                }
            });

            // The engine is started while this monitor is held. Its completion callback needs the
            // same monitor to notify, so it cannot run before wait() releases it. If the task was
            // cancelled before this point, no engine starts and the worker does not wait.
            synchronized (this) {
                if (!isCancelled()) {
                    reverseTask.start();
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                        Log.e(LOG_TAG, "runReverse(), ReverseTask is Interrupted! (exception " + ex.getMessage() + ")");
                        // Re-sets the interrupt flag cleared by the exception, so the worker
                        // thread still carries the interruption from shutdownNow.
                        Thread.currentThread().interrupt();
                    }
                }
            }

            // Bumps progress by one, capped at 99, so the caller sees movement before the second
            // pass; for example, 42 becomes 43.
            if (shouldRetry.get()) {
                reportProgress(Math.min(progress + 1, 99));
                runReverse(true);
            }
        }

        /**
         * Interrupts any previous engine and installs the new one under lock, so onCancel sees
         * either no engine or a fully configured one.
         */
        private void configureReverseTask(final boolean reverseEnabled) {
            synchronized (lock) {
                cancelTask();
                reverseTask = new VideoTranscoder();
                // The engine writes to outputFile + ".tmp", and commitFile renames that only on
                // success. So the exists-and-non-empty check in doInBackground only ever sees
                // committed output.
                reverseTask.setTarget(getTempFile(outputFile).getAbsolutePath());
                reverseTask.setSource(request.hash);
                reverseTask.setTargetSize(size.width, size.height);
                reverseTask.setTrimRange(request.timestamp, request.lastAccess);
                reverseTask.setName("Reversing: " + (new File(request.hash)).getName());
                reverseTask.setUseSoftwareDecoder(true);
                reverseTask.setReverseEnabled(reverseEnabled);
            }
        }

        // Slowly advances the progress while the reverse engine is preparing.
        private void startProgressTimer() {
            // The first tick comes after 6 s and then one every 8 s, each adding one point up to
            // 99. With no engine reports, progress is 1 at 6 s, 2 at 14 s and 3 at 22 s.
            progressTimer = new Timer("Reverse preparing...");
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    reportProgress(Math.min(progress + 1, 99));
                }

            }, 6000, 8000);
        }

        /**
         * Returns early when progress already reaches expectedProgress. Otherwise it cancels and
         * purges the timer and clears the field, so later calls find null and do nothing.
         */
        private void stopProgressTimer(int expectedProgress) {
            if (progress >= expectedProgress)
                return;
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer.purge();
                progressTimer = null;
            }
        }
    }

    /**
     * Converts the whole source to the scaled size in a single pass with no retry. It writes
     * through a .tmp file into the keyed cache or the output-directory subfolder.
     */
    private static class ConvertTask extends BaseTask {

        private final Size size;
        private final Context context;
        private final CacheEntry request;
        private final ConverterListener callback;

        private int progress = 0;

        private final File outputFile;
        /**
         * Created and configured in the constructor, so it is set whenever onCancel runs, even for
         * a task cancelled before reaching the worker.
         */
        private final ConvertEngine converter;

        public ConvertTask(Context context, CacheEntry request, Size size, ConverterListener callback) {
            this.context = context;
            this.request = request;
            this.size = size;
            this.callback = callback;

            if (request.key != null && request.key.length() > 0) {
                outputFile = CacheFiles.getCacheFileIn(request.key, request.path, new File(request.hash));
            } else {
                outputFile = CacheFiles.getSubdirCacheFile(getOutputDir(context), request.path, new File(request.hash));
            }

            converter = new ConvertEngine();
            configureConverter();
        }

        /**
         * Follows the same steps as the reverse task: skip if cancelled, fail with 40963 when no
         * output path could be built, reuse an existing non-empty result, otherwise run the engine
         * and wait.
         */
        @Override
        public void doInBackground() {
            if (isCancelled()) {
                return;
            }
            if (outputFile == null) {
                reportError(40963);
                return;
            }

            // A reused result gets ten progress reports, 0 to 90 at 60 ms intervals, before
            // finishConvert sends 100.
            if (outputFile.exists() && outputFile.length() > 0) {
                for (int i = 0; i < 100; i += 10) {
                    reportProgress(i);
                    SystemClock.sleep(60);
                }
                finishConvert();
                return;
            }

            converter.setListener(new ConvertEngine.ConvertListener() {
                @Override
                public void onComplete(ConvertEngine converter) {
                    // Ignores callbacks from an engine that has not finished, so the worker keeps
                    // waiting.
                    if (!converter.isFinished()) {
                        return;
                    }

                    final ConvertEngine.ConvertStatus status = converter.getStatus();
                    switch (status) {
                        case STATUS_SUCCESS:
                            if (commitFile(outputFile)) {
                                finishConvert();
                            } else {
                                reportError(40961);
                            }
                            break;
                        // There is no second pass here. Any failure that is not a cancellation or
                        // one of the two named statuses reports 40961.
                        default:
                            if (isCancelled()) {
                                reportError(41218);
                            } else if (status == ConvertEngine.ConvertStatus.STATUS_ERROR_INSUFFICIENT_LICENSE) {
                                reportError(40967);
                            } else if (status == ConvertEngine.ConvertStatus.STATUS_ERROR_STORAGE_FULL) {
                                reportError(40964);
                            } else {
                                reportError(40961);
                            }
                            break;
                    }
                    // Deletes a leftover .tmp file after a failure. After a successful commit the
                    // file was renamed away, and nothing is deleted.
                    cleanupTempFile(outputFile);
                    // Releases the worker waiting in doInBackground; finishConvert or reportError
                    // has already run by this point.
                    synchronized (ConvertTask.this) {
                        ConvertTask.this.notifyAll();
                    }
                }

                @Override
                public void onProgress(int progressValue) {
                    reportProgress(progressValue);
                }
            });

            // Started inside the monitor for the same reason as in runReverse: the notifyAll in
            // onComplete cannot run before this wait.
            synchronized (this) {
                converter.start();
                try {
                    wait();
                } catch (InterruptedException ex) {
                    Log.e(LOG_TAG, "doInBackground(), ConverterTask is Interrupted! (exception " + ex.getMessage() + ")");
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        void onCancel() {
            // Interrupts the engine unless it is already interrupted. Its completion callback then
            // sees isCancelled() and reports 41218.
            if (!converter.isInterrupted())
                converter.interrupt();
        }

        /**
         * Shared by the reuse path and the success path. It scans the file, passes it to
         * CacheFiles under the key or output directory, then sends 100 and the path straight to
         * the listener.
         */
        private void finishConvert() {
            final String path = outputFile.getAbsolutePath();
            MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] { path }, null, null);
            if (request.key != null && request.key.length() > 0) {
                CacheFiles.storeInCache(request.key, request.path, new File(request.hash), outputFile);
            } else {
                CacheFiles.storeInSubdir(getOutputDir(context), request.path, new File(request.hash), outputFile);
            }
            try {
                callback.onProgress(100);
                callback.onFinished(path);
            } catch (RemoteException re) {
                Log.e(LOG_TAG, "Failed to callback complete with path: " + path, re);
            }
        }

        private void reportError(final int errorCode) {
            try {
                callback.onError(errorCode);
            } catch (RemoteException re) {
                Log.e(LOG_TAG, "Failed to callback error with code: " + errorCode, re);
            }
        }

        /**
         * Forwards only values above the last one sent, so repeated or lower engine reports are
         * dropped.
         */
        private void reportProgress(final int progressValue) {
            try {
                if (progress < progressValue) {
                    progress = progressValue;
                    callback.onProgress(progressValue);
                }
            } catch (RemoteException re) {
                Log.e(LOG_TAG, "Failed to callback progress with progress: " + progressValue, re);
            }
        }

        /**
         * The input is read from the path in request.hash, and output goes to the .tmp sibling of
         * outputFile, which commitFile later renames.
         */
        private void configureConverter() {
            converter.setPreviewMode(false);
            converter.setOutputPath(getTempFile(outputFile).getAbsolutePath());
            converter.setInputPath(request.hash);
            converter.setTargetSize(size.width, size.height);
            converter.setName("Converting: " + (new File(request.hash)).getName());
            converter.setUseSoftwareDecoder(true);
        }
    }

    /**
     * Runs StabilizerDetector over the requested clip of the source and keeps its per-frame
     * results in .stbl data files whose names come from the cache location. Results already saved
     * for part of the clip are reused. Only the missing head and/or tail is processed, and those
     * files are merged with the saved one afterwards.
     */
    private static class StabilizeTask extends BaseTask {
        private static final String TAG = StabilizeTask.class.getSimpleName();

        private final Context context;
        private final CacheEntry request;
        private final Size sourceSize;
        private final ConverterListener callback;

        /**
         * Guards replacing and interrupting detector between the worker thread and a cancelling
         * binder thread.
         */
        private final Object lock = new Object();

        /**
         * Starts at -1 so that the initial reportProgress(0) in runStabilize is forwarded.
         */
        private int lastProgress = -1;
        /**
         * This is the source file named by request.hash, and its path is what reportComplete sends
         * as the finished result.
         */
        private final File outputFile;

        private StabilizerProcessor processor = null;
        private StabilizerDetector detector = null;
        private StabilizerDetector.StabilizerDetectorCallback detectorCallback;
        /**
         * Source duration in microseconds, set by readDuration and used as the upper clamp for
         * padded ranges.
         */
        private long durationUs;

        /**
         * Half a second in microseconds, added on both sides of each processed range before
         * clamping it to [0, durationUs].
         */
        private final long paddingMicros = 500000;
        private String dataFile;
        private String stblBaseName;
        /**
         * Names of the partial data files for the head (_1st) and tail (_2nd) ranges; each is null
         * when that range is not processed.
         */
        private String firstStageFile = null;
        private String secondStageFile = null;
        /**
         * Tail range for the second detector run. It is used only when hasSecondStage is set, and
         * is padded when that run starts.
         */
        private long secondStageStart;
        private long secondStageEnd;
        /**
         * True only while a second detector run is still pending. It is cleared when that run
         * starts, which is why twoStageProgress keeps its own copy.
         */
        private boolean hasSecondStage;
        private boolean secondStageStarted = false;
        /**
         * Set whenever saved results existed, so the completion callback merges the partial files
         * into the base .stbl. mergeFile then names that saved file.
         */
        private boolean mergeRequired = false;
        private String mergeFile = null;
        private boolean twoStageProgress = false;

        public StabilizeTask(Context context, CacheEntry request, Size size, ConverterListener callback) {
            this.context = context;
            this.request = request;
            this.sourceSize = size;
            this.callback = callback;
            outputFile = new File(request.hash);
        }

        /**
         * prepareDetector returns false on errors, after reporting them, and when saved data
         * already covers the clip, after reporting completion. Only a true result starts the
         * detector.
         */
        @Override
        public void doInBackground() {
            if (isCancelled()) {
                return;
            }
            if (outputFile == null) {
                reportError(40963);
                return;
            }

            boolean isSuccessful = prepareDetector();
            if (isSuccessful) {
                runStabilize();
            }
        }

        @Override
        void onCancel() {
            cancelDetector();
        }

        /**
         * Nulls the field after interrupting it; the completion callback treats a null field as a
         * cancelled run.
         */
        private void cancelDetector() {
            synchronized (lock) {
                if (null != detector) {
                    detector.interrupt();
                    detector = null;
                }
            }
        }

        /**
         * Reports the source path as the result, since this task produces data files rather than a
         * new video.
         */
        private void reportComplete() {
            try{
                callback.onProgress(100);
                callback.onFinished(outputFile.toString());
            } catch (RemoteException re) {
                Log.e(TAG, "Failed to callback complete with path: " + outputFile.toString(), re);
            }
        }

        private void reportError(final int errorCode) {
            try {
                callback.onError(errorCode);
            } catch (RemoteException re) {
                Log.e(TAG, "Failed to callback error with code: " + errorCode, re);
            }
        }

        private void reportProgress(final int progressValue) {
            try {
                if (lastProgress < progressValue) {
                    lastProgress = progressValue;
                    callback.onProgress(progressValue);
                }
            } catch (RemoteException re) {
                Log.e(TAG, "Failed to callback progress with progress: " + progressValue, re);
            }
        }

        private void finishWithoutStabilize() {
            reportComplete();
        }

        /**
         * Starts the detector while holding the task's monitor, so the callback's notifyAll cannot
         * come before wait(). With two stages the worker keeps waiting across both runs, because
         * the first completion starts the second detector without notifying.
         */
        private void runStabilize() {
            synchronized (this) {
                if (!isCancelled()) {
                    reportProgress(0);
                    // Copied before the first run because hasSecondStage is cleared when the
                    // second run starts, yet progress must stay split into halves for both runs.
                    twoStageProgress = hasSecondStage;

                    createCallback();
                    detector.setStabilizerCallback(detectorCallback);
                    detector.start();

                    try {
                        this.wait();
                    } catch (InterruptedException ex) {
                        Log.e(TAG, "runStabilize(), StabilizeTask is Interrupted! (exception " + ex.getMessage() + ")");
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        /**
         * Throws a RuntimeException if the source cannot be opened or has no duration entry, since
         * Long.parseLong on null throws NumberFormatException. prepareDetector catches it and
         * reports 40961. The retriever is released in every case.
         */
        private void readDuration() {
            final MediaMetadataRetriever mmr = new MediaMetadataRetriever();

            try {
                mmr.setDataSource(outputFile.toString());
                // The metadata value is in milliseconds, and multiplying by 1000 gives
                // microseconds, the unit of the detector ranges. Example: "12500" becomes
                // 12500000.
                durationUs = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
            } finally {
                try {
                    mmr.release();
                } catch (IOException ignored) {
                    // a failed release leaves nothing to undo
                }
            }
        }

        /**
         * Runs under lock so a concurrent cancel cannot interrupt a detector that is still being
         * configured. It reads the duration, derives the data file names and compares the
         * requested clip with any saved range. It then sets the detector's file and padded range
         * for the first run.
         */
        private boolean prepareDetector() {
            synchronized (lock) {
                cancelDetector();

                if (processor == null)
                    processor = new StabilizerProcessor();
                if (detector == null)
                    detector = new StabilizerDetector();
                if (processor == null || detector == null) {
                    reportError(40976);
                    return false;
                }

                final String sourcePath = outputFile.toString();
                Log.v(TAG, "Source file: " + sourcePath);
                try {
                    readDuration();
                } catch (RuntimeException e) {
                    Log.e(TAG, "Cannot read source duration: " + sourcePath, e);
                    reportError(40961);
                    return false;
                }
                Log.v(TAG, "Source video duration: " + durationUs);

                resolveStblBaseName();
                Log.v(TAG, "Stbl name: " + stblBaseName);

                final long clipStart = request.timestamp;
                final long clipEnd = request.lastAccess;

                dataFile = stblBaseName + ".stbl";
                // If a matching data file already exists, its per-frame results are logged and
                // completion is reported with the source path. Returning false keeps runStabilize
                // from starting a detector.
                if (StabilizerProcessor.querySuitableDataFile(sourcePath, dataFile)) {
                    Log.v(TAG, "Already a suitable data file: " + dataFile + ".");
                    verifyDataFile(dataFile);
                    finishWithoutStabilize();
                    return false;
                }

                String stblFile = dataFile;
                long processStart = clipStart;
                long processEnd = clipEnd;
                StabilizerProcessor.DataFileInfo dataInfo = processor.getDataFileInfo(dataFile);
                // Saved results count only if they came from this same source path and hold a
                // non-empty range with a non-negative start.
                boolean hasData = dataInfo.szSourceFileName.equals(sourcePath) && dataInfo.lStartTime >= 0 && dataInfo.lEndTime > dataInfo.lStartTime;
                Log.v(TAG, "DataInfo " + dataInfo.lStartTime + "~" + dataInfo.lEndTime + ", " + (hasData ? "Valid" : "Invalid"));
                // Without usable saved results, the whole clip is processed straight into the base
                // .stbl and nothing is merged.
                if (!hasData) {
                    mergeRequired = false;
                    hasSecondStage = false;
                    Log.v(TAG, "Single stage " + processStart + "~" + processEnd + ", " + stblFile);
                } else if (clipStart >= dataInfo.lStartTime && clipEnd <= dataInfo.lEndTime) {
                    finishWithoutStabilize();
                    return false;
                } else if (clipStart < dataInfo.lStartTime) {
                    if (clipEnd <= dataInfo.lEndTime) {
                        // Clip starts earlier and ends inside the saved range. Only [clipStart,
                        // saved start] is processed into _1st.stbl, which is merged with the saved
                        // file into _Merge1.stbl. secondStageFile is null, so _Merge1.stbl then
                        // replaces the base .stbl on this path.
                        processEnd = dataInfo.lStartTime;

                        mergeRequired = true;
                        stblFile = stblBaseName + "_1st.stbl";
                        firstStageFile = stblFile;
                        mergeFile = dataFile;
                        secondStageFile = null;
                        hasSecondStage = false;
                        Log.v(TAG, "1st stage " + clipStart + "~" + processEnd + ", " + stblFile);
                        Log.v(TAG, "With merge " + mergeFile);
                    } else {
                        processEnd = dataInfo.lStartTime;

                        hasSecondStage = true;
                        secondStageFile = stblBaseName + "_2nd.stbl";
                        secondStageStart = dataInfo.lEndTime;
                        secondStageEnd = clipEnd;

                        mergeRequired = true;
                        stblFile = stblBaseName + "_1st.stbl";
                        firstStageFile = stblFile;
                        mergeFile = dataFile;
                        Log.v(TAG, "1st stage " + processStart + "~" + processEnd + ", " + stblFile);
                        Log.v(TAG, "2nd stage " + secondStageStart + "~" + secondStageEnd + ", " + secondStageFile);
                        Log.v(TAG, "With merge " + mergeFile);
                    }
                } else {
                    processStart = dataInfo.lEndTime;
                    processEnd = clipEnd;

                    mergeRequired = true;
                    firstStageFile = null;
                    mergeFile = dataFile;
                    stblFile = stblBaseName + "_2nd.stbl";
                    secondStageFile = stblFile;
                    hasSecondStage = false;
                    Log.v(TAG, "1st stage " + processStart + "~" + processEnd + ", " + stblFile);
                    Log.v(TAG, "With merge " + mergeFile);
                }

                // Padding example: a range of 0.2 s to 3.0 s in a 3.2 s file becomes -0.3 s,
                // clamped to 0, through 3.5 s, clamped to 3.2 s.
                detector.setFile(sourcePath, stblFile);
                processStart -= paddingMicros;
                if (processStart < 0) {
                    processStart = 0;
                }
                processEnd += paddingMicros;
                if (processEnd > durationUs) {
                    processEnd = durationUs;
                }
                detector.setRange(processStart, processEnd);
                detector.enableExtraCodec(true);

                return true;
            }
        }

        /**
         * One callback object serves both detector runs. Its onComplete starts the second run
         * itself, so the worker's single wait() covers the whole job.
         */
        private void createCallback() {
            detectorCallback = new StabilizerDetector.StabilizerDetectorCallback() {
                @Override
                public void onProgress(int progressValue) {
                    // With two runs, each report adds half its value to a base: 0 to 50 for the
                    // first run and 50 to 100 for the second. Example: a second-run value of 40
                    // gives 50 + 40/2 = 70. Integer division turns 99 into 49, so the first run
                    // tops out at 49.
                    if (twoStageProgress) {
                        int baseValue = 0;
                        String logString = "";
                        if (!secondStageStarted) {
                            baseValue = 0;
                            logString = "Processing... " + progressValue + "/100";
                        } else {
                            baseValue = 50;
                            logString = "Processing 2nd... " + progressValue + "/100";
                        }
                        Log.v(TAG, logString);
                        reportProgress(baseValue + progressValue / 2);
                    } else {
                        Log.v(TAG, "Processing... " + progressValue + "/100");
                        reportProgress(progressValue);
                    }
                }

                @Override
                public void onComplete(StabilizerDetector detector) {
                    if (detector.isFinished()) {
                        String logString = null;
                        final String outputFile = StabilizeTask.this.outputFile.toString();

                        // Reads the field rather than the parameter. cancelDetector nulls the
                        // field, so a null here leads to 41218 when cancelled and to 40961
                        // otherwise.
                        if (null != StabilizeTask.this.detector) {
                            StabilizerDetector.STABILIZER_DETECTOR_STATUS status = StabilizeTask.this.detector.getStatus();
                            switch (status) {
                                case STATUS_SUCCESS:
                                    // After a successful first run, the second detector is set up
                                    // on the callback thread with the same callback. The method
                                    // then returns without notifying, so the worker keeps waiting
                                    // and the merge waits for the second run.
                                    if (hasSecondStage) {
                                        Log.v(TAG, "StartProcess 2nd");
                                        secondStageStarted = true;
                                        hasSecondStage = false;
                                        StabilizeTask.this.detector = new StabilizerDetector();
                                        StabilizeTask.this.detector.setFile(outputFile, secondStageFile);
                                        // Pads and clamps the tail range the same way
                                        // prepareDetector does. Example: a tail of 5 s to 7 s in a
                                        // 6.5 s file becomes 4.5 s to 6.5 s.
                                        if ((secondStageStart - paddingMicros) < 0) {
                                            secondStageStart = 0;
                                        } else {
                                            secondStageStart -= paddingMicros;
                                        }
                                        if ((secondStageEnd + paddingMicros) > durationUs) {
                                            secondStageEnd = durationUs;
                                        } else {
                                            secondStageEnd += paddingMicros;
                                        }
                                        StabilizeTask.this.detector.setRange(secondStageStart, secondStageEnd);
                                        StabilizeTask.this.detector.enableExtraCodec(true);
                                        StabilizeTask.this.detector.setStabilizerCallback(detectorCallback);
                                        StabilizeTask.this.detector.start();
                                        return;
                                    }
                                    logString = "Successfully processed! Spent " + StabilizeTask.this.detector.getSpentTime() + "ms.";
                                    reportComplete();
                                    break;
                                default:
                                    logString = "Failed! Status " + status + ": Spent " + StabilizeTask.this.detector.getSpentTime() + "ms.";
                                    if (isCancelled()) {
                                        reportError(41218);
                                    } else {
                                        if (status == StabilizerDetector.STABILIZER_DETECTOR_STATUS.STATUS_ERROR_INSUFFICIENT_LICENSE) {
                                            reportError(40967);
                                        } else if (status == StabilizerDetector.STABILIZER_DETECTOR_STATUS.STATUS_ERROR_STORAGE_FULL) {
                                            reportError(40964);
                                        } else {
                                            reportError(40961);
                                        }
                                    }
                                    break;
                            }
                        } else if (isCancelled()) {
                            reportError(41218);
                        } else {
                            reportError(40961);
                        }

                        if (logString != null) {
                            Log.v(TAG, logString);
                        }

                        // Runs once the last run has completed, after success or an error has been
                        // reported. Head only: _1st and the saved file merge into _Merge1, which
                        // is renamed to the base. Both ranges: that merge is followed by _Merge1
                        // plus _2nd into the base. Tail only: the saved file plus _2nd merge into
                        // the base.
                        if (mergeRequired) {
                            String mergedFile = null;
                            if (firstStageFile != null && mergeFile != null) {
                                mergedFile = stblBaseName + "_Merge1.stbl";
                                StabilizerDetector.mergeDataFile(firstStageFile, mergeFile, mergedFile);
                            } else if (mergeFile != null) {
                                mergedFile = mergeFile;
                            }
                            if (mergedFile != null && secondStageFile != null) {
                                final String finalDataFile = stblBaseName + ".stbl";
                                StabilizerDetector.mergeDataFile(mergedFile, secondStageFile, finalDataFile);
                            } else if (firstStageFile != null && mergedFile != null) {
                                new File(mergedFile).renameTo(new File(stblBaseName + ".stbl"));
                            }
                            Log.v(TAG, "Merge done!");
                        }
                        // This must come last, so that the merges are done before doInBackground
                        // returns.
                        synchronized (StabilizeTask.this) {
                            // Wakes the worker blocked in runStabilize.
                            StabilizeTask.this.notifyAll();
                        }
                    }
                }
            };
        }

        /**
         * CacheFiles picks the keyed location when request.key is non-empty, and one in the output
         * directory otherwise. Only the path without its extension is kept, as the base for the
         * .stbl names.
         */
        private void resolveStblBaseName() {
            if (null != request.key && request.key.length() > 0) {
                stblBaseName = CacheFiles.getStabilizedFile(request.key, new File(request.hash)).toString();
            } else {
                stblBaseName = CacheFiles.getStabilizedFileIn(getOutputDir(context), new File(request.hash)).toString();
            }
            // Cuts at the last dot anywhere in the path. Example: "/d/clip.mp4" gives "/d/clip",
            // from which "/d/clip.stbl", "/d/clip_1st.stbl" and the rest are built. A path with no
            // dot makes substring throw.
            stblBaseName = stblBaseName.substring(0, stblBaseName.lastIndexOf('.'));
        }

        private void verifyDataFile(String dataFile) {
            Log.v(TAG, "verify result: " + dataFile);
            processor.initializeProcess(dataFile);
            // A do-while, so the first frame is read before nextFrame is called; null results are
            // skipped.
            do {
                StabilizerProcessor.StabilizationResult currentResult = processor.getCurrentResult();
                if (currentResult != null) {
                    Log.v(TAG, "Frame " + currentResult.nFrameIndex + " (time " + currentResult.lFrameStart + ")" +
                            ", mv (" + currentResult.fOffset_mvx + ", " + currentResult.fOffset_mvy + ")" +
                            ", angle " + currentResult.dOffsetAngle);
                }
            } while (processor.nextFrame());
            processor.uninitializeProcess();
        }
    }

    /**
     * Context.getExternalFilesDir(null) gives the app's own directory on shared storage and
     * returns null when that storage is unavailable.
     */
    public static File getOutputDir(Context context) {
        return getExternalFilesDir(context);
    }

    /**
     * Appends ".tmp" to the absolute path; for example, "/d/out.mp4" becomes "/d/out.mp4.tmp".
     * Engines write there, and commitFile renames the file over the original.
     */
    public static File getTempFile(File originFile) {
        return getTempFileFor(originFile);
    }


    /**
     * Guarded by the binder's monitor and replaced by every start call after the previous task was
     * cancelled.
     */
    private BaseTask currentTask = null;

    /**
     * Null until onCreate runs; the binder start methods call execute on it.
     */
    private ExecutorService executor = null;

    /**
     * In the stub's methods, synchronized(this) locks this stub object, the same monitor onDestroy
     * locks through binder.
     */
    private VideoConverter.VideoConverterStub binder = new VideoConverter.VideoConverterStub() {

        @Override
        public void startConversion(CacheEntry request, ConverterListener callback) throws RemoteException {
            Size size = resolveSize(request.hash, request.version, callback);
            if (size == null) {
                return;
            }
            // Assigning and queueing under the monitor means stopConversion sees either the old
            // task or the new one, never a task that is created but not yet recorded.
            synchronized (this) {
                currentTask = new ConvertTask(VideoConverterService.this, request, size, callback);
                executor.execute(currentTask);
            }
        }

        @Override
        public void startFullConversion(final CacheEntry request, ConverterListener callback) throws RemoteException {
            Size size = resolveSize(request.hash, request.version, callback);
            if (size == null) {
                return;
            }
            synchronized (this) {
                currentTask = new StabilizeTask(VideoConverterService.this, request, size, callback);
                executor.execute(currentTask);
            }
        }

        // Only cancels. Reporting is left to the task, whose completion callback maps a cancelled
        // run to 41218. Clearing currentTask turns a second stop into a no-op.
        @Override
        public void stopConversion() {
            synchronized (this) {
                if (currentTask != null) {
                    currentTask.cancel();
                    currentTask = null;
                }
            }
        }

        // Queues a ReverseTask. startConversion queues a ConvertTask and startFullConversion a
        // StabilizeTask, all after the same resolveSize checks.
        @Override
        public void startClipConversion(final CacheEntry request, ConverterListener callback) throws RemoteException {
            Size size = resolveSize(request.hash, request.version, callback);
            if (size == null) {
                return;
            }
            synchronized (this) {
                currentTask = new ReverseTask(VideoConverterService.this, request, size, callback);
                executor.execute(currentTask);
            }
        }

        // Cancels the running task first, even when the new request then fails a check. Failures
        // go straight to the new listener: 40968 for a missing file, 40961 for an unreadable one,
        // 40962 for a video track lacking either dimension. request.version is passed as
        // maxLength, the target length of the shorter side.
        private Size resolveSize(final String inputPath, final int maxLength, ConverterListener callback) throws RemoteException {
            stopConversion();

            // input file does not exist
            if (!new File(inputPath).exists()) {
                callback.onError(40968);
                return null;
            }

            Size sourceSize = probeVideoSize(inputPath);
            if (sourceSize == null) {
                // input file could not be read
                callback.onError(40961);
                return null;
            } else if (sourceSize.equals(Size.getZero())) {
                // video track without usable dimensions
                callback.onError(40962);
                return null;
            }

            return scaleSize(sourceSize.width, sourceSize.height, maxLength);
        }
    };

    @Override
    public IBinder onBind(Intent i) {
        // Returns the same stub to every client, so all clients share currentTask and one worker
        // thread.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A single worker thread runs tasks one after another in submission order, so a newly
        // started task waits until the cancelled one has returned from doInBackground.
        executor = Executors.newFixedThreadPool(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Locks the binder object so this cancel cannot interleave with a start call that is
        // replacing currentTask.
        synchronized (binder) {
            if (currentTask != null) {
                currentTask.cancel();
                currentTask = null;
            }
        }
        // Interrupts the worker. A task blocked in wait() gets InterruptedException, restores the
        // flag and returns, and queued tasks are dropped without running.
        executor.shutdownNow();
    }

    @Override
    public boolean onUnbind(Intent i) {
        return super.onUnbind(i);
    }

    private static final String LOG_TAG = VideoConverterService.class.getSimpleName();

    private static File getExternalFilesDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    private static File getTempFileFor(File origin) {
        return new File(origin.getAbsolutePath() + ".tmp");
    }

    /**
     * Returns File.renameTo's result. A false result, for example when the .tmp file is missing,
     * makes the callers report 40961.
     */
    private static boolean renameTempTo(File origin) {
        File tempFile = getTempFile(origin);
        return tempFile.renameTo(origin);
    }

    private static boolean commitFile(File origin) {
        return renameTempTo(origin);
    }

    private static boolean cleanupTempFile(File origin) {
        return deleteTempFile(origin);
    }

    /**
     * Deleting a file that does not exist returns false, and the callers ignore the result.
     */
    private static boolean deleteTempFile(File origin) {
        File tempFile = getTempFile(origin);
        return tempFile.delete();
    }

    /**
     * Returns a Size when the first video track has both dimensions above zero, and Size.getZero()
     * when that track lacks either. It returns null when neither extractor lists a video track or
     * anything throws. Only the first video track found is examined.
     */
    private static Size readVideoSize(final String filePath) {
        try {
            DataSource sourceHolder = new DataSource.MediaSourceBuilder(filePath).build();

            SampleExtractor extractor = SampleExtractor.create(sourceHolder);
            final int totalTrackCount = extractor.getTrackCount();
            for (int trackIndex = 0; trackIndex < totalTrackCount; trackIndex++) {
                MediaFormat format = extractor.getTrackFormat(trackIndex);
                if (CLMediaFormat.isVideo(format)) {
                    int width = format.containsKey(MediaFormat.KEY_WIDTH) ? format.getInteger(MediaFormat.KEY_WIDTH) : 0;
                    int height = format.containsKey(MediaFormat.KEY_HEIGHT) ? format.getInteger(MediaFormat.KEY_HEIGHT) : 0;
                    if (width > 0 && height > 0) {
                        return new Size(width, height);
                    } else {
                        return Size.getZero();
                    }
                }
            }

            // Reached only when the default extractor lists no video track. The extractor from
            // createExtra then gets the same first-video-track check.
            extractor = SampleExtractor.createExtra(sourceHolder);
            final int totalTrackCountForVideo = extractor.getTrackCount();
            for (int trackIndex = 0; trackIndex < totalTrackCountForVideo; trackIndex++) {
                MediaFormat format = extractor.getTrackFormat(trackIndex);
                if (CLMediaFormat.isVideo(format)) {
                    int width = format.containsKey(MediaFormat.KEY_WIDTH) ? format.getInteger(MediaFormat.KEY_WIDTH) : 0;
                    int height = format.containsKey(MediaFormat.KEY_HEIGHT) ? format.getInteger(MediaFormat.KEY_HEIGHT) : 0;
                    if (width > 0 && height > 0) {
                        return new Size(width, height);
                    } else {
                        return Size.getZero();
                    }
                }
            }

        } catch (Exception e) {
            // Every failure, including a build or extractor error, ends here and falls through to
            // null, which resolveSize reports as 40961.
            Log.e(LOG_TAG, "Cannot extract converted video clip metadata", e);
        }
        return null;
    }

    private static Size probeVideoSize(String inputPath) {
        return readVideoSize(inputPath);
    }

    // Scales the shorter side to maxLength and aligns the longer side down to a multiple of 16.
    private static Size computeScaledSize(final int width, final int height, final int maxLength) {
        // Example: 1280x720 with maxLength 480 gives 1280*480/720 = 853, aligned down to 848, so
        // the result is 848x480. A square 500x500 with 360 takes the else branch and gives
        // 360x352. The product is computed in int before the division.
        if (width > height) {
            final int validWidth = (width * maxLength / height) & (~0xF);
            return new Size(validWidth, maxLength);
        } else {
            final int validHeight = (height * maxLength / width) & (~0xF);
            return new Size(maxLength, validHeight);
        }
    }

    /**
     * Both sides are above zero here, because resolveSize rejects null and zero sizes, so the
     * division in computeScaledSize is never by zero.
     */
    private static Size scaleSize(int inputWidth, int inputHeight, int maxSize) {
        return computeScaledSize(inputWidth, inputHeight, maxSize);
    }

}
