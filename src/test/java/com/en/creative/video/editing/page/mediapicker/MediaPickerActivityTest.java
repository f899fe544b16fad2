package com.en.creative.video.editing.page.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import app.movie.controller.AspectRatio;
import app.music.MediaItemInfo;
import app.picker.storyboard.StoryboardUtils;
import app.project.ProjectManager;
import app.project.ProjectSummary;
import app.timeline.Project;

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
 * Job 17: media put on the picker's storyboard become a new project when the storyboard is
 * confirmed, and the editor opens on it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPickerActivityTest {

    @Test
    public void confirmingTheStoryboardWritesTheProjectAndOpensTheEditor() throws Exception {
        MediaPickerActivity picker = open(true);

        // The add path every library uses, then the storyboard's OK button; the picker's tap
        // window is static, and the test before may have tapped less than 0.7 s ago.
        MediaPickerActivity.lastClickTime = 0;
        picker.addClipListener.onAdd(StoryboardUtils.createFileItem(photo, false));
        picker.findViewById(R.id.mediaPickerStoryboardOK).performClick();

        Project saved = editorProject(picker);
        assertEquals("Beach", saved.getName());
        assertEquals(1, saved.getClipCount(0));
    }

    /** Opened for the editor (no storyboard), the item picked in its preview opens the editor alone. */
    @Test
    public void itemPickedForTheEditorOpensItAlone() throws Exception {
        MediaPickerActivity picker = open(false);

        // What the preview's pick button calls.
        picker.onMediaSelected(StoryboardUtils.createFileItem(photo, false));

        assertEquals(1, editorProject(picker).getClipCount(0));
    }

    private File photo;

    /** A device with mounted storage, room for projects, the storage permission and one photo. */
    private MediaPickerActivity open(boolean storyboard) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(app.getFilesDir().getParentFile().getParentFile(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(ProjectManager.getProjectsDir(), 100000, 100000, 100000);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        photo = new File(app.getFilesDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, MediaPickerActivity.class)
                .putExtra("mediapicker.Show_Storyboard", storyboard)
                .putExtra("mediapicker.Project_name", "Beach")
                .putExtra("mediapicker.Project_aspect_ratio", AspectRatio.SIXTEEN_NINE.toJson3());
        // The user's last tap (the picker's 0.7 s tap guard is static) is long past.
        MediaPickerActivity.lastClickTime = 0;
        return Robolectric.buildActivity(MediaPickerActivity.class, intent).setup().get();
    }

    /** Waits for the editor the picker starts, and reads the project it was given. */
    private static Project editorProject(MediaPickerActivity picker) throws Exception {
        // The project is created and written on the project manager's thread.
        Intent editor = null;
        for (int i = 0; i < 250 && editor == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            editor = shadowOf(picker).getNextStartedActivity();
            if (editor == null) {
                Thread.sleep(20);
            }
        }
        assertNotNull(editor);
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        ProjectSummary info = editor.getParcelableExtra("intent.project_info");
        return ProjectManager.loadProjectFile(new File(ProjectManager.getProjectsDir(), info.file));
    }
}
