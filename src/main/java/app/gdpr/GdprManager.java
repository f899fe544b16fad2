/*
 * Keeps the user's GDPR consent in a private SharedPreferences store named after this class, and
 * decides at launch whether the consent screen must be shown. initialize loads that store into the
 * static prefs field. It then starts two background HTTP fetches that refresh the region country
 * list and the policy's last-modified date once their stored next-refresh times have passed. The
 * status it returns comes only from values already stored, so each fetch affects later launches.
 * start and checkGdprPolicy act on that status, acceptGdpr records the answer, and all state is
 * static and shared.
 */
package app.gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.LocaleList;
import android.util.Log;

import com.torletro.clgdpr.GDPRConfirmActivity;

import app.download.ApiManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * GdprManager keeps the GDPR consent state and refreshes the EU country list and the
 * privacy policy date from the server in background threads.
 */
public class GdprManager {
    //region [public method]
    /**
         * Initialize Gdpr Manager and check if user is in EU area, also check if Privacy Policy is changed.
         *
         * @param context Context
         * @return PolicyStatus if user is in EU area and first launch, we will return "First_Launch"
         * If first launch is False but policy is changed we will return "Privacy_Policy_Changed"
         */
        public static PolicyStatus initialize(Context context, String productName) {
            // Runs before the fetches because their worker threads read debugMode to pick the
            // normal or staging URL.
            updateDebugMode(context);

            // Mode 0 is Context.MODE_PRIVATE; every method here that opens this store uses the
            // same name, so they all share one file.
            prefs = context.getSharedPreferences(GdprManager.class.getSimpleName(), 0);
            // Both calls only start threads and return at once, so what they store is read by
            // later calls, not by the checks below.
            updateEuListIfNeeded(false);
            updatePrivacyPolicyIfNeeded(productName, false);

            // Outside the region the result is None whatever was accepted; inside it, an
            // unaccepted policy reports First_Launch before the change flag is looked at.
            if (isInEuRegion()) {
                if (isFirstLaunch()) {
                    return PolicyStatus.First_Launch;
                } else {
                    if (isPolicyChanged()) {
                        return PolicyStatus.Privacy_Policy_Changed;
                    }
                }
            }

            return PolicyStatus.None;
        }

    /**
     * Reset all data and will fetch data from server again.
     *
     * @param activity Activity
     */
    public static void resetGdprStatus(Activity activity) {
        // This local store shadows the static prefs field, so the method works even before
        // initialize has run.
        final SharedPreferences prefs = activity.getSharedPreferences(GdprManager.class.getSimpleName(), 0);
        // Zeroing the stored refresh times makes the next initialize refetch both files, since the
        // start of any day is at least 0; the accepted flag is left alone, so consent is kept.
        prefs.edit().putBoolean("CL_IS_GDPR_PRIVACY_POLICY_CHANGED", false).apply();
        prefs.edit().putLong("CL_EU_LIST_NEXT_REFRESH_TIME", 0).apply();
        prefs.edit().putLong("CL_PRIVACY_POLICY_NEXT_REFRESH_TIME", 0).apply();
        prefs.edit().putLong("CL_PRIVACY_POLICY_NEXT_FORCE_REFRESH_TIME", 0).apply();
    }

    public static void setListener(ConsentListener listener) {
        GdprManager.listener = listener;
    }

    /**
     * Runs the same check as start but never opens the consent screen. From the consent activity
     * it closes that activity; from any other activity it reports acceptance to the listener
     * whatever status comes back. The status is still returned.
     */
    public static PolicyStatus checkGdprPolicy(Activity activity) {
        PolicyStatus policyStatus = initialize(activity, product); // Initial Gdpr Check!
        if (activity instanceof GDPRConfirmActivity) {
            activity.finish();
        } else {
            if (listener != null) {
                listener.onAccept();
            }

            Log.d(logTag + "[checkGDPRPolicy]", "DO NOT need to show GDPR Permission");
        }

        return policyStatus;
    }

