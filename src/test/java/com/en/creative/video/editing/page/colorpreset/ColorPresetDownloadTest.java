/*
 * Runs ColorPresetDownloadActivity against the local server: waits for the two packs to be listed,
 * taps the first, confirms the download in its IAPPackDialog, and waits until the pack is recorded
 * and no download task remains. The pack's id comes from the dialog's arguments and is used to
 * check the unpacked directory and the result that back returns.
 */
package com.en.creative.video.editing.page.colorpreset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.IAPPackDialog;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.download.LocalServerProcess;
import d.c.a.y.presets.model.Preset;
import d.c.a.y.presets.ui.PresetStorage;

/**
 * Colour-preset pack download: the screen lists the packs from the CMS; a pack tapped
 * and confirmed in its dialog is downloaded and unpacked, and back hands its id to the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorPresetDownloadTest {

    @Test
    public void confirmedPackIsDownloadedAndHandedBack() throws Exception {
        // try-with-resources closes the server when the test ends, whether it passes or fails.
        try (LocalServerProcess server = LocalServerProcess.start()) {
            server.register();
            ColorPresetDownloadActivity screen = Robolectric.buildActivity(ColorPresetDownloadActivity.class).setup().get();
            RecyclerView grid = screen.findViewById(R.id.downloadRecyclerView);
            // Waits until the adapter holds the two packs fetched from the server.
            LocalServerProcess.await(() -> grid.getAdapter().getItemCount() == 2);
            // Measuring and laying out the grid by hand gives it child views, so the first pack
            // can be clicked.
            grid.measure(1080, 1920);
            grid.layout(0, 0, 1080, 1920);

            grid.getChildAt(0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            IAPPackDialog dialog = screen.findDialog();
            long id = ((Preset) dialog.getArguments().getParcelable("BUNDLE_PACK")).id;
            dialog.getView().findViewById(R.id.iap_dialog_download).performClick();
            // Both must hold: the last download id is set and no download task is left running.
            LocalServerProcess.await(() -> screen.lastDownloadId != null && screen.downloadTasks.isEmpty());
            assertTrue(new File(PresetStorage.getPath(id)).isDirectory());

            screen.onBackPressed();
            Intent result = shadowOf(screen).getResultIntent();
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            // The id is handed back as a decimal string, so id 12 becomes "12".
            assertEquals("" + id, result.getStringExtra("EXTRA_LAST_DOWNLOAD_TEMPLATE_ID"));
        }
    }
}
