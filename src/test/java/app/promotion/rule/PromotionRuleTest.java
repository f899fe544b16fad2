package app.promotion.rule;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Interstitials: the launcher placement's default rule (one ad a day) shows its ad on the
 * first chance and holds back the next one within the same day.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionRuleTest {

    @Test
    public void launcherPlacementShowsOneAdADay() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LauncherPromotionRule rule = new LauncherPromotionRule(activity);
        // The ad network answers no fill; the rule still spends its turn on the ad.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(rule.shouldShow());
        assertFalse(new LauncherPromotionRule(activity).shouldShow());
    }
}
