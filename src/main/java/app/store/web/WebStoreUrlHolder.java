package app.store.web;

import android.util.Log;

import app.audio.recorder.AppPreferences;
import app.download.ApiManager;
import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;
import app.prefs.PrefStore.StringPref;

import java.io.File;
import java.util.Date;
import java.util.Locale;

/**
 * A centralization place to manage URLs to the Web store.
 */
public class WebStoreUrlHolder {

    /**
     * The store settings.
     */
    public static final DomainSettings settings = new DomainSettings();

    /**
     * Each method forwards to the Logs helper of the same name, passing this logger as the first
     * argument.
     */
    public static Logger2 logger = new Logger2() {
        @Override
        public String formatTime(String message, long time) {
            return Logs.formatTime(this, message, time);
        }

        @Override
        public void info(String message) {
            Logs.info(this, message);
        }

        @Override
        public void errorFormat(String format, Object... args) {
            Logs.errorFormat(this, format, args);
        }

        @Override
        public void error(String message) {
            Logs.error(this, message);
        }

        @Override
        public String getTag() {
            return Logs.getTag(this);
        }

        @Override
        public void debug(String message) {
            Logs.debug(this, message);
        }

        @Override
        public void warnWithCause(String message, Throwable e) {
            Logs.warnWithCause(this, message, e);
        }

        @Override
        public void infoFormat(String format, Object... args) {
            Logs.infoFormat(this, format, args);
        }

        @Override
        public String formatMessage(String format, Object... args) {
            return Logs.formatMessage(this, format, args);
        }

        @Override
        public void debugFormat(String format, Object... args) {
            Logs.debugFormat(this, format, args);
        }

        @Override
        public void warn(String message) {
            Logs.warn(this, message);
        }

        @Override
        public void warnFormat(String format, Object... args) {
            Logs.warnFormat(this, format, args);
        }

        @Override
        public void errorWithCause(String message, Throwable e) {
            Logs.errorWithCause(this, message, e);
        }

        @Override
        public String formatDate(String message, Date date) {
            return Logs.formatDate(this, message, date);
        }
    };

    /**
     * Host of the Web Store for the current server.
     *
     * @return Host name of Web Store
     */
    public static String getDomain() {
        StringPref _url = null;
        // ApiManager.isTestServer() chooses between the testbed and the production host; the
        // Amazon host is never returned here.
        if (ApiManager.isTestServer()) {
            _url = settings.testbedHost;
        } else
            _url = settings.productionHost;
        return _url.getValue();
    }

    /**
     * Returns the value that setDomains stores from its first argument.
     */
    public static String getAmazonDomain() {
        return settings.amazonHost.getValue();
    }

    /**
     * The base path of API.
     */
    public static String basePath() {
        // typePath and templatePath build on this same path.
        return "/acd/web/templatestore";
    }

    /**
     * Generate URI to the specified URI path.
     *
     * @param apiPath The sub path of the API.
     * @return The full URI.
     */
    public static String buildStoreUrl(String apiPath) {
        String language = Locale.getDefault().toString();
        // Example: apiPath "/x" under locale en_US gives the domain followed by "/x?lang=en_US".
        // apiPath must not carry its own query string, because "?lang=" is appended as is.
        return getDomain() + apiPath + "?lang=" + language;
    }

    /** The store's front page on the current store host. */
    public static String getStoreUrl() {
        return buildStoreUrl(basePath());
    }

    /** The page of one template family, such as "Colors", on the current store host. */
    public static String getTypeUrl(String storePath) {
        return buildStoreUrl(typePath(storePath));
    }

    /**
     * Get path to template family page.
     *
     * @param storePath The type of the template family.
     * @return Template family path of Web Store.
     */
    public static String typePath(String storePath) {
        // On Android File.separator is "/", so "x" gives "/acd/web/templatestore/type/x", which is
        // basePath() plus "/type/x".
        return "/acd/web/templatestore/type" + File.separator + storePath;
    }

    /**
     * Template path.
     *
     * @param id store ID
     * @return store path
     */
    public static String templatePath(String id) {
        // Example: id "12" gives "/acd/web/templatestore/12/1" on Android, where File.separator is
        // "/".
        return basePath() + File.separator + id + File.separator + "1";
    }

    /**
     * Checks whether the given URI may be loaded by the store. Loading is never allowed.
     *
     * @param baseUri The URI to check.
     * @return Always {@code false}.
     */
    public static boolean isAllowed(String baseUri) {
        return false;
    }

    /**
     * Stores the domains of the Web Store.
     */
    public static void setDomains(String amazon, String production, String testbed) {
        // The arguments come in the order Amazon, production, testbed. All three are strings, so a
        // swapped call still compiles.
        Log.d("WEB_STORE_URL_HOLDER", "Get domain, amazon: " + amazon + ", production: " + production + ", testbed: " + testbed);
        settings.amazonHost.setValue(amazon);
        settings.testbedHost.setValue(testbed);
        settings.productionHost.setValue(production);
    }

    /**
     * Domains of the store.
     */
    public static class DomainSettings extends AppPreferences {
        /**
         * getDomain reads testbedHost or productionHost; getAmazonDomain reads amazonHost.
         */
        public StringPref amazonHost = new StringPref("KEY_AMAZON");
        public StringPref testbedHost = new StringPref("KEY_HOST_TEST_BED");
        public StringPref productionHost = new StringPref("KEY_HOST_PRODUCTION");
    }
}
