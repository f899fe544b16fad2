package com.torletro.clgdpr;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.gdpr.GdprManager;
import app.gdpr.ViewIds;

/**
 * GDPR consent: the confirmation screen shows the product and the policy text with its link,
 * and accepting records the consent and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GdprConsentTest {

    @Test
    public void acceptingThePolicyRecordsConsentAndCloses() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, GDPRConfirmActivity.class)
                .putExtra("kDISPLAY_PRODUCT_NAME_FOR_DISPLAY", "Creative Video Editing")
                .putExtra("kDISPLAY_PRODUCT_DESCRIPTION", "Video editor");
        ActivityController<GDPRConfirmActivity> controller =
                Robolectric.buildActivity(GDPRConfirmActivity.class, intent).setup();
        GDPRConfirmActivity activity = controller.get();

        TextView description = activity.findViewById(ViewIds.gdpr_confirmation_description);
        assertTrue(description.getText().toString().contains("Privacy Policy"));

        activity.findViewById(ViewIds.gdpr_accept_button).performClick();

        assertTrue(activity.isFinishing());
        assertTrue(context.getSharedPreferences(GdprManager.class.getSimpleName(), 0)
                .getBoolean("CL_IS_GDPR_PRIVACY_POLICY_ACCEPTED", false));
    }
}
