package com.en.creative.video.editing;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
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
 * Application entry point. It holds the process-wide instance and main-thread handler that the
 * static helpers rely on, so those helpers work only after onCreate has run.
 */
public class App extends MultiDexApplication implements Logger2 {
    public static ContextProvider contextProvider;
    public static App instance;
    public Handler mainHandler = null;
    /**
     * Read once when the class loads, so getRootPath never sees a later change of storage mode.
     */
    public static boolean useCustomStorage = StorageMode.isScoped();

    public static App getInstance() {
        return instance;
    }

    public static ContextProvider getContextProvider() {
        return contextProvider;
    }

    /**
     * On the main thread this runs inline. From any other thread it posts to the handler created
     * in onCreate, so it must not be called off the main thread before then.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            instance.mainHandler.post(runnable);
        }
    }

    @Deprecated
    public static void showLongToast(int i, Object... args) {
        showLongToast(getStringRes(i, args));
    }

    @Deprecated
    public static void showLongToast(String str) {
        showToast(str, 1);
    }

    public static void showSnackbar(View view, int i) {
        showSnackbar(view, null, getStringRes(i), -1);
    }

    public static void showSnackbar(View view, int i, Object... args) {
        showSnackbar(view, null, getStringRes(i, args), -1);
    }

    public static void showSnackbar(View view, String str) {
        showSnackbar(view, null, str, -1);
    }

    /**
     * Does nothing when view or text is null, which includes a null from getStringRes. The
     * duration is passed straight through; the shorter overloads pass -1.
     */
    public static void showSnackbar(final View view, final View anchor, final String str, final int i) {
        if (view != null && str != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Snackbar snackbar = Snackbar.make(new ContextThemeWrapper(getAppContext(), R.style.ThemeMaterial), view, str, i);
                    // -16777216 is 0xFF000000, opaque black as an ARGB int.
                    snackbar.setBackgroundTint(-16777216);
                    View snackbarView = snackbar.getView();
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) snackbarView.getLayoutParams();
                    // setMargins takes pixels, so these 32 margins do not scale with screen
                    // density.
                    marginLayoutParams.setMargins(32, 32, 32, 32);
                    snackbarView.setLayoutParams(marginLayoutParams);
                    snackbarView.setBackground(AppCompatResources.getDrawable(getAppContext(), R.drawable.bg_snackbar));
                    snackbarView.setOnClickListener(clicked -> snackbar.dismiss());
                    View anchorView = anchor;
                    if (anchorView != null) {
                        snackbar.setAnchorView(anchorView);
                    }
                    snackbar.show();
                }
            });
        }
    }

    @Deprecated
    public static void showToast(int i) {
        showToast(getStringRes(i));
    }

    @Deprecated
    public static void showToast(String str) {
        showToast(str, 0);
    }

    public static void logVerbose(String tag, String message) {
        if (!TextUtils.isEmpty(message)) {
            Log.v(tag, message);
        }
    }

    /**
     * Always goes through runOnUiThread, so a worker-thread call still shows the toast on the main
     * thread. The one-argument overload passes 0 and showLongToast passes 1.
     */
    @Deprecated
    public static void showToast(String str, int i) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toaster.show(getAppContext(), str, i);
            }
        });
    }

    /**
     * With scoped storage this resolves through getScopedRootPath, which can block. Otherwise the
     * folder sits directly under external storage, the same path getLegacyRootPath returns.
     */
    public static String getRootPath() {
        if (!useCustomStorage) {
            return new File(Environment.getExternalStorageDirectory(), "Creative Video Editing").getAbsolutePath();
        }
        return getScopedRootPath();
    }

    public static String getLegacyRootPath() {
        return new File(Environment.getExternalStorageDirectory(), "Creative Video Editing").getAbsolutePath();
    }

    public static ConnectivityManager getConnectivityManager() {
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
        File folder = Folders.getRootFolder();
        int i = 0;
        // Waits for the folder to become available, up to 500 attempts.
        while (folder == null && i < 500) {
            folder = Folders.getRootFolder();
            try {
                // 500 tries at 10 ms each blocks the calling thread for about 5 seconds at most.
                // An interrupt is swallowed and the count keeps advancing.
                Thread.sleep((long) 10);
            } catch (Exception unused) {
            }
            i++;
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
     * Unlike getAppContext, this returns null instead of failing when called before onCreate sets
     * the instance.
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

    public static String getStringRes(int i) {
        return getAppResources().getString(i);
    }

    /**
     * Returns null when no Resources are available. The args follow String.format rules.
     */
    public static String getStringRes(int i, Object... args) {
        Resources resources = getAppResources();
        if (resources == null) {
            return null;
        }
        return resources.getString(i, args);
    }

    public static int getStringId(String str) {
        return getAppResources().getIdentifier(str, "string", getAppContext().getPackageName());
    }

    /**
     * With null the folder is <root>/Transition/animationThumbnail.
     */
    public static String getAnimationThumbnailPath(String str) {
        return getTransitionPath(str) + File.separator + "animationThumbnail";
    }

    /**
     * For example, "fade" gives <root>/Transition/fade, while null gives <root>/Transition itself.
     */
    public static String getTransitionPath(String str) {
        if (str == null) {
            return getRootPath() + File.separator + "Transition";
        }
        return getRootPath() + File.separator + "Transition" + File.separator + str;
    }

    public static Uri getResourceUri(int i) {
        return getResourceUri(getAppResources(), i);
    }

    public static Uri getResourceUri(Resources resources, int i) {
        return Uri.parse("android.resource://" + resources.getResourcePackageName(i) + '/' + resources.getResourceTypeName(i) + '/' + resources.getResourceEntryName(i));
    }

    public static boolean isDebuggable() {
        return (getAppContext().getApplicationInfo().flags & 2) != 0;
    }

    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = getConnectivityManager().getActiveNetworkInfo();
        // Both checks must pass, so a network that is connecting but reported unavailable counts
        // as offline.
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting() || !activeNetworkInfo.isAvailable()) {
            return false;
        }
        return true;
    }

    public static boolean hasInternetCapability() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getAppContext().getSystemService("connectivity");
        boolean connected = false;
        if (connectivityManager != null) {
            Network[] allNetworks = connectivityManager.getAllNetworks();
            int length = allNetworks.length;
            int i = 0;
            // Stops at the first network with the capability. With no manager or no networks the
            // result is false.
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
    public static String getAppString(int i) {
        return getStringRes(i);
    }

    public static String getFormattedString(int i, Object... args) {
        return getStringRes(i, args);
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

    public static void showShortToastRes(int i) {
        showToast(i);
    }

    public static void showLongToastFormatted(int i, Object... args) {
        showLongToast(i, args);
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

    public final void initLibraries() {
        // The provider reads the instance on every call rather than capturing it, so it returns
        // the app only once onCreate has assigned instance.
        contextProvider = new ContextProvider() {
            @Override
            public Context getContext() {
                return App.getInstance();
            }
        };
        // Throws UnsatisfiedLinkError if the library cannot be loaded, which aborts onCreate.
        System.loadLibrary("mkv");
    }

    public final void checkSignature() {
        String sha1 = DeviceInfo.getSignatureSha1(getApplicationContext());
        if (!isDebuggable()) {
            // 0 when the fingerprint matches the expected one
            char matchIndex = 65535;
            // Only the string hash is compared against a fixed value. The custom key is set
            // whether or not it matches, and the log line is written only on a match. Debuggable
            // builds skip both.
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
        // Must come before initLibraries and checkSignature, because getAppContext and
        // isDebuggable read this field.
        instance = this;
        initLibraries();
        // Until this line, runOnUiThread has no handler to post to from a background thread.
        this.mainHandler = new Handler(getMainLooper());
        AppState.init();
        checkSignature();
        FirebaseApp.initializeApp(getApplicationContext());
        RemoteConfig.fetch(R.xml.remote_config_defaults, false, 0);
        PlatformSetup.init(this);
        StartupInitializer.init();
        UtilsInitializer.init(this);
        AppPreferences.init();
        // Loads the effect catalogs in the background; effect lookups wait while isPending.
        EffectManager.initialize(this);
        // Total memory is stored only while the saved value is 0, so the system lookup runs once
        // and later launches reuse the stored value.
        if (AppPreferences.getTotalMemory() == 0L) {
            ActivityManager activityManager = (ActivityManager) getSystemService("activity");
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            AppPreferences.setTotalMemory(memoryInfo.totalMem);
        }
        ((NotificationManager) getSystemService("notification")).cancel(5203);
        LaunchInitializer.init();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        logError("onLowMemory: %s", DeviceInfo.getMemoryStatus());
        MemoryWatcher.onLowMemory();
    }

    @Override
    public void onTrimMemory(int i) {
        super.onTrimMemory(i);
        logError("onTrimMemory: level = %d, %s", Integer.valueOf(i), DeviceInfo.getMemoryStatus());
        MemoryWatcher.onTrimMemory(i);
    }

    /**
     * Every Logger method delegates to LoggerDefaults, passing this instance as the logger.
     */
    @Override
    public String formatTime(String str, long time) {
        return Logs.formatTime(this, str, time);
    }

    @Override
    public void logInfo(String str) {
        Logs.logInfo(this, str);
    }

    @Override
    public void logError(String str, Object... args) {
        Logs.logError(this, str, args);
    }

    @Override
    public void logError(String str) {
        Logs.logError(this, str);
    }

    @Override
    public String getLogTag() {
        return Logs.getLogTag(this);
    }

    @Override
    public void logDebug(String str) {
        Logs.logDebug(this, str);
    }

    @Override
    public void logWarn(String str, Throwable throwable) {
        Logs.logWarn(this, str, throwable);
    }

    @Override
    public void logInfo(String str, Object... args) {
        Logs.logInfo(this, str, args);
    }

    @Override
    public String formatMessage(String str, Object... args) {
        return Logs.formatMessage(this, str, args);
    }

    @Override
    public void logDebug(String str, Object... args) {
        Logs.logDebug(this, str, args);
    }

    @Override
    public void logWarn(String str) {
        Logs.logWarn(this, str);
    }

    @Override
    public void logWarn(String str, Object... args) {
        Logs.logWarn(this, str, args);
    }

    @Override
    public void logError(String str, Throwable throwable) {
        Logs.logError(this, str, throwable);
    }

    @Override
    public String formatDate(String str, Date date) {
        return Logs.formatDate(this, str, date);
    }
}
