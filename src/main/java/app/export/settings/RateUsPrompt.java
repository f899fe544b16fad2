/*
 * Decides when to ask the user to rate the app and shows that dialog as an interstitial task.
 * canShow checks, in order, a remote config flag, the time since the last failed export, the count
 * of successful exports, and the time since the last answer. show then opens a two-button dialog.
 * Declining, or successfully opening the store listing, stamps lastRateAppTime so that the 90-day
 * wait starts again.
 */
package app.export.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.audio.recorder.Toaster;
import app.dialog.AlertDialogs;
import app.promo.InterstitialTask;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;

public class RateUsPrompt implements InterstitialTask {

    public Activity activity;

    public RateUsPrompt(Activity activity) {
        this.activity = activity;
    }
    @Override
    public boolean canShow() {
        // If the remote flag is off, the prompt is disabled outright, before any preference is
        // read.
        boolean remoteConfig = RemoteConfig.getBoolean(RemoteConfigKey.PRODUCE_SHOW_RATE_US);
        if (!remoteConfig) {
            return false;
        }
        ProduceSettings settings = new ProduceSettings();
        long lastProduceFailTime = settings.lastProduceFailTime.getValue();
        long now = System.currentTimeMillis();
        // A failure too recent blocks the prompt; for example, a failure 3 days ago gives about
        // 259200000 ms, which is under the limit.
        long timeFailFromNow = now - lastProduceFailTime;
        // 14 days
        if (timeFailFromNow < 1209600000L) {
            return false;
        }
        long produceSuccessCount = settings.producedSuccessCount.getValue();
        long lastRateTime = settings.lastRateAppTime.getValue();
        // Measured from the last answer; the final check passes only once 7776000000 ms have
        // elapsed.
        long timeRateFromNow = now - lastRateTime;
        if (produceSuccessCount < 3) {
            // Resetting the time to 0 means that once the count reaches 3, now minus 0 exceeds 90
            // days, so the first eligible check passes at once.
            settings.lastRateAppTime.setValue(0L);
            return false;
        }
        // 90 days
        return timeRateFromNow >= 7776000000L;
    }

    /**
     * Uses the activity passed in, not the field, for resources, the store launch and the toast.
     */
    public final void showDialog(final Activity activity) {
        Resources resources = activity.getResources();
        AlertDialogs.MessageDialogBuilder builder = new AlertDialogs.MessageDialogBuilder(activity, resources.getString(R.string.rate_us_detail))
                .setPositiveText(resources.getString(R.string.rate_us_positive))
                .setPositiveAction(new Runnable() {
                    @Override
                    public void run() {
                        Intent marketIntent;
                        try {
                            final String appPackageName = App.getAppContext().getPackageName();
                            marketIntent = new Intent(Intent.ACTION_VIEW);
                            // Opens the store listing for this app's own package through the
                            // market: scheme.
                            marketIntent.setData(Uri.parse("market://details?id=" + appPackageName));
                            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(marketIntent);
                            ProduceSettings produceSettings = new ProduceSettings();
                            // Stamped only after startActivity returns; if no app handles the
                            // intent, the catch shows a toast instead and the time stays
                            // unchanged, so the prompt can come back.
                            produceSettings.lastRateAppTime.setValue(System.currentTimeMillis());

                        } catch (ActivityNotFoundException ex) {
                            Toaster.show(activity, R.string.no_google_play);
                        }
                    }
                })
                .setNegativeText(resources.getString(R.string.rate_us_negative))
                .setNegativeAction(new Runnable() {
                    @Override
                    public void run() {
                        ProduceSettings produceSettings = new ProduceSettings();
                        // Declining also stamps the time, so the same 90-day wait applies as after
                        // rating.
                        produceSettings.lastRateAppTime.setValue(System.currentTimeMillis());
                    }
                });

        builder.showOnUiThread();
    }

    @Override
    public void show() {
        showDialog(activity);
    }
}
