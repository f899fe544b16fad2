/*
 * Process-wide application object that, in onCreate, publishes itself through static fields and
 * then starts libraries, analytics, remote config, preferences and the effect catalog in a fixed
 * order. The static helpers read that instance and its mainHandler, so they work only after
 * onCreate has run. runOnUiThread and the toast and snackbar helpers send their work to the main
 * thread through that handler. Storage paths all come from getRootPath, which picks the
 * shared-storage folder or the scoped folder according to useCustomStorage. Every Logger2 method
 * forwards to Logs, passing this object as the logger.
 */
package com.en.creative.video.editing;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.multidex.MultiDexApplication;

import com.google.android.material.snackbar.Snackbar;

import app.analytics2.Analytics;
import app.audio.recorder.AppPreferences;
import app.audio.recorder.Toaster;
import app.effect.loader.EffectManager;
import app.remoteconfig.RemoteConfig;

import com.google.firebase.FirebaseApp;

import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

import lib.common.app.Folders;
import lib.common.app.helper.AppState;
import lib.common.app.launch.LaunchInitializer;
import lib.common.app.memory.MemoryWatcher;
import lib.common.app.startup.StartupInitializer;
import lib.common.platform.setup.PlatformSetup;
import lib.common.platform.storage.StorageMode;
import lib.common.util.DeviceInfo;
import lib.common.util.UtilsInitializer;
import lib.toolkit.core.support.ContextProvider;

import java.io.File;
import java.util.Date;

/**
 * Implements Logger2 so that the framework callbacks below can log through Logs, using the tag
 * that Logs derives from this object.
 */
public class App extends MultiDexApplication implements Logger2 {
    /**
     * Set in initLibraries during onCreate and null before that. Its getContext reads instance at
     * call time rather than holding a reference of its own.
     */
    public static ContextProvider contextProvider;
    /**
     * Assigned right after super.onCreate. getAppContext and runOnUiThread dereference it without
     * a check, so calling them before then throws NullPointerException.
     */
    public static App instance;
    /**
     * Bound to the main looper in onCreate. runOnUiThread posts to it from other threads, and
     * getHandler returns it.
     */
    public Handler mainHandler = null;
    /**
     * Evaluated once, when the class is loaded. A later change in StorageMode's answer does not
     * move getRootPath unless this public field is reassigned.
     */
    public static boolean useCustomStorage = StorageMode.isScoped();

    public static App getInstance() {
        return instance;
    }

    public static ContextProvider getContextProvider() {
        return contextProvider;
    }

