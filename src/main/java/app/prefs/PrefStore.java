/*
 * Wraps one SharedPreferences file, opened in private mode under the given name. Its typed readers
 * fall back to a caller default, and its writers each open a fresh editor and apply a single
 * change. The inner BoolPref, IntPref, LongPref and StringPref classes bind one key to a default
 * held in their value field and send every read and write through the enclosing store, so they are
 * created from a PrefStore instance, as in store.new IntPref("k"). The Logger2 methods hand the
 * store itself to the static Logs helpers.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

import java.util.Date;

public class PrefStore implements Logger2 {
    /**
     * Opened once in the constructor. Reads see writes from the put methods as soon as apply
     * returns, because apply updates the in-memory map before writing to disk in the background.
     */
    public final SharedPreferences prefs;

    public PrefStore(Context context, String prefsName) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public boolean contains2(String key) { return prefs.contains(key); }

    /**
     * Returns a new editor on every call, so changes made on one editor are saved only when that
     * same editor is applied or committed.
     */
    public final SharedPreferences.Editor getEditor() { return prefs.edit(); }

    /**
     * The platform reader throws ClassCastException if the key holds a value of another type, so
     * each key keeps to one type.
     */
    public boolean getBoolean3(String key, boolean defValue) { return prefs.getBoolean(key, defValue); }
    public boolean getBooleanOrFalse(String key) { return this.getBoolean3(key, false); }

    public int getInt(String key, int defValue) { return prefs.getInt(key, defValue); }

    public long getLong(String key, long defValue) { return prefs.getLong(key, defValue); }
    public long getLongOrZero(String key) { return prefs.getLong(key, 0L); }
    public long getLong(String key) { return getLongOrZero(key); }

    public String getString4(String key, String defValue) { return prefs.getString(key, defValue); }
    public String getStringOrEmpty(String key) { return this.getString4(key, ""); }

    /**
     * Each put or remove applies its own one-change edit, so writing several keys this way issues
     * one apply per key instead of one batch.
     */
    public void putBoolean2(String key, boolean value) { this.getEditor().putBoolean(key, value).apply(); }
    public void putInt2(String key, int value) { this.getEditor().putInt(key, value).apply(); }
    public void putLong2(String key, long value) { this.getEditor().putLong(key, value).apply(); }
    public void putString2(String key, String value) { this.getEditor().putString(key, value).apply(); }
    public void remove2(String key) { this.getEditor().remove(key).apply(); }

    // Logger2 methods delegate to the shared default implementations
    @Override
    public String formatTime(String pattern, long time) { return Logs.formatTime(this, pattern, time); }

    @Override
    public void logInfo(String message) { Logs.logInfo(this, message); }

    @Override
    public void logError(String format, Object... args) { Logs.logError(this, format, args); }

    @Override
    public void logError(String message) { Logs.logError(this, message); }

    @Override
    public String getLogTag() { return Logs.getLogTag(this); }

    @Override
    public void logDebug(String message) { Logs.logDebug(this, message); }

    @Override
    public void logWarn(String message, Throwable error) { Logs.logWarn(this, message, error); }

    @Override
    public void logInfo(String format, Object... args) { Logs.logInfo(this, format, args); }

    @Override
    public String format(String format, Object... args) { return Logs.format(this, format, args); }

    @Override
    public void logDebug(String format, Object... args) { Logs.logDebug(this, format, args); }

    @Override
    public void logWarn(String message) { Logs.logWarn(this, message); }

    @Override
    public void logWarn(String format, Object... args) { Logs.logWarn(this, format, args); }

    @Override
    public void logError(String message, Throwable error) { Logs.logError(this, message, error); }

    @Override
    public String formatDate(String pattern, Date date) { return Logs.formatDate(this, pattern, date); }

    public class BoolPref {
        /**
         * Default returned by getValue while the key is absent; setValue writes only to the store
         * and never updates this field.
         */
        public boolean value;
        public final String key;

        public BoolPref(String key) {
            this(key, false);
        }

        public BoolPref(String key, boolean defValue) {
            this.key = key;
            this.value = defValue;
        }

        /** The switch this preference stands for is on. */
        public boolean isEnabled() {
            return getValue();
        }

        public void setEnabled(boolean enabled) {
            setValue(enabled);
        }

        public boolean getValue() {
            // Reads the store on every call, so a value written under the same key through any
            // other path shows up here.
            return PrefStore.this.getBoolean3(key, value);
        }

        public void setValue(boolean value) {
            PrefStore.this.putBoolean2(key, value);
        }

        @Override
        public String toString() { return key + " -> " + getValue(); }
    }

    public class IntPref {
        public int value;
        public final String key;

        public IntPref(String key) {
            this(key, 0);
        }

        public IntPref(String key, int defValue) {
            this.key = key;
            this.value = defValue;
        }

        /** Same as setValue (set stores a location id, among others). */
        public void set(int value) {
            setValue(value);
        }

        public void setLocation(int value) {
            setValue(value);
        }

        public int getValue() {
            return PrefStore.this.getInt(key, value);
        }

        public void setValue(int value) {
            PrefStore.this.putInt2(key, value);
        }
        /**
         * Reads and then writes through the store: with 5 stored, add(3) stores 8, and an absent
         * key starts from the value field. Int addition wraps, so adding 1 to Integer.MAX_VALUE
         * stores Integer.MIN_VALUE.
         */
        public void add(int value) { this.setValue(this.getValue() + value); }

        @Override
        public String toString() { return key + " -> " + getValue(); }
    }

    public class LongPref {
        public long value;
        public final String key;
        
        public LongPref(String key) {
            this(key, 0L);
        }
        
        public LongPref(String key, long defValue) {
            this.key = key;
            this.value = defValue;
        }
        
        /** Same as getValue / setValue. */
        public long get() {
            return getValue();
        }

        public void set(long value) {
            setValue(value);
        }

        public long getValue() {
            // Calls the two-argument getLong, so a missing key yields this default, not the 0 that
            // getLong(key) gives.
            return PrefStore.this.getLong(key, value);
        }

        public void setValue(long value) {
            PrefStore.this.putLong2(key, value);
        }

        @Override
        public String toString() { return key + " -> " + getValue(); }
    }

    public class StringPref {
        public String value;
        public final String key;

        public StringPref(String key) {
            this(key, "");
        }

        public StringPref(String key, String defValue) {
            this.key = key;
            this.value = defValue;
        }

        /** Same as getValue / setValue. */
        public String get() {
            return getValue();
        }

        public void set(String value) {
            setValue(value);
        }

        public String getValue() {
            return PrefStore.this.getString4(key, value);
        }

        public void setValue(String value) {
            PrefStore.this.putString2(key, value);
        }
        /**
         * Appends to the current stored text: with "ab" stored, append("c") stores "abc". A null
         * argument or a null current value becomes the text "null" in the result.
         */
        public void append(String value) { this.setValue(this.getValue() + value); }

        @Override
        public String toString() { return key + " -> " + getValue(); }
    }
}
