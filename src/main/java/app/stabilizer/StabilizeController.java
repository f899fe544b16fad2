/*
 * Singleton that stabilizes a timeline clip through a bound converter client and reports progress
 * and failures to the attached activity. attach must run first: it keeps weak references to the
 * activity and its callback and binds the converter. stabilize throttles repeat calls, then
 * startStabilize computes the speed ratio, builds a ProgressHandler and wraps the caller's
 * callback. enqueueStabilize collects the clip path, plus the reverse video path for reversed
 * clips, and stabilizeClips converts these entries one after another. Each progress value is
 * scaled by speedRatio and shifted by progressOffset, so two passes share one 0–100 bar.
 */
package app.stabilizer;

import android.app.Activity;
import android.util.Pair;

import com.torletro.stabilizer.StabilizerProcessor;
import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.res.drawable.StorageDirs;
import app.capability.CapabilityDetector;
import app.timeline.Clip;
import app.timeline.ClipTiming;
import app.timeline.CutLevelEffect;
import app.timeline.ImageClip;
import app.timeline.MediaClip;
import app.ui.base.BaseActivity;
import app.asynctask.DebugLog;
import app.movie.controller.EditorFragment;
import app.media.cache.CacheEntry;
import app.media.cache.CacheFiles;
import video.converter.client.ConverterClient;
import app.audio.recorder.Callback;
import app.audio.recorder.ProgressTask;
import app.audio.recorder.Toaster;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StabilizeController {
    public static StabilizeController sInstance;

    public static final String LOG_NAME = "c";

    /**
     * Shared by every caller. isThrottled updates it only when a call is let through.
     */
    public static volatile long lastCallTime;

    /**
     * File logging is off, so messages go to the Android log once enableLog is set.
     */
    public DebugLog logger = new DebugLog(LOG_NAME, false);

    public ProgressHandler progressController;

    public ConverterClient processor;

    public WeakReference<BaseActivity> activityRef;

    public WeakReference<StabilizeCallback> callbackRef;

    /**
     * Set by calcSpeedRatio on each startStabilize: 0.5 when both stabilized-data checks pass,
     * otherwise 1.
     */
    public float speedRatio = 1f;

    // Result of hasStabilizedData for the reverse video
    public boolean sourceStabilized;

    // Result of isDataSuitable for the source video
    public boolean destStabilized;

    /**
     * Added to each scaled progress value. It is 0 for the first pass and 50 for the second when
     * both checks passed, and it is reset to 0 on error or after the last entry.
     */
    public int progressOffset = 0;

    /**
     * Lazily creates the single instance. Being synchronized, concurrent first calls cannot create
     * two.
     */
    public synchronized static StabilizeController getInstance() {
        if (sInstance == null) sInstance = new StabilizeController();
        return sInstance;
    }

    private void cancelInternal() {
        cancelProcessor();
    }

    /**
     * True only when the file exists, the clip's first time shift is a reverse, and isDataSuitable
     * agrees. A clip with no time shifts returns false.
     */
    public static boolean hasStabilizedData(MediaClip clip, File sourceFile) {
        if (!sourceFile.exists()) return false;
        final boolean isWithReverse = clip.getTimeShifts().length > 0 && clip.getTimeShifts()[0].isReverse();
        if (!isWithReverse) return false;
        return isDataSuitable(clip, sourceFile);
    }

    public static boolean isDataSuitable(MediaClip clip, File sourceFile) {
        if (!sourceFile.exists()) return false;
        final String projectKey = "Creative Video Editing";
        // The stabilized cache path comes from the fixed project key, or from the base storage
        // directory when custom storage is on.
        String stabilizedPath = !App.useCustomStorage ?
                                CacheFiles.getStabilizedFile(projectKey, sourceFile).toString() :
                                CacheFiles.getStabilizedFileIn(StorageDirs.getBaseDir(), sourceFile).toString();
        // Returns true exactly when querySuitableDataFile reports false for this source and
        // stabilized-path pair.
        return !StabilizerProcessor.querySuitableDataFile(sourceFile.getAbsolutePath(), stabilizedPath);
    }

    /**
     * Starts stabilizing the clip unless called again too soon.
     * Fails the request if no callback holder is attached or the clip is null.
     */
    public void stabilize(MediaClip clip, final boolean isOverlay, Callback<String, Void> requestCallback, ProgressTask<String, Integer, Integer> listener) {
        // A call within 700 ms of the last accepted one returns without calling requestCallback at
        // all.
        if (isThrottled()) return;
        if (getCallback() == null || clip == null) {
            requestCallback.onFailure();
            return;
        }

        startStabilize(clip, isOverlay, new Callback<String, Void>() {
            @Override
            public void onSuccess(String stabilizedPath) {
                // On success (startStabilize reports it as onSuccess), gives the clip a default
                // stabilization effect if it has none, then notifies the caller.
                if (clip != null && clip.getStabilization() == null) {
                    clip.setStabilization(new CutLevelEffect());
                }
                requestCallback.onComplete(stabilizedPath);
            }

            @Override
            public void onCancel(Void aVoid) {
                requestCallback.onCancel(aVoid);
            }
        }, listener);
    }

    /**
     * Uses the shorter side unless the resolution must be limited. For example, an unrestricted
     * 1920x1080 clip gives 1080. Limited devices get 1080 or 720, depending on high-resolution
     * support.
     */
    public final int getTargetSize(int width, int height) {
        if (!CapabilityDetector.shouldLimitResolution(width, height)) {
            return Math.min(width, height);
        }
        return CapabilityDetector.deviceSupportsHighRes() ? 1080 : 720;
    }

    /**
     * Calculate the speed ratio with stabilized data.
     * @return 0.5 if both the reverse video and the source video pass the stabilized data checks,
     *          otherwise 1.
     */
    public final float calcSpeedRatio(Clip clip) {
        if (!(clip instanceof MediaClip)) return 1f;
        MediaClip mediaClip = (MediaClip) clip;
        ClipTiming[] timeShifts = mediaClip.getTimeShifts();
        if (timeShifts.length == 0) {
            return 1f;
        }
        ClipTiming timeShift = timeShifts[0];
        if (!timeShift.isReverse() && !timeShift.isReplayWithReverse()) {
            return 1f;
        }

        if (timeShift.getReverseVideoPath() == null) {
            return 1f;
        }
        File reverseVideo = new File(timeShift.getReverseVideoPath());
        File sourceFile = new File(mediaClip.getTitle());
        if (!reverseVideo.exists() || !sourceFile.exists()) {
            return 1f;
        }
        // Both results are also kept in fields, which stabilizeClips later reads to choose the
        // second pass's progress offset.
        sourceStabilized = hasStabilizedData(mediaClip, reverseVideo);
        destStabilized = isDataSuitable(mediaClip, sourceFile);
        if (sourceStabilized && destStabilized) {
            return 0.5f;
        }
        return 1f;
    }

    /**
     * Uses the custom storage path or the fixed project name, plus the "stabilized" label. The
     * client is bound before it is returned, and pauseProcessor unbinds it.
     */
    public static ConverterClient createProcessor(Activity activity) {
        String srcProjectName;

        if (App.useCustomStorage) {
            srcProjectName = App.getStoragePath();
        } else {
            srcProjectName = "Creative Video Editing";
        }

        ConverterClient converter = new ConverterClient(activity, srcProjectName,
                "stabilized");
        converter.bind();
        return converter;
    }

    public final BaseActivity getActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    public StabilizeCallback getCallback() {
        return callbackRef == null ? null : callbackRef.get();
    }

    public final void startStabilize(final Clip clip, boolean useTransparentBg, final Callback<String, Void> callback, ProgressTask<String, Integer, Integer> listener) {
        // Computed before the conversions start, because every progress update below is scaled by
        // it.
        speedRatio = calcSpeedRatio(clip);
        // A null listener makes the handler show its own dialog. Cancelling from that dialog
        // cancels the running conversion.
        progressController = new ProgressHandler(getActivity(), useTransparentBg, listener);
        progressController.setCancelAction(
                () -> cancelInternal()
        );

        enqueueStabilize(clip, useTransparentBg, callback, new ProgressTask<String, Integer, Integer>() {
            public boolean progressShown = false;

            // Checks the raw value and shows the dialog once, on the first update below 100, so a
            // conversion that only ever reports 100 never opens it.
            public final void ensureStarted(int progress) {
                if (!progressShown && progress < 100) {
                    progressController.showDialog();
                    progressShown = true;
                }
            }

            private void applyProgress(Integer progress) {
                // For example, with speedRatio 0.5 and offset 50, a raw 80 becomes 40 + 50 = 90.
                // Values above 100 are clamped to 100 before scaling.
                progress = (int) (Math.min(progress, 100) * speedRatio) + progressOffset;
                progressController.updateProgress(progress);
            }

            @Override
            public void onProgress(Integer progress) {
                ensureStarted(progress);
                App.runOnUiThread(() -> applyProgress(progress));
            }

            @Override
            public void onSuccess(String filePath) {
                File stabilizedFile = new File(filePath);
                // A reported path whose file is missing becomes error 40962, so the caller gets
                // onFailure rather than onSuccess.
                if (!stabilizedFile.exists()) {
                    onError(40962);
                    return;
                }
                progressController.dismissDialog();

                callback.onSuccess(filePath);
            }

            @Override
            public void onError(Integer errorCode) {
                // Every code dismisses the dialog and fails the caller. Only the toast depends on
                // the code.
                progressController.onError(errorCode);
                callback.onFailure();

                // Error 41218 ends here without a toast.
                if (errorCode == 41218) return;

                if (errorCode == 40967) {
                    Toaster.show(activityRef.get(), App.getFormattedString(R.string.stabilize_failed_error_code, errorCode));
                } else if (errorCode == 40964) {
                    Toaster.show(activityRef.get(), App.getStringRes(R.string.stabilize_failed_no_space));
                } else {
                    Toaster.show(activityRef.get(), App.getFormattedString(R.string.stabilize_failed_error_code, errorCode));
                }
            }
        });
    }

    public final void stabilizeClips(List<Pair<String, Long>> clips, int srcIndex, int targetSize,
                                final ProgressTask<String, Integer, Integer> listener) {
        String srcProjectKey = App.useCustomStorage ? "" : "Creative Video Editing";

        // Each entry becomes a cache entry under the "stabilized" label, with the target size as
        // version and the entry's duration stored as last access.
        CacheEntry srcData = new CacheEntry.Builder(srcProjectKey,
                "stabilized", clips.get(srcIndex).first)
                        .setVersion(targetSize)
                        .setTimestamp(0L)
                        .setLastAccess(clips.get(srcIndex).second)
                        .build();
        // processor is created by attach, which must have run before this call.
        processor.convertFull(srcData, new ProgressTask<String, Integer, Integer>() {
            @Override
            public void onError(Integer errorCode) {
                progressOffset = 0;
                listener.onError(errorCode);
            }

            @Override
            public void onSuccess(String result) {
                // Entries are converted strictly in order. Each success starts the next index, and
                // only the last one completes the listener.
                if (srcIndex == clips.size() - 1) {
                    progressOffset = 0;
                    listener.onComplete(result);
                } else {
                    // The second pass starts at 50 only when both checks passed, which also halved
                    // speedRatio. The two passes then fill 0–50 and 50–100.
                    if (sourceStabilized && destStabilized) progressOffset = 50;
                    stabilizeClips(clips,srcIndex + 1, targetSize, listener);
                }
            }

            @Override
            public void onProgress(Integer progressValue) {
                listener.onProgress(progressValue);
            }
        });
    }

    /**
     * Fails the request when the attached activity is not interactive or the clip is unsupported.
     * Otherwise stabilizes the clip and, for reversed clips, also its reverse video.
     *
     * @param clip              the clip to handle
     * @param useTransparentBg  display option of the processing panel
     * @param callback          data callback from stabilize process
     * @param listener          progress and result listener
     */
    public final void enqueueStabilize(Clip clip, boolean useTransparentBg, Callback<String, Void> callback, ProgressTask<String, Integer, Integer> listener) {
        BaseActivity activity = getActivity();
        // A missing activity does not fail the request. Only an attached activity that is no
        // longer interactive does.
        if (activity != null && !activity.isInteractive()) {
            callback.onFailure();
            return;
        }

        if (clip == null) {
            callback.onFailure();
            return;
        }
        List<Pair<String, Long>> entries = new ArrayList<>();

        long originalDurationUs = clip.getOriginalDurationUs();
        int clipWidth, clipHeight;
        String primarySrcPath;
        if (clip instanceof ImageClip) {
            ImageClip imageClip = (ImageClip) clip;
            clipWidth = imageClip.getWidth();
            clipHeight = imageClip.getHeight();
            primarySrcPath = imageClip.getTitle();
        } else if (clip instanceof MediaClip) {
            MediaClip mediaClip = (MediaClip) clip;
            clipWidth = mediaClip.getWidth();
            clipHeight = mediaClip.getHeight();
            primarySrcPath = mediaClip.getTitle();
        } else {
            callback.onFailure();
            return;
        }
        entries.add(new Pair<>(primarySrcPath, originalDurationUs));

        // Only the first time shift is considered. A reversed one adds a second entry with the
        // time shift's own duration, using the reverse video path when set and the primary path
        // otherwise.
        if (clip instanceof MediaClip &&  ((MediaClip)clip).getTimeShifts().length > 0) {
            ClipTiming timeShift = ((MediaClip)clip).getTimeShifts()[0];
            String reverseClipPath = primarySrcPath;
            if (timeShift.isReverse() || timeShift.isReplayWithReverse()) {
                logger.log("process reverse video");
                reverseClipPath = timeShift.getReverseVideoPath() != null ? timeShift.getReverseVideoPath() : primarySrcPath;
            }

            if (timeShift.isReverse() || timeShift.isReplayWithReverse()) {
                long reverseDurationUs = timeShift.getDurationUs();
                entries.add(new Pair<>(reverseClipPath, reverseDurationUs));
            }
        }

        String destPath = primarySrcPath;
        logger.log("Stabilize to dest: " + destPath);

        // One target size, taken from the clip's dimensions, is used for every entry in the chain.
        int targetSize = getTargetSize(clipWidth, clipHeight);
        stabilizeClips(entries, 0, targetSize, listener);
    }

    public <T extends BaseActivity & StabilizeCallback> void attach(T activity) {
        // A live attached activity blocks replacement. attach takes effect only when no activity
        // is held or the held one is finishing or destroyed.
        if (isBusy()) return;
        activityRef = new WeakReference<>(activity);
        // The same object serves as both activity and callback. Both references are weak, so
        // getActivity and getCallback return null once it is collected.
        callbackRef = new WeakReference<>(activity);
        processor = createProcessor(activity);
    }

    /**
     * @return true if a stabilize process occur within 700ms
     */
    public final boolean isThrottled() {
        long now = System.currentTimeMillis();
        // For example, if a call is accepted at 1000, one at 1500 is rejected and one at 1800
        // passes, both measured from 1000. Because of abs, a clock that moved back by under 700 ms
        // also throttles.
        if (Math.abs(now - lastCallTime) < 700) {
            return true;
        } else {
            lastCallTime = now;
            return false;
        }
    }

    public boolean isBusy() {
        BaseActivity activity = getActivity();
        // True while a referenced activity is neither finishing nor destroyed.
        return activity != null && !activity.isFinishingOrDestroyed();
    }

    public void hideProgressDialog() {
        if (progressController == null) return;
        progressController.dismissDialog();
    }


    public void pauseProcessor() {
        if (processor == null) return;
        processor.unbind();
    }


    public void cancelProcessor() {
        if (processor == null) return;
        // Reached from the progress dialog's cancel button through cancelInternal.
        processor.cancelConversion();
    }

    public interface StabilizeCallback extends EditorFragment.EditorController {}
}