    /**
     * On the main thread the runnable runs inline and finishes before this returns. From any other
     * thread it is queued, and this returns at once.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            // Needs onCreate to have created mainHandler first; posting from a background thread
            // before then throws.
            instance.mainHandler.post(runnable);
        }
    }

    @Deprecated
    public static void showLongToast(int resId, Object... args) {
        showLongToast(getStringRes(resId, args));
    }

    @Deprecated
    public static void showLongToast(String text) {
        showToast(text, Toast.LENGTH_LONG);
    }

    public static void showSnackbar(View view, int resId) {
        showSnackbar(view, null, getStringRes(resId), Snackbar.LENGTH_SHORT);
    }

    public static void showSnackbar(View view, int resId, Object... args) {
        showSnackbar(view, null, getStringRes(resId, args), Snackbar.LENGTH_SHORT);
    }

    public static void showSnackbar(View view, String text) {
        showSnackbar(view, null, text, Snackbar.LENGTH_SHORT);
    }

    /**
     * Does nothing when view or text is null. Otherwise the snackbar is built and shown on the
     * main thread, whichever thread calls this.
     */
    public static void showSnackbar(final View view, final View anchor, final String text, final int duration) {
        if (view != null && text != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Wrapping the application context in R.style.ThemeMaterial makes the
                    // snackbar's views inflate with that theme rather than the caller's.
                    final Snackbar snackbar = Snackbar.make(new ContextThemeWrapper(getAppContext(), R.style.ThemeMaterial), view, text, duration);
                    snackbar.setBackgroundTint(Color.BLACK);
                    View snackbarView = snackbar.getView();
                    // The cast assumes margin-based layout params. The 32 values are pixels, so
                    // the visible margin shrinks on denser screens.
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) snackbarView.getLayoutParams();
                    marginLayoutParams.setMargins(32, 32, 32, 32);
                    snackbarView.setLayoutParams(marginLayoutParams);
                    snackbarView.setBackground(AppCompatResources.getDrawable(getAppContext(), R.drawable.bg_snackbar));
                    // A tap anywhere on the snackbar dismisses it before its duration ends.
                    snackbarView.setOnClickListener(clicked -> snackbar.dismiss());
                    View anchorView = anchor;
                    if (anchorView != null) {
                        // With an anchor, the snackbar is positioned above that view instead of at
                        // the bottom of its parent.
                        snackbar.setAnchorView(anchorView);
                    }
                    snackbar.show();
                }
            });
        }
    }

    @Deprecated
    public static void showToast(int resId) {
        showToast(getStringRes(resId));
    }

    @Deprecated
    public static void showToast(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    public static void logVerbose(String tag, String message) {
        // TextUtils.isEmpty is true for both null and "", so neither is logged.
        if (!TextUtils.isEmpty(message)) {
            Log.v(tag, message);
        }
    }

    @Deprecated
    public static void showToast(String text, int duration) {
        // Always goes through runOnUiThread, so callers on worker threads may use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toaster.show(getAppContext(), text, duration);
            }
        });
    }

    public static String getRootPath() {
        // With legacy storage, the root is the fixed-name folder under shared external storage.
        // Otherwise it comes from getScopedRootPath, which can block.
        if (!useCustomStorage) {
            return new File(Environment.getExternalStorageDirectory(), "Creative Video Editing").getAbsolutePath();
        }
        return getScopedRootPath();
    }

    public static String getLegacyRootPath() {
        return new File(Environment.getExternalStorageDirectory(), "Creative Video Editing").getAbsolutePath();
    }

    public static ConnectivityManager getConnectivityManager() {
        // Uses the literal service name and casts the result without a null check.
        return (ConnectivityManager) instance.getApplicationContext().getSystemService("connectivity");
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static String getFontsPath() {
        return getRootPath() + File.separator + "fonts";
    }

    public static App getApp() {
        return instance;
    }

    public static String getScopedRootPath() {
        // Polls Folders.getRootFolder until it returns a folder, sleeping 10 ms after each retry.
        // The 500 retries bound the wait at about 5 seconds plus the call time, and the calling
        // thread, main thread included, blocks the whole time.
        File folder = Folders.getRootFolder();
        int i = 0;
        // Waits for the folder to become available, up to 500 attempts.
        while (folder == null && i < 500) {
            folder = Folders.getRootFolder();
            try {
                Thread.sleep((long) 10);
            } catch (Exception unused) {
            }
            i++;
        }
        // Still unavailable: the internal files dir, as StorageDirs.getFilesBaseDir falls back to.
        if (folder == null) {
            folder = getAppContext().getFilesDir();
        }
        return folder.getAbsolutePath();
    }

    public static String getFilesPath() {
        return getAppContext().getFilesDir().toString();
    }

    public static String getInternalFontsPath() {
        return getFilesPath() + File.separator + "fonts";
    }

    public static LayoutInflater getInflater() {
        return (LayoutInflater) getAppContext().getSystemService("layout_inflater");
    }

    /**
     * Unlike getAppContext, this returns null rather than throwing when onCreate has not run yet.
     */
    public static Handler getHandler() {
        App app = instance;
        if (app == null) {
            return null;
        }
        return app.mainHandler;
    }

    public static Resources getAppResources() {
        return getAppContext().getResources();
    }

    public static String getStringRes(int resId) {
        return getAppResources().getString(resId);
    }

    public static String getStringRes(int resId, Object... args) {
        // Formats with args through Resources.getString. It returns null only when getResources
        // itself returns null.
        Resources resources = getAppResources();
        if (resources == null) {
            return null;
        }
        return resources.getString(resId, args);
    }

    public static int getStringId(String name) {
        // Resolves a string resource by name at runtime. The result is 0 when the app package has
        // no string with that name.
        return getAppResources().getIdentifier(name, "string", getAppContext().getPackageName());
    }

    public static String getAnimationThumbnailPath(String name) {
        // With a null name this resolves to <root>/Transition/animationThumbnail.
        return getTransitionPath(name) + File.separator + "animationThumbnail";
    }

    public static String getTransitionPath(String name) {
        // A null name gives the Transition folder itself, <root>/Transition. A name such as "fade"
        // gives <root>/Transition/fade.
        if (name == null) {
            return getRootPath() + File.separator + "Transition";
        }
        return getRootPath() + File.separator + "Transition" + File.separator + name;
    }

    public static Uri getResourceUri(int resId) {
        return getResourceUri(getAppResources(), resId);
    }

    public static Uri getResourceUri(Resources resources, int resId) {
        return Uri.parse("android.resource://" + resources.getResourcePackageName(resId) + '/' + resources.getResourceTypeName(resId) + '/' + resources.getResourceEntryName(resId));
    }

    public static boolean isDebuggable() {
        // Tests the debuggable bit of the installed package's ApplicationInfo flags.
        return (getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = getConnectivityManager().getActiveNetworkInfo();
        // Null means there is no active network. A connecting network counts, but only when it is
        // also reported as available.
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting() || !activeNetworkInfo.isAvailable()) {
            return false;
        }
        return true;
    }

    /**
     * Unlike isNetworkAvailable, this scans every network rather than only the active one and
     * stops at the first with the internet capability. It does not check whether that network has
     * been validated.
     */
    public static boolean hasInternetCapability() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getAppContext().getSystemService("connectivity");
        boolean connected = false;
        if (connectivityManager != null) {
            Network[] allNetworks = connectivityManager.getAllNetworks();
            int length = allNetworks.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(allNetworks[i]);
                // 12: internet capability
                if (networkCapabilities != null && networkCapabilities.hasCapability(12)) {
                    connected = true;
                }
                if (connected) {
                    break;
                }
                i++;
            }
        }
        return connected;
    }

    /*
     * The names that the rest of the app calls the helpers above by.
     */
    public static String getAppString(int resId) {
        return getStringRes(resId);
    }

    public static String getFormattedString(int resId, Object... args) {
        return getStringRes(resId, args);
    }

    public static App getApplicationInstance() {
        return instance;
    }

    public static Context getContext() {
        return getAppContext();
    }

    public static Handler getMainHandler() {
        return getHandler();
    }

    public static LayoutInflater getLayoutInflater() {
        return getInflater();
    }

    /** The app's folder: shared storage's, or with scoped storage the app's own. */
    public static String getStoragePath() {
        return getRootPath();
    }

    /** Scoped storage's folder, where ScopedStorageMigrateTask moves the files to. */
    public static String getCustomStoragePath() {
        return getScopedRootPath();
    }

    /** The shared-storage folder of earlier versions, where ScopedStorageMigrateTask moves from. */
    public static String getExternalAppDir() {
        return getLegacyRootPath();
    }

    public static void showShortToastRes(int resId) {
        showToast(resId);
    }

    public static void showLongToastFormatted(int resId, Object... args) {
        showLongToast(resId, args);
    }

    public static void log(String tag, String message) {
        logVerbose(tag, message);
    }

    public static void debugLog(String message) {
        logVerbose("App", message);
    }

    /** Screen metrics and the app context, for code that has no context of its own. */
    public static ContextProvider getContextSource() {
        return contextProvider;
    }

    public static ContextProvider getDisplayInfo() {
        return contextProvider;
    }

    public static ContextProvider contextUtil() {
        return contextProvider;
    }

    /**
     * onCreate calls this right after setting instance, so the provider's getContext has an App to
     * return, and the mkv library is loaded before its native code is used.
     */
    public final void initLibraries() {
        contextProvider = new ContextProvider() {
            @Override
            public Context getContext() {
                return App.getInstance();
            }
        };
        // Throws UnsatisfiedLinkError if the library is not packaged for the device's ABI, which
        // aborts onCreate.
        System.loadLibrary("mkv");
    }

    /**
     * Only on non-debuggable installs, records the signing certificate's SHA-1 as a crash key.
     * When its hash code equals the stored constant, it also logs the fingerprint as a message.
     */
    public final void checkSignature() {
        String sha1 = DeviceInfo.getSignatureSha1(getApplicationContext());
        if (!isDebuggable()) {
            // 0 when the fingerprint matches the expected one
            char matchIndex = 65535;
            // A null fingerprint leaves matchIndex at 65535, so only the crash key, with a null
            // value, is set.
            if (sha1 != null && sha1.hashCode() == 390967794) {
                matchIndex = 0;
            }
            Analytics.setCrashKey("SHA1", sha1);
            if (matchIndex == 0) {
                Analytics.logMessage("SHA1 fingerprint: " + sha1);
            }
        }
    }

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    @Override
    public void onCreate() {
        logDebug("onCreate");
        super.onCreate();
        // Must come before checkSignature and the later steps, because isDebuggable reaches the
        // context through getAppContext, which dereferences instance.
        instance = this;
        initLibraries();
        // Created before the remaining steps, so any of them may already use runOnUiThread from
        // another thread.
        this.mainHandler = new Handler(getMainLooper());
        AppState.init();
        checkSignature();
        FirebaseApp.initializeApp(getApplicationContext());
        RemoteConfig.fetch(R.xml.remote_config_defaults, false, 0);
        PlatformSetup.init(this);
        StartupInitializer.init();
        UtilsInitializer.init(this);
        AppPreferences.init();
        // Transitions and effects are looked up in this catalog; reading a project waits for it.
        EffectManager.initialize(this);
        // Total device memory is measured once and cached in AppPreferences. A stored 0 means it
        // has not been measured yet, so later launches skip the ActivityManager query.
        if (AppPreferences.getTotalMemory() == 0L) {
            ActivityManager activityManager = (ActivityManager) getSystemService("activity");
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            AppPreferences.setTotalMemory(memoryInfo.totalMem);
        }
        ((NotificationManager) getSystemService("notification")).cancel(5203);
        // Runs last, after preferences, the effect catalog and the cached memory value are in
        // place.
        LaunchInitializer.init();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Logs the memory status at error level, then passes the event to MemoryWatcher.
        logError("onLowMemory: %s", DeviceInfo.getMemoryStatus());
        MemoryWatcher.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The level is boxed to match the %d format argument.
        logError("onTrimMemory: level = %d, %s", Integer.valueOf(level), DeviceInfo.getMemoryStatus());
        MemoryWatcher.onTrimMemory(level);
    }

    /**
     * Each Logger2 method from here on delegates to the matching Logs method, passing this object.
     */
    @Override
    public String formatTime(String format, long time) {
        return Logs.formatTime(this, format, time);
    }

    @Override
    public void logInfo(String message) {
        Logs.logInfo(this, message);
    }

    @Override
    public void logError(String format, Object... args) {
        Logs.logError(this, format, args);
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
    public void logInfo(String format, Object... args) {
        Logs.logInfo(this, format, args);
    }

    @Override
    public String formatMessage(String format, Object... args) {
        return Logs.formatMessage(this, format, args);
    }

    @Override
    public void logDebug(String format, Object... args) {
        Logs.logDebug(this, format, args);
    }

    @Override
    public void logWarn(String message) {
        Logs.logWarn(this, message);
    }

    @Override
    public void logWarn(String format, Object... args) {
        Logs.logWarn(this, format, args);
    }

    @Override
    public void logError(String message, Throwable throwable) {
        Logs.logError(this, message, throwable);
    }

    @Override
    public String formatDate(String format, Date date) {
        return Logs.formatDate(this, format, date);
    }
}
