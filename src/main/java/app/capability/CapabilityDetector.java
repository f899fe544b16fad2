/*
 * Probes which video encode sizes the device can handle by transcoding bundled test clips, and
 * saves the results in preferences. The singleton loads any saved capability record when it is
 * built. startDetection then walks a fixed chain of checks: 720p, 1080p, 2160p-to-1080p, 2160p,
 * 1080p 60 fps and 2160p 60 fps. Each step posts the next one to the main thread once its engine
 * completes or the check is skipped. A check runs only when its result key is absent and its
 * prerequisite flag is true. The static helpers read the stored flags to set resolution limits.
 */
package app.capability;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.audio.recorder.AppPreferences;
import app.audio.recorder.CapabilityStore;
import app.audio.recorder.FileUtils;
import app.audio.recorder.IoUtils;

import media.reverse.ConvertEngine;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class CapabilityDetector {

    public final static String TAG = CapabilityDetector.class.getSimpleName();

    /**
     * When false, the chain stops before the 2160p 60 fps check and deletes the temp file there.
     * hasAllRequiredEncodeSupport also stops requiring that check's key.
     */
    public static boolean enabled = true;
    /**
     * Preference-backed holder of detection results and retry counters. Every static query reaches
     * it through the singleton returned by getInstance.
     */
    public final CapabilitySettings settings = new CapabilitySettings();

    /**
     * Loads any saved capability record into settings before the instance is handed out, so the
     * first query already sees restored flags. A CapabilityStoreException raised there escapes
     * this constructor.
     */
    public CapabilityDetector() {
        restoreCapabilities();
    }

    public static long getLastQueryTime() {
        return getInstance().settings.getLastSoundClipQueryTime();
    }

    public static long getMemorySize() {
        return getInstance().settings.getMemorySize();
    }

    /**
     * Every detection writes to this one file, so each run overwrites the previous output. Without
     * a cache directory, an empty-path File is returned, and startDetection checks for that path
     * to stop before any transcode.
     */
    public static File getTestFile() {
        File dir = FileUtils.getCacheDirectory(App.getAppContext());
        if (dir == null) {
            return new File("");
        }
        return new File(dir, ".Test_Transcode.tmp");
    }

    /**
     * Counts pixels rather than checking each side. For example, 3840×2160 = 8,294,400 is within
     * the bound, while a zero dimension gives 0 and fails the lower test.
     */
    public static boolean isWithinDciLimit(int width, int height) {
        long pixels = width * height;
        return pixels <= 8847360L && pixels > 0L;
    }

    /**
     * The system feature check decides first. Otherwise Build.DEVICE must end with _cheets or
     * start with cheets_, and a null device name gives false.
     */
    public static boolean isArcDevice() {
        if (App.getAppContext().getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) {
            return true;
        }
        String deviceName = Build.DEVICE;
        return deviceName != null && deviceName.matches(".+_cheets|cheets_.+");
    }

    /**
     * Reads the value last saved through setMemorySize rather than asking the system, so it
     * reflects only what was stored.
     */
    public static boolean hasLargeMemory() {
        return getMemorySize() >= 2097152000L;
    }

    /**
     * Worked cases: 1920×1080 = 2,073,600 is not above the first bound. On a device with the 720p
     * flag but neither high-res flag, that size exceeds 921,600 and returns true, while 1280×720 =
     * 921,600 returns false. A device with no 720p flag is never limited below the first bound.
     */
    public static boolean shouldLimitResolution(int width, int height) {
        // Above 1080p
        if (width * height > 2088960L) {
            return true;
        }
        // 1080p capable devices need no further limit
        if (deviceSupportsHighRes()) {
            return false;
        }
        // Above 720p on 720p capable devices
        return deviceSupports720p() && width * height > 921600L;
    }

    /**
     * True when either plain 1080p or 2160p-to-1080p encoding is recorded. The chain records
     * 2160p-to-1080p only after 1080p succeeded, but a restored record can set each flag on its
     * own.
     */
    public static boolean deviceSupportsHighRes() {
        return getInstance().supports1080p() || getInstance().supports2160To1080p();
    }

    /**
     * These static wrappers read the singleton's stored flags. They stay false until a detection
     * succeeds or a restored record sets them.
     */
    public static boolean deviceSupports1080p60fps() {
        return getInstance().supports1080p60fps();
    }

    public static boolean deviceSupports2160p() {
        return getInstance().supports2160p();
    }

    public static boolean deviceSupports2160p60fps() {
        return getInstance().supports2160p60fps();
    }


    public static boolean deviceSupports720p() {
        return getInstance().supports720p();
    }

    public static boolean deviceSupports2160To1080p() {
        return getInstance().supports2160To1080p();
    }

    /**
     * The resource flag decides first. Only when it is false is TelephonyManager consulted, and
     * then any device whose phone type is none also counts as TV.
     */
    public static boolean isTvDevice() {
        boolean isTv = App.getAppContext().getResources().getBoolean(R.bool.is_tv);
        if (!isTv) {
            TelephonyManager telephonyManager = (TelephonyManager) App.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            isTv = telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
        }
        return isTv;
    }

    /**
     * Takes the pixel limit from the first tier the stored flags grant, checked in the order
     * 2160p-to-1080p, 1080p, 720p. Example: 3840×2160 = 8,294,400 is accepted only on the first
     * tier. 1920×1080 = 2,073,600 fits the 1080p and 720p tiers. With no flags the limit is
     * 921,600, which 1280×720 still fits exactly.
     */
    public static boolean canEncodeResolution(int width, int height) {
        boolean encodeSupport = true;
        if (deviceSupports2160To1080p()) {
            if (width * height > 8847360L) {
                encodeSupport = false;
            }
        } else if (getInstance().supports1080p()) {
            if (width * height > 2088960L) {
                encodeSupport = false;
            }
        } else if (deviceSupports720p()) {
            if (width * height > 2088960L) {
                encodeSupport = false;
            }
        } else {
            if (width * height > 921600L) {
                encodeSupport = false;
            }
        }

        return encodeSupport;

    }


    /**
     * Returns at once; results arrive later through each engine's listener on other threads, and
     * the chain continues on the main thread.
     */
    public static void runDetection() {
        getInstance().startDetection();
    }

    public static void setLastQueryTime(long time) {
        getInstance().settings.setLastSoundClipQueryTime(time);
    }

    public static void setMemorySize(long size) {
        getInstance().settings.setMemorySize(size);
    }

    /**
     * A one-shot timer task waits up to 15 s for the engine, interrupts it only if it is still
     * running, then cancels the timer.
     */
    public static void runWithTimeout(final ConvertEngine engine) {
        // The engine starts before the watchdog exists, so the 15 s wait counts from about its
        // start. schedule returns immediately, which keeps this method non-blocking; the join
        // happens on the timer's own thread.
        engine.start();
        // A fresh Timer per call gives each engine its own watchdog thread, named after the engine
        // so the logs tell them apart.
        final Timer timer = new Timer(engine.getName() + " Timer");
        final long timeout = 15_000L; //15s
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    engine.join(timeout);
                } catch (InterruptedException e) {
                    Log.w(TAG, "Wait for " + engine.getName() + " interrupted");
                }
                // isFinished keeps an engine that completed during the join from being
                // interrupted, and isInterrupted avoids interrupting it twice.
                if (!engine.isFinished() && engine.isAlive() && !engine.isInterrupted()) {
                    Log.w(TAG, "Interrupt " + engine.getName() + " bcz timed out");
                    engine.interrupt();
                }
                // Cancelling ends the timer's thread, which would otherwise stay alive after this
                // single run.
                timer.cancel();
            }
        }, 0L);
    }

    public static CapabilityDetector getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * All tasks share getTestFile as their output path. The chain starts each engine only after
     * the previous onComplete, so they run one after another. The name becomes the engine's name
     * and part of its timer's name.
     */
    public static ConvertEngine createDetectionTask(AssetFileDescriptor fd, int width, int height, int frameRate, String name) {
        final ConvertEngine convertEngine = new ConvertEngine();
        convertEngine.setDebuggable(App.isDebuggable());
        convertEngine.setOutputPath(getTestFile().getAbsolutePath());
        convertEngine.setInputDescriptor(fd);
        convertEngine.setTargetSize(width, height);
        convertEngine.setFrameRate(frameRate);
        convertEngine.setName(name);
        return convertEngine;
    }

    /**
     * Fixes the frame rate at 30. Only the two 60 fps checks call createDetectionTask directly
     * with another rate.
     */
    public static ConvertEngine createDefaultDetectionTask(AssetFileDescriptor fd, int width, int height, String name) {
        return createDetectionTask(fd, width, height, 30, name);
    }

    /**
     * Only the 2160p check consults this API-level gate.
     */
    public final boolean isSdkAtLeastLollipop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        return false;
    }

    /**
     * Returns early when every required result key exists, whatever its stored value. A failed
     * check writes no key, so later calls keep attempting that check, paced by its skip counter.
     */
    public final void startDetection() {

        if (this.settings.hasAllRequiredEncodeSupport()) {
            Log.i(TAG, "Has detected before...");
            return;
        }

        Log.i(TAG, "Start detection...");

        final File tempFile = getTestFile();
        // getTestFile gives an empty path without storage; its absolute form would be the
        // working directory.
        final String tempPath = tempFile.getPath();

        if ("".equals(tempPath)) {
            Log.w(TAG, "External storage is unavailable.");
            return;
        }

        // The temp file travels inside the first step object, so the last step can reach and
        // delete it after the chain ends.
        detect720(new Detect1080pStep(tempFile));
    }

    public final boolean supports1080p() {
        return this.settings.isSupport1080To1080Encode();
    }

    public final boolean supports1080p60fps() {
        return this.settings.isSupport1080p60fpsEncode();
    }

    public final boolean supports2160p() {
        return this.settings.isSupport2160To2160Encode();
    }

    public final boolean supports2160p60fps() {
        return this.settings.isSupport2160p60fpsEncode();
    }

    public final boolean supports2160To1080p() {
        return this.settings.isSupport2160To1080Encode();
    }

    public final boolean supports720p() {
        return this.settings.isSupport720To720Encode();
    }

    /**
     * Guards run in a fixed order: an existing result, then the 720p prerequisite, then the skip
     * counter. shouldSkip1080pDetection advances and saves the counter on every call, so placing
     * it last means it only ticks when a test could otherwise run. Every exit, including the early
     * ones, hands control to nextStep so the chain keeps moving.
     */
    public final void detect1080p(final CapabilityDetector.DetectionStep nextStep) {
        if (this.settings.isDetected1080p()) {
            Log.i(TAG, "1080p had been detected | result : " + supports1080p());
            nextStep.runOnMainThread();
            return;
        }

        if (!this.settings.isSupport720To720Encode()) {
            Log.i(TAG, "Skip 1080p detection. It does not support 720p");
            nextStep.runOnMainThread();
            return;
        }

        if (this.settings.shouldSkip1080pDetection()) {
            Log.i(TAG, "Skip 1080P detection.");
            nextStep.runOnMainThread();
            return;
        }

        // Reuses the full-HD clip from the 720p check, here encoded to 1920×1080 at the default 30
        // fps.
        final AssetFileDescriptor fd = openAssetFd("video/testfhd.mp4");
        if (fd == null) {
            Log.i(TAG, "Null fd to skip 1080P detection");
            nextStep.runOnMainThread();
            return;
        }

        final ConvertEngine convertEngine = CapabilityDetector.createDefaultDetectionTask(fd, 1920, 1080, "Detecting 1080P...");
        convertEngine.setListener(new ConvertEngine.ConvertListener() {
            @Override
            public void onComplete(ConvertEngine task) {
                // Only a finished engine changes settings. Success records true and clears the
                // skip counter. Any other status advances the counter from 0 to 1, so the next two
                // attempts skip (2, 3) and the third wraps to 0 and runs again. An engine that did
                // not finish leaves settings untouched.
                if (task.isFinished()) {
                    ConvertEngine.ConvertStatus status = task.getStatus();
                    Log.i(TAG, "Detecting 1080P finished: " + status + ", " + task.getElapsedMillis() + "ms");

                    if (ConvertEngine.ConvertStatus.STATUS_SUCCESS == status) {
                        CapabilityDetector.this.settings.set1080To1080EncodeSupport(true);
                    } else {
                        CapabilityDetector.this.settings.cycleSkipCount1080pTo1080p();
                    }
                }
                // The descriptor is closed only here, after completion, because the engine reads
                // the clip through it until then.
                IoUtils.closeQuietly(fd);
                nextStep.runOnMainThread();
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        runWithTimeout(convertEngine);
    }

    /**
     * Requires recorded 1080p support and its own 60 fps clip. The engine targets 1920×1080 at 60
     * fps.
     */
    public final void detect1080Fps60(final CapabilityDetector.DetectionStep nextStep) {
        if (this.settings.isDetected1080p60fps()) {
            Log.i(TAG, "1080p 60fps had been detected | result : " + supports1080p60fps());
            nextStep.runOnMainThread();
            return;
        }

        if (!this.settings.isSupport1080To1080Encode()) {
            Log.i(TAG, "Skip 1080P 60fps detection. It does not support 1080p");
            nextStep.runOnMainThread();
            return;
        }

        if (this.settings.shouldSkip1080p60fpsDetection()) {
            Log.i(TAG, "Skip 1080P 60fps detection.");
            nextStep.runOnMainThread();
            return;
        }

        final AssetFileDescriptor fd = openAssetFd("video/fhd60.mp4");
        if (fd == null) {
            Log.i(TAG, "Null fd to 1080P 60fps detection.");
            nextStep.runOnMainThread();
            return;
        }

        final ConvertEngine convertEngine = CapabilityDetector.createDetectionTask(fd, 1920, 1080, 60, "Detecting 1080P 60fps...");
        convertEngine.setListener(new ConvertEngine.ConvertListener() {
            @Override
            public void onComplete(ConvertEngine task) {
                // Same result handling as the 1080p check, but success and failure act on the
                // 1080p 60 fps flag and counter.
                if (task.isFinished()) {
                    ConvertEngine.ConvertStatus status = task.getStatus();
                    Log.i(TAG, "Detecting 1080P 60fps finished: " + status + ", " + task.getElapsedMillis() + "ms");

                    if (ConvertEngine.ConvertStatus.STATUS_SUCCESS == status) {
                        CapabilityDetector.this.settings.set1080p60fpsEncodeSupport(true);
                    } else {
                        CapabilityDetector.this.settings.cycleSkipCount1080p60fps();
                    }
                }
                IoUtils.closeQuietly(fd);
                nextStep.runOnMainThread();
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        runWithTimeout(convertEngine);
    }

    /**
     * Needs a recorded 2160p-to-1080p success and an API level of at least Lollipop. It then
     * transcodes the UHD clip at the full 3840×2160 size.
     */
    public final void detect2160p(final DetectionStep nextStep) {
        if (this.settings.isDetected2160p()) {
            Log.i(TAG, "2160p had been detected | result : " + supports2160p());
            nextStep.runOnMainThread();
            return;
        }

        if (!this.settings.isSupport2160To1080Encode()) {
            Log.i(TAG, "Skip 2160P detection. It does not support 2160p to 1080p");
            nextStep.runOnMainThread();
            return;
        }

        if (!isSdkAtLeastLollipop()) {
            Log.i(TAG, "Skip 2160P detection. Device level is not enough.");
            nextStep.runOnMainThread();
            return;
        }

        if (this.settings.shouldSkip2160pDetection()) {
            Log.i(TAG, "Skip 2160P detection.");
            nextStep.runOnMainThread();
            return;
        }

        final AssetFileDescriptor fd = openAssetFd("video/testuhd.mp4");
        if (fd == null) {
            Log.i(TAG, "Null fd to skip 2160P detection.");
            nextStep.runOnMainThread();
            return;
        }

        final ConvertEngine convertEngine = createDefaultDetectionTask(fd, 3840, 2160, "Detecting 2160P...");
        convertEngine.setListener(new ConvertEngine.ConvertListener() {
            @Override
            public void onComplete(ConvertEngine task) {
                if (task.isFinished()) {
                    ConvertEngine.ConvertStatus status = task.getStatus();
                    Log.i(TAG, "Detecting 2160P finished: " + status + ", " + task.getElapsedMillis() + "ms");

                    if (ConvertEngine.ConvertStatus.STATUS_SUCCESS == status) {
                        CapabilityDetector.this.settings.set2160To2160EncodeSupport(true);
                    } else {
                        CapabilityDetector.this.settings.cycleSkipCount2160pTo2160p();
                    }
                }
                IoUtils.closeQuietly(fd);
                nextStep.runOnMainThread();
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        runWithTimeout(convertEngine);
    }

    /**
     * Last probe of the chain, reached only while enabled is true. It requires recorded 2160p
     * support and encodes the 60 fps UHD clip at 3840×2160 and 60 fps.
     */
    public final void detect2160p60fps(final CapabilityDetector.DetectionStep nextStep) {
        if (this.settings.isDetected2160p60fps()) {
            Log.i(TAG, "2160p 60fps had been detected | result : " + supports2160p60fps());
            nextStep.runOnMainThread();
            return;
        }

        if (!this.settings.isSupport2160To2160Encode()) {
            Log.i(TAG, "Skip 2160P 60fps detection. It does not support 2160p");
            nextStep.runOnMainThread();
            return;
        }

        if (this.settings.shouldSkip2160p60fpsDetection()) {
            Log.i(TAG, "Skip 2160P 60fps detection.");
            nextStep.runOnMainThread();
            return;
        }

        final AssetFileDescriptor fd = openAssetFd("video/uhd60.mp4");
        if (fd == null) {
            Log.i(TAG, "Null fd to skip 2160P 60fps detection.");
            nextStep.runOnMainThread();
            return;
        }

        final ConvertEngine convertEngine = CapabilityDetector.createDetectionTask(fd, 3840, 2160, 60, "Detecting 2160P 60fps...");
        convertEngine.setListener(new ConvertEngine.ConvertListener() {
            @Override
            public void onComplete(ConvertEngine task) {
                if (task.isFinished()) {
                    ConvertEngine.ConvertStatus status = task.getStatus();
                    Log.i(TAG, "Detecting 2160P 60fps finished: " + status + ", " + task.getElapsedMillis() + "ms");

                    if (ConvertEngine.ConvertStatus.STATUS_SUCCESS == status) {
                        CapabilityDetector.this.settings.set2160p60fpsEncodeSupport(true);
                    } else {
                        CapabilityDetector.this.settings.cycleSkipCount2160p60fps();
                    }
                }
                IoUtils.closeQuietly(fd);
                nextStep.runOnMainThread();
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        runWithTimeout(convertEngine);
    }

    /**
     * Runs after 1080p and before 2160p because the 2160p check depends on its result. It feeds
     * the UHD clip but encodes at 1920×1080, so it tests downscaling rather than a full 2160p
     * encode.
     */
    public final void detect2160To1080p(final DetectionStep nextStep) {
        if (this.settings.isDetected2160To1080p()) {
            Log.i(TAG, "2160p to 1080p had been detected | result : " + supports2160To1080p());
            nextStep.runOnMainThread();
            return;
        }

        if (!this.settings.isSupport1080To1080Encode()) {
            Log.i(TAG, "Skip 2160p to 1080p detection. It does not support 1080p");
            nextStep.runOnMainThread();
            return;
        }

        if (this.settings.shouldSkip2160To1080pDetection()) {
            Log.i(TAG, "Skip 2160P to 1080P detection.");
            nextStep.runOnMainThread();
            return;
        }

        final AssetFileDescriptor fd = openAssetFd("video/testuhd.mp4");
        if (fd == null) {
            Log.i(TAG, "Null fd to skip 2160P to 1080P detection.");
            nextStep.runOnMainThread();
            return;
        }

        final ConvertEngine convertEngine = createDefaultDetectionTask(fd, 1920, 1080, "Detecting 2160P to 1080P...");

        convertEngine.setListener(new ConvertEngine.ConvertListener() {
            @Override
            public void onComplete(ConvertEngine task) {
                if (task.isFinished()) {
                    ConvertEngine.ConvertStatus status = task.getStatus();
                    Log.i(TAG, "Detecting 2160P to 1080P finished: " + status + ", " + task.getElapsedMillis() + "ms");

                    if (ConvertEngine.ConvertStatus.STATUS_SUCCESS == status) {
                        CapabilityDetector.this.settings.set2160To1080EncodeSupport(true);
                    } else {
                        CapabilityDetector.this.settings.cycleSkipCount2160To1080p();
                    }
                }
                IoUtils.closeQuietly(fd);
                nextStep.runOnMainThread();
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        runWithTimeout(convertEngine);
    }

    /**
     * First probe of the chain and the only one with no prerequisite flag. It encodes the full-HD
     * clip down to 1280×720.
     */
    public final void detect720(final DetectionStep nextStep) {
        if (this.settings.isDetected720p()) {
            Log.i(TAG, "720p had been detected | result : " + supports720p());
            nextStep.runOnMainThread();
            return;
        }

        // Checked after the existing-result test, so once a 720p result is stored this counter is
        // no longer advanced.
        if (this.settings.shouldSkip720pDetection()) {
            Log.i(TAG, "Skip 720P detection.");
            nextStep.runOnMainThread();
            return;
        }

        final AssetFileDescriptor fd = openAssetFd("video/testfhd.mp4");
        if (fd == null) {
            Log.i(TAG, "Null fd to skip 720P detection.");
            nextStep.runOnMainThread();
            return;
        }

        final ConvertEngine convertEngine = CapabilityDetector.createDefaultDetectionTask(fd, 1280, 720, "Detecting 720P...");

        convertEngine.setListener(new ConvertEngine.ConvertListener() {
            @Override
            public void onComplete(ConvertEngine task) {
                if (task.isFinished()) {
                    ConvertEngine.ConvertStatus status = task.getStatus();
                    Log.i(TAG, "Detecting 720P finished: " + status + ", " + task.getElapsedMillis() + "ms");

                    if (ConvertEngine.ConvertStatus.STATUS_SUCCESS == status) {
                        CapabilityDetector.this.settings.set720To720EncodeSupport(true);
                    } else {
                        CapabilityDetector.this.settings.cycleSkipCount720p();
                    }
                }
                IoUtils.closeQuietly(fd);
                nextStep.runOnMainThread();
            }

            @Override
            public void onProgress(int progress) {
            }
        });
        runWithTimeout(convertEngine);
    }

    /**
     * Any failure, including a missing asset, is printed and becomes null, and every caller treats
     * null as a reason to skip that check.
     */
    public final AssetFileDescriptor openAssetFd(String path) {
        AssetFileDescriptor descriptor = null;

        try {
            descriptor = App.getAppResources().getAssets().openFd(path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return descriptor;
    }

    /**
     * With no saved record, stored false results are removed so those checks run again, while
     * stored true results stay. With a record, each flag it carries overwrites the preference. The
     * 720p, 1080p, 2160p, 2160p-to-1080p and 1080p 60 fps setters also clear their skip counter.
     * CapabilityStoreException is rethrown, so it escapes the constructor and the first
     * getInstance. Any other failure is logged and leaves whatever flags were already written.
     */
    public final void restoreCapabilities() {
        try {
            CapabilityStore.CapabilityRecord capabilityRecord = CapabilityStore.getRecord();

            if (capabilityRecord == null) {
                settings.resetUnsupportedFlags();
                return;
            }

            if (capabilityRecord.hasSupport720To720()) {
                settings.set720To720EncodeSupport(capabilityRecord.getSupport720To720());
            }
            if (capabilityRecord.hasSupport1080To1080()) {
                settings.set1080To1080EncodeSupport(capabilityRecord.getSupport1080To1080());
            }
            if (capabilityRecord.hasSupport2160To2160()) {
                settings.set2160To2160EncodeSupport(capabilityRecord.getSupport2160To2160());
            }
            if (capabilityRecord.hasSupport2160To1080()) {
                settings.set2160To1080EncodeSupport(capabilityRecord.getSupport2160To1080());
            }
            if (capabilityRecord.hasSupport1080p60fps()) {
                settings.set1080p60fpsEncodeSupport(capabilityRecord.getSupport1080p60fps());
            }
            if (capabilityRecord.hasSupport2160p60fps()) {
                settings.set2160p60fpsEncodeSupport(capabilityRecord.getSupport2160p60fps());
            }
            if (capabilityRecord.hasPipVideo()) {
                settings.setPipVideoSupport(capabilityRecord.getPipVideo());
            }
        } catch (CapabilityStore.CapabilityStoreException e) {
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "Cannot setup device capability", e);
        }
    }

    /**
     * Non-static, so each step is bound to the detector that created it. runOnMainThread posts
     * execute through App.runOnUiThread instead of calling it directly, so each next detection
     * starts from the main thread whichever thread delivered onComplete.
     */
    public abstract class DetectionStep {
        /**
         * Starts one check and gives it the following step; it is invoked on the main thread
         * through runOnMainThread.
         */
        public abstract void execute();

        public void runOnMainThread() {
            App.runOnUiThread(new Runnable() {
                public void run() {
                    DetectionStep.this.execute();
                }
            });
        }
    }

    /**
     * Head of the step chain and sole holder of the temp file. Later steps keep parent links so
     * the final step can walk back to this file.
     */
    class Detect1080pStep extends DetectionStep {
        private final File file;

        Detect1080pStep(File tempFile) {
            this.file = tempFile;
        }

        /**
         * Runs once the 720p check completes or is skipped.
         */
        public void execute() {
            CapabilityDetector.this.detect1080p(new Detect2160To1080pStep(this));
        }
    }

    class Detect2160To1080pStep extends DetectionStep {
        private final Detect1080pStep parent;

        Detect2160To1080pStep(Detect1080pStep parent) {
            this.parent = parent;
        }

        public void execute() {
            // Each step builds its successor with itself as parent, extending the chain of links
            // that the cleanup walks.
            CapabilityDetector.this.detect2160To1080p(new Detect2160pStep(this));
        }
    }

    class Detect2160pStep extends DetectionStep {
        private final CapabilityDetector.Detect2160To1080pStep parent;

        Detect2160pStep(CapabilityDetector.Detect2160To1080pStep parent) {
            this.parent = parent;
        }

        public void execute() {
            CapabilityDetector.this.detect2160p(new Detect1080Fps60Step(this));
        }
    }

    class Detect1080Fps60Step extends DetectionStep {
        private final CapabilityDetector.Detect2160pStep parent;

        Detect1080Fps60Step(CapabilityDetector.Detect2160pStep parent) {
            this.parent = parent;
        }

        public void execute() {
            CapabilityDetector.this.detect1080Fps60(new Detect2160Fps60Step(this));
        }
    }

    class Detect2160Fps60Step extends DetectionStep {
        private final CapabilityDetector.Detect1080Fps60Step parent;

        Detect2160Fps60Step(CapabilityDetector.Detect1080Fps60Step parent) {
            this.parent = parent;
        }

        public void execute() {
            // When disabled, the 2160p 60 fps check is skipped and CleanupTempFileStep is never
            // created, so the temp file is deleted here. Four parent hops reach Detect1080pStep.
            if (CapabilityDetector.enabled) {
                CapabilityDetector.this.detect2160p60fps(new CleanupTempFileStep(this));
            } else {
                parent.parent.parent.parent.file.delete();
            }
        }
    }

    class CleanupTempFileStep extends DetectionStep {
        private final CapabilityDetector.Detect2160Fps60Step parent;

        CleanupTempFileStep(CapabilityDetector.Detect2160Fps60Step parent) {
            this.parent = parent;
        }

        public void execute() {
            // Five parent hops lead back to Detect1080pStep. delete's boolean result is ignored,
            // so a file that was never written just yields false.
            parent.parent.parent.parent.parent.file.delete();
        }
    }

    /**
     * The instance is created the first time this holder class is used, which is also when
     * restoreCapabilities runs.
     */
    public static class InstanceHolder {
        public static final CapabilityDetector instance = new CapabilityDetector();

        public static CapabilityDetector getInstance() {
            return instance;
        }
    }

    /**
     * A present result key means that check has run or been restored, and its boolean is the
     * outcome. The times_skip counters pace retries of checks that failed.
     */
    public static class CapabilitySettings extends AppPreferences {
        private static final String KEY_SKIP_1080p_DETECTION = "times_skip_1080pTo1080p_detect";
        private static final String KEY_SKIP_1080p_60FPS_DETECTION = "times_skip_1080_60fps_detect";
        private static final String KEY_SKIP_2160p_DETECTION = "times_skip_2160pTo2160p_detect";
        private static final String KEY_SKIP_2160_1080p_DETECTION = "times_skip_2160To1080p_detect";
        private static final String KEY_SKIP_2160p_60FPS_DETECTION = "times_skip_2160_60fps_detect";
        private static final String KEY_SKIP_720p_DETECTION = "times_skip_720pTo720p_detect";
        private static final String SUPPORT_1080_60FPS_ENCODE = "support1080_60fps_encode";
        private static final String SUPPORT_1080p_ENCODE = "support1080To1080encode";
        private static final String SUPPORT_2160p_60FPS_ENCODE = "support2160_60fps_encode";
        private static final String SUPPORT_2160p_ENCODE = "support2160To2160encode";
        private static final String SUPPORT_2160p_TO_1080p_ENCODE = "support2160To1080encode";
        private static final String SUPPORT_720p_ENCODE = "support720To720encode";
        private static final String SUPPORT_PIP_VIDEO = "edit.pip.video";
        private static final String SUPPORT_PIP_VIDEO_EXTRA = "edit.pip.video.extra";
        private static final String LAST_SOUND_CLIP_QUERY_TIME = "last_time_app_query_the_sound_clip_server_for_font_style";
        private static final String MEMORY_SIZE = "memory_size";

        /**
         * Removes stored false values for 2160p, 1080p, 720p, 2160p-to-1080p and
         * picture-in-picture, so those checks count as undetected again. True values and both 60
         * fps keys are left as they are.
         */
        public void resetUnsupportedFlags() {
            if (contains2(SUPPORT_2160p_ENCODE)
                && !getBooleanOrFalse(SUPPORT_2160p_ENCODE)) {
                remove2(SUPPORT_2160p_ENCODE);
            }
            if (contains2(SUPPORT_1080p_ENCODE)
                && !getBooleanOrFalse(SUPPORT_1080p_ENCODE)) {
                remove2(SUPPORT_1080p_ENCODE);
            }
            if (contains2(SUPPORT_720p_ENCODE)
                && !getBooleanOrFalse(SUPPORT_720p_ENCODE)) {
                remove2(SUPPORT_720p_ENCODE);
            }
            if (contains2(SUPPORT_2160p_TO_1080p_ENCODE)
                && !getBooleanOrFalse(SUPPORT_2160p_TO_1080p_ENCODE)) {
                remove2(SUPPORT_2160p_TO_1080p_ENCODE);
            }
            if (contains2(SUPPORT_PIP_VIDEO)
                && !getBooleanOrFalse(SUPPORT_PIP_VIDEO)) {
                remove2(SUPPORT_PIP_VIDEO);
            }
        }

        // Skip counters count up to 3 and then wrap to 0, so detection runs again on the next try
        public int cycleSkipCount1080pTo1080p() {
            // Example: a stored 1 becomes 2, then 3, then 4 wraps to 0. Each call saves the new
            // value immediately, so the count survives restarts.
            int count = getSkipCount1080pTo1080p() + 1;
            if (count > 3) {
                count = 0;
            }
            putInt2(CapabilitySettings.KEY_SKIP_1080p_DETECTION, count);
            return count;
        }

        public int cycleSkipCount1080p60fps() {
            int count = getSkipCount1080p60fps() + 1;
            if (count > 3) {
                count = 0;
            }
            putInt2(CapabilitySettings.KEY_SKIP_1080p_60FPS_DETECTION, count);
            return count;
        }

        public int cycleSkipCount2160pTo2160p() {
            int count = getSkipCount2160pTo2160p() + 1;
            if (count > 3) {
                count = 0;
            }
            putInt2(CapabilitySettings.KEY_SKIP_2160p_DETECTION, count);
            return count;
        }

        public int cycleSkipCount2160To1080p() {
            int count = getSkipCount2160To1080p() + 1;
            if (count > 3) {
                count = 0;
            }
            putInt2(CapabilitySettings.KEY_SKIP_2160_1080p_DETECTION, count);
            return count;
        }

        public int cycleSkipCount2160p60fps() {
            int count = getSkipCount2160p60fps() + 1;
            if (count > 3) {
                count = 0;
            }
            putInt2(CapabilitySettings.KEY_SKIP_2160p_60FPS_DETECTION, count);
            return count;
        }

        public int cycleSkipCount720p() {
            int count = getSkipCount720p() + 1;
            if (count > 3) {
                count = 0;
            }
            putInt2(CapabilitySettings.KEY_SKIP_720p_DETECTION, count);
            return count;
        }

        /**
         * Tests key presence, not truth, so a stored false still counts as known and stops
         * detection.
         */
        public boolean hasAllRequiredEncodeSupport() {
            boolean hasEncodeSupportInfo = contains2(SUPPORT_2160p_ENCODE)
                    && contains2(SUPPORT_1080p_ENCODE)
                    && contains2(SUPPORT_720p_ENCODE)
                    && contains2(SUPPORT_2160p_TO_1080p_ENCODE)
                    && contains2(SUPPORT_1080_60FPS_ENCODE);

            if (CapabilityDetector.enabled) {
                return hasEncodeSupportInfo && contains2(SUPPORT_2160p_60FPS_ENCODE);
            } else {
                return hasEncodeSupportInfo;
            }
        }

        /**
         * Not a pure query: each call advances and saves the counter, so a second call can give a
         * different answer. It returns false only when the cycle lands on 0.
         */
        public boolean shouldSkip1080pDetection() {
            return cycleSkipCount1080pTo1080p() > 0;
        }

        public boolean shouldSkip1080p60fpsDetection() {
            return cycleSkipCount1080p60fps() > 0;
        }

        public boolean shouldSkip2160pDetection() {
            return cycleSkipCount2160pTo2160p() > 0;
        }

        public boolean shouldSkip2160To1080pDetection() {
            return cycleSkipCount2160To1080p() > 0;
        }

        public boolean shouldSkip2160p60fpsDetection() {
            return cycleSkipCount2160p60fps() > 0;
        }

        public boolean shouldSkip720pDetection() {
            return cycleSkipCount720p() > 0;
        }

        public void setLastSoundClipQueryTime(long time) {
            putLong2(LAST_SOUND_CLIP_QUERY_TIME, time);
        }

        public void setMemorySize(long size) {
            putLong2(MEMORY_SIZE, size);
        }

        /**
         * Writing the main flag also drops the extra picture-in-picture key, so only the new value
         * remains.
         */
        public void setPipVideoSupport(boolean supported) {
            putBoolean2(SUPPORT_PIP_VIDEO, supported);
            remove2(SUPPORT_PIP_VIDEO_EXTRA);
        }

        public void set1080p60fpsEncodeSupport(boolean supported) {
            final CapabilitySettings capabilitySettings = this;
            capabilitySettings.putBoolean2(SUPPORT_1080_60FPS_ENCODE, supported);
            remove2(KEY_SKIP_1080p_60FPS_DETECTION);
        }

        public void set1080To1080EncodeSupport(boolean supported) {
            final CapabilitySettings capabilitySettings = this;
            capabilitySettings.putBoolean2(SUPPORT_1080p_ENCODE, supported);
            remove2(KEY_SKIP_1080p_DETECTION);
        }

        public void set2160To2160EncodeSupport(boolean supported) {
            CapabilitySettings capabilitySettings = this;
            capabilitySettings.putBoolean2(SUPPORT_2160p_ENCODE, supported);
            capabilitySettings.remove2(KEY_SKIP_2160p_DETECTION);
        }

        public void set2160p60fpsEncodeSupport(boolean supported) {
            final CapabilitySettings capabilitySettings = this;
            capabilitySettings.putBoolean2(SUPPORT_2160p_60FPS_ENCODE, supported);
        }

        public void set2160To1080EncodeSupport(boolean supported) {
            final CapabilitySettings capabilitySettings = this;
            capabilitySettings.putBoolean2(SUPPORT_2160p_TO_1080p_ENCODE, supported);
            remove2(KEY_SKIP_2160_1080p_DETECTION);
        }

        public void set720To720EncodeSupport(boolean supported) {
            final CapabilitySettings capabilitySettings = this;
            capabilitySettings.putBoolean2(SUPPORT_720p_ENCODE, supported);
            remove2(KEY_SKIP_720p_DETECTION);
        }

        public long getLastSoundClipQueryTime() {
            return getLongOrZero(LAST_SOUND_CLIP_QUERY_TIME);
        }

        public long getMemorySize() {
            return getLongOrZero(MEMORY_SIZE);
        }

        /**
         * A missing counter reads as 3, so the first cycle wraps 4 to 0 and the test runs at once.
         */
        public int getSkipCount1080pTo1080p() {
            return getInt(KEY_SKIP_1080p_DETECTION, 3);
        }

        public int getSkipCount1080p60fps() {
            return getInt(KEY_SKIP_1080p_60FPS_DETECTION, 3);
        }

        public int getSkipCount2160pTo2160p() {
            return getInt(KEY_SKIP_2160p_DETECTION, 3);
        }

        public int getSkipCount2160To1080p() {
            return getInt(KEY_SKIP_2160_1080p_DETECTION, 3);
        }

        public int getSkipCount2160p60fps() {
            return getInt(KEY_SKIP_2160p_60FPS_DETECTION, 3);
        }

        public int getSkipCount720p() {
            return getInt(KEY_SKIP_720p_DETECTION, 3);
        }

        /**
         * Detected means the key exists, regardless of the value stored under it.
         */
        public boolean isDetected1080p60fps() {
            return contains2(SUPPORT_1080_60FPS_ENCODE);
        }

        public boolean isDetected1080p() {
            return contains2(SUPPORT_1080p_ENCODE);
        }

        public boolean isDetected2160p60fps() {
            return contains2(SUPPORT_2160p_60FPS_ENCODE);
        }

        public boolean isDetected2160p() {
            return contains2(SUPPORT_2160p_ENCODE);
        }

        public boolean isDetected2160To1080p() {
            return contains2(SUPPORT_2160p_TO_1080p_ENCODE);
        }

        public boolean isDetected720p() {
            return contains2(SUPPORT_720p_ENCODE);
        }


        /**
         * Returns false both for a recorded failure and for a key that was never written.
         */
        public boolean isSupport1080To1080Encode() {
            return getBoolean3(SUPPORT_1080p_ENCODE, false);
        }

        public boolean isSupport1080p60fpsEncode() {
            return getBoolean3(SUPPORT_1080_60FPS_ENCODE, false);
        }

        public boolean isSupport2160To2160Encode() {
            return getBoolean3(SUPPORT_2160p_ENCODE, false);
        }

        public boolean isSupport2160p60fpsEncode() {
            return getBoolean3(SUPPORT_2160p_60FPS_ENCODE, false);
        }

        public boolean isSupport2160To1080Encode() {
            return getBoolean3(SUPPORT_2160p_TO_1080p_ENCODE, false);
        }

        public boolean isSupport720To720Encode() {
            return getBoolean3(SUPPORT_720p_ENCODE, false);
        }
    }

}
