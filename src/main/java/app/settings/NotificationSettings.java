/*
 * Declares one boolean preference built with the key KEY_NOTIFICATION_ON and the value true.
 */
package app.settings;

import app.prefs.PrefStore.BoolPref;
import app.audio.recorder.AppPreferences;

public class NotificationSettings extends AppPreferences {
    public BoolPref notificationOn = new BoolPref("KEY_NOTIFICATION_ON", true);
}
