/*
 * Gates a third-party analytics client behind a remote-config flag and non-debuggable builds, and
 * wraps its init, event and session calls, catching any Throwable those calls raise. init picks
 * the endpoint, sets productName and passes product and locale to UnoAnalytics.init. sendEvent,
 * startSession and endSession do nothing while productName is empty, so init must run first.
 * isEnabled is re-read on every call, so changing the flag later turns the wrappers off or on.
 */
package app.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.en.creative.video.editing.App;

import app.analytics3.UnoAnalytics;
import app.download.ApiManager;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;

import d.e.a.logging.Logger2;

import java.util.HashMap;
import java.util.Locale;

public class UnoTracker {
    public static String productName = "";
    public static HashMap<Character, Character> charMap = new HashMap<>();
    public static final Logger2 logger = new Logger2() {
    };

    /**
     * Reads the flag fresh each time; a debuggable build is always off, whatever the remote value.
     */
    public static boolean isEnabled() {
        boolean result = RemoteConfig.getBoolean(RemoteConfigKey.TORLETRO_ENABLE_UNO) && !App.isDebuggable();
        if (!result) {
            logger.logWarnFormatted("Enabled = %s", result);
        }

        return result;
    }

    public static void init(Context context) {
        if (!isEnabled()) {
            return;
        }

        // The test-server setting picks which tracker endpoint gets used; a server named in the
        // setting (the local stand-in) takes the tracker's events under its /tracker/ path.
        String testServer = ApiManager.getTestServerUrl();
        // Three cases: not a test server gives the production URL; a test server with a URL gives
        // that URL plus /tracker/; a test server whose URL is null falls back to the demo URL.
        String apiUrl = !ApiManager.isTestServer() ? "https://tracker.example"
                : testServer != null ? testServer + "/tracker/" : "http://demo.tracker.example";
        try {
            productName = "Creative Video Editing Mobile for Android";
            HashMap<String, Object> map = new HashMap<>();
            map.put("PRODUCT", productName);
            // The Locale object itself goes into the map, not a language tag string.
            map.put("LANGUAGE", Locale.getDefault());
            UnoAnalytics.init(context, apiUrl, map);
            logger.logWarnFormatted("Initialized with context = %s", context);
        } catch (Throwable ex) {
            // do not let analytics crash the app
            ex.printStackTrace();
        }
    }

    public static void sendEvent(String category, String action) {
        if (!isEnabled()) {
            return;
        }

        // An empty productName means init never ran or returned early, so the event is dropped
        // without logging.
        if (TextUtils.isEmpty(productName)) {
            return;
        }
        try {
            UnoAnalytics.sendEvent(category, action);
            logger.logWarnFormatted("Event sent to Uno : %s -> %s", category, action);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public static void endSession(Context context) {
        if (!isEnabled()) {
            return;
        }

        if (TextUtils.isEmpty(productName)) return;
        try {
            UnoAnalytics.endSession();
            logger.logWarnFormatted("End session = %s", context);
        } catch (Throwable ex) {
            // do not let analytics crash the app
            ex.printStackTrace();
        }
    }

    public static void startSession(Context context) {
        if (!isEnabled()) {
            return;
        }

        if (TextUtils.isEmpty(productName)) return;
        try {
            UnoAnalytics.startSession();
            logger.logWarnFormatted("Start session = %s", context);
        } catch (Throwable ex) {
            // do not let analytics crash the app
            ex.printStackTrace();
        }

    }

}
