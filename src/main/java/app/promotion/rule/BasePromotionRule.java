/*
 * Runs a scheduled rotation of interstitial promotions for one placement, configured by a JSON
 * remote-config value. Construction creates per-placement preferences, recording the first-open
 * time if absent. It then parses the config, picks the period matching days since first open and
 * builds one handler per recognised rule type. shouldShow throttles by rounds per day, and
 * tryShowRule picks the handler at the stored display count modulo the period's rule count.
 */
package app.promotion.rule;

import android.app.Activity;
import android.text.format.DateUtils;

import com.en.creative.video.editing.widget.InAppPurchaseDialog;
import com.google.gson.Gson;

import app.promo.AdMobInterstitial;
import app.promo.CrossPromoInterstitial;
import app.promo.InAppPurchaseTask;
import app.promo.InterstitialTask;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import app.audio.recorder.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePromotionRule {
    public final ArrayList<InterstitialTask> handlers = new ArrayList<>();
    public int periodIndex = 0;
    public float roundPerDay = 0.0f;
    public List<PromotionConfig.PromotionConfigRule> rules;
    public String[] ruleTypes = new String[0];
    public int ruleCount;
    public PromotionPrefs prefs;
    public Activity activity;
    public CrossPromoInterstitial.CrossPromoHost listener;

    public BasePromotionRule(RemoteConfigKey configKey, Activity activity) {
        init(configKey,activity);
    }

    /**
     * The listener is set before init because refreshRules passes it to each cross-promo
     * interstitial; the other constructor leaves it null.
     */
    public BasePromotionRule(RemoteConfigKey configKey, Activity activity, CrossPromoInterstitial.CrossPromoHost listener) {
        this.listener = listener;
        if (listener != null) {
            listener.launchIn(activity);
        }
        init(configKey, activity);
    }

    /**
     * Counts whole days since first open, clamped at 0. The result is the first rule whose
     * [fromDay, toDay) holds that day, with toDay -1 meaning no end, or rules.size() when none
     * does. Example: rules {0,3} and {3,-1} on day 5 give 1.
     */
    public int currentPeriodIndex() {
        int diff = (int) ((System.currentTimeMillis() - prefs.getFirstOpenTime()) / DateUtils.DAY_IN_MILLIS);
        diff = Math.max(diff, 0);
        int index = 0;
        for (PromotionConfig.PromotionConfigRule rule: rules) {
            int from = rule.getFromDay();
            int to = rule.getToDay();
            if (to == -1) {
                to = Integer.MAX_VALUE;
            }
            if (diff >= from && diff < to) {
                break;
            }
            index++;
        }
        return index;
    }

    public final void init(RemoteConfigKey configKey,Activity activity) {
        this.activity = activity;
        // Prefs must exist before loadConfig, since refreshRules reads the stored period and
        // first-open time.
        prefs = new PromotionPrefs(configKey.getKey());
        loadConfig(RemoteConfig.getString(configKey));
    }

    public final void loadConfig(String config) {
        PromotionConfig promotionRuleConfig = new Gson().fromJson(config, PromotionConfig.class);
        rules = promotionRuleConfig.getRules();
        ruleCount = rules.size();

        refreshRules();
    }

    public boolean shouldShow() {
        int displayCount = prefs.getCount();

        int count = 0;
        if (periodIndex < rules.size()) {
            count = rules.get(periodIndex).getRuleApps().length;
        }

        // Rounds per day outside (0, 1) count as one round per day
        double targetPerDay = (roundPerDay < 1 && roundPerDay > 0) ? roundPerDay : 1.0;

        // The extra 0.01 shortens the window slightly: one round per day gives about 23.8 hours,
        // and 0.5 gives about 1.96 days.
        targetPerDay = targetPerDay + 0.01f;

        // -1 skips the time window entirely.
        if (roundPerDay == -1) {
            return tryShowRule(displayCount, count);
        }
        // With no stored display time the getter returns now, so the delay starts near zero.
        long delayTime = System.currentTimeMillis() - prefs.getDisplayTime();
        double targetDelayTime = DateUtils.DAY_IN_MILLIS / targetPerDay;
        if (count == 0) {
            return false;
        }
        // Blocked only inside the window once completed rounds, displayCount / count in integer
        // division, reach roundPerDay. Example: 3 rule types, 2 per day and 6 displays make 2
        // rounds, so nothing shows until about 23.8 hours pass.
        if (delayTime < targetDelayTime && ((float) (displayCount / count) >= roundPerDay)) {
            return false;
        } else {
            // The first display opens a window; after the window passes it restarts and the count
            // resets, which tryShowRule then stores as 1.
            if (displayCount == 0) {
                prefs.setDisplayTime(System.currentTimeMillis());
            } else if (delayTime > targetDelayTime) {
                prefs.setDisplayTime(System.currentTimeMillis());
                displayCount = 0;
            }
            return tryShowRule(displayCount, count);
        }
    }

    public final boolean tryShowRule(int displayCount, int count) {
        // Unknown rule types build no handler, so the slot is also checked against handlers. The
        // count is saved before canShow, so a declining task still uses its turn: count 2 and
        // displayCount 3 pick slot 1 and store 4.
        if (count != 0 && displayCount % count < handlers.size()) {
            InterstitialTask task = handlers.get(displayCount % count);
            prefs.setCount(displayCount + 1);
            if (task.canShow()) {
                task.show();
                return true;
            }
        }
        return false;
    }

    public void refreshRules() {
        periodIndex = prefs.getPeriod();

        // A new period, including the first run where the stored -1 never matches, resets the
        // display count.
        if (periodIndex != currentPeriodIndex()) {
            periodIndex = currentPeriodIndex();
            prefs.setPeriod(periodIndex);
            prefs.setCount(0);
        }

        // With no matching period, roundPerDay and ruleTypes keep their earlier values, initially
        // 0 and empty.
        if (periodIndex < rules.size()) {
            roundPerDay = rules.get(periodIndex).getRoundPerDay();
            ruleTypes = rules.get(periodIndex).getRuleApps();
        }

        handlers.clear();

        for (String ruleType : ruleTypes) {
            // Matching is exact and case-sensitive; other strings add nothing.
            switch (ruleType) {
                case "Sub. interstitial":
                    handlers.add(new CrossPromoInterstitial(activity, listener));
                    break;
                case "Ad":
                    handlers.add(new AdMobInterstitial(getUnitIdResId(), createCallback()));
                    break;
                case "IAP":
                    handlers.add(new InAppPurchaseTask(activity, createDialogListener(), getPromotionType()));
                    break;
                default:
                    break;
            }
        }
    }

    public abstract AdMobInterstitial.AdLoadListener createCallback();

    public abstract int getUnitIdResId();

    public abstract InAppPurchaseDialog.PurchaseCallback createDialogListener();

    public abstract int getPromotionType();


    public static class PromotionPrefs extends AppPreferences {
        /**
         * Shared by every placement; the other keys end in the config key.
         */
        public final String firstOpenKey = "KEY_FIRST_TIME_OPEN_PROMOTION";
        public final String countKey;
        public final String timesKey;
        public final String periodKey;

        public PromotionPrefs(String configKey) {
            countKey = "KEY_COUNT_FOR_DISPLAY_PROMOTION_" + configKey;
            timesKey = "KEY_TIMES_FOR_DISPLAY_PROMOTION_" + configKey;
            periodKey = "KEY_CURRENT_PERIOD_" + configKey;
            ensureFirstOpenTime();
        }

        public int getPeriod() {
            return getInt(periodKey, -1);
        }

        public long getFirstOpenTime() {
            return getLong(firstOpenKey, -1);
        }

        public int getCount() {
            return getInt(countKey, 0);
        }

        public long getDisplayTime() {
            return getLong(timesKey, System.currentTimeMillis());
        }

        public void setPeriod(int periodIndex) {
            putInt(periodKey, periodIndex);
        }

        public void ensureFirstOpenTime() {
            long firstOpenTime = getLong(firstOpenKey, -1);
            if (firstOpenTime == -1) {
                putLong(firstOpenKey, System.currentTimeMillis());
            }
        }

        public void setCount(int displayCount) {
            putInt(countKey, displayCount);
        }

        public void setDisplayTime(long displayTime) {
            putLong(timesKey, displayTime);
        }
    }
}
