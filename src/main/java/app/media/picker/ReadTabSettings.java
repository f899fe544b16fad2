package app.media.picker;

import app.audio.recorder.AppPreferences;
import app.prefs.PrefStore;

/**
 * Holds the "Shutter.ReadTab" preference.
 */
public class ReadTabSettings extends AppPreferences {
  /**
   * Boolean preference stored under the key "Shutter.ReadTab". The field is private, so only this
   * class reaches it.
   */
  private PrefStore.BoolPref readTabKey = new PrefStore.BoolPref("Shutter.ReadTab");
}
