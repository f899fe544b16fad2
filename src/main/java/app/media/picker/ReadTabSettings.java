package app.media.picker;

import app.audio.recorder.AppPreferences;
import app.prefs.PrefStore;

/**
 * Holds the "Shutter.ReadTab" preference.
 */
public class ReadTabSettings extends AppPreferences {
  /**
   * Boolean preference stored under the key "Shutter.ReadTab"; the picker sets it when the
   * Shutterstock tab is opened.
   */
  public PrefStore.BoolPref readTabKey = new PrefStore.BoolPref("Shutter.ReadTab");
}
