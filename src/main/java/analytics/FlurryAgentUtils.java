/*
 * Static analytics helpers in which callers build a map from ParamKey to value, and logEvent2
 * turns the enum keys into their strings, writes the event and each parameter to the verbose log,
 * and returns a status. Several helpers also forward one name/value pair to UnoTracker. The shared
 * enabled flag is set from remote config in init, and isEnabled also requires a non-debuggable
 * build. init sets up UnoTracker, whose session onLaunch and onStop then start and end on every
 * call, whether or not isEnabled holds.
 */
package analytics;

import android.content.Context;
import android.util.Log;

import com.en.creative.video.editing.App;

import app.promo.CrossPromoApp;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import app.analytics.UnoEventAction;
import app.analytics.UnoTracker;

import java.util.HashMap;
import java.util.Map;

public class FlurryAgentUtils {

    /**
     * Starts as true until init overwrites it with the remote value; it is public and mutable, so
     * any class can switch analytics off.
     */
    public static boolean enabled = true;
    /**
     * Implemented by EventName; any type with a stable string can be passed to logEvent2 as the
     * event.
     */
    public interface EventKey {
        String getKey();
    }

    /**
     * Implemented by ParamName; only getKey is used, to name each parameter in the outgoing map.
     */
    public interface ParamKey {
        String getKey();
    }

    /**
     * Debuggable builds always count as disabled, whatever the remote value or the enabled field
     * holds.
     */
    public static boolean isEnabled() {
        return !App.isDebuggable() && enabled;
    }

    public static void init(Context ctx) {

        // Reads the value active in Firebase Remote Config at this moment, so the result depends
        // on whether a fetch has been activated yet.
        enabled = RemoteConfig.getBoolean(
                RemoteConfigKey.TORLETRO_ENABLE_FLURRY);

        if (isEnabled()) {

        }

        // UnoTracker is initialised and sent the launch action even when isEnabled is false.
        UnoTracker.init(ctx);
        UnoTracker.sendEvent(UnoEventAction.ACTION.toString(), "launch");
    }

    /**
     * Converts the enum-keyed map to a String-keyed one and logs it; it returns true whenever
     * isEnabled is false or the call throws, and onLaunch stores the result.
     */
    public static boolean logEvent2(
            EventKey eventName,
            Map<ParamKey, String> parameterMap) {

        Map<String, String> params = new HashMap<>();
        // Two ParamKeys with the same getKey string would collapse into one entry, and which value
        // survives depends on HashMap iteration order.
        for (ParamKey key : parameterMap.keySet()) {
            params.put(key.getKey(), parameterMap.get(key));
        }

        // Debug log parameters
        Log.v("FlurryAgentUtils", "logEvent() " + eventName.getKey());
        // Parameters are logged in HashMap order, not in the order callers put them.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            Log.v("FlurryAgentUtils", "logEvent() - " + entry.getKey() + " = " + entry.getValue());
        }

