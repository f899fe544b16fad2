/*
 * Writes one PNG, opens the media picker with its storyboard, a project name and a 16:9 ratio, and
 * requests a preview of that file through the picker's preview listener. It then checks that a
 * live `PreviewFragment` holding the file sits in the preview frame and that the frame is shown.
 * After `onBackPressed`, the frame must be hidden, the fragment gone and the picker still open.
 */
package com.en.creative.video.editing.page.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.mediapicker.MediaPickerActivity;

import app.movie.controller.AspectRatio;
import app.picker.storyboard.StoryboardUtils;
import app.project.ProjectManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A thumbnail tapped in the picker opens the preview of that one item over the list,
 * with its player; back closes the preview and leaves the picker open.
 */
@RunWith(RobolectricTestRunner.class)
public class PickedItemPreviewTest {

    @Test
    public void tappedThumbnailPreviewsTheItemAndBackClosesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Same storage and permission setup as the storyboard test, so the picker builds with room
        // and media access.
        ShadowStatFs.registerStats(app.getFilesDir().getParentFile().getParentFile(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(ProjectManager.getProjectsDir(), 100000, 100000, 100000);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES);
        File photo = new File(app.getFilesDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, MediaPickerActivity.class)
                .putExtra("mediapicker.Show_Storyboard", true)
                .putExtra("mediapicker.Project_name", "Beach")
                .putExtra("mediapicker.Project_aspect_ratio", AspectRatio.SIXTEEN_NINE.toJson());
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, intent).setup().get();

        // What a tap on the item's thumbnail in any library list calls.
        picker.previewRequestListener.onPreviewRequested(StoryboardUtils.createFileItem(photo, false));
        // Idling runs the posted fragment transaction before the fragment manager is queried.
        shadowOf(Looper.getMainLooper()).idle();

        PreviewFragment preview = (PreviewFragment)
                picker.getSupportFragmentManager().findFragmentById(R.id.mediaPickerPreviewFrame);
        assertNotNull(preview);
        // `detached` false means the preview was added to the frame in place, not held off screen.
        assertFalse(preview.detached);
        assertEquals(photo.getPath(), preview.mediaItem.getFilePath());
        assertEquals(View.VISIBLE, picker.previewFrame.getVisibility());

        // Back is expected to pop the preview first; the picker must stay open rather than finish.
        picker.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, picker.previewFrame.getVisibility());
        assertNull(picker.getSupportFragmentManager().findFragmentById(R.id.mediaPickerPreviewFrame));
        assertFalse(picker.isFinishing());
    }
}
