/*
 * Runs app startup behind the splash screen. onCreate reads the notification extras and asks for
 * storage permission. Once permission is granted, startup tasks are queued in pendingTasks and run
 * on a shared executor. Each finished task is removed in onComplete, and when the set becomes
 * empty navigateNext opens the notice page or the launcher. If the activity cannot navigate yet,
 * pendingNavigation defers the navigation to onStart. The static wasLaunched and initialized flags
 * let a later instance in the same process take a shorter path.
 */
package com.en.creative.video.editing.page.splash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.launcher.LauncherActivity;
import com.en.creative.video.editing.page.notice.NoticeActivity;

import app.asynctask.ContextTask;
import app.asynctask.DelayTask;
import app.asynctask.NativeLibLoadTask;
import app.asynctask.ProgressTask;
import app.asynctask.ScopedStorageMigrateTask;
import app.audio.recorder.AppPreferences;
import app.capability.CapabilityDetector;
import app.dialog.AlertDialogs;
import app.flyer.fetch.FlyerPrefs;
import app.image.ThreadUtils;
import app.notification.DeepLinkParams;
import app.text.layout.StorageUtils;
import app.ui.base.BaseActivity;
import app.audio.recorder.permission.PermissionHelper;
import app.audio.recorder.permission.PermissionCallback;
import app.audio.recorder.permission.PermissionType;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * The launch splash screen: requests the storage permission, runs the startup tasks
 * and then opens the launcher or the notice page.
 */
public class SplashActivity extends BaseActivity implements ProgressTask.CompletionListener, ProgressTask.ProgressListener {
    public static final String TAG = SplashActivity.class.getSimpleName();
    // static flags keep their state across activity instances within the process
    public static boolean wasLaunched = false; // splash was already created once
    public static boolean initialized = false; // storage permission request was answered
    public boolean shouldLaunch = false; // navigate even if the activity is not interactive
    public boolean fromNotification = false; // opened from a notification
    public String notificationId = null; // id of the notification to open
    public ProgressBar progressBar;
    public TextView waitingText;
    public TextView migrationReasonText;

    /**
     * Tasks still running; navigation waits until this set is empty. A HashSet means a task object
     * is counted only once.
     */
    public final Set<ProgressTask> pendingTasks = new HashSet<>();
    /**
     * Created by whichever of startInitTasks or showSplashScreen runs first, then reused.
     */
    public ExecutorService executor;
    /**
     * Set when navigation was reached but could not start an activity yet; onStart retries it.
     */
    public boolean pendingNavigation = false;

    public long startTimeMillis;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableTracking();

        // Notification launches go to NoticeActivity instead of the launcher; see navigateNext.
        fromNotification = getIntent().getBooleanExtra("INTENT_FROM_NOTIFICATION", false);
        if (fromNotification) {
            notificationId = getIntent().getStringExtra("SPLASH_TARGET_NOTIFICATION_ID");
        }

