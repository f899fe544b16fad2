/*
 * Preferences for debug settings: a string holding the counter JSON and a few named flags.
 */
package d.c.a.e0.debug;

import app.audio.recorder.AppPreferences;
import app.prefs.PrefStore;

public class DebugStore extends AppPreferences {
    /**
     * Holds the StatsData JSON that DebugInfoPanel reads in loadStats and rewrites in increment.
     */
    public final PrefStore.StringPref adIdRequests = new PrefStore.StringPref("AdIdRequestList");
    public final PrefStore.StringPref roleName= new PrefStore.StringPref("roleName");
    public final PrefStore.BoolPref testServer = new PrefStore.BoolPref("testServer");
    public final PrefStore.BoolPref rdFeature = new PrefStore.BoolPref("rdFeature");

    public final PrefStore.StringPref getAdIdRequests() {
        return this.adIdRequests;
    }

    public final PrefStore.BoolPref getRdFeature() {
        return this.rdFeature;
    }

    public final PrefStore.BoolPref getTestServer() {
        return this.testServer;
    }
}
