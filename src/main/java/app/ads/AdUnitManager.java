/*
 * Maps ad placement keys, read from string resources, to AdUnit records and picks a concrete unit
 * id for a placement. The static block fills adUnits on first use of the class and needs
 * App.getAppContext() to return a context by then. getUnitId compares the key with each placement
 * key resource and returns a random entry from that placement's string array. rotateUnit only
 * advances the matching AdUnit's index, which getUnitId does not read.
 */
package app.ads;

import android.content.Context;
import android.util.Log;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdUnitManager {

    public static final String TAG = "g";

    public static class AdUnit {
        // name of the unit
        public String unitId;

        /**
         * Starts at -1 until a time is stored.
         */
        public long lastShownTime;

        // the current index into ids
        public int index;

        // list of ids
        public ArrayList<String> ids;

        public AdUnit(String unitId) {
            this.index = 0;
            this.lastShownTime = -1;
            this.ids = new ArrayList<>();
            this.unitId = unitId;
        }

        /**
         * Wraps to 0 after the last id: with three ids, index 2 advances to 3 and resets to 0.
         * With an empty list the index stays 0.
         */
        public void advance() {
            index++;

            if (index >= ids.size()) {
                index = 0;
            }
        }
    }

    /**
     * Keyed by the resource string values. If two key resources held equal values, the later put
     * would replace the earlier unit.
     */
    public static HashMap<String, AdUnit> adUnits = new HashMap<>();

    static {
        Context context = App.getAppContext();

        adUnits.put(context.getString(R.string.KEY_FB_AD_UNIT_ID_LAUNCHER_NATIVE), new AdUnit("ADs_fbNativeAdUnitIdLauncher"));
        adUnits.put(context.getString(R.string.KEY_FB_AD_UNIT_ID_PRODUCE_DIALOG_NATIVE), new AdUnit("ADs_fbNativeAdUnitIdProduceDialog"));
        adUnits.put(context.getString(R.string.KEY_FB_AD_UNIT_ID_PROJECT_NATIVE), new AdUnit("ADs_fbNativeAdUnitIdProject"));
        adUnits.put(context.getString(R.string.KEY_FB_AD_UNIT_ID_LEAVE_APP_DIALOG_NATIVE), new AdUnit("ADs_fbNativeAdUnitIdLeaveAppDialog"));
        adUnits.put(context.getString(R.string.KEY_AD_MOB_UNIT_ID_LAUNCHER_NATIVE), new AdUnit("ADs_adMobNativeAdUnitIdLauncher"));
        adUnits.put(context.getString(R.string.KEY_AD_MOB_UNIT_ID_PRODUCING_DIALOG_NATIVE), new AdUnit("ADs_adMobNativeAdUnitIdProduceDialog"));
        adUnits.put(context.getString(R.string.KEY_AD_MOB_UNIT_ID_PROGRESS_DIALOG_NATIVE), new AdUnit("ADs_adMobNativeAdUnitIdProgressDialog"));
        adUnits.put(context.getString(R.string.KEY_AD_MOB_UNIT_ID_PROJECT_NATIVE), new AdUnit("ADs_adMobNativeAdUnitIdProject"));
        adUnits.put(context.getString(R.string.KEY_AD_MOB_UNIT_ID_LEAVE_APP_DIALOG_NATIVE), new AdUnit("ADs_adMobNativeAdUnitIdLeaveAppDialog"));
    }

    /**
     * Get the configured ad unit id
     */
    public String getUnitId(Context context, String key) {
        AdUnit adUnit = adUnits.get(key);

        if (context.getString(R.string.KEY_FB_AD_UNIT_ID_LAUNCHER_NATIVE).equals(key)) {
            key = pickRandomString(context, R.array.fb_native_ad_units_launcher);
        } else if (context.getString(R.string.KEY_FB_AD_UNIT_ID_LEAVE_APP_DIALOG_NATIVE).equals(key)) {
            key = pickRandomString(context, R.array.fb_native_ad_units_leave_app_dialog);
        } else if (context.getString(R.string.KEY_FB_AD_UNIT_ID_PRODUCE_DIALOG_NATIVE).equals(key)) {
            key = pickRandomString(context, R.array.fb_native_ad_units_produce_dialog);
        } else if (context.getString(R.string.KEY_FB_AD_UNIT_ID_PROJECT_NATIVE).equals(key)) {
            key = pickRandomString(context, R.array.fb_native_ad_units_project);
        } else if (context.getString(R.string.KEY_AD_MOB_UNIT_ID_LAUNCHER_NATIVE).equals(key)) {
            key = pickRandomString(context, R.array.admob_native_ad_units_launcher);
        } else if (context.getString(R.string.KEY_AD_MOB_UNIT_ID_PRODUCING_DIALOG_NATIVE).equals(key)) {
            key = pickRandomString(context, R.array.admob_native_ad_units_producing_dialog);
        } else if (context.getString(R.string.KEY_AD_MOB_UNIT_ID_PROGRESS_DIALOG_NATIVE).equals(key)) {
            key = pickRandomString(context, R.array.admob_native_ad_units_progress_dialog);
        } else if (context.getString(R.string.KEY_AD_MOB_UNIT_ID_PROJECT_NATIVE).equals(key)) {
            key = pickRandomString(context, R.array.admob_native_ad_units_project);
        } else if (context.getString(R.string.KEY_AD_MOB_UNIT_ID_LEAVE_APP_DIALOG_NATIVE).equals(key)) {
            key = pickRandomString(context, R.array.admob_native_ad_units_leave_app_dialog);
        } else {
            // An unknown key is logged and returned unchanged, so the caller gets its own key
            // back.
            Log.e(TAG, "Cannot get Unit ID for " + key);
        }

        return key;
    }

    public AdUnit getAdUnit(String key) {
        return adUnits.get(key);
    }

    public final String pickRandomString(Context context, int resourceId) {
        String[] units = context.getResources().getStringArray(resourceId);
        // Math.random is in [0, 1), so the product truncates to 0..length-1; three units give 0, 1
        // or 2. An empty array makes the access below throw.
        int index = (int) (Math.random() * units.length);
        return units[index];
    }

    public void rotateUnit(String key) {
        AdUnit adUnit = getAdUnit(key);
        // Unknown keys are ignored.
        if (adUnit != null) {
            adUnit.advance();
        }
    }
}
