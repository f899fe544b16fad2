package app.audio.recorder;

import android.content.Context;

import app.prefs.PrefStore;
import com.en.creative.video.editing.App;

/**
 * The no-argument form uses the application context and a preferences file named after the
 * package.
 */
public class AppPreferences extends PrefStore {

    public AppPreferences() {
        super(App.getAppContext(), App.getAppContext().getPackageName() + "_preferences");
    }

    public AppPreferences(Context context, String preferenceName) {
        super(context, preferenceName);
    }

    /*
     * The typed reads and writes under the names the subclasses call them by.
     */
    public boolean getBoolean(String key, boolean defValue) {
        return getBoolean3(key, defValue);
    }

    public String getString(String key, String defValue) {
        return getString4(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        putBoolean2(key, value);
    }

    public void putInt(String key, int value) {
        putInt2(key, value);
    }

    public void putLong(String key, long value) {
        putLong2(key, value);
    }

    public void putString(String key, String value) {
        putString2(key, value);
    }

    public void remove(String key) {
        remove2(key);
    }

    public boolean contains(String key) {
        return contains2(key);
    }

    /*
     * One-off reads and writes of the shared preferences file from anywhere with a context.
     */
    private static AppPreferences of(Context context) {
        return new AppPreferences(context, context.getPackageName() + "_preferences");
    }

    public static boolean getBoolean(String key, boolean defValue, Context context) {
        return of(context).getBoolean3(key, defValue);
    }

    public static boolean getBooleanWithDefault(String key, boolean defValue, Context context) {
        return getBoolean(key, defValue, context);
    }

    /** False while the key is unset. */
    public static boolean getBoolean2(String key, Context context) {
        return getBoolean(key, false, context);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        of(context).putBoolean2(key, value);
    }

    public static void putBoolean3(String key, boolean value, Context context) {
        putBoolean(key, value, context);
    }

    public static void setValue(String key, boolean value, Context context) {
        putBoolean(key, value, context);
    }

    /** "" while the key is unset. */
    public static String getString(String key, Context context) {
        return of(context).getString4(key, "");
    }

    public static void putString(String key, String value, Context context) {
        of(context).putString2(key, value);
    }

    /** The store App.onCreate opens once for the device-wide values below. */
    private static AppPreferences deviceStore;

    public static void init() {
        deviceStore = new AppPreferences();
    }

    /** The device's total RAM in bytes as App.onCreate stored it; 0 until then. */
    public static long getTotalMemory() {
        return deviceStore.getLong("TotalMemory", 0L);
    }

    public static void setTotalMemory(long bytes) {
        deviceStore.putLong2("TotalMemory", bytes);
    }

    /** The ETag of the font-style list last sent by the CMS; "" once the cached list is gone. */
    public static void putNewFontStyleETag(String etag) {
        deviceStore.putString2("NewFontStyleETag", etag);
    }

}
