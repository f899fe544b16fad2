package app.audio.recorder;

import android.content.Context;
import android.content.SharedPreferences;

import com.en.creative.video.editing.App;

/**
 * The device's stored encoder capability record (one private preferences file). The capability
 * detector reads it when it starts; a field that the record lacks leaves the detector's own
 * setting as it is, and no record at all makes it detect the unsupported tiers again.
 */
public final class CapabilityStore {

    private static final String FILE_NAME = "capability_store";

    private CapabilityStore() {
    }

    /** The stored record, or null when nothing has been stored yet. */
    public static CapabilityRecord getRecord() {
        SharedPreferences prefs = App.getAppContext()
                .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (prefs.getAll().isEmpty()) {
            return null;
        }
        return new CapabilityRecord(prefs);
    }

    /** The store holds a value that is not a capability flag. */
    public static class CapabilityStoreException extends RuntimeException {
        public CapabilityStoreException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** One flag per encode tier, each either present (true or false) or absent. */
    public static final class CapabilityRecord {
        private final SharedPreferences prefs;

        CapabilityRecord(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        private boolean get(String key) {
            try {
                return prefs.getBoolean(key, false);
            } catch (ClassCastException e) {
                throw new CapabilityStoreException("Not a flag: " + key, e);
            }
        }

        public boolean hasSupport720To720() {
            return prefs.contains("support720To720");
        }

        public boolean getSupport720To720() {
            return get("support720To720");
        }

        public boolean hasSupport1080To1080() {
            return prefs.contains("support1080To1080");
        }

        public boolean getSupport1080To1080() {
            return get("support1080To1080");
        }

        public boolean hasSupport2160To2160() {
            return prefs.contains("support2160To2160");
        }

        public boolean getSupport2160To2160() {
            return get("support2160To2160");
        }

        public boolean hasSupport2160To1080() {
            return prefs.contains("support2160To1080");
        }

        public boolean getSupport2160To1080() {
            return get("support2160To1080");
        }

        public boolean hasSupport1080p60fps() {
            return prefs.contains("support1080p60fps");
        }

        public boolean getSupport1080p60fps() {
            return get("support1080p60fps");
        }

        public boolean hasSupport2160p60fps() {
            return prefs.contains("support2160p60fps");
        }

        public boolean getSupport2160p60fps() {
            return get("support2160p60fps");
        }

        public boolean hasPipVideo() {
            return prefs.contains("pipVideo");
        }

        public boolean getPipVideo() {
            return get("pipVideo");
        }
    }
}
