/*
 * Preference handles for the export flow, each a typed field over a PrefStore key, added to what
 * the AppPreferences base provides. Callers in the shown code create a fresh instance for each
 * access and read or write a field directly, rather than keeping one instance.
 */
package app.export.settings;

import app.audio.recorder.AppPreferences;
import app.prefs.PrefStore;

public class ProduceSettings extends AppPreferences {
    public PrefStore.IntPref storage = new PrefStore.IntPref("KEY_PRODUCE_STORAGE");
    public PrefStore.IntPref bitrate = new PrefStore.IntPref("KEY_PRODUCE_BITRATE");
    public PrefStore.IntPref frameRate = new PrefStore.IntPref("KEY_PRODUCE_FRAME_RATE");
    /**
     * Holds the short side of the chosen ExportPreset, written by ExportPreset.save and read back
     * by ExportPreset.load.
     */
    public PrefStore.IntPref videoQuality = new PrefStore.IntPref("KEY_PRODUCE_VIDEO_QUALITY");
    public PrefStore.StringPref secondaryExternalPath = new PrefStore.StringPref("KEY_PRODUCE_SECONDARY_EXTERNAL_PATH");
    public PrefStore.StringPref secondaryExternalUri = new PrefStore.StringPref("KEY_PRODUCE_SECONDARY_EXTERNAL_URI");
    public PrefStore.StringPref secondaryExternalHistoricalPath = new PrefStore.StringPref("KEY_PRODUCE_SECONDARY_EXTERNAL_HISTORICAL_PATH");
    public PrefStore.StringPref secondaryExternalHistoricalUri = new PrefStore.StringPref("KEY_PRODUCE_SECONDARY_EXTERNAL_HISTORICAL_URI");
    /**
     * RateUsPrompt needs this count to be at least 3 before it will prompt.
     */
    public PrefStore.IntPref producedSuccessCount = new PrefStore.IntPref("KEY_PRODUCED_SUCCESS_COUNT");
    /**
     * Epoch milliseconds; RateUsPrompt stays silent for 14 days after this time.
     */
    public PrefStore.LongPref lastProduceFailTime = new PrefStore.LongPref("KEY_LAST_PRODUCE_FAIL_TIME");
    /**
     * Epoch milliseconds of the user's last answer to the rate prompt; RateUsPrompt may also reset
     * it to 0.
     */
    public PrefStore.LongPref lastRateAppTime = new PrefStore.LongPref("KEY_LAST_RATE_APP_TIME");

    public PrefStore.BoolPref productionInProgress = new PrefStore.BoolPref("production.in_progress");
}
