/*
 * Static accessors that gather app and device details, mostly passing through to the platform, to
 * ApiManager or to fixed strings. Server config values from registration are written by
 * saveServerConfig and read back by getConfigValue through a preferences store created on each
 * call.
 */
package app.download;

import android.content.Context;
import android.os.Build;

import com.en.creative.video.editing.App;

import app.cms.client.ConfigResponse;
import app.audio.recorder.AppPreferences;
import app.audio.recorder.LocaleUtils;

import java.util.TimeZone;

public abstract class AppInfo {

    public static String getAppId() {
        return App.getContextSource().getAppId();
    }

    public static String getDeviceIdValue() {
        return ApiManager.getDeviceId();
    }

    /**
     * Returns the locale string from LocaleUtils rather than any build or hardware data.
     */
    public static String getDeviceInfo() {
        return LocaleUtils.getLocale();
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Goes through the main ApiManager instance, so it may ask Firebase for a token and, in test
     * mode, write the reg file.
     */
    public static String getFcmTokenValue() {
        return ApiManager.getInstance().fetchFcmToken();
    }

    public static String getCountry(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * A missing key yields the empty default; the keys are the ones saveServerConfig writes, such
     * as adDomain.
     */
    public static String getConfigValue(String key) {
        ConfigStore configStore = new ConfigStore();
        return configStore.getString(key, "");
    }

    /**
     * Writes eleven response fields under fixed keys; ApiManager's registration callback calls it
     * once registration succeeds.
     */
    public static void saveServerConfig(ConfigResponse configResponse) {
        ConfigStore configStore = new ConfigStore();
        configStore.putString2("productiondomain", configResponse.getProductionDomain());
        configStore.putString2("testbeddomain", configResponse.getTestbedDomain());
        configStore.putString2("feedbackdomain", configResponse.getFeedbackDomain());
        configStore.putString2("feedbacktestbeddomain", configResponse.getFeedbackTestbedDomain());
        configStore.putString2("sendFeedback", configResponse.getSendFeedback());
        configStore.putString2("adDomain", configResponse.getAdDomain());
        configStore.putString2("adTestbedDomain", configResponse.getAdTestbedDomain());
        configStore.putString2("adHours", configResponse.getAdHours());
        configStore.putString2("allowNotifyEndHour", configResponse.getAllowNotifyEndHour());
        configStore.putString2("allowNotifyStartHour", configResponse.getAllowNotifyStartHour());
        configStore.putString2("pollMins", configResponse.getPollMins());
    }

    public static String getOsName() {
        return "Android";
    }

    public static String getVersionName() {
        return "6.19.1";
    }

    public static String getBuildId() {
        return "ADA220831-01";
    }

    public static String getProductName() {
        return "Creative Video Editing Mobile for Android";
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Same value as ApiManager.getTimeZoneId.
     */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    private static class ConfigStore extends AppPreferences {
        private ConfigStore() {
        }
    }
}
