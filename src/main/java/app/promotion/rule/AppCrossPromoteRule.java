/*
 * Chooses which partner app to cross-promote next and decides whether that promotion may appear.
 * The candidate list is fixed at construction, either parsed from a remote-config string or taken
 * from a built-in pair. nextApp rotates through it starting after the app whose tag
 * CrossPromotePrefs holds, and moveNext stores the chosen tag so the next call advances. canShow
 * combines a remote flag, a device check on the app and the user's purchase status.
 */
package app.promotion.rule;

import android.text.TextUtils;
import android.util.Log;

import app.core.PurchaseManager;
import app.promo.CrossPromoApp;
import app.promo.InterstitialTask;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import app.audio.recorder.AppPreferences;
import app.text.layout.StorageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AppCrossPromoteRule implements InterstitialTask {
    public CrossPromotePrefs prefs = new CrossPromotePrefs();
    /**
     * Never empty, since every branch falls back to the built-in pair; nextApp's modulo relies on
     * that.
     */
    public final List<CrossPromoApp> apps;


    public AppCrossPromoteRule() {

            if (isUseList()) {
                apps = loadAppList();
            } else {
                apps = getAllApps();

            }

    }

    /**
     * Null gives false, so canShow is false when nextApp finds nothing. The two known tags also
     * need StorageUtils device checks; other tags pass.
     */
    public static boolean isAppAvailable(CrossPromoApp app) {
        if (app == null) {
            return false;
        }

        if (CrossPromoApp.AD_DIRECTOR.tag.equals(app.tag)) {
            return StorageUtils.supportsAdDirector() && StorageUtils.meetsAdDirectorRequirement();
        }
        else if (CrossPromoApp.POWER_DIRECTOR.tag.equals(app.tag)) {
            return StorageUtils.supportsPowerDirector();
        }

        return true;
    }

    public static boolean canShowApp(CrossPromoApp app, RemoteConfig.ConfigKey configKey) {
        boolean canShowApp = RemoteConfig.getBoolean(configKey) && isAppAvailable(app)  && !PurchaseManager.hasAccess();
        return canShowApp;
    }

    @Override
    public boolean canShow() {
       return  canShowApp(nextApp(), RemoteConfigKey.PRODUCE_CROSS_PROMOTE_SHOW_APP);
    }

    @Override
    public void show() {

    }

    public final List<CrossPromoApp> getAllApps() {
        return Collections.unmodifiableList(Arrays.asList(
                CrossPromoApp.AD_DIRECTOR,
                CrossPromoApp.POWER_DIRECTOR
        ));
    }

    public CrossPromoApp nextApp() {
        int lastAppIndex = lastAppIndex();
        // Slot after the last promoted app; it wraps to 0 past the end and also when no tag is
        // stored (-1 + 1 = 0).
        int next = clampIndex(lastAppIndex + 1, apps.size() - 1);

        final int appsCount = apps.size();
        CrossPromoApp result = null;
        boolean hasResult = false;

        // Returns the first app not installed, or null when all are. The loop visits appsCount + 1
        // slots, so the start slot is checked twice: with two apps and last = 1, next = 0 and the
        // indexes are 0, 1, 0.
        for (int step = 0; step <= appsCount && !hasResult; ++step) {
            int index = (next + step + appsCount) % appsCount;
            CrossPromoApp app = apps.get(index);
            if (!app.isInstalled()) {
                hasResult = true;
                result = app;
            }
        }

        logDebug("last = %s, next = %s, result = %s", lastAppIndex, next, result);

        return result;
    }

    public CrossPromoApp currentApp() {
        int lastAppIndex = lastAppIndex();
        if (apps.size() > 0) {
            int index = clampIndex(lastAppIndex, apps.size() - 1);
            return apps.get(index);
        }
        return null;
    }

    public int clampIndex(int index, int lastIndex) {
        if (index < 0 || lastIndex < index) {
            index = 0;
        }
        return index;
    }

    /**
     * Case-insensitive match of the stored tag; -1 when nothing is stored or no app has that tag.
     */
    public final int lastAppIndex() {
        String tag = prefs.getLastTimeAppName();
        if (TextUtils.isEmpty(tag)) {
            return -1;
        }

        for (int i = 0; i < apps.size(); i++) {
            CrossPromoApp app = apps.get(i);
            if (app.tag.equalsIgnoreCase(tag)) {
                return i;
            }
        }

        return -1;
    }

    // Debug logging is disabled
    public final void logDebug(String message, Object... args) {
    }

    public final void logInfo(String message, Object... args) {
        // Formats with Locale.US only when arguments are given, so a bare message containing % is
        // logged as is.
        if (args == null || args.length == 0) {
            Log.i("RuleAppAtProduce", message);
        } else {
            Log.i("RuleAppAtProduce", String.format(Locale.US, message, args));
        }
    }

    /**
     * Stores nextApp's tag so the next call starts after it; with every app installed nothing is
     * written.
     */
    public void moveNext() {
        CrossPromoApp app = nextApp();
        logDebug("move next : current App = " + app);
        if (app != null) {
            if (prefs != null) {
                prefs.setLastTimeAppName(app.tag);
            }
        }
    }

    public final List<CrossPromoApp> loadAppList() {
        if (!isUseList()) {
            return getAllApps();
        }

        String allApps = RemoteConfig.getString(RemoteConfigKey.PRODUCE_CROSS_PROMOTE_APP_LIST).trim();
        logInfo("app_list = /%s/", allApps);

        if (TextUtils.isEmpty(allApps)) {
            Log.e("RuleAppAtProduce", "Invalid allApps = " + allApps);
            return getAllApps();
        }

        // Entries are trimmed and lowercased before lookup; unknown tags are dropped and repeats
        // are kept, and if no tag is known the built-in pair is used.
        String[] appList = allApps.split(",");
        List<CrossPromoApp> result = new ArrayList<>();
        for (int i = 0; i < appList.length; i++) {
            String name = appList[i].trim().toLowerCase();
            CrossPromoApp app = CrossPromoApp.findByTag(name);
            if (app != null) {
                result.add(app);
            }
        }
        logInfo("result = %s", result);
        if (result.size() == 0) {
            return getAllApps();
        }
        return result;
    }

    public final boolean isUseList() {
        return RemoteConfig.getBoolean(RemoteConfigKey.PRODUCE_CROSS_PROMOTE_USE_LIST);
    }

    public static class CrossPromotePrefs extends AppPreferences {
        /**
         * The empty default means nothing has been promoted yet, which lastAppIndex reads as -1.
         */
        public String getLastTimeAppName() {
            return getString("promote_last_time_app_name", "");
        }

        public void setLastTimeAppName(String appName) {
            putString("promote_last_time_app_name", appName);
        }
    }
}
