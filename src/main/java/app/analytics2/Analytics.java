package app.analytics2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.en.creative.video.editing.App;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.audio.recorder.FileUtils;
import app.audio.recorder.StringUtils;

import java.io.File;
import java.util.List;

/**
 * Firebase Analytics and Crashlytics helpers.
 */
public class Analytics {

    /**
     * Returns current locale of the device.
     * @param context  Context
     * @return Locale in lang_region format.
     */
    public static String getLocale(Context context) {
        Resources resources = context.getResources();
        if (resources == null) {
            // Returns an empty string, never null, when resources, configuration or locales are
            // missing.
            return "";
        }
        Configuration configuration = resources.getConfiguration();
        if (configuration == null) {
            return "";
        }
        // API 24 added the locale list; the first entry is the primary locale. Older releases
        // expose a single locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (configuration.getLocales().size() > 0) {
                return configuration.getLocales().get(0).toString();
            }
            return "";
        } else {
            return configuration.locale.toString();
        }
    }

    /**
     * Enable Crash reporting and record device information.
     * @param context Context
     */
    public static void enableCrashReporting(Context context) {
        System.currentTimeMillis();
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        logDeviceInfo(context);
    }

    /**
     * Log OpenGL version which is supported by the device.
     * @param context Context
     */
    public static void logGlEsVersion(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // Log OpenGL version.
        setCrashKey("GL_ES_Ver", Integer.toString(configurationInfo.reqGlEsVersion, 16));
    }

    /**
     * Crash reporting device specific information.
     * @param context  Context
     */
    public static void logDeviceInfo(Context context) {

        // Device level information
        setCrashKey("DEVICE", android.os.Build.DEVICE);
        setCrashKey("MODEL", android.os.Build.MODEL);
        setCrashKey("PRODUCT", android.os.Build.PRODUCT);
        setCrashKey("BOARD", android.os.Build.BOARD);
        setCrashKey("HARDWARE", android.os.Build.HARDWARE);
        setCrashKey("BRAND", android.os.Build.BRAND);
        setCrashKey("MANUFACTURER", android.os.Build.MANUFACTURER);

        // Hardware information
        setCrashKey("CPU_HW", getCpuHardware());

        // Records the locale string such as "en_US", not only the country.
        setCrashKey("Country", getLocale(context));

        // Memory configuration
        logMemoryInfo(context);

        logGlEsVersion(context);
    }

    /**
     * Crash reporting for the total hardware memory and the maximum VM memory.
     * @param context Context
     */
    public static void logMemoryInfo(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo(); // hardware memory info
        activityManager.getMemoryInfo(memoryInfo);
        // totalMem is the device RAM; maxMemory is the heap limit for this process.
        setCrashKey("Max_Hw_Mem", StringUtils.formatSize(memoryInfo.totalMem));
        setCrashKey("Max_Vm_Mem", StringUtils.formatSize(Runtime.getRuntime().maxMemory()));
    }

    /**
     * Record a non-fatal exception with Crashlytics.
     * @param exception Exception
     */
    public static void logException(Throwable exception) {
        // Reporting failures are printed and swallowed, so logging never throws to the caller.
        try {
            FirebaseCrashlytics.getInstance().recordException((exception));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Log screen view name and activity itself.
     * @param activity Activity to be tracked
     * @param activityClass Class of the screen
     */
    public static void logScreenView(Activity activity, Class activityClass) {
        if (activityClass == null) {
            return;
        }
        String screenName = activityClass.getName(); // name of the activity
        sendScreenView(screenName, activityClass, activity);
    }

    /**
     * Register a screen visit so that can be tracked through Firebase Analytics.
     * @param screenName Name of the screen
     * @param activityClass Class of the screen
     * @param context Context
     */
    public static void sendScreenView(String screenName, Class activityClass, Context context) {
        if (screenName == null || activityClass == null || context == null) {
            return;
        }
        String activityName = activityClass.getName(); // name of the activity
        String screenClass;
        Class contextClass = context.getClass();
        if (contextClass != null) {
            screenClass = contextClass.getName();
        } else {
            screenClass = activityName;
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        // The class comes from the context's runtime class, not from activityClass.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass);
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * Log message that needs to be available in crash log.
     * @param message Message
     */
    public static void logMessage(String message) {
        try {
            FirebaseCrashlytics.getInstance().log(message);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Crash reporting custom key and value pair.
     * @param key Key
     * @param value Value
     */
    public static void setCrashKey(String key, Object value) {
        try {
            FirebaseCrashlytics crashReporter = FirebaseCrashlytics.getInstance();
            // Picks the overload matching the boxed runtime type. Any other non-null type fails
            // the String cast, and the catch below swallows it.
            if (value instanceof Boolean) {
                crashReporter.setCustomKey(key, (Boolean) value);
            } else if (value instanceof Integer) {
                crashReporter.setCustomKey(key, (Integer) value);
            } else if (value instanceof Long) {
                crashReporter.setCustomKey(key, (Long) value);
            } else if (value instanceof Float) {
                crashReporter.setCustomKey(key, (Float) value);
            } else if (value instanceof Double) {
                crashReporter.setCustomKey(key, (Double) value);
            } else {
                crashReporter.setCustomKey(key, (String) value);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Submit information to Firebase Analytics about subscription status.
     * @param activity Activity where action was initiated
     * @param subscribed True if subscribed, false otherwise
     */
    public static void logSubscriptionChanged(Activity activity, boolean subscribed) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(App.getAppContext());
        // Uses the literal "null" when no activity is given.
        String activityClass = activity != null ? activity.getClass().getName() : "null";
        Bundle bundle = new Bundle();
        bundle.putBoolean("subscription_changed_to", subscribed);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activityClass);
        // Recorded as a screen view event with an extra subscription parameter.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * Returns the hardware line of /proc/cpuinfo.
     * @return The line containing the hardware name, or null if none is found
     */
    public static String getCpuHardware() {
        List<String> lines = FileUtils.readLines(new File("/proc/cpuinfo"));
        for (String line : lines) {
            // The match ignores case and needs a tab before the colon. The whole line is returned,
            // label included.
            if (line != null && line.toLowerCase().contains("hardware\t:")) {
                return line;
            }
        }
        return null;
    }
}
