/*
 * Wraps Firebase Remote Config behind ConfigKey enums: the getters look up a key's string on the
 * shared FirebaseRemoteConfig instance, and getStringList parses a string value as a JSON array.
 * fetch installs defaults from an XML resource, fetches, activates on success, and then writes
 * every RemoteConfigKey value plus any key the enum lacks to the log. The static fetched flag is
 * the only guard, so only the first fetch call does any work, even if that fetch fails.
 */
package app.remoteconfig;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class RemoteConfig {

    // Every method falls back to the interface's default implementation
    public static final Logger2 logger = new Logger2() {
        @Override
        public String formatWithTime(String message, long time) {
            return Logs.formatWithTime(this, message, time);
        }

        @Override
        public void logInfo(String message) {
            Logs.logInfo(this, message);
        }

        @Override
        public void logErrorFormatted(String format, Object... args) {
            Logs.logErrorFormatted(this, format, args);
        }

        @Override
        public void logError(String message) {
            Logs.logError(this, message);
        }

        @Override
        public String getTag() {
            return Logs.getTag(this);
        }

        @Override
        public void logDebug(String message) {
            Logs.logDebug(this, message);
        }

        @Override
        public void logWarnWithThrowable(String message, Throwable throwable) {
            Logs.logWarnWithThrowable(this, message, throwable);
        }

        @Override
        public void logInfoFormatted(String format, Object... args) {
            Logs.logInfoFormatted(this, format, args);
        }

        @Override
        public String formatMessage(String format, Object... args) {
            return Logs.formatMessage(this, format, args);
        }

        @Override
        public void logDebugFormatted(String format, Object... args) {
            Logs.logDebugFormatted(this, format, args);
        }

        @Override
        public void logWarn(String message) {
            Logs.logWarn(this, message);
        }

        @Override
        public void logWarnFormatted(String format, Object... args) {
            Logs.logWarnFormatted(this, format, args);
        }

        @Override
        public void logErrorWithThrowable(String message, Throwable throwable) {
            Logs.logErrorWithThrowable(this, message, throwable);
        }

        @Override
        public String formatWithDate(String message, Date date) {
            return Logs.formatWithDate(this, message, date);
        }
    };

    /**
     * The shared logger that fetch and logConfigValues use for fetch status and value dumps.
     */
    public static Logger2 getLogger() {
        return logger;
    }

    /**
     * Called once a fetch completes; it only forwards to logConfigValues.
     */
    public static void logAllValues() {
        logConfigValues();
    }

    /**
     * Implemented by RemoteConfigKey; the getters only need the key string.
     */
    public interface ConfigKey {
        String getKey();
    }

    /**
     * Returns the items of a JSON array stored as a string value, so ["a","b"] yields [a, b]; a
     * value that isn't valid JSON array text returns null rather than an empty list, so callers
     * must check for null.
     */
    public static List<String> getStringList(ConfigKey cfgKey) {
        String jsonArray = getString(cfgKey);
        try {
            JSONArray array = new JSONArray(jsonArray);

            List<String> itemList = new ArrayList<>();
            for (int i = 0; i < array.length(); ++i) {
                itemList.add(array.getString(i));
            }
            return itemList;
        } catch (JSONException e) {
            return null;
        }
    }

    /*
     * Public APIs
     */
    public static boolean getBoolean(ConfigKey key) {
        // Returns the value active after the last activate, or the XML default when nothing
        // fetched has been activated.
        return FirebaseRemoteConfig.getInstance().getBoolean(key.getKey());
    }

    public static long getLong(ConfigKey key) {
        return FirebaseRemoteConfig.getInstance().getLong(key.getKey());
    }

    public static String getString(ConfigKey key) {
        return FirebaseRemoteConfig.getInstance().getString(key.getKey());
    }
    /*
     * Public APIs - End
     */

    public static boolean fetched;
    /**
     * Sets fetched before any asynchronous work, so a second call returns at once even while the
     * first is still running or after it failed; autoReleaseDelaySec is used as the fetch interval
     * only when immediate is false, and immediate passes 0.
     */
    public static void fetch(
        final int defaultsXmlRes,
        boolean immediate, int autoReleaseDelaySec) {

        if (fetched) {
            return;
        }
        fetched = true;

        // A minimum fetch interval of zero removes the client-side interval set in these settings;
        // the interval passed to fetch below still applies to that call.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0)
                .build();

        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        remoteConfig.setDefaultsAsync(defaultsXmlRes);
        // Separate two major steps:
        // (1): Setting
        // (2): Fetch
        remoteConfig.setConfigSettingsAsync(configSettings);

        // Then, fetch
        remoteConfig.fetch(immediate ? 0 : autoReleaseDelaySec)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    // Logged whether or not the fetch succeeded.
                    logger.logInfoFormatted(
                            "Config fetched, task success = %s",
                            task.isSuccessful());

                    if (task.isSuccessful()) {
                        // Fetched values take effect only after activate, so they are logged once
                        // activation completes, whether it succeeds or not; the return keeps the
                        // log below from running a second time.
                        remoteConfig.activate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                            @Override
                            public void onComplete(Task<Boolean> activateTask) {
                                logAllValues();
                            }
                        });
                        return;
                    }

                    // On a failed fetch, logs the values already active, which may be the XML
                    // defaults.
                    logAllValues();
                }
            });
    }

    /*
     * Internal helpers
     */
    public static void logConfigValues() {
        // Keys known to the instance, including any the enum doesn't declare; each enum key is
        // removed from this set below, so only undeclared keys remain.
        Set<String> newFields = FirebaseRemoteConfig.getInstance().getAll()
                .keySet();

        logger.logInfo("--- Config Values --- Begin");

        // Iterates in the enum's declaration order, so that order is the log order.
        for (RemoteConfigKey key : RemoteConfigKey.values()) {
            if (key != null) {
                String value = RemoteConfig.getString(key);
                // The API key is a secret and is not written to the log
                if (key == RemoteConfigKey.YOUTUBE_DATA_API_KEY) {
                    value = "***";
                }
                logger.logInfoFormatted("%s\n-> %s",
                        key.getKey(), value);

                newFields.remove(key.getKey());
            }
        }

        logger.logInfo("--- Config Values --- End");

        // This second section appears only when the fetched or default values hold keys with no
        // RemoteConfigKey constant.
        if (newFields.size() > 0) {
            logger.logInfo("--- New fields --- Begin");

            for (String key : newFields) {
                String value = FirebaseRemoteConfig.getInstance().getString(key);
                logger.logInfoFormatted("%s\n-> %s", key, value);
            }

            logger.logInfo("--- New fields --- End");
        }
    }
    /*
     * Internal helpers - End
     */

}
