/*
 * Fills the output folder with one small .mp4 and one .txt, starts the lister, and walks that
 * video through a tap, the delete action and the confirmation dialog. The looper is idled after
 * each step that posts work, so the list contents and the dialog are in place before they are
 * read.
 */
package com.en.creative.video.editing.page.videolister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.core.editor.ui.StorageLocation;

/**
 * The produced-video list: it shows the .mp4 files of the output folder (nothing else); tapping
 * a video shows its actions, and deleting it after the confirmation removes the file and the
 * row, leaving the empty message.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoListerTest {

    @Test
    public void listsProducedVideosAndDeletesOne() throws IOException {
        File dir = StorageLocation.EXTERNAL_MOVIES.getDirectory();
        dir.mkdirs();
        File video = new File(dir, "produced.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // Only the file's presence and its .mp4 name matter here; the bytes just make it
            // non-empty.
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // An empty notes.txt sits beside the video; the count of 1 below shows it is left out of
        // the list.
        new FileOutputStream(new File(dir, "notes.txt")).close();

        VideoListerActivity activity = Robolectric.buildActivity(VideoListerActivity.class).setup().get();
        // Loading the folder may be posted to the main looper; idling lets it finish before the
        // adapter is read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.videoListerRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        View empty = activity.findViewById(R.id.videoListerEmptyMessage);
        assertEquals(View.GONE, empty.getVisibility());

        View cell = list.findViewHolderForAdapterPosition(0).itemView;
        // Tapping the row reveals its action mask, which holds the delete button used below.
        cell.performClick();
        assertEquals(View.VISIBLE, cell.findViewById(R.id.videoListItemMask).getVisibility());

        cell.findViewById(R.id.videoListDelete).performClick();
        // The confirmation dialog is shown through posted work, so the looper must run before
        // getLatestDialog can return it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_positive).performClick();
        // Idling again lets the deletion and the list refresh run before the file, the row count
        // and the empty message are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(video.exists());
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(empty.getVisibility() == View.VISIBLE);
    }
}
