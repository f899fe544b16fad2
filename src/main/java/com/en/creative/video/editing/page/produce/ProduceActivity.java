/*
 * Runs the produce screen. It loads a project, lets the user pick a resolution profile, frame rate
 * and file name, then exports through VideoExporter with a ProduceListener as the callback.
 * startProduce gates the export on purchase access, a rewarded unlock or a promotion, then shows
 * the progress dialog and an ongoing notification while holding a wake lock. ProduceListener feeds
 * progress back through updateProgress and, on success, leads through stopExport,
 * moveToPublicMovies, scanOutputFile and openVideoShare. project, exportSpec, frameRate and
 * outputFile are shared state. Profile and frame rate setup only take effect after loadProject
 * sets project, and setupFileName creates outputFile before any export.
 */
package com.en.creative.video.editing.page.produce;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.launcher.LauncherActivity;
import com.en.creative.video.editing.page.splash.SplashActivity;
import com.en.creative.video.editing.widget.InAppPurchaseDialog;

import d.e.a.function.Callback;
import app.image.FileUtils;
import app.image.TextShrinker;
import app.image.ThreadUtils;
import app.image.WakeLockUtil;
import app.res.drawable.StorageDirs;
import analytics.DurationBucket;
import analytics.EventName;
import analytics.FlurryAgentUtils;
import analytics.ParamName;
import app.capability.CapabilityDetector;
import app.remoteconfig.RemoteConfigKey;
import app.dialog.AlertDialogs;
import app.dialog.ProduceProgressDialog;
import app.dialog.WaitingDialog;
import app.dialog.WatermarkLayout;
import app.dialog.WatermarkPreset;
import app.project.ProjectError;
import app.project.ProjectManager;
import app.project.ProjectResultCallback;
import app.project.ProjectSummary;
import app.promo.CrossPromoApp;
import app.promotion.rule.AppCrossPromoteRule;
import app.promotion.rule.BasePromotionRule;
import app.promotion.rule.ProducePromotionRule;
import lib.core.app.purchase.ProducedFile;
import app.core.PurchaseManager;
import app.timeline.Clip;
import app.timeline.ImageClip;
import app.timeline.MediaClip;
import app.timeline.Project;
import app.timeline.TimelineUnit;
import app.ui.base.RewardedAdActivity;
import app.core.editor.ui.StorageLocation;
import app.export.settings.ExportPreset;
import app.export.settings.ExportSpec;
import app.export.settings.ExportSpecImpl;
import lib.core.app.ui.export.FrameRate;
import app.export.settings.ProduceSettings;
import app.export.settings.QualityLevel;
import app.export.settings.Resolution;
import app.movie.controller.AspectRatio;
import app.editor.actioneffect.ColorFilterPanel;
import video.pipeline.VideoExporter;
import app.movie.render.ErrorHandler;
import app.text.layout.StorageUtils;
import lib.common.util.DeviceInfo;
import app.audio.recorder.Size;
import app.audio.recorder.Toaster;
import app.net.task.ApiRequestTask;
import app.net.task.ListTask;
import app.shutterstock.audio.AudioLicensesRequest;
import app.shutterstock.image.ImageLicensesRequest;
import app.shutterstock.video.VideoLicensesRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ProduceActivity extends RewardedAdActivity {
    public static final String TAG = ProduceActivity.class.getSimpleName();
    @Override
    public String getRewardedAdUnitId() {
        return "ca-app-pub-0000000000000000/0000000000";
    }

    /**
     * setupProfiles fills this list in the order 2160p, 1080p, 720p, 480p. findViewById may leave
     * entries null, so every loop over it skips nulls.
     */
    public final ArrayList<View> profileViews = new ArrayList<>();
    /**
     * setupFrameRates fills this list with the 24, 30 and 60 fps views, and markFrameRateSelected
     * walks it.
     */
    public final ArrayList<View> frameRateViews = new ArrayList<>();
    /**
     * Document uri of the SD card target. createSafOutputUri creates it when an export starts, and
     * finishProduction stores it as the saved location. It stays null for other storage locations.
     */
    public Uri outputUri = null;

    /**
     * The exporter writes here. generateOutputFile or the rename dialog sets it, and
     * moveOutputFile replaces it only when the rename succeeds.
     */
    public File outputFile;

    /**
     * Set from the intent's deeplink folder extra. It is passed to project loading and forwarded
     * to the share page.
     */
    public File deeplinkFolder;

    // The views of the profile
    public View profile2160pView, profile1080pView, profile720pView, profile480pView;

    /**
     * Holds the cancel dialog's message view only while that dialog is open. updateProgress
     * rewrites its text, and the dialog's dismiss listener sets it back to null.
     */
    public TextView progressText = null; // support live changes when canceling progress alert dialog

    // The settings of the production
    public ProduceSettings settings = new ProduceSettings();

    // The export used in produce
    public VideoExporter exporter;

    /**
     * License requests started by requestLicense are added here; nothing in this class removes
     * them.
     */
    public final ArrayList<ListTask> pendingTasks = new ArrayList<>();

    /**
     * Restarts the export with showAd false, which skips the purchase and promotion gate.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            startProduce(false);
        }
    };

    /**
     * Keyed by buildCacheKey, so there is one entry per combination of spec, storage, frame rate
     * and quality. A later export with the same settings replaces the earlier entry.
     */
    public Map<String, ProducedFile> producedFiles = new HashMap<String, ProducedFile>();

    // The preference of the frame rate
    public FrameRate selectedFrameRate = FrameRate.FR30;

    public ProjectSummary projectSummary;
    public Project project;
    /**
     * Null until loadProject's callback builds it. isStandardRes, estimateSizeBytes, buildCacheKey
     * and the frame rate views all read it.
     */
    public ExportSpecImpl exportSpec;
    /**
     * Starts from the saved choice. getSaveDir switches it to the public movies location when the
     * mounted external volume isn't writable.
     */
    public StorageLocation storageLocation = StorageLocation.loadSelected();
    /**
     * The rate actually handed to the exporter. applyProfile resets it on every profile change,
     * and a frame rate click copies selectedFrameRate into it.
     */
    public FrameRate frameRate = FrameRate.defaultRate();
    public QualityLevel qualityLevel = QualityLevel.defaultLevel();
    /**
     * Created once by ensureProgressDialog. Dismissing it finishes the activity, and the SD card
     * copy stops when it is not showing.
     */
    public ProduceProgressDialog progressDialog;
    public boolean saveProjectOnDeeplink;

    public NotificationManager notificationManager;
    /**
     * One id serves every produce notification, so progress, completion and error updates replace
     * each other. cancelNotificationDelayed removes whichever one is shown.
     */
    public final int notificationId = 5203;
    /**
     * A single builder is reused for every notification, and each update changes only some fields.
     * Sound, priority and channel set by a completion alert carry over unless reset, which is why
     * startProduce clears them.
     */
    public NotificationCompat.Builder notificationBuilder;

    public PowerManager.WakeLock wakeLock;

    /**
     * Created by ensurePromotion in onCreate; checkPromotionThenExport does nothing while it is
     * null.
     */
    public ProducePromotionRule promotionRule;

    public WaitingDialog waitingDialog;

    /**
     * Delay in milliseconds between showing the success state and opening the share page.
     */
    public final int dialogDelayMs = 500;

    /**
     * One listener serves the activity's whole lifetime, so its flags carry across retries.
     * onExportStarted resets them through resetState.
     */
    public VideoExporter.ExportCallback exportCallback = new ProduceListener(this);

    /**
     * Static, so the throttle window spans activity instances; volatile so every thread reads the
     * latest value.
     */
    public static volatile long lastClickTime;

    /**
     * Returns true when called less than 700 ms after the last accepted click. Only accepted
     * clicks update lastClickTime, so taps at 0, 500 and 800 ms accept the first and the third. A
     * gap of zero or less, such as after a clock change, is accepted.
     */
    public static boolean isThrottled() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime > 0 && now - lastClickTime < 700)
            return true;//being throttled.
        lastClickTime = now;
        return false;//not being throttled.
    }

    /**
     * Closing the no-space message closes the screen.
     */
    private void onNoSpaceDismiss(DialogInterface dialog) {
        finish();
    }

    private void showNoSpaceDialog() {
        String message = getString(R.string.cannot_produce_movie_not_enough_space);
        String title = getString(R.string.produce_notification_error_title);

        new AlertDialogs.MessageDialogBuilder(this, message)
                .setTitle(title)
                .setDismissListener(dialog -> onNoSpaceDismiss(dialog))
                .showOnUiThread();
    }

    /**
     * Only 60, 30 and 24 fps are recognised, and any other rate returns false. For example, 60 fps
     * with FHD is true only when the device supports 1080p at 60 fps.
     */
    public static boolean isFrameRateSupported(FrameRate rate, ExportPreset preset) {
        if (rate.getFps() == 60 && isSupported60(preset)) {
            return true;
        } else if (rate.getFps() == 30 && isSupported30(preset)) {
            return true;
        }  else if (rate.getFps() == 24 && isSupported24(preset)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 24 fps has exactly the same limits as 30 fps.
     */
    public static boolean isSupported24(ExportPreset preset) {
        return isSupported30(preset);
    }

    /**
     * A null preset is unsupported. UHD needs both 2160p and high-resolution support, FHD needs
     * high-resolution support, and every other preset passes.
     */
    public static boolean isSupported30(ExportPreset preset) {
        if (preset == null) {
            return false;
        }
        if (preset == ExportPreset.UHD) {
            return CapabilityDetector.deviceSupports2160p() && CapabilityDetector.deviceSupportsHighRes();
        } else if (preset == ExportPreset.FHD) {
            return CapabilityDetector.deviceSupportsHighRes();
        } else {
            return true;
        }
    }

    /**
     * A null preset is unsupported. UHD needs both the 2160p60 and 1080p60 capabilities, FHD needs
     * 1080p60, and lower presets always pass.
     */
    public static boolean isSupported60(ExportPreset preset) {
        if (preset == null) {
            return false;
        }
        if (preset == ExportPreset.UHD) {
            return CapabilityDetector.deviceSupports2160p60fps() && CapabilityDetector.deviceSupports1080p60fps();
        } else if (preset == ExportPreset.FHD) {
            return CapabilityDetector.deviceSupports1080p60fps();
        } else {
            return true;
        }
    }

    /**
     * Creates the rule lazily; later calls keep the first instance.
     */
    public final void ensurePromotion() {
        if (promotionRule == null) {
            promotionRule = new ProducePromotionRule(this);
        }
    }

    /**
     * True only when the external volume is mounted and is also the chosen location. This decides
     * whether ProduceListener copies through a document uri, how scanOutputFile scans, and whether
     * finishProduction saves the uri.
     */
    public final boolean isSavingToSdCard() {
        return (StorageLocation.isExternalMounted() && storageLocation.getId() == StorageLocation.EXTERNAL_MOUNTED.getId());
    }

    public final void createWakeLock() {
        wakeLock = WakeLockUtil.newWakeLock(this, "Produce");
    }

    /**
     * Without custom storage, the file stays where it is and the callback fires at once on the
     * calling thread. Otherwise the rename runs in the background, so the callback arrives off the
     * main thread.
     */
    public final void moveToPublicMovies(MoveCallback callback) {
        if (!App.useCustomStorage) {
            callback.onMoved();
            return;
        }
        // The target keeps the output file's name inside a fixed subfolder of the public movies
        // directory.
        File movie = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        File movieFile = new File(movie.getAbsolutePath() + File.separator + "videomaker" + File.separator
                + "Creative Video Editing" + File.separator + outputFile.getName());

        ThreadUtils.runInBackground(() -> moveOutputFile(movieFile, callback));
    }

    private void moveOutputFile(File newFile, MoveCallback callback) {
        try {
            // A false result leaves outputFile unchanged, and onMoved is still called, so later
            // steps use the original path.
            boolean rename = outputFile.renameTo(newFile);
            if (rename) {
                outputFile = newFile;
            }
            callback.onMoved();
        } catch (Exception e) {
            ThreadUtils.runOnMainThread(() -> showNoSpaceDialog());
            callback.onMoveFailed();
        }
    }

    /**
     * A known view id stores the fps in settings and also makes it the export rate. An unknown id
     * changes neither rate, but the selection marks and profile visibility are still refreshed.
     */
    private void onFrameRateClick(View v) {
        boolean found = false;
        switch(v.getId()) {
            case R.id.frameRate_60:
                selectedFrameRate = FrameRate.FR60;
                found = true;
                break;
            case R.id.frameRate_30:
                selectedFrameRate = FrameRate.FR30;
                found = true;
                break;
            case R.id.frameRate_24:
                selectedFrameRate = FrameRate.FR24;
                found = true;
                break;
            default:
                break;
        }

        if (found) {
            settings.frameRate.setValue(selectedFrameRate.getFps());
            frameRate = selectedFrameRate;
        }

        // updateFrameRateAvailability may switch a 1080p or 2160p spec to 720p when the new rate
        // can't export at that size. That switch goes through applyProfile, which resets frameRate
        // to the default.
        markFrameRateSelected(v.getId());
        updateFrameRateAvailability();
    }

    public final View.OnClickListener frameRateClickListener = v-> onFrameRateClick(v);

    /**
     * Records the reward under id 2, puts the reward flags into the activity result, and starts
     * the export with showAd false, skipping the access checks.
     */
    @Override
    public void onRewardEarned() {
        setRewardFlag(2);
        incrementRewardCount(2);
        setResultWithProject();
        startProduce(false);
    }



    /**
     * Hops to the UI thread so the new Handler binds to the main looper, then cancels the produce
     * notification after one second.
     */
    public final void cancelNotificationDelayed() {
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                        if (manager != null) {
                            manager.cancel(notificationId);
                        }
                    }
                }, 1000L);
            }
        });
    }

    /**
     * Runs on the UI thread. success becomes stopExport's keepFile: true releases and recreates
     * the exporter, while false only cancels it and dismisses the progress dialog, which finishes
     * the activity. For an SD card target, outputUri is saved as the storage uri.
     */
    public final void finishProduction(boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WakeLockUtil.release(wakeLock);
                stopExport(success);

                if (!success && progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (isSavingToSdCard()) {
                    StorageLocation.saveUri(outputUri);
                }
            }
        });
    }

    /**
     * An empty sku returns at once without running action. Error code 6 and a cancel both run
     * action, code 5 is ignored silently, and any other code shows a billing-unavailable toast.
     */
    public void purchaseThen(String sku, final Runnable action) {
        if (TextUtils.isEmpty(sku)) {
            return;
        }
        PurchaseManager.PurchaseListener listener = new PurchaseManager.PurchaseListener() {
            private void runAction() {
                if (action != null) {
                    action.run();
                }
            }

            @Override
            public void onError(int errorCode) {
                if (errorCode == 6) {
                    runAction();
                } else if (errorCode != 5) {
                    Toaster.showFormatted(ProduceActivity.this, R.string.IAP_billing_unavailable, App.getStringRes(R.string.app_name));
                }
            }

            @Override
            public void onCancelled() {
                FlurryAgentUtils.logIapPurchasePage(26);
                runAction();
            }
        };
        PurchaseManager.getInstance().startPurchase(this, listener, sku, true, 10001);
    }

    /**
     * onSuccess runs only when access is granted after completion. setupProfiles runs first so the
     * crown icons reflect the purchase. Any null runnable is skipped.
     */
    public void showPurchaseDialog(
            final int trackId, final Runnable onCancel, final Runnable onSuccess, final Runnable onFail) {
        FlurryAgentUtils.logIapDialogTrigger(trackId);
        requestPurchase(0, new InAppPurchaseDialog.PurchaseCallback() {
            @Override
            public void onCancel2() {
                if (onCancel != null) {
                    onCancel.run();
                }
            }

            @Override
            public void onComplete() {
                if (PurchaseManager.hasAccess()) {
                    setupProfiles();
                    FlurryAgentUtils.logIapPurchasePage(trackId);
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }
            }

            @Override
            public void onError(int error) {
                if (onFail != null) {
                    onFail.run();
                }
            }
        });
    }

    /**
     * The exporter and views exist before loading starts. The spec, profile and frame rate setup
     * happen only in the load callback because they need project.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_produce);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Without a project summary the screen closes before any view, exporter or notification is
        // created.
        projectSummary = getIntent().getParcelableExtra("intent.project_info");
        if (projectSummary == null) {
            logError("Missing project in intent.project_info");
            finish();
            return;
        }

        String deeplinkFolderPath = getIntent().getStringExtra("intent.deeplink_folder");
        if (deeplinkFolderPath != null) {
            deeplinkFolder = new File(deeplinkFolderPath);
        }

        saveProjectOnDeeplink = getIntent().getBooleanExtra("intent.deeplink.save.project", false);

        // Reward flags start from the value the caller passed in the intent, or 0 when it passed
        // none.
        resetRewardState(false);
        setRewardFlag(getIntent().getIntExtra("com.en.creative.video.editing.ft", 0));

        // Only a fresh start clears the flag. On restore, checkTerminated reads it to tell the
        // user that an earlier production was cut off.
        if (savedInstanceState == null) {
            settings.productionInProgress.setValue(false); // Clear unfinished production
        }

        createWakeLock();
        createExporter();

        initViews();
        setupNotifications();

        ensurePromotion();

        loadProject(new Runnable() {
            @Override
            public void run() {
                // A 1080p spec is built first so that a spec exists before applyProfile replaces
                // it with the saved profile's size.
                Resolution resolution = resolveResolution(Resolution.FHD_1080.getShorterSide());
                exportSpec = new ExportSpecImpl(resolution, ExportPreset.FHD);
                applyProfile(selectProfile());
                setupFrameRates();
            }
        });
    }

    /**
     * Both outcomes dismiss the waiting dialog. On success, project is set and missing color
     * presets are removed before onLoaded runs. On failure, an error message chosen by the error
     * kind goes to showErrorDialogAndFinish.
     */
    public final void loadProject(final Runnable onLoaded) {
        final WaitingDialog dialog = new WaitingDialog.Builder(this)
                .setDelay(300L)
                .show2();

        ProjectManager.loadProject(projectSummary, deeplinkFolder, true, new ProjectResultCallback<Project, ProjectError>(getHandler()) {
            @Override
            public void onResult(Project result) {
                dialog.dismiss();
                project = result;
                checkMissingPresetPaths();

                onLoaded.run();
            }

            @Override
            public void onFailure(ProjectError error) {
                dialog.dismiss();

                if (ProjectError.PROJECT_CLIP_MISSING == error) {
                    showErrorDialogAndFinish(getString(R.string.project_loaded_clip_missing));
                } else if (ProjectError.PROJECT_CLIPS_MISSING == error) {
                    showErrorDialogAndFinish(getString(R.string.project_loaded_clips_missing));
                } else if (ProjectError.APP_OUT_OF_DATE == error) {
                    showErrorDialogAndFinish(getString(R.string.project_load_fail_new_version));
                } else {
                    // Any other error names the project file that could not be loaded.
                    String msg = getString(R.string.project_file_gone, projectSummary.file);
                    showErrorDialogAndFinish(msg);
                }
            }
        });
    }

    public final void checkMissingPresetPaths() {
        ColorFilterPanel.removeMissingPresets(project);
    }

    /**
     * This and needsHiResReward split the gate in startProduce: high resolution asks for a reward,
     * and standard resolution goes to the promotion check.
     */
    public final boolean isStandardRes() {
        return !exportSpec.isHiRes();
    }

    public final boolean needsHiResReward() {
        return exportSpec.isHiRes() && !isRewardUnlocked(2);
    }

    /**
     * Error 2 is treated as completion. Completion only refreshes the 2160p crown and the banner
     * for the current access; it does not start the export, and onRewardEarned does that when a
     * reward is earned.
     */
    public final void showProProfileDialog() {
        InAppPurchaseDialog.PurchaseCallback callback = new InAppPurchaseDialog.PurchaseCallback() {
            @Override
            public void onError(int error) {
                if (error == 2) {
                    onComplete();
                }
            }

            @Override
            public void onComplete() {
                FlurryAgentUtils.logIapPurchasePage(1);
                View more2KCrown = findViewById(R.id.profile_2160p_crown);
                if (more2KCrown != null) {
                    boolean hasAccess = PurchaseManager.hasAccess();
                    more2KCrown.setVisibility(hasAccess ? View.GONE : View.VISIBLE);
                }
                setupBanner();
            }

            @Override
            public void onCancel2() {
            }
        };

        showRewardedAd(callback, () -> startRewardedAd(), getRewardLimit(2), getRewardCount(2), 2);
    }

    /**
     * Tapping the notification opens the splash screen through an immutable pending intent. Two
     * channels are created: a high-importance default channel for the completion alert and a
     * low-importance produce channel for progress.
     */
    @SuppressLint("InlinedApi")
    public final void setupNotifications() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        ensureChannel("default_channel", getString(R.string.activity_setting_title_notice), NotificationManager.IMPORTANCE_HIGH);
        ensureChannel("produce_channel", getString(R.string.editor_menu_produce), NotificationManager.IMPORTANCE_LOW);

        notificationBuilder = new NotificationCompat.Builder(this, "produce_channel")
                    .setSmallIcon(R.mipmap.ic_stat_notification)//setSmallIcon
                    .setColor(getResources().getColor(R.color.notification_background_color))//setColor
                    .setContentIntent(contentIntent)//setContentIntent
                    .setAutoCancel(false);
    }

    /**
     * Channels exist only from Android O, so earlier versions skip creation. An existing channel
     * is left as it is, and its importance cannot be changed after creation.
     */
    public final void ensureChannel(String channelId, String name, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, name, importance);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * showAd is true only from onExportClick, and every other caller passes false to skip the
     * gate. Without access, a high resolution that isn't unlocked opens the reward dialog, and a
     * standard one goes through the promotion check; neither path exports here.
     */
    public void startProduce(boolean showAd) {
        if (isFinishingOrDestroyed()) {
            return;
        }

        // Without access, high resolutions need a reward and standard ones may show a promotion first
        if (showAd && !PurchaseManager.hasAccess()) {
            if (needsHiResReward()) {
                showProProfileDialog();
                return;
            }
            if (isStandardRes()) {
                checkPromotionThenExport();
                return;
            }
        }

        // An eligible cross-promoted app that is not yet installed is shown in the progress
        // dialog, and the rule advances so the next export can show another app.
        AppCrossPromoteRule rule = new AppCrossPromoteRule();
        CrossPromoApp app = rule.currentApp();

        // Set the promotion when supposed to
        if (AppCrossPromoteRule.canShowApp(app, RemoteConfigKey.PRODUCE_CROSS_PROMOTE_SHOW_APP) && !app.isInstalled()) {
            progressDialog.setPromoApp(app);
            rule.moveNext();
        } else {
            progressDialog.setPromoApp(null);
        }

        // Progress restarts at zero on retries because the same dialog instance is reused.
        progressDialog.setProgress(0);
        progressDialog.show();

        // The watermark is added to or removed from project before exporting, so the exporter sees
        // the final overlay track.
        prepareExport();
        // Held for the whole export. It is released in finishProduction, ProduceListener.onError,
        // completeExport and onDestroy.
        WakeLockUtil.acquire(wakeLock);

        // The software flag is set when the device lacks high-resolution support.
        boolean forcesSoftware = !CapabilityDetector.deviceSupportsHighRes();
        // An estimate of 2^32 bytes (4 GiB) or more asks for 64-bit file sizes. For example, an
        // estimate of 5,529,600 bytes stays far below that.
        boolean use64BitFileSize = estimateSizeBytes() >= 4294967296L;
        // Bitrate comes from the spec for the chosen quality and fps.
        int bitrate = exportSpec.getBitrate(qualityLevel, frameRate.getFps());
        Size projectSize = new Size(project.getOutputWidth(), project.getOutputHeight());

        exporter.exportVideo(project,
                             exportSpec,
                             frameRate.getFps(),
                             bitrate,
                             projectSize,
                             forcesSoftware,
                             use64BitFileSize,
                             outputFile,
                             exportCallback);

        // The in-progress flag is set after the export call. checkTerminated and onDestroy use it
        // to detect a production that was cut off.
        reportExport();
        settings.productionInProgress.setValue(true);

        // Clears the sound and priority left by an earlier completion alert and moves back to the
        // quiet produce channel.
        notificationBuilder
                .setContentTitle(getString(R.string.dialog_produce_title))
                .setContentText(null)
                .setPriority(0)
                .setChannelId("produce_channel")
                .setSound(null)
                .setOnlyAlertOnce(true);
        notificationManager.notify(notificationId, notificationBuilder.build());

        // Hides the settings views while the full-screen progress dialog is up.
        findViewById(R.id.visible_view_container).setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing when there is no exporter. Otherwise it clears the in-progress flag and
     * cancels; with keepFile true it also releases the exporter and creates a fresh one for any
     * later export.
     */
    public final void stopExport(boolean keepFile) {
        if (exporter == null) {
            return;
        }

        settings.productionInProgress.setValue(false);
        exporter.cancel();

        if (keepFile) {
            exporter.release();
            exporter = null;
            createExporter();
        }
    }

    public void showLoadingDialog() {
        waitingDialog = new WaitingDialog.Builder(this).show2();
        waitingDialog.show();
    }

    public void cancelLoadingDialog() {
        if (waitingDialog != null) {
            waitingDialog.hide();
        }
    }

    /**
     * Ads are enabled only on devices with high-resolution support that have not unlocked reward
     * 2.
     */
    @Override
    public boolean isAdsEnabled() {
        return CapabilityDetector.deviceSupportsHighRes() && !isRewardUnlocked(2);
    }


    /**
     * moveToPublicMovies calls onMoved, or onMoveFailed if the rename throws, possibly from a
     * background thread.
     */
    public interface MoveCallback {
        void onMoved();

        void onMoveFailed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.produce_toolbar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.produceMenuHome) {
            goToLauncher();
            return true;
        } else {
            return false;
        }
    }

    /**
     * A restore means the activity was recreated, so the result is set again and an unfinished
     * production is reported.
     */
    @Override
    public void onRestoreInstanceState(final Bundle outState) {
        super.onRestoreInstanceState(outState);
        setResultWithProject();
        checkTerminated();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reached only on restore; it clears the stale flag before telling the user.
     */
    public final void checkTerminated() {
        if (settings.productionInProgress.getValue()) {
            settings.productionInProgress.setValue(false); // Clear wrong status
            AlertDialogs.showMessageDialog(this, getString(R.string.notice_production_terminated));
        }
    }

    /**
     * Releases the exporter and wake lock even in the middle of an export. If production was still
     * flagged as in progress and memory is low, the result carries a termination notice for the
     * caller.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (exporter != null) {
            exporter.release();
            exporter = null;
        }

        if (wakeLock != null) {
            WakeLockUtil.release(wakeLock);
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // A production still in progress here means it was finished earlier than expected
        if (settings.productionInProgress.getValue() && DeviceInfo.isLowMemory(getApplicationContext())) {
            Intent data = new Intent();
            data.putExtra(Intent.EXTRA_TEXT, App.getAppResources().getString(R.string.notice_production_terminated_dev_finish));
            setResult(RESULT_OK, data);
        }

        if (notificationManager != null) {
            notificationManager = null;
        }

        if(waitingDialog != null) {
            waitingDialog = null;
        }

        if (promotionRule != null) {
            promotionRule = null;
        }
    }

    public final void goToLauncher() {
        Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
        startActivity(intent);
    }

    /**
     * Finds the standard resolution whose shorter side matches, then shapes it to the project
     * ratio: 16:9 as is, 9:16 rotated, 1:1 as a square of its square side, and 4:5 through
     * resolutionForSide. Other ratios, non-standard sides and the shorter side 0 from an unknown
     * profile id go to fallbackResolution.
     */
    public final Resolution resolveResolution(int shorterSide) {
        boolean isSquare = project.getSize().matchesSize(1, 1);
        boolean isLandscape16x9 = project.getSize().matchesSize(16, 9);
        boolean isPortrait9x16 = project.getSize().matchesSize(9, 16);
        boolean isPortraitRatio45 = project.getSize().matchesSize(4, 5);
        Resolution[] array = new Resolution[] {
                Resolution.SD_480,
                Resolution.HD_720,
                Resolution.FHD_1080,
                Resolution.UHD_2160
        };

        for (int i = 0; i < array.length; i++) {
            Resolution res = array[i];
            if (shorterSide == res.getShorterSide()) {
                if (isLandscape16x9) {
                    return res;
                } else if (isPortrait9x16) {
                    return res.rotated();
                } else if (isSquare) {
                    return new Resolution(res.getSquareSide(), res.getSquareSide());
                } else if (isPortraitRatio45) {
                    return resolutionForSide(res.getSquareSide());
                }
            }
        }

        return fallbackResolution(shorterSide);
    }

    /**
     * Caps the side at the 2160p shorter side, rounds it down to a multiple of 16, derives the
     * other side from the ratio, and rounds that down to a multiple of 8. For example, a landscape
     * project with ratio 1.5 and shorterSide 730 gives side 720 and round(720 / 1.5) = 480,
     * returning Resolution(720, 480).
     */
    public final Resolution fallbackResolution(int shorterSide) {
        boolean isPortrait = project.isPortrait();
        double ratio = project.getSize().getRatio();

        int limited = Math.min(shorterSide, Resolution.UHD_2160.getShorterSide());
        int side = limited / 16 * 16;

        int shorterWhole = isPortrait ? (int)(Math.round(side * ratio)) : (int)(Math.round(side / ratio));
        int otherSide = shorterWhole / 8 * 8;

        return isPortrait ? new Resolution(otherSide, side) : new Resolution(side, otherSide);
    }

    /**
     * For example, side 1080 with a ratio of 0.8 gives round(1080 / 0.8) = 1350, so the result is
     * Resolution(1080, 1350).
     */
    public final Resolution resolutionForSide(int side) {
        double ratio = project.getSize().getRatio();
        int result = (int)Math.round(side / ratio);
        return new Resolution(side, result);
    }

    /**
     * The message shows the current percentage and stays live through progressText until the
     * dialog closes. Stay only dismisses. Leave calls finishProduction(false), which cancels the
     * export and dismisses the progress dialog, finishing the screen, and the notification is
     * cancelled a second later.
     */
    public final void showCancelDialog() {
        AlertDialogs.CustomViewDialog customViewDialog = new AlertDialogs.CustomViewDialog(
                this,
                R.layout.view_customize_alert_dialog,
                new AlertDialogs.CustomViewDialog.ViewCallback() {
                    @Override
                    public void onViewReady(View view, AlertDialog dialog) {
                        TextView titleTv = (TextView)view.findViewById(R.id.dialog_title);
                        TextView messageTv = (TextView)view.findViewById(R.id.dialog_message);
                        View cb = view.findViewById(R.id.dialog_checkbox);
                        TextView negativeBtn = (TextView)view.findViewById(R.id.dialog_negative);
                        TextView positiveBtn = (TextView)view.findViewById(R.id.dialog_positive);

                        progressText = messageTv; // Save the reference for further updating

                        titleTv.setText(R.string.produce_cancel_dialog_title);
                        messageTv.setText(getString(R.string.produce_cancel_dialog_message, progressDialog.getProgress()));
                        cb.setVisibility(View.GONE);

                        negativeBtn.setText(R.string.produce_cancel_dialog_stay);
                        negativeBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        });

                        positiveBtn.setText(R.string.produce_cancel_dialog_leave);
                        positiveBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finishProduction(false);
                                cancelNotificationDelayed();
                            }
                        });

                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                progressText = null;
                            }
                        });
                    }
                }
        );

        customViewDialog.showOnUiThread();
    }

    /**
     * Skipped while the screen is finishing. Each named error type gets its own message, and any
     * other type gets a decoder message plus a suggestion. OK closes the screen, Try again
     * restarts with showAd false, and the notification switches to an error state with the same
     * message.
     */
    public final void showExportError(ErrorHandler.MovieError error) {
        if (isFinishingOrDestroyed()) {
            return;
        }

        String suggestion = "";
        String message;
        switch (error.type) {
            case MEDIA_ERROR_NO_ENCODER:
                message = getString(R.string.cannot_produce_movie_encoder_error);
                break;
            case MEDIA_NOT_FOUND:
                message = getString(R.string.cannot_produce_movie_file_not_found, error.detail);
                break;
            case STORAGE_FULL:
                message = getString(R.string.cannot_produce_movie_not_enough_space);
                break;
            case MEDIA_ERROR_IO:
                message = getString(R.string.cannot_produce_movie_io_error);
                break;
            case MEDIA_ERROR_OPEN_GL:
                message = getString(R.string.cannot_produce_movie_open_gl_error);
                break;
            case MEDIA_ERROR_UNSUPPORTED:
                message = getString(R.string.cannot_produce_movie_open_unsupported_error);
                break;
            default: {
                message = getString(R.string.cannot_produce_movie_decoder_error);
                suggestion = getString(R.string.cannot_produce_suggestion);
                ErrorHandler.ErrorType type = error.type;
                if (type == ErrorHandler.ErrorType.MEDIA_ERROR_UNSUPPORTED) {
                    if (!TextUtils.isEmpty(error.detail)) {
                        message = message + "\n" + error.detail;
                    }
                } else if (type == ErrorHandler.ErrorType.MEDIA_ERROR_OPEN_GL) {
                    suggestion = error.message + "\n" + suggestion;
                }
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The text joins the generic prefix, the specific message and the suggestion; the
        // suggestion is empty for named types.
        builder.setMessage(App.getStringRes(R.string.cannot_produce_movie) + " " + message + "\n" + suggestion);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.produce_alert_dialog_try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startProduce(false);
            }
        });
        builder.create().show();

        notificationBuilder
                .setProgress(0, 0, false)
                .setContentTitle(getString(R.string.produce_notification_error_title))
                .setContentText(message)
                .setOnlyAlertOnce(false);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Returns the text between the last separator and the last dot, with every "_v1" removed. It
     * returns null for an empty path or a path without a separator. For example,
     * "/a/b/clip_v1.mp4" gives "clip".
     */
    public String extractName(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        String separator = File.separator;
        int position = path.lastIndexOf(separator);
        int points = path.lastIndexOf('.');
        int threshold = separator.length();

        if (position == -1) {
            return null;
        } else if (points == -1) {
            return path.substring(position + threshold).replace("_v1", "");
        } else {
            return path.substring(position + threshold, points).replace("_v1", "");
        }
    }


    /**
     * Only clips on track 0 are checked. A media clip gets a license request when its title starts
     * with the library's image folder (kind 1) or video folder (kind 0) and contains "_v1"; other
     * clips and null entries are skipped.
     */
    public final void requestLicensesForMedia() {
        if (project == null) {
            return;
        }
        ArrayList<TimelineUnit> trackClips = project.getTrackClips(0);

        if (trackClips != null && trackClips.size() != 0) {
            for (TimelineUnit media : trackClips) {
                if (media == null) {
                    continue;
                }

                Clip clip = media.getClip();
                if (clip != null && clip instanceof MediaClip) {
                    MediaClip mediaClip = (MediaClip) clip;
                    String path = mediaClip.getTitle();

                    if (path != null) {
                        if (isShutterstockImagePath(path)) {
                            if (hasV1Suffix(path)) {
                                requestLicense(1, path);
                            }
                        } else if (isShutterstockVideoPath(path)) {
                            if (hasV1Suffix(path)) {
                                requestLicense(0, path);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Without a network connection it shows a toast and starts nothing. Kind 0 asks for a video
     * license with "hd", 1 for an image and 2 for audio, each using the name from extractName. The
     * task runs on the cached executor and is kept in pendingTasks; its first result is only
     * logged.
     */
    public final void requestLicense(int request, String path) {
        if (!App.isNetworkAvailable()) {
            Toaster.show(this, R.string.network_not_available);
            return;
        }
        String elementId = extractName(path);
        ListTask task = null;

        if (request == 0) {
            task = new VideoLicensesRequest().addLicense(elementId, "hd", "");
            task.setLibraryPath(ApiRequestTask.LibraryType.PRODUCE);
            task.setLibraryIds(ApiRequestTask.LibraryType.PRODUCE);
        } else if (request == 1) {
            task = new ImageLicensesRequest().addLicense(elementId);
            task.setLibraryPath(ApiRequestTask.LibraryType.PRODUCE);
            task.setLibraryIds(ApiRequestTask.LibraryType.PRODUCE);
        } else if (request == 2) {
            task = new AudioLicensesRequest().addLicense(elementId);
            task.setLibraryPath(ApiRequestTask.LibraryType.PRODUCE);
        }

        task.setCallback(new Callback<List<String>>() {
            @Override
            public void onResult(List<String> result) {
                if (result != null && result.size() != 0) {
                    Log.v(TAG, result.get(0));
                }
            }
        });

        task.executeOnExecutor(ThreadUtils.cachedExecutor);
        pendingTasks.add(task);
    }

    public boolean isShutterstockImagePath(String path) {
        String sspath = StorageDirs.getShutterstockPath(1);
        return path.startsWith(sspath);
    }

    public boolean isShutterstockVideoPath(String path) {
        String sspath = StorageDirs.getShutterstockPath(0);
        return path.startsWith(sspath);
    }

    /**
     * Matches "_v1" anywhere in the path, not just at the end.
     */
    public boolean hasV1Suffix(String path) {
        return path.contains("_v1");
    }

    /**
     * Does nothing without a rule. When the rule shows its promotion, the export waits for
     * setInterstitialShowing(false); otherwise it starts now.
     */
    public final void checkPromotionThenExport() {
        BasePromotionRule rule = promotionRule;
        if (rule == null) {
            return;
        }
        if (rule.shouldShow()) {
            return;
        }

        startProduce(false);
    }

    /**
     * A construction failure is rethrown as an IllegalStateException with the same message, so it
     * propagates to onCreate or stopExport.
     */
    public final void createExporter() {
        try {
            exporter = new VideoExporter();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IllegalStateException(ex.getMessage());
        }
    }

    /**
     * Purchase access or reward flag 1 removes the watermark; otherwise one is added.
     */
    public final void prepareExport() {
        if (PurchaseManager.hasAccess() || hasFlag(1)) {
            clearOverlayAd();
        } else {
            addWatermarkOverlay();
        }
    }

    /**
     * Created once and timed from 0 to the content duration at that moment; later calls only
     * replace its clip.
     */
    public TimelineUnit overlayUnit; // Used to display as watermark

    /**
     * Uses the small preset when the spec's longer side is at most 700 pixels and places it by the
     * layout for the project ratio. The clip spans the whole content. The unit is appended to
     * track 5 only if it isn't already there, so repeated exports don't stack watermarks.
     */
    public final void addWatermarkOverlay() {
        if (project == null) {
            return;
        }

        long duration = project.getContentDuration();

        if (overlayUnit == null) {
            overlayUnit = new TimelineUnit();
            overlayUnit.setBeginUs(0L);
            overlayUnit.setEndUs(duration);
        }

        WatermarkPreset watermarkPreset = exportSpec.getLongerSide() <= 700
                ? WatermarkPreset.sd
                : WatermarkPreset.hd;

        WatermarkLayout layout = WatermarkLayout.computeLayout(project.getSize());

        String imagePath = "drawable://" + App.getAppResources().getResourceName(watermarkPreset.getResId());
        Clip watermarkClip = new ImageClip(imagePath, null, watermarkPreset.size.getWidth(), watermarkPreset.size.getHeight(), 0,
                layout.centerXRatio(), layout.centerYRatio(), layout.widthRatio(), layout.heightRatio());
        watermarkClip.setInTimeUs(0L);
        watermarkClip.setOutTimeUs(duration);
        watermarkClip.setOriginalDurationUs(-1L);
        overlayUnit.setClip(watermarkClip);

        if (!project.containsClip(5, overlayUnit)) {
            // Keep adding ad clip to end of overlay track
            project.ensureOverlayTrack();
            project.addClip(5, -1, overlayUnit);
        }
    }

    /**
     * Does nothing before the project loads. Track 5 is cleared only when it holds the watermark
     * unit, and the overlay track is cleared in every case.
     */
    public final void clearOverlayAd() {
        if (project == null) {
            return;
        }

        // Clear added ad
        if (project.containsClip(5, overlayUnit)) {
            project.clearTrack(5);
        }

        project.clearOverlayTrack();
    }

    /**
     * Sends one analytics event with the resolution, location, quality label, frame rate, ratio
     * and bucketed duration. The duration is given in ms, converted from the project's µs.
     */
    public final void reportExport() {
        exportSpec.dimensions.toString();

        Map<FlurryAgentUtils.ParamKey, String> params = new HashMap<>();
        params.put(ParamName.RESOLUTION, exportSpec.dimensions.toString());
        params.put(ParamName.SAVE_LOCATION, storageLocation.toString());
        params.put(ParamName.BITRATE, qualityLevel.getLabel());
        params.put(ParamName.FRAME_RATE, frameRate.toString());
        params.put(ParamName.DURATION, DurationBucket.format(project.getContentDuration() / 1000));
        params.put(ParamName.MOVIE_RATIO, project.getSize().toString());
        FlurryAgentUtils.logEvent2(EventName.PRODUCE_PROFILE, params);
    }

    /**
     * Replaces the third slash-separated part of the document's path with partition; for a path
     * shaped like /storage/<volume>/..., that part is the volume. String.replace swaps every
     * occurrence of that text. Returns null when the path has fewer than three parts.
     */
    public final String toRealPath(DocumentFile file, String partition) {
        String absPath = StorageLocation.pathOf(file.getUri());
        String[] absPrefix = absPath.split("/");

        if (absPrefix.length < 3) {
            return null;
        }

        return absPath.replace(absPrefix[2], partition);
    }


    /**
     * Open share page.
     */
    public final void openVideoShare(String path, Uri uri) {
        // Needs both path and uri, or nothing happens. After dialogDelayMs, it opens the share
        // page with the project, ratio label, output and deeplink extras, then dismisses the
        // progress dialog, which finishes this activity.
        if (path != null && uri != null) {
            if (progressDialog != null) {
                progressDialog.showProduceSuccess();
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), VideoShareActivity.class);
                    intent.putExtra("intent.project_info", projectSummary);
                    intent.putExtra("INTENT_EXTRA_PROJECT_RATIO", getRatioLabel());
                    intent.putExtra("INTENT_PROJECT_URI", uri);
                    intent.putExtra("INTENT_PROJECT_PATH", path);
                    intent.putExtra("INTENT_IS_MOVE_TO_BACKGROUND", !isInteractive());
                    intent.putExtra("intent.deeplink.save.project", saveProjectOnDeeplink);

                    if (deeplinkFolder != null) {
                        intent.putExtra("intent.deeplink_folder", deeplinkFolder.getAbsolutePath());
                    }

                    // Launch share page
                    startActivity(intent);

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }, dialogDelayMs);// Delay 500 millisecond for progress dialog
        }
    }

    /**
     * Any ratio other than 1:1, 9:16 or 4:5 is labelled 16:9.
     */
    public String getRatioLabel() {
        AspectRatio aspectRatio = project.getSize();
        boolean isSquare = aspectRatio.matchesSize(1, 1);
        boolean isRatioLandscape = aspectRatio.matchesSize(16, 9);
        boolean isPortrait9x16 = aspectRatio.matchesSize(9, 16);
        boolean isPortrait4x5 = aspectRatio.matchesSize(4, 5);

        if (isSquare) {
            return "1:1";
        } else if (isRatioLandscape) {
            return "16:9";
        } else if (isPortrait9x16) {
            return "9:16";
        } else if (isPortrait4x5) {
            return "4:5";
        } else {
            return "16:9";
        }

    }

    /**
     * The maximum is 100, so progress is the percentage from updateProgress. The channel is set
     * back to produce each time in case a completion alert switched it.
     */
    public final void updateNotificationProgress(int progress) {
        notificationBuilder
                .setProgress(100, progress, false)
                .setContentInfo(String.valueOf(progress) + "%")
                .setChannelId("produce_channel");

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Sends one percentage to the progress dialog, to the cancel dialog's message when it is open,
     * and to the notification. ProduceListener calls it from export progress and from the SD card
     * copy.
     */
    public final void updateProgress(final int exportProgress) {
        progressDialog.setProgress(exportProgress);

        if (progressText != null) {
            String message = getString(R.string.produce_cancel_dialog_message, exportProgress);
            progressText.setText(message);
        }

        updateNotificationProgress(exportProgress); // Update notification progress
    }

    /**
     * Estimated bytes are fps × width × height × seconds / 50, with duration converted from µs.
     * For example, 30 fps at 1280×720 for 10 s gives 276,480,000 / 50 = 5,529,600.
     */
    public final long estimateSizeBytes() {
        float fps = frameRate.getFps() * 1.0f;
        double megaPixels = fps * exportSpec.getWidth() * exportSpec.getHeight() * (project.getContentDuration() * 0.001 * 0.001);
        return Math.round(megaPixels / 50.0);
    }

    /**
     * Decides 60 fps availability. A null spec is false, a 1080 shorter side needs 1080p60, 2160
     * needs both 2160p60 and 1080p60, and other sizes pass.
     */
    public final boolean isExportAllowed(ExportSpec spec) {
        if (spec == null) {
            return false;
        }
        if (spec.getShorterSide() == 1080) {
            return CapabilityDetector.deviceSupports1080p60fps();
        } else if (spec.getShorterSide() == 2160) {
            return CapabilityDetector.deviceSupports2160p60fps() && CapabilityDetector.deviceSupports1080p60fps();
        } else {
            return true;
        }
    }

    /**
     * Show the profiles that are supported at the selected frame rate.
     */
    public final void updateFrameRateAvailability() {
        View p720p = findViewById(R.id.profile_720p);
        View p1080p = findViewById(R.id.profile_1080p);
        View p2160p = findViewById(R.id.profile_2160p);

        if (p720p == null || p1080p == null || p2160p == null) {
            // Views may be not ready
            return;
        }

        // INVISIBLE keeps the hidden profiles' space in the layout.
        p1080p.setVisibility(isFrameRateSupported(selectedFrameRate, ExportPreset.FHD) ? View.VISIBLE: View.INVISIBLE);
        p2160p.setVisibility(isFrameRateSupported(selectedFrameRate, ExportPreset.UHD) ? View.VISIBLE: View.INVISIBLE);

        // A current spec at a size the new rate can't export switches to 720p through
        // onProfileSelected. That also saves 720p as the choice and resets frameRate to the
        // default.
        if (exportSpec.getShorterSide() == 1080 && !isFrameRateSupported(selectedFrameRate, ExportPreset.FHD)) {
            // 1080p is not supported at this frame rate, select 720p
            onProfileSelected(p720p);
        } else if (exportSpec.getShorterSide() == 2160 && !isFrameRateSupported(selectedFrameRate, ExportPreset.UHD)) {
            // 2160p is not supported at this frame rate, select 720p
            onProfileSelected(p720p);
        }
    }

    /**
     * Rates up to 30 fps always show. Faster rates show only when isExportAllowed passes for the
     * spec, and otherwise stay invisible rather than gone.
     */
    public final void bindFrameRateView(FrameRate target, View child, ExportSpec spec) {
        boolean isSelectedFr = selectedFrameRate.getFps() == target.getFps();
        boolean isFrEnabled = (target.getFps() <= 30 || isExportAllowed(spec));
        child.setSelected(isSelectedFr);
        child.setVisibility(isFrEnabled ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Update frame rate menu item states.
     */
    public final void updateFrameRateViews() {
        View fr24 = findViewById(R.id.frameRate_24);
        bindFrameRateView(FrameRate.FR24, fr24, exportSpec);

        View fr30 = findViewById(R.id.frameRate_30);
        bindFrameRateView(FrameRate.FR30, fr30, exportSpec);

        View fr60 = findViewById(R.id.frameRate_60);
        bindFrameRateView(FrameRate.FR60, fr60, exportSpec);
    }

    /**
     * Joins the spec, storage, frame rate and quality with underscores, so equal settings give
     * equal keys for producedFiles.
     */
    public final String buildCacheKey() {
        StringBuilder builder = new StringBuilder();
        builder.append(exportSpec.toString());
        builder.append("_").append(storageLocation.toString());
        builder.append("_").append(frameRate.toString());
        builder.append("_").append(qualityLevel.toString());
        return builder.toString();
    }

    /**
     * Setup file name dialog.
     */
    public final void setupFileName() {
        // The default name must exist before updateFileNameView reads outputFile.
        generateOutputFile();
        updateFileNameView();

        // A layout without the edit button keeps the generated name.
        View view = findViewById(R.id.btn_edit_file_name);
        if (view == null) {
            return;
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });
    }

    /**
     * Returns the current reward flags to the caller under the same extra the intent brought them
     * in.
     */
    public final void setResultWithProject() {
        Intent data = new Intent();
        data.putExtra("com.en.creative.video.editing.ft", getRewardFlags());
        setResult(RESULT_OK, data);
    }

    /**
     * Rebuilds the list on every call, so calls after a purchase don't duplicate entries. 720p is
     * marked here, but selectProfile later moves the mark to the saved profile. The 2160p crown
     * shows only without access, the 1080p crown is always hidden, and the 2160p and 1080p
     * profiles are gone on devices lacking support.
     */
    public void setupProfiles() {
        profile2160pView = findViewById(R.id.profile_2160p);
        profile1080pView = findViewById(R.id.profile_1080p);
        profile720pView = findViewById(R.id.profile_720p);
        profile480pView = findViewById(R.id.profile_480p);

        profile720pView.setSelected(true); // Default profile is 720p

        profileViews.clear();
        profileViews.add(profile2160pView);
        profileViews.add(profile1080pView);
        profileViews.add(profile720pView);
        profileViews.add(profile480pView);

        View more2KCrown = findViewById(R.id.profile_2160p_crown);
        View more1080PCrown = findViewById(R.id.profile_1080p_crown);
        boolean hasAccess = PurchaseManager.hasAccess();
        more2KCrown.setVisibility(hasAccess ? View.GONE : View.VISIBLE);
        more1080PCrown.setVisibility(View.GONE);

        // Determine profile availability
        if (CapabilityDetector.deviceSupports2160p()) {
            profile2160pView.setVisibility(View.VISIBLE);
        } else {
            profile2160pView.setVisibility(View.GONE);
        }

        if (CapabilityDetector.deviceSupportsHighRes()) {
            profile1080pView.setVisibility(View.VISIBLE);
        } else {
            profile1080pView.setVisibility(View.GONE);
        }
    }

    /**
     * The preset that selectProfile last read from saved settings.
     */
    public ExportPreset profileChoice = ExportPreset.HD;

    /**
     * Maps a profile view id to a shorter side and preset, then builds exportSpec. Does nothing
     * before the project loads. An unknown id gives shorter side 0 and a null preset.
     */
    public final void applyProfile(int viewId) {
        if (project == null) {
            return;
        }

        // 2160p exports at 30fps unless the device supports 2160p at 60fps
        if (viewId == profile2160pView.getId() && !CapabilityDetector.deviceSupports2160p60fps()) {
            // 4K resolution will export as 30fps
            frameRate = FrameRate.FR30;
        } else {
            frameRate = FrameRate.defaultRate();
        }

        int shorterSide = 0;
        ExportPreset exportPreset = null;

        if (viewId == profile2160pView.getId()) {
            shorterSide = Resolution.UHD_2160.getShorterSide();
            exportPreset = ExportPreset.UHD;
        } else if (viewId == profile1080pView.getId()) {
            shorterSide = Resolution.FHD_1080.getShorterSide();
            exportPreset = ExportPreset.FHD;
        } else if (viewId == profile720pView.getId()) {
            shorterSide = Resolution.HD_720.getShorterSide();
            exportPreset = ExportPreset.HD;
        } else if (viewId == profile480pView.getId()) {
            shorterSide = Resolution.SD_480.getShorterSide();
            exportPreset = ExportPreset.SD;
        }

        // The size is written into the project, and startProduce reads it back as the project
        // size.
        Resolution resolution = resolveResolution(shorterSide);
        exportSpec = new ExportSpecImpl(resolution, exportPreset);
        project.setOutputSize(resolution.getWidth(), resolution.getHeight());
    }

    /**
     * Shows the part of the name before the first ".mp4"; for example, trip.mp4 shows trip.
     */
    public final void updateFileNameView() {
        TextView nameTv = (TextView)findViewById(R.id.file_name);
        if (nameTv == null) {
            return;
        }

        String theName = outputFile.getName().split("\\.mp4")[0];
        nameTv.setText(theName);
    }

    /**
     * Clicks before the project loads are ignored.
     */
    public View.OnClickListener exportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (project == null) {
                return;
            }

            // SPEC: Throttle when the interval of click is less than 700ms.
            if (isThrottled()) {
                return;
            }

            onExportClick();
        }
    };

    public View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onProfileSelected(v);
        }
    };

    public final void generateOutputFile() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        String dateTime = format.format(System.currentTimeMillis());
        String baseName = projectSummary.getName() + "_" + dateTime + ".mp4";
        outputFile = new File(getSaveDir(), baseName.replaceAll("[\\s'\"\\\\?*/:<>|%^]+", "_"));
    }

    /**
     * Returns null on any failure. It takes the saved tree uri or the default one and makes sure
     * the app folder exists. A temporary file, created and deleted, reveals which volume the tree
     * lives on. The real video document is then created, and externalOutputFile is set to its
     * direct path for the media scan.
     */
    public final Uri createSafOutputUri() {
        Uri parentUri = StorageLocation.getSavedUri();

        // init parent uri
        if (parentUri == null) {
            parentUri = StorageLocation.getDefaultUri();
        }

        if (parentUri == null) {
            return null;
        }

        // get pdr root folder
        DocumentFile pdr = DocumentFile.fromTreeUri(this, parentUri);
        if (pdr == null || !pdr.exists()) {
            return null;
        }

        // create pdr folder if necessary
        if (pdr.findFile("Creative Video Editing") == null) {
            pdr.createDirectory("Creative Video Editing");
        }

        // get pdr folder
        pdr = DocumentFile.fromTreeUri(this, parentUri).findFile("Creative Video Editing");
        if (pdr == null || !pdr.isDirectory()) {
            Log.e(TAG, "pdrFolder is not Directory");
            return null;
        }

        // create tmp file to get the rootPath
        DocumentFile tmpFile = pdr.createFile("*/*", System.nanoTime() + "tmp");
        if (tmpFile == null || !tmpFile.exists()) {
            Log.e(TAG, "tempFile create failed");
            return null;
        }
        String findRootPath = findRootPath(tmpFile);
        tmpFile.delete();// delete tmp file
        if (TextUtils.isEmpty(findRootPath)) {
            Log.e(TAG, "Can't find root path.");
            return null;
        }

        // create file
        DocumentFile file = pdr.createFile("video/mp4", outputFile.getName());
        if(file == null){
            Log.e(TAG, "video file create failed");
            return null;
        }

        // parse to real path
        String real_path = toRealPath(file, findRootPath);
        if(TextUtils.isEmpty(real_path)) {
            Log.e(TAG, "parse to real path fail");
            file.delete();// delete failed file
            return null;
        }

        // create output file for saving to microSD
        externalOutputFile = new File(real_path);
        return file.getUri();
    }

    /**
     * Direct file path of the SD card document, used only by scanOutputFile.
     */
    public File externalOutputFile;

    /**
     * SD card saves wait for the scanner, which calls listener later with the scanned uri. Other
     * locations start a scan without a listener and call listener at once with a uri from
     * FileUtils, so the share step doesn't wait for the scan.
     */
    public final void scanOutputFile(MediaScannerConnection.OnScanCompletedListener listener) {
        if (isSavingToSdCard()) {
            MediaScannerConnection.scanFile(this, new String[]{externalOutputFile.getAbsolutePath()}, new String[]{"video/mp4"},
                    listener);
        } else {
            String[] paths = {outputFile.getAbsolutePath()};
            String[] mimeTypes = {"video/mp4"};
            Uri uri = FileUtils.getFileUri(outputFile, this);
            MediaScannerConnection.scanFile(this, paths, mimeTypes, null);
            listener.onScanCompleted(outputFile.getAbsolutePath(), uri);
        }
    }

    /**
     * For each volume path, swaps the file path's third segment for the volume's own and returns
     * that segment from the first volume where the resulting file exists. Returns null if none
     * matches. Paths with fewer than three parts are skipped.
     */
    public final String findRootPath(DocumentFile file) {
        String absPath = StorageLocation.pathOf(file.getUri());
        List<String> volumePaths = StorageLocation.getVolumePaths();// The external volume paths (include SDCard)

        // Find the partition of SDCard
        for (int i = 0; i < volumePaths.size(); i++) {
            String[] absPrefix = absPath.split("/");
            String[] volPrefix = volumePaths.get(i).split("/");

            if (absPrefix.length < 3 || volPrefix.length < 3) {
                continue;
            }

            String formatPath = absPath.replace(absPrefix[2], volPrefix[2]);
            File tempFile = new File(formatPath);

            if (tempFile.exists()) {
                return volPrefix[2];
            }
        }

        return null;
    }

    /**
     * Saves the choice, rebuilds exportSpec, marks the view, then reads the saved choice back for
     * the label and refreshes the frame rate views against the new spec.
     */
    public final void onProfileSelected(final View v) {
        setResolutionChoice(v.getId());
        applyProfile(v.getId());
        selectProfileView(v.getId());
        updateResolutionText();
        updateFrameRateViews();
    }



    public final void bindProfileClicks() {
        if (profileViews == null) {
            return;
        }

        for (View view : profileViews) {
            if (view == null) {
                continue;
            }
            view.setOnClickListener(profileClickListener);
        }
    }

    /**
     * Only the view whose id is selectedId stays selected, and every other view is cleared.
     */
    public final void selectProfileView(int selectedId) {
        if (profileViews == null) {
            return;
        }

        for (View view : profileViews) {
            if (view == null) {
                continue;
            }

            boolean isSelected = view.getId() == selectedId;
            view.setSelected(isSelected);
        }
    }

    /**
     * Only the view whose id is selectedId stays selected, and every other view is cleared.
     */
    public final void markFrameRateSelected(int selectedId) {
        if (frameRateViews == null) {
            return;
        }

        for (View view : frameRateViews) {
            if (view == null) {
                continue;
            }

            boolean isSelected = view.getId() == selectedId;
            view.setSelected(isSelected);
        }
    }



    /**
     * Restore selected profile while switching between activity.
     */
    public final int selectProfile() {
        if (profileViews == null) {
            return R.id.profile_1080p; // Default is 1080P
        }

        // A saved value other than the four known presets leaves the 1080p view.
        profileChoice = ExportPreset.load();

        int viewId = R.id.profile_1080p;

        if (profileChoice == ExportPreset.UHD) {
            viewId = R.id.profile_2160p;
        } else if (profileChoice == ExportPreset.FHD) {
            viewId = R.id.profile_1080p;
        } else if (profileChoice == ExportPreset.HD) {
            viewId = R.id.profile_720p;
        } else if (profileChoice == ExportPreset.SD) {
            viewId = R.id.profile_480p;
        }

        // The view is marked too, so each call from updateResolutionText applies the selection
        // again.
        selectProfileView(viewId);
        return viewId;
    }

    public final void ensurePromotionRule() {
        ensurePromotion();
    }

    /**
     * Persists the preset for a profile view id; any other id saves nothing.
     */
    public final void setResolutionChoice(int viewId) {

        if (viewId == profile2160pView.getId()) {
            ExportPreset.save(ExportPreset.UHD);
        } else if (viewId == profile1080pView.getId()) {
            ExportPreset.save(ExportPreset.FHD);
        } else if (viewId == profile720pView.getId()) {
            ExportPreset.save(ExportPreset.HD);
        } else if (viewId == profile480pView.getId()) {
            ExportPreset.save(ExportPreset.SD);
        }

    }

    /**
     * The label comes from the saved preset, not the clicked view, so it relies on
     * setResolutionChoice having run. Anything but 480p, 720p or 1080p reads as ultra HD.
     */
    public final void updateResolutionText() {
        TextView resolutionTv = (TextView)findViewById(R.id.produceResolutionText);
        int choice = selectProfile();
        String resolution = (choice == R.id.profile_480p) ? getString(R.string.produce_resolution_SD) :
                (choice == R.id.profile_720p) ? getString(R.string.produce_resolution_HD) :
                        (choice == R.id.profile_1080p) ? getString(R.string.produce_resolution_full_HD) :
                                getString(R.string.produce_resolution_ultra_HD);
        resolutionTv.setText(getString(R.string.produce_select_video_resolution, resolution));
    }

    /**
     * Runs once the project and spec exist. It rebuilds the view list, loads the saved quality and
     * starts from the default rate. If that default is 60 fps on a spec of 2160 or more that the
     * device can't export at 60, it drops to 30 and saves that.
     */
    public final void setupFrameRates() {
        View frame24 = findViewById(R.id.frameRate_24);
        View frame30 = findViewById(R.id.frameRate_30);
        View frame60 = findViewById(R.id.frameRate_60);

        frameRateViews.clear();
        frameRateViews.add(frame24);
        frameRateViews.add(frame30);
        frameRateViews.add(frame60);

        for (View child : frameRateViews) {
            if (child == null) {
                continue;
            }
            child.setOnClickListener(frameRateClickListener);
        }

        qualityLevel = QualityLevel.load(); // The quality used by user
        selectedFrameRate = FrameRate.defaultRate();

        // 60fps on a 2160p profile falls back to 30fps when the device can't export it
        boolean shouldTrigger = (exportSpec != null && exportSpec.getShorterSide() >= 2160);
        boolean is60Disabled = (selectedFrameRate.getFps() == 60 && !isExportAllowed(exportSpec));
        if (shouldTrigger && is60Disabled) {
            selectedFrameRate = FrameRate.FR30;
            settings.frameRate.setValue(selectedFrameRate.getFps());
        }

        updateFrameRateViews();
        updateFrameRateAvailability();
    }

    /**
     * Runs from onCreate and again after a purchase made from the banner. setupProfiles clears its
     * list and ensureProgressDialog keeps the existing dialog, so repeats don't duplicate them.
     * setupFileName generates a new output name each time.
     */
    public final void initViews() {
        setupProfiles();
        bindProfileClicks();
        updateResolutionText();
        ensureProgressDialog();
        setupFileName();

        View exportButton = findViewById(R.id.startExport);
        exportButton.setOnClickListener(exportClickListener);

        setupBanner();
        bindRootClick();
    }

    /**
     * The banner is hidden with purchase access. Clicking it opens the purchase dialog with track
     * 1, and a granted purchase rebuilds the views.
     */
    public final void setupBanner() {
        View banner = findViewById(R.id.btn_banner);

        boolean isAdFree = PurchaseManager.hasAccess();
        banner.setVisibility(isAdFree ? View.GONE : View.VISIBLE);

        // Workaround to shorten the banner height
        if (CapabilityDetector.isTvDevice()) {
            View bkImage = findViewById(R.id.banner_text_bk_image);
            ViewGroup.LayoutParams layoutParams = bkImage.getLayoutParams();
            layoutParams.height = (int)(getResources().getDimension(R.dimen.t110dp));
            bkImage.setLayoutParams(layoutParams);
            View textContainer = findViewById(R.id.banner_text_title_container);
            textContainer.setPadding((int)(getResources().getDimension(R.dimen.t160dp)), 0, (int)(getResources().getDimension(R.dimen.t55dp)), 0);
        }

        TextView textView = (TextView)findViewById(R.id.banner_text_title);
        TextShrinker.shrinkTextToLines(textView, 3);

        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPurchaseDialog(1, null, new Runnable() {
                    @Override
                    public void run() {
                        initViews();
                    }
                },null);
            }
        });
    }

    /**
     * A tap on the root view acts like Back.
     */
    public final void bindRootClick() {
        View root = findViewById(R.id.root_view);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Created only once. It is not cancelable, so its cancel button and the confirmation dialog
     * are the way out. Any dismissal, after success or after leaving, finishes the activity.
     */
    public final void ensureProgressDialog() {
        if (progressDialog != null) {
            return;
        }

        progressDialog = new ProduceProgressDialog(this, true, R.style.Theme_AppCompat_NoActionBar_FullScreen, this);
        progressDialog.setTitle(getString(R.string.dialog_produce_title));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setCancelable(false);

        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        progressDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelDialog();
            }
        });

        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    /**
     * Rejects empty content, then requires more free space than the estimate plus 100 MiB. For
     * example, an estimate of 5,529,600 bytes needs over 110,387,200 bytes free. With less, the
     * dialog shows (int)(110,387,200 × 10 / 1024 / 1024) / 10.0 = 105.2 MB.
     */
    public final void onExportClick() {
        if (project == null) {
            return;
        }

        if (project.getContentDuration() <= 0) {
            Toaster.show(this, R.string.cannot_produce_movie_length_0);
            return;
        }

        // Size reserved is 100 MB and size allocated is an estimate
        final long reservedSize = (100 * 1024 * 1024);
        long allocatedSize = reservedSize + estimateSizeBytes();
        String path = getSaveDir().getPath();
        long availableSize = StorageUtils.getAvailableSpace(path);

        if (allocatedSize < availableSize) {
            startProduce(true);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(App.getStringRes(R.string.storage_remind_title));

            String sizeTxt = (int) (allocatedSize * 10L / 1024L / 1024L) / 10.0 + " MB";

            String msg = App.getStringRes(R.string.storage_remind_desc) + "\n" + App.getFormattedString(R.string.estimated_file_size, sizeTxt);
            builder.setMessage(msg);

            // The only button just closes the dialog; no export starts.
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Blank click handler
                }
            });
            AlertDialog dialog = builder.create();


            dialog.show();
        }
    }

    /**
     * If the chosen external volume isn't writable, the location switches to public movies and
     * that choice is saved, so later calls and isSavingToSdCard see the change.
     */
    public final File getSaveDir() {
        if (storageLocation.getId() == StorageLocation.EXTERNAL_MOUNTED.getId() && !StorageLocation.isExternalWritable()) {
            storageLocation = StorageLocation.EXTERNAL_MOVIES;
            settings.storage.setValue(storageLocation.getId());
        }

        return storageLocation.getDir();
    }

    /**
     * Input is cleaned with the same character rule as generateOutputFile and given .mp4. A name
     * that already exists shows a hint and keeps the old name. Input is limited to 50 characters
     * and prefilled with the current name.
     */
    public final void showRenameDialog() {
        AlertDialogs.InputDialogBuilder inputDialogBuilder = new AlertDialogs.InputDialogBuilder(this, new AlertDialogs.InputDialogBuilder.InputCallback() {
            @Override
            public void onConfirm(String text) {
                String plusExt = text.replaceAll("[\\s'\"\\\\?*/:<>|%^]+", "_") + ".mp4";
                File modifiedFile = new File(getSaveDir(), plusExt);
                if (modifiedFile.exists()) {
                    AlertDialogs.showMessageDialog(ProduceActivity.this, getString(R.string.produce_duplicated_file_name_hint, text));
                    return;
                }

                outputFile = modifiedFile;
                updateFileNameView();
            }
        });
        inputDialogBuilder.setMaxLength(50);
        inputDialogBuilder.setTitle(getString(R.string.produce_dialog_edit_file_name_hint));
        inputDialogBuilder.setText(outputFile.getName().split("\\.mp4")[0]);
        inputDialogBuilder.show();
    }

    /**
     * Told by the promotion interstitials when they close. checkPromotionThenExport starts no
     * export while one shows, so its closing starts it.
     */
    public void setInterstitialShowing(boolean showing) {
        if (!showing) {
            startProduce(false);
        }
    }

}
