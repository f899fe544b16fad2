/*
 * Starts the local server, uses a bare Activity as the home screen, and runs GdprManager.start
 * against it, reading the results from the GdprManager shared preferences. The server's answers
 * arrive asynchronously, so the tests poll those preferences before asserting. The first test
 * follows a first launch through the policy link and the accept button. The second opens the
 * confirmation screen with no extras. The third stores an earlier acceptance with an older policy
 * date and starts twice: once while the server's date is still being fetched, and once after it
 * has been stored.
 */
package com.torletro.clgdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.download.LocalServerProcess;
import app.gdpr.GdprManager;
import app.gdpr.StringIds;
import app.gdpr.ViewIds;

/**
 * GDPR consent, against the local server: the first start fetches the consent-country
 * list and the policy date from it and opens the confirmation screen, whose policy link opens the
 * page there; accepting records the consent and closes the screen. A policy dated after the one
 * accepted asks again.
 */
@RunWith(RobolectricTestRunner.class)
public class GdprConsentTest {

    @Test
    public void firstStartFetchesThePolicyAndAcceptingRecordsConsent() throws Exception {
        // server.base is used below to check the host of the policy page.
        LocalServerProcess server = LocalServerProcess.start();
        Context context = RuntimeEnvironment.getApplication();
        Activity home = Robolectric.setupActivity(Activity.class);
        // The product is set before start is called, so it is already in place when start runs.
        GdprManager.setProduct("Creative Video Editing Mobile for Android");
        GdprManager.start(home);

        SharedPreferences prefs = context.getSharedPreferences(GdprManager.class.getSimpleName(), 0);
        // The fetch is asynchronous; both keys must be written before the stored date can be
        // compared.
        LocalServerProcess.await(() -> prefs.contains("CL_EU_LIST") && prefs.contains("CL_PRIVACY_POLICY_LAST_MODIFIED"));
        // The stored date must equal the one the server gives; the value checked after accepting
        // is the same one.
        assertEquals("2026/03/01", prefs.getString("CL_PRIVACY_POLICY_LAST_MODIFIED", ""));

        Intent intent = shadowOf(home).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("kIS_FIRST_LAUNCH", false));
        GDPRConfirmActivity activity = Robolectric.buildActivity(GDPRConfirmActivity.class, intent).setup().get();

        // The policy link opens the page on the server.
        TextView description = activity.findViewById(ViewIds.gdpr_confirmation_description);
        Spanned text = (Spanned) description.getText();
        // The first clickable span in the description is the policy link; its click starts
        // GDPRWebActivity, whose intent is replayed to build the page.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(description);
        GDPRWebActivity page = Robolectric.buildActivity(GDPRWebActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().startsWith(server.base + "/prog/ap/"));

        activity.findViewById(ViewIds.gdpr_accept_button).performClick();

        assertTrue(activity.isFinishing());
        // Accepting sets the accepted flag and leaves the fetched policy date unchanged.
        assertTrue(prefs.getBoolean("CL_IS_GDPR_PRIVACY_POLICY_ACCEPTED", false));
        assertEquals("2026/03/01", prefs.getString("CL_PRIVACY_POLICY_LAST_MODIFIED", ""));
    }

    @Test
    public void aScreenOpenedWithoutExtrasAsksToAccept() {
        Context context = RuntimeEnvironment.getApplication();
        // No intent is passed, so kIS_FIRST_LAUNCH is absent when the screen builds its text.
        GDPRConfirmActivity activity = Robolectric.buildActivity(GDPRConfirmActivity.class).setup().get();

        TextView description = activity.findViewById(ViewIds.gdpr_confirmation_description);
        assertEquals(context.getString(StringIds.gdpr_accept_the_privacy_policy_to_continue),
                description.getText().toString());
    }

    @Test
    public void aPolicyNewerThanTheAcceptedOneIsAskedForAgain() throws Exception {
        LocalServerProcess.start();
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences(GdprManager.class.getSimpleName(), 0);
        // An acceptance stored with an older policy date stands for consent given before the
        // current policy.
        prefs.edit().putBoolean("CL_IS_GDPR_PRIVACY_POLICY_ACCEPTED", true)
                .putString("CL_PRIVACY_POLICY_LAST_MODIFIED", "2025/01/01").commit();
        Activity home = Robolectric.setupActivity(Activity.class);

        // This start goes on with the earlier consent while the server's date comes in.
        GdprManager.start(home);
        // With the stored consent, this first start opens no screen while the server's date is
        // still being fetched.
        assertNull(shadowOf(home).getNextStartedActivity());
        // Polls until the server's newer date has replaced the stored one.
        LocalServerProcess.await(() -> prefs.getString("CL_PRIVACY_POLICY_LAST_MODIFIED", "").equals("2026/03/01"));

        // This start sees a policy newer than the accepted one and opens the confirmation screen
        // again.
        GdprManager.start(home);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The default of true means a missing extra would fail the check, so the extra must be
        // present and false.
        assertFalse(intent.getBooleanExtra("kIS_FIRST_LAUNCH", true));
    }
}