    /**
     * Accept Gdpr Policy after user has accepted it.
     */
    public static void acceptGdpr(Activity activity) {
        // Setting accepted and clearing the changed flag makes the next initialize in the region
        // return None until a newer server date raises the flag again.
        SharedPreferences prefs = activity.getSharedPreferences(GdprManager.class.getSimpleName(), 0);
        prefs.edit().putBoolean("CL_IS_GDPR_PRIVACY_POLICY_ACCEPTED", true).apply();
        prefs.edit().putBoolean("CL_IS_GDPR_PRIVACY_POLICY_CHANGED", false).apply();

        // With no stored date yet, today's date in year/month/day form becomes the baseline for
        // later server dates, so a policy dated today or earlier will not count as changed.
        String localModified = prefs.getString("CL_PRIVACY_POLICY_LAST_MODIFIED", "");
        if (localModified.equals("")) {
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            localModified = sdf.format(Calendar.getInstance().getTime());
            prefs.edit().putString("CL_PRIVACY_POLICY_LAST_MODIFIED", localModified).apply();

            Log.d(logTag + "[acceptGDPR]", "Update localModified to now: " + prefs.getString("CL_PRIVACY_POLICY_LAST_MODIFIED", ""));
        }

        if (listener != null) {
            listener.onAccept();
        }
    }
    //endregion

    //region [option]
    public static Boolean getDebugMode() {
        return debugMode;
    }

    /**
     * Stores the flag and zeroes the refresh times so the next start refetches from the other
     * server, then ends the process.
     */
    public static void setDebugMode(boolean enableDebug, Activity activity) {
        debugMode = enableDebug;

        final SharedPreferences prefs = activity.getSharedPreferences(GdprManager.class.getSimpleName(), 0);
        resetGdprStatus(activity);
        prefs.edit().putBoolean("CL_GDPR_DEBUG_MODE", enableDebug).apply();

        // apply() writes asynchronously and the 100 ms delay lets the process run briefly before
        // System.exit; the new mode takes effect on the next start, when updateDebugMode reads the
        // stored flag.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 100);
    }

    public static Orientation getOrientation() {
        return orientation;
    }

    public static void setOrientation(Orientation orientation) {
        GdprManager.orientation = orientation;
    }

    public static void setThemeId(int themeId) {
        GdprManager.themeId = themeId;
    }

    public static Alignment getPosition() {
        return position;
    }

    public static void setPosition(Alignment alignment) {
        position = alignment;
    }

    public static void setProduct(String name) {
        product = name;
    }

    public static void setAppName(String name) {
        appName = name;
    }

    public static void setExtraInfo(String info) {
        extraInfo = info;
    }
    //endregion

    //region [internal]

    public static final Handler mainHandler = new Handler();
    /**
     * Connect and read each time out after 30 seconds, so a refresh thread can stay blocked that
     * long on a dead network; both refresh threads share this one client.
     */
    public static OkHttpClient httpClient = new OkHttpClient().newBuilder()
            .connectTimeout(30000L, TimeUnit.MILLISECONDS)
            .readTimeout(30000L, TimeUnit.MILLISECONDS)
            .build();

    public static Boolean debugMode = false;
    public static Orientation orientation = Orientation.Portrait;
    public static Alignment position = Alignment.Middle;
    public static int themeId = 0;
    public static int requestCode = 0;
    public static String appName = "Creative Video Editing Mobile for Android";
    public static String product = null;
    public static String extraInfo = null;
    public static String logTag = "***";
    /**
     * Set only by initialize. isInEuRegion, isFirstLaunch, isPolicyChanged and both refresh
     * methods read it, so calling them before initialize ends in a NullPointerException.
     */
    public static SharedPreferences prefs;
    /**
     * Invoked only for forced privacy refreshes, and on the worker thread rather than the main
     * thread.
     */
    public static PolicyCallback changeCallback = null;
    public static ConsentListener listener = null;

    /**
     * Matches the country of the device locale against the downloaded list, or against the
     * built-in list until a download has been stored.
     */
    public static boolean isInEuRegion() {
        String euListStr = prefs.getString("CL_EU_LIST", "");

        // On Android 7.0 and later this is the first locale in the user's list; getCountry gives
        // an empty string for a locale with no region, which the checks below treat as not listed.
        Locale deviceLocale = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) ? Locale.getDefault() : LocaleList.getDefault().get(0);
        String country = deviceLocale.getCountry();

