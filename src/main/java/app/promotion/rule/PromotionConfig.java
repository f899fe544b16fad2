/*
 * Gson model of a placement's rule JSON: a list of periods, each with a day range, a
 * rounds-per-day rate and the rule-type strings to rotate.
 */
package app.promotion.rule;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PromotionConfig {
    /**
     * Stays an empty list when the JSON has no rules key.
     */
    @SerializedName("rules")
    private List<PromotionConfigRule> rules = new ArrayList<>();

    public List<PromotionConfigRule> getRules() {
        return rules;
    }

    public static class PromotionConfigRule {
        @SerializedName("fromDay")
        private int fromDay;

        /**
         * -1 means the period never ends.
         */
        @SerializedName("toDay")
        private int toDay;

        @SerializedName("roundPerDay")
        private float roundPerDay;

        @SerializedName("rule")
        private String[] rule = null;

        public int getFromDay() {
            return this.fromDay;
        }

        public float getRoundPerDay() {
            return this.roundPerDay;
        }

        public String[] getRuleApps() {
            return this.rule;
        }

        public int getToDay() {
            return this.toDay;
        }

    }
}
