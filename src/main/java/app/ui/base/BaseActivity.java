/*
 * Shared base for the app's activities. A resumed flag, kept in step with the lifecycle callbacks,
 * gates back navigation and isInteractive(). FlurryAgentUtils tracking starts in onStart and stops
 * in onStop. Runtime permission requests pass through one in-flight guard and are answered to a
 * stored PermissionCallback in onRequestPermissionsResult. The class also wires the layout's top
 * toolbar and title, shows dialogs built with AlertDialogs, runs project and media-folder work on
 * a cached executor, and forwards every Logger2 call to Logs with this activity as the source.
 */
package app.ui.base;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import analytics.EventName;
import analytics.FlurryAgentUtils;
import analytics.ParamName;
import app.audio.recorder.permission.PermissionCallback;
import app.audio.recorder.permission.PermissionHelper;
import app.audio.recorder.permission.PermissionType;
import app.core.DeepLinkRouter;
import app.dialog.AlertDialogs;
import app.download.ApiManager;
import app.image.ActivityUtils;
import app.image.ThreadUtils;
import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;
import app.media.picker.MediaFileUtils;
import app.timeline.Project;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity implements PermissionHelper.PermissionListener, Logger2 {

    /**
     * Bound to the main looper in onCreate and null before that.
     */
    public Handler handler = null;
    /**
     * Set true in onStart and onResume. Set false in onCreate, onSaveInstanceState, onStop and
     * onDestroy; onPause leaves it unchanged.
     */
    public boolean resumed;

    /**
     * Read in both onStart and onStop. Calling disableTracking before onStart skips the launch and
     * notification events for that start.
     */
    public boolean trackingEnabled = true;

    /**
     * Records whether a rationale would have been shown for the first requested type before the
     * system dialog; onRequestPermissionsResult compares it with the later state.
     */
    public boolean rationaleShown;
    /**
     * Receives the outcome of the latest requestRuntimePermissions call and is replaced by each
     * new request.
     */
    public PermissionCallback permissionCallback;

    /**
     * Both size getters delegate to the App context source rather than to this activity's window.
     */
    public static int getScreenWidth() {
        return App.getContextSource().getScreenWidth();
    }

    public static int getScreenHeight() {
        return App.getContextSource().getScreenHeight();
    }


    /**
     * When granted is true, this shows the dialog that opens app settings; when false, it shows a
     * plain storage-permission message.
     */
    public void onStoragePermissionResult(boolean granted) {
        if (granted) {
            showStoragePermissionDialog();
        } else {
            AlertDialogs.showMessageDialog(BaseActivity.this, getString(R.string.dialog_storage_permission));
        }
    }

    /**
     * callPermission selects between two dialogs. The settings dialog uses the first two runnables
     * and the result code; the message-with-cancel dialog uses the two Hidden runnables as its OK
     * and dismiss actions.
     */
    public void requestStoragePermission(boolean callPermission,
                                            Runnable postRunnableIfSystemPermissionRequestShown, Runnable preRunnableIfSystemPermissionRequestDismissed,
                                            Runnable postRunnableIfSystemPermissionRequestHidden, Runnable preRunnableIfSystemPermissionRequestHidden,
                                            int activityResultCode) {
        if (callPermission) {
            showStoragePermissionDialogWithCallbacks(postRunnableIfSystemPermissionRequestShown,
                    preRunnableIfSystemPermissionRequestDismissed, activityResultCode);
        } else {
            showMessageDialogWithCancel(getString(R.string.dialog_storage_permission),
                    postRunnableIfSystemPermissionRequestHidden, preRunnableIfSystemPermissionRequestHidden);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void requestRuntimePermissions(PermissionType[] types, PermissionCallback permissionCallback) {
        // Only one request may be in flight, and a call made while one is pending is dropped
        // without calling its callback. The flag is cleared in onRequestPermissionsResult, or
        // below when nothing needs asking.
        if (permissionRequesting) {
            return;
        }
        permissionRequesting = true;

        // types must not be empty, because types[0] is read before the loop. The rationale state
        // is captured before the system dialog can change it.
        rationaleShown = shouldShowRequestPermissionRationale(types[0].getPermission());
        this.permissionCallback = permissionCallback;
        List<String> pList = new ArrayList<>();
        for (PermissionType type : types) {
            for (String permission : type.getPermissions()) {
                // Only permissions that are not yet granted are collected across all types. A
                // permission shared by two types is added twice.
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    pList.add(permission);
                }
            }
        }
        // Everything is already granted, so the guard is cleared and success is reported at once,
        // without any system dialog.
        if (pList.isEmpty()) {
            permissionRequesting = false;
            if (permissionCallback != null) {
                permissionCallback.onGranted();
            }
            return;
        }
        // PermissionHelper derives the request code from the whole types array, and the same code
        // returns in onRequestPermissionsResult.
        requestPermissions(pList.toArray(new String[pList.size()]), PermissionHelper.requestCodeFor(types));
    }

    public boolean permissionRequesting = false;

    public void saveModel(Project project, boolean isToSave) {
        // Fire-and-forget, with no completion callback.
        saveModelAsync(project, isToSave, null);
    }

    /**
     * Runs in the background; onComplete, if given, runs afterwards on the same thread.
     */
    public void saveModelAsync(Project project, boolean isToSave, Runnable onComplete) {
        ThreadUtils.cachedExecutor.submit(() -> {
            // isToSave goes to MediaFileUtils unchanged. An exception thrown here ends up in the
            // discarded Future, and no caller is told.
            MediaFileUtils.xorProjectFiles(project, isToSave);

            if (onComplete != null) {
                onComplete.run();
            }
        });
    }

    public void saveFlag(boolean isSaving) {
        // Fire-and-forget, with no completion callback.
        saveFlagAsync(isSaving, null);
    }

    /**
     * Runs in the background; onComplete, if given, runs afterwards on the same thread.
     */
    public void saveFlagAsync(boolean isSaving, final Runnable onComplete) {
        ThreadUtils.cachedExecutor.submit(() -> {
            // Works on all media folders rather than one project; threading and error handling are
            // the same as in saveModelAsync.
            MediaFileUtils.xorAllMediaFolders(isSaving);

            if (onComplete != null) {
                onComplete.run();
            }
        });
    }

    public final void setTitleRes(int resId) {
        // A resId of 0 clears the title to an empty string instead of looking up a resource.
        setTitle(resId != 0 ? getString(resId) : "");
    }

    public final void setTitle(String title) {
        View v = findViewById(R.id.topToolbarTitle);
        // The layout's own title view takes priority. getSupportActionBar() is used only when that view is absent.
        if (v != null) {
            ((TextView) v).setText(title);
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public final void setTitleHidden(boolean hidden) {
        View v = findViewById(R.id.topToolbarTitle);
        // Only the layout's title view is affected; the action bar title is left as it is.
        if (v != null) {
            v.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    public final void setToolbarColor(int colorId) {
        View v = findViewById(R.id.topToolbarId);
        if (v != null) {
            // colorId is a color resource id, not a color value; getColor resolves it to a color.
            v.setBackgroundColor(getResources().getColor(colorId));
        }
    }

    /**
     * Set visibility of top toolbar (if any).
     */
    public final void setToolbarVisibility(int visibility) {
        View v = findViewById(R.id.topToolbarId);
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    public void setupToolbar(int titleRes) {
        setupToolbarWithIcon(0, titleRes);
    }

    public void setupToolbarWithIcon(int iconRes, int titleRes) {
        // Returns without changes if the layout has no toolbar with this id.
        Toolbar toolbar = (Toolbar) findViewById(R.id.topToolbarId);
        if (toolbar == null) {
            return;
        }

        toolbar.setNavigationContentDescription("[AID]Back");

        // An iconRes of 0 keeps the toolbar's current navigation icon.
        if (iconRes != 0) {
            toolbar.setNavigationIcon(iconRes);
        }
        // The toolbar must become the support action bar before the getSupportActionBar() calls
        // below can configure it.
        setSupportActionBar(toolbar);
        // The navigation button goes through onBackPressed, so it does nothing while the activity
        // is not resumed.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The title is applied only when getSupportActionBar() is non-null.
        if (getSupportActionBar() != null) {
            // The built-in title is hidden so that setTitleRes writes into the layout's own title
            // view when that view exists.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitleRes(titleRes);
        }
    }

    public final void showErrorDialogAndFinish(String message) {
        // Pressing OK and any dismissal both call finish, so the screen closes whichever way the
        // dialog ends.
        new AlertDialogs.MessageDialogBuilder(this, message).setPositiveAction(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        }).setDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        }).showOnUiThread();
    }

    public final void showStoragePermissionDialog() {
        String message = getString(R.string.permission_warning_storage_permission_in_setting);

        // The positive action opens this app's page in the system settings, where storage access
        // can be granted by hand.
        new AlertDialogs.MessageDialogBuilder(this, message)
                .setPositiveText(getString(R.string.dialog_set_permission))
                .setPositiveAction(new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:" + getPackageName());
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }).showOnUiThread();
    }

    public final void showStoragePermissionDialogWithCallbacks(final Runnable postRunnableIfSystemPermissionRequestShown,
                                                          final Runnable preRunnableIfSystemPermissionRequestDismissed, final int activityResultCode) {
        String message = getString(R.string.permission_warning_storage_permission_in_setting);

        new AlertDialogs.MessageDialogBuilder(this, message)
                .setPositiveText(getString(R.string.dialog_set_permission))
                .setDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (preRunnableIfSystemPermissionRequestDismissed == null) {
                            return;
                        }
                        preRunnableIfSystemPermissionRequestDismissed.run();
                    }
                })
                .setPositiveAction(new Runnable() {
                    @Override
                    public void run() {
                        // This runnable runs before the settings page opens and must be non-null,
                        // unlike the dismiss runnable, which is null-checked. The result returns
                        // to onActivityResult under activityResultCode.
                        postRunnableIfSystemPermissionRequestShown.run();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:" + getPackageName());
                        intent.setData(uri);
                        startActivityForResult(intent, activityResultCode);
                    }
                }).showOnUiThread();
    }

    public void showGoogleLoginDialog(Runnable callback) {

        // Returns without showing a dialog once the activity is destroyed.
        if (ActivityUtils.isDestroyed(BaseActivity.this)) {
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // show() is called first so the dialog window exists; setContentView then replaces the
        // default dialog content with the custom layout.
        AlertDialog dialog = new AlertDialog.Builder(BaseActivity.this).show();
        dialog.getWindow().setContentView(R.layout.dialog_google_login);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        View view = dialog.findViewById(R.id.google_signin_icon);
        // callback runs before the dialog is dismissed and must be non-null.
        view.setOnClickListener(v -> {
            callback.run();
            dialog.dismiss();
        });


    }

    public void showMessageDialog(String message, Runnable okCallback) {
        // okCallback becomes the positive action; no dismiss handling is attached.
        new AlertDialogs.MessageDialogBuilder(BaseActivity.this, message).setPositiveAction(okCallback).showOnUiThread();
    }

    public void showMessageDialogWithCancel(String message, Runnable okCallback, final Runnable cancelCallback) {
        new AlertDialogs.MessageDialogBuilder(BaseActivity.this, message).setPositiveAction(okCallback)
                .setDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // A null cancelCallback makes dismissal do nothing.
                        if (cancelCallback == null) {
                            return;
                        }
                        cancelCallback.run();
                    }
                })
                .showOnUiThread();
    }

    @Override
    public final void finish() {
        // Declared final so subclasses cannot override how the activity closes.
        super.finish();
    }

    public void disableTracking() {
        trackingEnabled = false;
    }

    public Fragment getFragment(int currentNavigationItem) {
        return getSupportFragmentManager().findFragmentById(currentNavigationItem);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ignored while the activity is not resumed.
     */
    @Override
    public void onBackPressed() {
        if (resumed) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content-transitions feature is requested before super.onCreate and before any
        // content is set, because requestFeature throws once content exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        }

        super.onCreate(savedInstanceState);
        // The activity starts out unresumed; onStart sets the flag to true.
        resumed = false;

        // Posts to this handler run on the UI thread, including posts made from background work.
        handler = new Handler(getMainLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        resumed = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The guard is cleared first so that a callback below can start a new request.
        permissionRequesting = false;
        // When both arrays are empty the request was cancelled, and nothing is reported to the
        // callback.
        if (permissions.length == 0 && grantResults.length == 0) {
            return;
        }
        if (grantResults.length > 0) {
            if (permissionCallback != null) {
                // Only the first permission's result decides the outcome; the results for any
                // other permissions are not read.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionCallback.onGranted();
                } else {
                    // alwaysDenied is true only when no rationale is shown now and none was shown
                    // before the request. For example, false before and false now gives true; true
                    // before and false now gives false; any case where a rationale shows now gives
                    // false.
                    boolean alwaysDenied = !shouldShowRequestPermissionRationale(permissions[0])
                            && shouldShowRequestPermissionRationale(permissions[0]) == rationaleShown;
                    permissionCallback.onDenied(alwaysDenied);
                }
            }
        } else {
            // No results: the request was interrupted, so ask again.
            if (PermissionType.STORAGE.getRequestCode() == requestCode) {
                // STORAGE is asked again with all of its permissions and LOCATION with its single
                // permission. Any other code is dropped, and the guard stays cleared.
                requestPermissions(PermissionType.STORAGE.getPermissions(), requestCode);
            } else if (PermissionType.LOCATION.getRequestCode() == requestCode) {
                requestPermissions(new String[]{PermissionType.LOCATION.getPermission()}, requestCode);
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also set here because onSaveInstanceState may have cleared the flag while the activity
        // stayed alive.
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Once state is saved, back presses are ignored until onStart or onResume sets the flag
        // again.
        resumed = false;

    }

    @Override
    public void onStart() {
        super.onStart();
        resumed = true;
        if (trackingEnabled) {
            // The launch is logged on every start, not only the first.
            FlurryAgentUtils.onLaunch(this);

            Intent intent = getIntent();
            // A notification launch is logged once: the flag extra is removed after this check, so
            // a later onStart with the same intent skips this block.
            if (intent != null && intent.getBooleanExtra("INTENT_EXTRA_FROM_NOTIFICATION", false)) {
                Map<FlurryAgentUtils.ParamKey, String> params = new HashMap<>();
                String notificationLink = intent.getStringExtra("INTENT_EXTRA_NOTIFICATION_LINK");
                // The link is stored as is and may be null if the extra is absent.
                params.put(ParamName.NOTIFICATION_LINK, notificationLink);
                intent.removeExtra("INTENT_EXTRA_FROM_NOTIFICATION");
                FlurryAgentUtils.logEvent2(EventName.CLICK_PUSH_NOTIFICATION, params);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Flurry is stopped only when tracking is enabled, the same check onStart uses.
        resumed = false;
        if (trackingEnabled) {
            FlurryAgentUtils.onStop(this);
        }
    }

    public final Handler getHandler() {
        return handler;
    }

    public int getToolbarHeight() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.topToolbarId);
        // Returns 0 when there is no toolbar, and also before layout, while getHeight() is still
        // 0.
        return toolbar == null ? 0 : toolbar.getHeight();
    }

    public final View getToolbarLeftIcon() {
        View toolbar = findViewById(R.id.topToolbarId);
        // Returns null when either the toolbar or its left icon view is absent.
        return toolbar == null ? null : toolbar.findViewById(R.id.topToolbarLeftIcon);
    }

    public void handleNotificationIntent(Intent intent) {
        // Passes the intent to the framework's onNewIntent first, then handles any permission
        // request the intent carries.
        super.onNewIntent(intent);

        if (intent == null) {
            return;
        }
        // If the intent has no PermissionType extra under this key, nothing is requested.
        final PermissionType permissionType = (PermissionType) intent
                .getSerializableExtra(DeepLinkRouter.requestPermissionKey);
        if (permissionType == null) {
            return;
        }
        PermissionHelper.requestFromIntent(this, new PermissionCallback() {
            // A grant needs no follow-up.
            @Override
            public void onGranted() {
            }

            @Override
            public void onDenied(boolean neverAsk) {
                // On denial, the message comes from the same intent; without one, the denial is
                // silent.
                String cancelDialogMsg = intent.getStringExtra(DeepLinkRouter.cancelDialogKey);
                if (cancelDialogMsg != null) {
                    showMessageDialog(cancelDialogMsg, new Runnable() {
                        @Override
                        public void run() {
                            // onBackPressed after finish does nothing if the activity is no longer
                            // resumed.
                            finish();
                            onBackPressed();
                        }
                    });
                }
            }
        }, permissionType);
    }

    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager == null) {
            return;
        }
        // The root content view supplies the window token, so the keyboard is hidden whichever
        // view has focus.
        inputManager.hideSoftInputFromWindow(this.findViewById(android.R.id.content).getWindowToken(), 0);
    }

    public boolean isInteractive() {
        // True only between onStart or onResume and the next state save, stop or destroy, and
        // false once finish() has been called.
        return resumed && !isFinishing();
    }

    public boolean isFinishingOrDestroyed() {
        return isFinishing() || isDestroyed();
    }

    public boolean hasRequiredAccess() {
        // Only network connectivity is checked.
        return ApiManager.isNetworkConnected();
    }

    /**
     * Each Logger2 method from here on calls the matching Logs method with this activity as the
     * first argument, so tags and formatting come from Logs.
     */
    @Override
    public String formatWithTime(String message, long time) {
        return Logs.formatWithTime(this, message, time);
    }

    @Override
    public void logInfo(String message) {
        Logs.logInfo(this, message);
    }

    @Override
    public void logError(String message, Object... args) {
        Logs.logError(this, message, args);
    }

    @Override
    public void logError(String message) {
        Logs.logError(this, message);
    }

    @Override
    public String getLogTag() {
        return Logs.getLogTag(this);
    }

    @Override
    public void logDebug(String message) {
        Logs.logDebug(this, message);
    }

    @Override
    public void logWarn(String message, Throwable throwable) {
        Logs.logWarn(this, message, throwable);
    }

    @Override
    public void logInfo(String message, Object... args) {
        Logs.logInfo(this, message, args);
    }

    @Override
    public String format(String message, Object... args) {
        return Logs.format(this, message, args);
    }

    @Override
    public void logDebug(String message, Object... args) {
        Logs.logDebug(this, message, args);
    }

    @Override
    public void logWarn(String message) {
        Logs.logWarn(this, message);
    }

    @Override
    public void logWarn(String message, Object... args) {
        Logs.logWarn(this, message, args);
    }

    @Override
    public void logError(String message, Throwable throwable) {
        Logs.logError(this, message, throwable);
    }

    @Override
    public String formatWithDate(String message, Date date) {
        return Logs.formatWithDate(this, message, date);
    }

}
