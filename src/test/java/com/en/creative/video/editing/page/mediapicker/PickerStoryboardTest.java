/*
 * Drives the media picker under Robolectric with its storyboard shown, adding generated photos
 * through the picker's add listener and then deleting, undoing, dragging and redoing while
 * checking `picker.storyboardItems` by file path. `storyboardItem` idles the main looper and lays
 * the storyboard list out at 720 by 200, so rows have holders and x positions. `touch` relies on
 * that layout before it sends a synthetic event to the list. `photo` writes each image into the
 * app's files directory. The static `lastClickTime` is zeroed before each add, so no add is
 * dropped as too soon after the last.
 */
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;

import app.movie.controller.AspectRatio;
import app.picker.storyboard.StoryboardUtils;
import app.project.ProjectManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The picker's storyboard keeps the picked items in order; an item's delete button takes
 * it off, and the toolbar's undo puts it back where it was; a dragged item moves to where it is
 * dropped, and undo and redo step it back and forth one place at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerStoryboardTest {

    @Test
    public void removedItemComesBackInPlaceOnUndo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage is mounted, and 100000-block stats are registered for the data root and the
        // projects directory, so any free-space check the picker makes sees room.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(app.getFilesDir().getParentFile().getParentFile(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(ProjectManager.getProjectsDir(), 100000, 100000, 100000);
        // Both media read permissions are granted before the activity is built, so its setup runs
        // with them already given.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES);
        File beach = photo(app, "beach.png");
        File hills = photo(app, "hills.png");
        Intent intent = new Intent(app, MediaPickerActivity.class)
                .putExtra("mediapicker.Show_Storyboard", true)
                .putExtra("mediapicker.Project_aspect_ratio", AspectRatio.SIXTEEN_NINE.toJson());
        // `setup()` takes the activity through create, start and resume before the listeners are
        // used.
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, intent).setup().get();

        // The add path every library uses, the user's taps more than 0.7 s apart.
        MediaPickerActivity.lastClickTime = 0;
        picker.addClipListener.onAdd(StoryboardUtils.createFileItem(beach, false));
        MediaPickerActivity.lastClickTime = 0;
        picker.addClipListener.onAdd(StoryboardUtils.createFileItem(hills, false));
        MediaPickerActivity.lastClickTime = 0;

        // Deleting position 0 removes beach, leaving hills alone at index 0.
        storyboardItem(picker, 0).findViewById(R.id.pickerStoryboardItemDelete).performClick();
        assertEquals(1, picker.storyboardItems.size());
        assertEquals(hills.getPath(), picker.storyboardItems.get(0).mediaItem.getFilePath());

        // Undo must put beach back at index 0, not append it after hills.
        picker.findViewById(R.id.topToolBarUndo).performClick();
        assertEquals(2, picker.storyboardItems.size());
        assertEquals(beach.getPath(), picker.storyboardItems.get(0).mediaItem.getFilePath());
        assertEquals(hills.getPath(), picker.storyboardItems.get(1).mediaItem.getFilePath());

        // A long press and drag of the first item to the last place moves it there, past the
        // others; undo steps it back one place, redo forward again.
        File waves = photo(app, "waves.png");
        MediaPickerActivity.lastClickTime = 0;
        picker.addClipListener.onAdd(StoryboardUtils.createFileItem(waves, false));
        // Both x values come from rows laid out at 720 px wide, for positions 0 and 2 of the three
        // items.
        float from = storyboardItem(picker, 0).getX();
        float to = storyboardItem(picker, 2).getX();
        // The press lands 5 px inside the first row, and a second of idle time lets the long press
        // fire before any move.
        touch(picker, MotionEvent.ACTION_DOWN, from + 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // each time a little past the next item's place, as a finger goes
        touch(picker, MotionEvent.ACTION_MOVE, storyboardItem(picker, 1).getX() + 8);
        touch(picker, MotionEvent.ACTION_MOVE, to + 8);
        touch(picker, MotionEvent.ACTION_UP, to + 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertOrder(picker, hills, waves, beach);
        picker.findViewById(R.id.topToolBarUndo).performClick();
        assertOrder(picker, hills, beach, waves);
        picker.findViewById(R.id.topToolBarUndo).performClick();
        assertOrder(picker, beach, hills, waves);
        picker.findViewById(R.id.topToolBarRedo).performClick();
        assertOrder(picker, hills, beach, waves);
    }

    /**
     * `storyboardItem(picker, 0)` is called only for its idle, measure and layout, and its view is
     * discarded. Each event has equal down and event times, y 20 inside the 200 px list, and meta
     * state 0.
     */
    private static void touch(MediaPickerActivity picker, int action, float x) {
        storyboardItem(picker, 0);
        long now = SystemClock.uptimeMillis();
        picker.storyboardRecycler.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 20, 0));
    }

    /**
     * Checks only the first `files.length` entries, not the list's size.
     */
    private static void assertOrder(MediaPickerActivity picker, File... files) {
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i].getPath(), picker.storyboardItems.get(i).mediaItem.getFilePath());
        }
    }

    /** The storyboard's row at position, laid out. */
    private static View storyboardItem(MediaPickerActivity picker, int position) {
        // `findViewHolderForAdapterPosition` returns holders only for laid-out rows, so a position
        // outside the 720 px width fails the `assertNotNull`.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = picker.storyboardRecycler;
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 200);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView;
    }

    /**
     * A 64 by 36 bitmap matches the project's 16:9 ratio; PNG is lossless, so the quality of 100
     * has no effect.
     */
    private static File photo(Application app, String name) throws Exception {
        File photo = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }
}
