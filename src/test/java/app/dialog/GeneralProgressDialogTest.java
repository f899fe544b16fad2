/*
 * Shows a GeneralProgressDialog on a set-up activity, then sets its message, and reads the
 * dialog's messageView field directly to check both its text and that it is visible.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The progress dialog shows the message it is given while it is open.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralProgressDialogTest {

    @Test
    public void messageSetWhileShownIsShown() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        GeneralProgressDialog dialog = new GeneralProgressDialog(activity);
        dialog.show();

        dialog.setMessage("Saving");

        assertEquals("Saving", dialog.messageView.getText().toString());
        assertEquals(View.VISIBLE, dialog.messageView.getVisibility());
    }
}