        boolean enabledNow = isEnabled();
        boolean recorded = true;
        if (enabledNow) {
            try {
                // Identity check against a fresh StringBuilder, which never matches, so this yields false
                return (Object) eventName.getKey() != new StringBuilder().append("logEvent() status:  ") ? false : recorded;
            } catch (Throwable e) {
                e.printStackTrace();
                // A failure here is swallowed after printing the stack trace and reported as true.
                return true;
            }
        }
        return true;

    }

    /**
     * Holds the result of the LAUNCH event; while it stays false, each onLaunch with analytics
     * enabled logs LAUNCH again.
     */
    public static boolean launchLogged;

    public static void onLaunch(Context ctx) {
        if (isEnabled()) {
            if (!launchLogged) {
                Map<ParamKey, String> params = new HashMap<>();
                params.put(ParamName.ACTION, "launch");
                launchLogged = logEvent2(EventName.LAUNCH, params);
            }
        }

        // The session starts on every call, even when the LAUNCH event is skipped.
        UnoTracker.startSession(ctx);
    }

    public static void onStop(Context ctx) {

        if (isEnabled()) {
        }

        // Ends the UnoTracker session regardless of isEnabled, pairing with startSession in
        // onLaunch.
        UnoTracker.endSession(ctx);
    }

    public static void logColorPresetRedownload(long tid) {
        Map<ParamKey, String> params = new HashMap<>();
        // The id is sent as its decimal string, so 42 becomes "42".
        params.put(ParamName.PRESET_TID, "" + tid);
        logEvent2(EventName.COLOR_PRESET_REDOWNLOAD, params);
    }

    /**
     * Turns a trigger-source code into a label; codes 2 to 5, negatives and anything above 29 fall
     * to "settings", so 9 gives "web_store_lock" and 3 gives "settings".
     */
    public static String getTriggerSourceName(int triggerSource) {
        String from;
        switch (triggerSource) {
            case 0:
                from = "watermark";
                break;
            case 1:
                from = "produce";
                break;
            case 6:
                from = "rewarded_ad";
                break;
            case 7:
                from = "launcher";
                break;
            case 8:
                from = "produce_promotion";
                break;
            case 9:
                from = "web_store_lock";
                break;
            case 10:
                from = "web_store_details";
                break;
            case 11:
                from = "launcher_interstitial";
                break;
            case 12:
                from = "launcher_interstitial_show";
                break;
            case 13:
                from = "unlock_bgm";
                break;
            case 14:
                from = "unlock_sound";
                break;
            case 15:
                from = "shutterstock_video";
                break;
            case 16:
                from = "shutterstock_photo";
                break;
            case 17:
                from = "shutterstock_music";
                break;
            case 18:
                from = "open_intro";
                break;
            case 19:
                from = "motion_graphic_title";
                break;
            case 20:
                from = "premium_content_used_badge";
                break;
            case 21:
                from = "main_edit_room_premium_badge";
                break;
            case 22:
                from = "produce_use_premium_content";
                break;
            case 23:
                from = "project_on_share";
                break;
            case 24:
                from = "fit_and_fill";
                break;
            case 25:
                from = "transition";
                break;
            case 26:
                from = "produce_interstitial";
                break;
            case 27:
                from = "video_effect";
                break;
            case 28:
                from = "file_picker";
                break;
            case 29:
                from = "stabilizer";
                break;
            default:
                from = "settings";
                break;
        }
        return from;
    }


    public static void logIapDialogTrigger(int triggerSource) {
        String from = getTriggerSourceName(triggerSource);

        Map<ParamKey, String> params = new HashMap<>();
        params.put(ParamName.FROM, from);
        logEvent2(EventName.IAP_DIALOG_TRIGGER_FROM, params);

        // The same label also goes to UnoTracker under the key "from".
        UnoTracker.sendEvent(ParamName.FROM.getKey(), from);
    }

    public static void logIapDialogAction(int action) {
        String name;
        switch (action) {
            // Listed first, default still matches only when neither 3 nor 4 does, so 3 gives
            // "click_purchase" and 0 gives "dismiss_dialog".
            default:
                name = "dismiss_dialog";
                break;
            case 3:
                name = "click_purchase";
                break;
            case 4:
                name = "click_restore_purchase";
                break;
        }
        Map<ParamKey, String> params = new HashMap<>();
        params.put(ParamName.ACTION, name);
        logEvent2(EventName.IAP_DIALOG_ACTION, params);

        UnoTracker.sendEvent(ParamName.ACTION.getKey(), name);
    }

    /**
     * Uses the same trigger-source labels as the dialog trigger, sent under "page";
     * logIapPurchaseSku shares the IAP_PURCHASE event and differs only in carrying "sku".
     */
    public static void logIapPurchasePage(int triggerSource) {
        String page = getTriggerSourceName(triggerSource);

        Map<ParamKey, String> params = new HashMap<>();
        params.put(ParamName.PAGE, page);
        logEvent2(EventName.IAP_PURCHASE, params);
    }

    public static void logIapPurchaseSku(String sku) {
        Map<ParamKey, String> params = new HashMap<>();
        params.put(ParamName.SKU, sku);
        logEvent2(EventName.IAP_PURCHASE, params);
    }

    public static void logNewUser() {
        // No parameters: the event name alone marks a new user, and UnoTracker gets the pair
        // new_user=true.
        HashMap<ParamKey, String> params = new HashMap<>();
        logEvent2(EventName.NEW_USER, params);

        UnoTracker.sendEvent(EventName.NEW_USER.getKey(), "true");
    }

    public static void logCrossPromotionImpression(CrossPromoApp app, int triggerSource) {
        final String from;
        // This mapping differs from getTriggerSourceName: here 1 gives "producing_dialog" and 8
        // gives "promotion_dialog", while any other code, 0 included, gives "produce".
        switch (triggerSource) {
            case 1:
                from = "producing_dialog";
                break;
            case 8:
                from = "promotion_dialog";
                break;
            default:
                from = "produce";
        }
        Map<ParamKey, String> params = new HashMap<>();
        params.put(ParamName.FROM, from);
        // The app's tag is the value, and the parameter name promote_impression tells impressions
        // apart from clicks within the shared CROSS_PROMOTION event.
        params.put(ParamName.PROMOTE_IMPRESSION, app.tag);
        logEvent2(EventName.CROSS_PROMOTION, params);
    }

    public static void logCrossPromotionClick(CrossPromoApp app, int triggerSource) {
        Map<ParamKey, String> params = new HashMap<>();
        // Clicks carry only the app's tag under promote_click, with no source parameter.
        params.put(ParamName.PROMOTE_CLICK, app.tag);
        logEvent2(EventName.CROSS_PROMOTION, params);
    }

    /** Same as logEvent2. */
    public static boolean logEvent(EventKey eventName, Map<ParamKey, String> parameterMap) {
        return logEvent2(eventName, parameterMap);
    }

    /**
     * A count as an event label: "none" for a negative (unknown) count, the number itself up to
     * 5, then "6-10" and "10+", so the labels stay few.
     */
    public static String getCountLabel(int count) {
        if (count < 0) {
            return "none";
        } else if (count <= 5) {
            return String.valueOf(count);
        } else if (count <= 10) {
            // At the boundary, 10 still gives "6-10" and "10+" starts at 11; 0 gives "0" and 7
            // gives "6-10".
            return "6-10";
        }
        return "10+";
    }
}
