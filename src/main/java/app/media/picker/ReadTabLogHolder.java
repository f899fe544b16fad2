/*
 * Preference holder with a single boolean preference.
 */
package app.media.picker;

import app.audio.recorder.AppPreferences;
import app.prefs.PrefStore;

public class ReadTabLogHolder extends AppPreferences {
    public PrefStore.BoolPref tag = new PrefStore.BoolPref("Getty.ReadTab");
}
