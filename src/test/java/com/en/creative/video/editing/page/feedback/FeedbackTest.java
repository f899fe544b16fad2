/*
 * Follows the feedback flow across FAQSendFeedbackActivity, EditFeedbackActivity,
 * PreviewFeedbackActivity and back to Settings, building each page by hand from the intent the
 * previous page started. The typed message and address are checked on the preview; then send is
 * clicked and the main looper is drained until the server's answer shows as a dialog. The dialog's
 * positive button must start SettingActivity.
 */
package com.en.creative.video.editing.page.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.setting.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import app.download.LocalServerProcess;

/**
 * Feedback: from the FAQ page the user writes a message and an e-mail address, checks
 * the preview and sends it; the local stand-in server takes the report (it refuses one without
 * the message as its question), the thank-you note shows,
 * and its OK leads back to Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void writtenFeedbackIsPreviewedAndSent() throws Exception {
        LocalServerProcess.start();
        FAQSendFeedbackActivity faq = Robolectric.buildActivity(FAQSendFeedbackActivity.class).setup().get();
        faq.findViewById(R.id.send_feedback_layout).performClick();
        // The edit page is started for a result; the record's intent is the one the page is built
        // with.
        ShadowActivity.IntentForResult editIntent = shadowOf(faq).getNextStartedActivityForResult();
        EditFeedbackActivity edit = Robolectric.buildActivity(EditFeedbackActivity.class, editIntent.intent).setup().get();

        ((EditText) edit.findViewById(R.id.feedback_content)).setText("Export stops at 50%");
        ((EditText) edit.findViewById(R.id.feedback_email)).setText("user@example.com");
        // clickMenuItem goes through the activity's own menu handling, as a toolbar tap would, and
        // this starts the preview.
        shadowOf(edit).clickMenuItem(R.id.feedbackMenuOk);
        Intent previewIntent = shadowOf(edit).getNextStartedActivity();
        PreviewFeedbackActivity preview = Robolectric.buildActivity(PreviewFeedbackActivity.class, previewIntent).setup().get();
        assertEquals("Export stops at 50%", ((TextView) preview.findViewById(R.id.feedback_send_content)).getText().toString());
        assertEquals("user@example.com", ((TextView) preview.findViewById(R.id.feedback_send_email)).getText().toString());

        shadowOf(preview).clickMenuItem(R.id.feedbackMenuSend);
        Dialog answer = null;
        // Wall-clock deadline of 20 s; each round drains the main looper so results posted by the
        // send can show, then sleeps 50 ms before trying again.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); System.nanoTime() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            // Only a dialog containing the dialog_message view counts as the answer; any other
            // dialog is passed over.
            if (latest != null && latest.findViewById(R.id.dialog_message) != null) {
                answer = latest;
                break;
            }
        }
        String message = ((TextView) answer.findViewById(R.id.dialog_message)).getText().toString();
        // The message itself is the assertion text, so a failing run shows what the server's
        // answer actually said.
        assertTrue(message, message.startsWith(preview.getString(R.string.feedback_thank_you)));
        answer.findViewById(R.id.dialog_positive).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
    }
}
