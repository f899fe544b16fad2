package com.en.creative.video.editing.page.produce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import app.capability.CapabilityDetector;
import app.editor.actioneffect.EditorProjects;

/**
 * Rewarded ads: on a phone that encodes 4K, producing in 2160p unpaid offers a
 * rewarded ad; the ad network has no fill, so watching it says so and unlocks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedAdTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    /** The app's capability detector outlives the test; the tests after it get a plain phone. */
    @After
    public void forgetCapabilities() {
        CapabilityDetector.getInstance().settings.set1080To1080EncodeSupport(false);
        CapabilityDetector.getInstance().settings.set2160To2160EncodeSupport(false);
    }

    @Test
    public void noFillUnlocksNothing() throws Exception {
        CapabilityDetector.getInstance().settings.set1080To1080EncodeSupport(true);
        CapabilityDetector.getInstance().settings.set2160To2160EncodeSupport(true);
        EditorActivity editor = projects.open(null);
        editor.produce();
        ProduceActivity produce = Robolectric.buildActivity(ProduceActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
        EditorProjects.drain();

        // Room on the phone for the video.
        ShadowStatFs.registerStats(produce.getSaveDir(), 100000, 100000, 100000);
        produce.findViewById(R.id.profile_2160p).performClick();
        // The produce screen drops a tap within 700 ms of real time of another, in any test.
        ProduceActivity.lastClickTime = 0L;
        produce.findViewById(R.id.startExport).performClick();
        EditorProjects.drain();
        Dialog offer = ((DialogFragment) produce.getSupportFragmentManager()
                .findFragmentByTag("RewardedAdPopUpDialog")).getDialog();
        offer.findViewById(R.id.btnWatchRewardAd).performClick();
        EditorProjects.drain();

        assertEquals(produce.getString(R.string.rewarded_ads_load_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(produce.hasFlag(2));
        assertFalse(produce.settings.productionInProgress.getValue());
        assertEquals(View.VISIBLE, produce.findViewById(R.id.visible_view_container).getVisibility());
    }
}
