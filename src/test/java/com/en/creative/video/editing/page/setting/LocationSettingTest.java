/*
 * Drives the output-folder flow in Robolectric. Settings starts the location screen, and its
 * SD-card button starts a document-tree picker for a result. The test then hands results back to
 * that screen itself. A tree URI naming a volume's root should leave the screen open with a toast
 * and the stored location unchanged. A tree naming a folder inside the volume should finish the
 * screen and make StorageLocation report that folder as the output path.
 */
package com.en.creative.video.editing.page.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.TextView;

import com.en.creative.video.editing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.audio.recorder.permission.PermissionType;
import app.core.editor.ui.StorageLocation;

/**
 * Output folder, from Settings, in plain words: the SD-card button opens the system folder
 * picker, and the folder picked there becomes the export location; a volume's root is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSettingTest {

    @Test
    public void pickedFolderBecomesTheOutputLocation() {
        // Storage is granted up front, so both screens run as for a user who has already allowed
        // access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionType.STORAGE.getPermissions());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.settingProduceLocation).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(LocationSettingActivity.class.getName(), intent.getComponent().getClassName());
        LocationSettingActivity location = Robolectric.buildActivity(LocationSettingActivity.class, intent).setup().get();
        assertEquals("Output folder", ((TextView) location.findViewById(R.id.topToolbarTitle)).getText().toString());

        location.findViewById(R.id.btn_location_sd_card).performClick();
        // The picker is started for a result, and its request intent is what receiveResult below
        // uses to match the answer to that request.
        ShadowActivity.IntentForResult picker = shadowOf(location).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());

        // A volume's root is refused (the system lets no app write there): the screen stays.
        Uri root = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:");
        // Delivers RESULT_OK with the root's tree URI as if the picker had returned it.
        shadowOf(location).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(root));
        // Idles the main looper so the work the result handler posts, such as the toast, runs
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The root of a storage cannot be used. Please pick a folder in it.", ShadowToast.getTextOfLatestToast());
        assertFalse(location.isFinishing());
        // EXTERNAL_MOVIES is the location the test expects before any pick takes effect, so this
        // shows the refused root changed nothing.
        assertEquals(StorageLocation.EXTERNAL_MOVIES, StorageLocation.getCurrent());

        // In the document id, the text before the colon names the volume and the text after it
        // names the path inside it; here that is the folder Clips on the primary volume.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Clips");
        shadowOf(location).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));

        assertTrue(location.isFinishing());
        assertEquals(StorageLocation.EXTERNAL_MOUNTED, StorageLocation.getCurrent());
        // The stored output path joins the primary external storage directory with the id's path
        // part, so "primary:Clips" gives that directory plus "/Clips".
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Clips", StorageLocation.getOutputPath());
    }
}