        // Matching is a substring test on this text, so a code such as "DE" is found through its
        // ",DE," entry.
        String fixEuListStr = "[AI,AT,AX,AW,BE,BG,BL,BM,BQ,CW,CY,CZ,DE,DK,EA,EE,ES,FI,FK,FR,GB,GF,GL,GI,GP,GR,HR,HU,IC,IE,IM,IS,IT,KY,LT,LU,LI,LV,MF,MQ,MS,MT,NC,NL,NO,PF,PL,PM,PN,PT,RE,RO,SE,SH,SI,SK,SX,TC,TF,US,VG,WF,YT]";
        boolean fixValue = (Build.VERSION.SDK_INT < Build.VERSION_CODES.N); // below Android 7.0?
        // A stored literal "null" also counts as missing, so the built-in list is used in that
        // case too.
        if (!isNullOrEmpty(euListStr)) {
            // Use the downloaded EU list; below Android 7.0 always counts as in EU
            return (!country.isEmpty() && euListStr.contains(country)) || fixValue;
        } else {
            // Use the built-in list when no EU list was downloaded yet
            return (!country.isEmpty() && fixEuListStr.contains(country)) || fixValue;
        }
    }

    public static void updateEuListIfNeeded(boolean isForce) {
        final long lastRefreshTime = prefs.getLong("CL_EU_LIST_NEXT_REFRESH_TIME", 0);
        // The stored time starts at 0, so the first run always fetches. After a reply with
        // RefreshDays of 7, the value becomes today's midnight plus 604,800,000 ms, and no fetch
        // happens until that day begins. A failed or non-200 reply leaves the time unchanged, so
        // the next call retries.
        if (getStartOfToday().getTimeInMillis() >= lastRefreshTime || isForce) {
            Log.d(logTag + "[updateEUListIfNeeded]", "Need to refresh EU list");
            new Thread() {
                @Override
                public void run() {
                    String url = "https://privacy.gdpr-vendor.example/prog/ap/eu-country.txt";
                    if (getDebugMode()) {
                        url = "https://stage2.gdpr-vendor.example/prog/ap/eu-country.txt";
                    }
                    // The app's test-server setting points these pages at that server too.
                    url = ApiManager.toTestServer(url);
                    Log.d(getLogTag() + "[updateEUListIfNeeded]", "url: " + url);

                    Response response = null;
                    Request request = new Request.Builder().url(url).build();
                    try {
                        // execute blocks until the reply arrives, which is why it runs on this
                        // worker thread; Android does not allow network calls on the main thread.
                        response = getHttpClient().newCall(request).execute();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (response != null && response.code() == 200) {
                        Log.d(getLogTag() + "[updateEUListIfNeeded]", "Get EU list successfully");
                        try {
                            // string() reads the whole body, so it must come before the close
                            // below.
                            String jsonData = response.body().string();
                            if (!isBlank(jsonData)) {
                                JSONObject jsonObject = new JSONObject(jsonData);
                                if (jsonObject.has("CoutryList")) {
                                    Log.d(getLogTag() + "[updateEUListIfNeeded]", "Update EU list:" + jsonObject.getString("CoutryList"));

                                    String countryStr = jsonObject.getString("CoutryList");
                                    getPreferences().edit().putString("CL_EU_LIST", countryStr).apply();
                                }
                                if (jsonObject.has("RefreshDays")) {
                                    Log.d(getLogTag() + "[updateEUListIfNeeded]", "Update EU list after " + jsonObject.getInt("RefreshDays") + " days");

                                    int refreshDays = jsonObject.getInt("RefreshDays");
                                    // The 24L makes the product a long, so a large day count does
                                    // not overflow int arithmetic.
                                    long nextRefreshTime = getTodayCalendar().getTimeInMillis() + refreshDays * 24L * 60 * 60 * 1000;
                                    getPreferences().edit().putLong("CL_EU_LIST_NEXT_REFRESH_TIME", nextRefreshTime).apply();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Closes the response on every path, including non-200 replies whose body was
                    // never read.
                    if (response != null) {
                        response.close();
                    }
                }
            }.start();
        }
    }

    public static void updatePrivacyPolicyIfNeeded(final String product, final boolean isForce) {
        // Get last data
        final long serverRefreshTime = prefs.getLong("CL_PRIVACY_POLICY_NEXT_REFRESH_TIME", 0);

        // Follows the same schedule as the region list but with its own stored time. isForce skips
        // the time check, and it is the only case that reports the outcome through changeCallback.
        if (getStartOfToday().getTimeInMillis() >= serverRefreshTime || isForce) {
            Log.d(logTag + "[updatePrivacyIfNeeded]", "Need to refresh privacy policy");
            new Thread() {
                public void run() {
                    String url = "https://privacy.gdpr-vendor.example/prog/ap/privacy-policy.jsp";
                    if (getDebugMode()) {
                        url = "https://stage2.gdpr-vendor.example/prog/ap/privacy-policy.jsp";
                    }
                    url = ApiManager.toTestServer(url);
                    if (!isBlank(product)) {
                        // Added only when product is non-blank; a literal "null" counts as blank.
                        url += ("?Product=" + product);
                    }
                    Log.d(getLogTag() + "[updatePrivacyIfNeeded]", "url: " + url);

                    Response response = null;
                    Request request = new Request.Builder().url(url).build();
                    Log.d(getLogTag() + "[updatePrivacyIfNeeded]", "send request");
                    try {
                        response = getHttpClient().newCall(request).execute();
                        Log.d(getLogTag() + "[updatePrivacyIfNeeded]", "get response: " + response.code());
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.d(getLogTag() + "[updatePrivacyIfNeeded]", "get response: " + e.getMessage());
                        // An I/O failure on a forced check reports false; response stays null, so
                        // nothing below runs.
                        if (isForce && getChangeCallback() != null) {
                            getChangeCallback().onPolicyChecked(false);
                        }
                    }

                    if (response != null && response.code() == 200) {
                        Log.d(getLogTag() + "[updatePrivacyIfNeeded]", "Get privacy policy info successfully");
                        try {
                            String jsonData = response.body().string();
                            if (!isBlank(jsonData)) {
                                JSONObject jsonObject = new JSONObject(jsonData);
                                if (jsonObject.has("LastModifiedDate")) {
                                    Log.d(getLogTag() + "[updatePrivacyIfNeeded]", "Update privacy policy info:" + jsonObject.getString("LastModifiedDate"));

                                    // A forced check reports true as soon as a date is present,
                                    // before the date is parsed.
                                    if (isForce && getChangeCallback() != null) {
                                        getChangeCallback().onPolicyChecked(true);
                                    }

                                    // Parse data
                                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);

                                    String serverModifiedStr = jsonObject.getString("LastModifiedDate");
                                    // A date not in year/month/day form throws here, and the catch
                                    // below then skips the RefreshDays step too, so the stored
                                    // time is kept and the next call fetches again.
                                    Date serverModified = sdf.parse(serverModifiedStr);

                                    String localModifiedStr = getPreferences().getString("CL_PRIVACY_POLICY_LAST_MODIFIED", "");
                                    Date localModified = null;
                                    if (!isBlank(localModifiedStr)) {
                                        localModified = sdf.parse(localModifiedStr);
                                    }

                                    // For example, a stored date one month older than the server's
                                    // sets the flag, while an equal or newer stored date leaves it
                                    // as it was; a blank stored date always sets it.
                                    if (localModified == null || localModified.before(serverModified)) {
                                        getPreferences().edit().putBoolean("CL_IS_GDPR_PRIVACY_POLICY_CHANGED", true).apply();
                                    }

                                    // The server date is saved even before the user accepts; the
                                    // flag set above stays true until acceptGdpr clears it, so the
                                    // changed status persists across launches.
                                    getPreferences().edit().putString("CL_PRIVACY_POLICY_LAST_MODIFIED", serverModifiedStr).apply();
                                }
                                if (jsonObject.has("RefreshDays")) {
                                    Log.d(getLogTag() + "[updatePrivacyIfNeeded]", "Update privacy policy info after " + jsonObject.getInt("RefreshDays") + " days");

                                    int refreshDays = jsonObject.getInt("RefreshDays");
                                    long nextRefreshTime = getTodayCalendar().getTimeInMillis() + refreshDays * 24L * 60 * 60 * 1000;
                                    getPreferences().edit().putLong("CL_PRIVACY_POLICY_NEXT_REFRESH_TIME", nextRefreshTime).apply();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (response != null && isForce && getChangeCallback() != null) {
                        getChangeCallback().onPolicyChecked(false);
                    }
                    if (response != null) {
                        response.close();
                    }
                }
            }.start();
        }
    }

    public static boolean isFirstLaunch() {
        // Stays true until acceptGdpr stores acceptance; resetGdprStatus does not clear that flag.
        return !prefs.getBoolean("CL_IS_GDPR_PRIVACY_POLICY_ACCEPTED", false);
    }

    public static boolean updateDebugMode(Context context) {
        // Debug mode is on if a file named CL_GDPR_Debug exists at the external storage root or
        // the stored flag is set; the result also overwrites the static debugMode.
        String path = Environment.getExternalStorageDirectory() + File.separator + "CL_GDPR_Debug";
        File file = new File(path);
        SharedPreferences prefs = context.getSharedPreferences(GdprManager.class.getSimpleName(), 0);
        boolean settingDebug = prefs.getBoolean("CL_GDPR_DEBUG_MODE", false);

        debugMode = (file.exists() || settingDebug);
        return debugMode;
    }

    public static SharedPreferences getPreferences() {
        return prefs;
    }

    public static String getLogTag() {
        return logTag;
    }

    public static OkHttpClient getHttpClient() {
        return httpClient;
    }

    public static Calendar getTodayCalendar() {
        return getStartOfToday();
    }

    public static PolicyCallback getChangeCallback() {
        return changeCallback;
    }

    public static boolean isPolicyChanged() {
        return prefs.getBoolean("CL_IS_GDPR_PRIVACY_POLICY_CHANGED", false);
    }

    public static Calendar getStartOfToday() {
        // Builds midnight of the current day in the device's default time zone; every next-refresh
        // time is counted from this value.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }

    public static boolean isNullOrEmpty(final CharSequence s) {
        // The literal text "null", in any letter case, also counts as empty.
        return s == null || s.length() == 0 || "null".equalsIgnoreCase(s.toString());
    }

    public static boolean isBlank(CharSequence cs) {
        // Uses the same test as isNullOrEmpty, so a string of spaces counts as not blank.
        return isNullOrEmpty(cs);
    }

    public enum Orientation {
        Portrait, Landscape, Auto
    }

    public enum Alignment {
        Top, Middle, Bottom;
    }

    public enum PolicyStatus {
        /**
         * initialize returns First_Launch, Privacy_Policy_Changed or None.
         */
        First_Launch, Privacy_Policy_Changed, Privacy_Policy_Checking_Expired, None;
    }

    public interface PolicyCallback {
        void onPolicyChecked(boolean isChecked);
    }

    public interface ConsentListener {
        void onDecline();

        void onAccept();
    }

    /**
     * Passed as both the portrait and the landscape background; it stays 0 when setLogo is never
     * called.
     */
    public static int logoResId = 0;

    /** The consent screen's background, for both orientations. */
    public static void setLogo(int resId) {
        logoResId = resId;
    }

    /**
     * Opens the consent screen when the policy is due (first launch in the region, or a changed
     * policy); otherwise the earlier consent stands and the listener goes on at once.
     */
    public static void start(Activity activity) {
        // Outside the region, or with consent given and no change, the status is None and the
        // listener is told at once.
        PolicyStatus status = initialize(activity, product);
        if (status == PolicyStatus.None) {
            if (listener != null) {
                listener.onAccept();
            }
            return;
        }
        // The extras carry the display name, the product value this class also sends as the
        // Product query parameter, the extra text and the background; kIS_FIRST_LAUNCH is true
        // only for First_Launch and false for a changed policy.
        Intent intent = new Intent(activity, GDPRConfirmActivity.class);
        intent.putExtra("kDISPLAY_PRODUCT_NAME_FOR_DISPLAY", appName);
        intent.putExtra("kDISPLAY_PRODUCT_NAME_FOR_REQUEST", product);
        intent.putExtra("kDISPLAY_PRODUCT_DESCRIPTION", extraInfo);
        intent.putExtra("kDISPLAY_PRODUCT_BACKGROUND_RESOURCE_ID_PORTRAIT", logoResId);
        intent.putExtra("kDISPLAY_PRODUCT_BACKGROUND_RESOURCE_ID_LANDSCAPE", logoResId);
        intent.putExtra("kIS_FIRST_LAUNCH", status == PolicyStatus.First_Launch);
        activity.startActivity(intent);
    }
    //endregion
}