        // Later instance in the same process: it never runs startInitTasks. After permission is
        // granted it queues only the migration task, if any. With nothing queued, runPendingTasks
        // navigates at once.
        if (wasLaunched) {
            // brought to front in a task where it is not the root: close this instance
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                if (!isTaskRoot()) {
                    finish();
                    return;
                }
            }
            requestStoragePermission(new PermissionCallback() {
                @Override
                public void onGranted() {
                    // True so that navigation happens even if the activity is not interactive.
                    shouldLaunch = true;
                    initialized = true;
                    showSplashScreen();
                    runPendingTasks();
                }

                @Override
                public void onDenied() {
                    initialized = true;
                }
            });
            // Skips the first-launch setup below, so startTimeMillis stays unset for this
            // instance.
            return;
        }

        startTimeMillis = System.currentTimeMillis();

        setContentView(R.layout.activity_splash);

        refreshTitles();

        requestStoragePermission(new PermissionCallback() {
            @Override
            public void onGranted() {
                // On first launch, navigation waits until the activity is interactive.
                shouldLaunch = false;
                initialized = true;
                startInitTasks();
            }

            @Override
            public void onDenied() {
                initialized = true;
            }
        });
        // When no permission prompt is needed, requestStoragePermission calls onGranted
        // synchronously, so startInitTasks has already run by the time this flag is set.
        wasLaunched = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asks again only while no request has been answered in this process. A grant here skips
        // startInitTasks, and shouldLaunch copies wasLaunched.
        if (!initialized) {
            requestStoragePermission(new PermissionCallback() {
                @Override
                public void onGranted() {
                    shouldLaunch = wasLaunched;
                    initialized = true;
                    showSplashScreen();
                    runPendingTasks();
                }

                @Override
                public void onDenied() {
                    initialized = true;
                }
            });
        }
        if (pendingNavigation) {
            navigateNext(false);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public final void startInitTasks() {
        if (executor == null) {
            executor = ThreadUtils.newBoundedPool(4);
        }

        // The context task is queued only when the stored flag is true; a missing value counts as
        // false.
        if (AppPreferences.getBooleanWithDefault("GDRP_ACCEPTED", false, this)) {
            pendingTasks.add(new ContextTask() {
                @Override
                public Context getContext() {
                    return SplashActivity.this;
                }
            }.setCallback(this));
        }
        // Navigation also waits for this task and the native-library task.
        pendingTasks.add(new DelayTask(1_000L).setCallback(this));
        pendingTasks.add(new NativeLibLoadTask().setCallback(this));

        // The migration task is added before runPendingTasks, so it runs in the same batch.
        showSplashScreen();
        runPendingTasks();
        recordLaunchTime();
        // The encode sizes produce and the picker offer come from this; tiers already found are
        // kept, so only the rest are tried again.
        CapabilityDetector.runDetection();
    }

    /**
     * With nothing queued no onComplete will ever arrive, so this method navigates itself.
     */
    public final void runPendingTasks() {
        if (pendingTasks.isEmpty()) {
            navigateNext(shouldLaunch);
            return;
        }

        for (ProgressTask task : pendingTasks) {
            try {
                // This method can run again while earlier tasks are still in the set, so tasks
                // that were already started are skipped.
                task.executeOnExecutor(executor);
            } catch (IllegalStateException ignored) {
                // task already scheduled
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        for (ProgressTask task : pendingTasks) {
            task.onPrepare();
        }
    }

    @Override
    public void onComplete(ProgressTask task) {
        // The last task to finish triggers navigation with the shouldLaunch value at that moment.
        pendingTasks.remove(task);
        if (pendingTasks.isEmpty()) {
            navigateNext(shouldLaunch);
        }
    }

    public final void hideDuplicateSubtitle() {
        TextView titleView = (TextView) findViewById(R.id.splash_Title);
        TextView subtitleView = (TextView) findViewById(R.id.splash_Subtitle);

        // TextUtils.equals also treats two null texts as equal.
        if (TextUtils.equals(titleView.getText(), subtitleView.getText())) {
            subtitleView.setVisibility(View.GONE);
        }
    }

    public final void refreshTitles() {
        hideDuplicateSubtitle();
    }

    @SuppressLint("StaticFieldLeak")
    public final void showSplashScreen() {
        // Without custom storage, no layout reset happens and no migration task is queued.
        if (!App.useCustomStorage) {
            return;
        }

        // Sets the layout again. On the later-instance path this is the first layout set, since
        // that path skips the setContentView in onCreate.
        setContentView(R.layout.activity_splash);
        refreshTitles();

        if (executor == null) {
            executor = ThreadUtils.newBoundedPool(4);
        }
        // The migration task reports progress through onProgress, which reveals the migration
        // views.
        pendingTasks.add(new ScopedStorageMigrateTask(getApplicationContext(), this).setCallback(this).setProgressListener(this));
    }

    @Override
    public void onProgress(int progress) {
        updateProgress(progress);
    }

    /**
     * Does nothing when finishing or destroyed. Otherwise it navigates now if allowed, or marks
     * the navigation as pending.
     */
    public final void launchIfAllowed(Intent intent, boolean shouldLaunch) {
        if (isFinishingOrDestroyed()) {
            return;
        }
        if (shouldLaunch || isInteractive()) {
            startActivity(intent);
            finish();
        } else {
            pendingNavigation = true;
        }
    }

    public final void navigateNext(boolean shouldLaunch) {
        if (fromNotification) {
            Intent startintent = new Intent(this, NoticeActivity.class);
            startintent.putExtra("intentExtraIsPushNotification", true);
            startintent.putExtra("intentExtraPushNotificationId", notificationId);
            launchIfAllowed(startintent, shouldLaunch);
            return;
        }

        // Builds a launcher intent only when this activity is the task root and forwards the
        // deep-link extra, which may be null. Otherwise it just finishes and shows the task
        // underneath.
        if (isTaskRoot()) {
            Intent startintent = new Intent(this, LauncherActivity.class);
            DeepLinkParams notificationParam = getIntent().getParcelableExtra("EXTRA_NOTIFICATION_DATA");
            startintent.putExtra("EXTRA_NOTIFICATION_DATA", notificationParam);
            launchIfAllowed(startintent, shouldLaunch);
        } else {
            finish();
        }
    }

    public final void requestStoragePermission(PermissionCallback callback) {
        // The permission is requested only when both conditions hold; otherwise the callback is
        // granted synchronously.
        if (App.useCustomStorage && StorageUtils.isScopedStorageRequired()) {
            PermissionHelper.request(this, new app.audio.recorder.permission.PermissionCallback() {
                @Override
                public void onGranted() {
                    callback.onGranted();
                }

                @Override
                public void onDenied(boolean isPermissionDenied) {
                    // The caller's callback is told first, then a dialog is shown; both dialogs
                    // finish the activity when dismissed.
                    callback.onDenied();
                    if (!isPermissionDenied) {
                        new AlertDialogs.MessageDialogBuilder(SplashActivity.this, getString(R.string.dialog_storage_permission))
                                .setDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        finish();
                                    }
                                }).showOnUiThread();
                    } else {
                        // When isPermissionDenied is true, the dialog offers to open this app's
                        // system settings page through a "package:" URI, then finishes.
                        String msg = getString(R.string.permission_warning_storage_permission_in_setting);

                        new AlertDialogs.MessageDialogBuilder(SplashActivity.this, msg)
                                .setPositiveText(getString(R.string.dialog_set_permission))
                                .setPositiveAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getPackageName()));
                                        startActivity(intent);
                                        finish();
                                    }
                                })
                                .setDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        finish();
                                    }
                                })
                                .showOnUiThread();
                    }
                }
            }, PermissionType.STORAGE);
        } else {
            callback.onGranted();
        }
    }

    // store the first launch time once
    public final void recordLaunchTime() {
        FlyerPrefs pref = new FlyerPrefs();

        // A zero time means no launch was recorded yet, so both times are set only on the first
        // recorded launch.
        if (pref.presentTime.get() == 0L) {
            pref.presentTime.set(System.currentTimeMillis());
            pref.engageTime.set(System.currentTimeMillis());
        }
        pref.logState();
    }

    /**
     * Inside this class the name PermissionCallback means this nested interface, which hides the
     * imported one. That is why requestStoragePermission spells out the library callback's full
     * name.
     */
    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    public final void updateProgress(int progress) {
        // Called first so that progressBar is looked up before it is used.
        showMigrationViews();
        if (progressBar == null) {
            return;
        }

        progressBar.setProgress(progress);
    }

    public final void setWaitingText(CharSequence msg) {
        if (waitingText == null) {
            return;
        }
        waitingText.setText(msg);
    }

    public final void showMigrationViews() {
        // Runs only once per showing: while waitingText is visible, the lookups and the reset to 0
        // are skipped.
        if ((waitingText != null) && (waitingText.getVisibility() == View.VISIBLE)) {
            return;
        }
        waitingText = (TextView) findViewById(R.id.splashWaitingProgressText);
        waitingText.setVisibility(View.VISIBLE);
        setWaitingText(App.getStringRes(R.string.data_migration_warning));

        migrationReasonText = (TextView) findViewById(R.id.splashMigrationReason);
        migrationReasonText.setVisibility(View.VISIBLE);

        progressBar = (ProgressBar) findViewById(R.id.splashWaitingProgress);
        progressBar.setVisibility(View.VISIBLE);
        // Starts at 0; updateProgress then sets the real value right after this call.
        progressBar.setProgress(0);
    }
}
