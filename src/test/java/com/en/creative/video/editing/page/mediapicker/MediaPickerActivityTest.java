package com.en.creative.video.editing.page.mediapicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import app.download.LocalServerProcess;
import app.media.picker.FolderAdapter;
import app.media.picker.FolderAdapter2;
import app.media.picker.MediaType;
import app.editor.actioneffect.EditorProjects;
import app.movie.controller.AspectRatio;
import app.music.MediaItemInfo;
import app.picker.storyboard.StoryboardUtils;
import app.project.ProjectListenerRegistry;
import app.project.ProjectManager;
import app.project.ProjectSummary;
import app.timeline.Clip;
import app.timeline.ImageClip;
import app.timeline.MediaClip;
import app.timeline.Project;
import app.timeline.TimelineUnit;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Media put on the picker's storyboard become a new project when the storyboard is
 * confirmed, and the editor opens on it. The device tab lists a video with its length, and a
 * photo in its folder; its folder list is told of each folder that joins it.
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
        File hills = new File(photo.getParentFile(), "hills.png");
        Files.copy(photo.toPath(), hills.toPath());
        MediaPickerActivity.lastClickTime = 0;
        picker.addClipListener.onAdd(StoryboardUtils.createFileItem(hills, false));
        picker.findViewById(R.id.mediaPickerStoryboardOK).performClick();

        Project saved = editorProject(picker);
        assertEquals("Beach", saved.getName());
        assertEquals(2, saved.getClipCount(0));

        // The editor the picker opens shows the movie's length: two photos of 3 s.
        EditorActivity editor = projects.start(started);
        EditorProjects.drain();
        assertEquals("00:06", ((TextView) editor.findViewById(R.id.mainPanelMovieTotalDuration)).getText().toString());
    }

    /** A project whose main track ends in a picture clip (not a photo or video) confirms too. */
    @Test
    public void projectEndingInAPictureClipConfirms() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES);
        ShadowStatFs.registerStats(app.getFilesDir().getParentFile().getParentFile(), 100000, 100000, 100000);
        MediaClip photo = EditorProjects.photo();
        photo.setMimeType("image/png");
        Project project = new Project();
        project.ensureTracks();
        project.addClip(0, 0, unit(photo, 0));
        project.addClip(0, 1, unit(new ImageClip(EditorProjects.photo().getTitle(), "image/png", 16, 16, 0,
                0.5F, 0.5F, 0.5F, 0.5F), 3000000L));
        projects.writeProject(project);
        Intent intent = new Intent(app, MediaPickerActivity.class)
                .putExtra("mediapicker.Show_Storyboard", true)
                .putExtra("intent.project_info", projects.summary);
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, intent).setup().get();
        EditorProjects.drain();

        MediaPickerActivity.lastClickTime = 0;
        picker.findViewById(R.id.mediaPickerStoryboardOK).performClick();

        // The storyboard's photo is what the project keeps.
        assertEquals(1, editorProject(picker).getClipCount(0));
    }

    /** A 3 s place on the main track from beginUs, holding clip. */
    private static TimelineUnit unit(Clip clip, long beginUs) {
        clip.setInTimeUs(0);
        clip.setOutTimeUs(3000000L);
        clip.setOriginalDurationUs(3000000L);
        TimelineUnit unit = new TimelineUnit();
        unit.setClip(clip);
        unit.setBeginUs(beginUs);
        unit.setEndUs(beginUs + 3000000L);
        return unit;
    }

    @Rule
    public final EditorProjects projects = new EditorProjects();
    private Intent started;

    /** Opened for the editor (no storyboard), the item picked in its preview opens the editor alone. */
    @Test
    public void itemPickedForTheEditorOpensItAlone() throws Exception {
        MediaPickerActivity picker = open(false);

        // What the preview's pick button calls.
        picker.onMediaSelected(StoryboardUtils.createFileItem(photo, false));

        assertEquals(1, editorProject(picker).getClipCount(0));
    }

    /** Opened without storage access, the picker asks for the user's photos as well as videos. */
    @Test
    public void pickerWithoutStorageAsksForPhotosAndVideos() {
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class).setup().get();

        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES),
                Arrays.asList(shadowOf(picker).getLastRequestedPermission().requestedPermissions));
    }

    /** A closed picker is no longer among the listeners told of project changes. */
    @Test
    public void closedPickerLeavesTheProjectListeners() {
        ActivityController<MediaPickerActivity> screen = Robolectric.buildActivity(MediaPickerActivity.class).setup();
        screen.pause().stop().destroy();

        for (WeakReference<ProjectListenerRegistry.Listener> listener : ProjectListenerRegistry.listeners) {
            assertNotSame(screen.get(), listener.get());
        }
    }

    /** The device's MediaStore, holding the test's photo among its images and its 4 s video. */
    public static class DevicePhotos extends ContentProvider {
        static File photo;
        static File video;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[]{"_id", "_data", "_display_name", "title", "mime_type",
                    "_size", "width", "height", "date_added", "date_modified", "datetaken", "orientation",
                    "bucket_id", "bucket_display_name", "duration"});
            if (uri.toString().contains("images")) {
                rows.addRow(new Object[]{5, photo.getPath(), "beach.png", "beach", "image/png", photo.length(),
                        64, 36, 1, 1, 1000, 0, 1, photo.getParentFile().getName(), 0});
            } else if (uri.toString().contains("video")) {
                rows.addRow(new Object[]{6, video.getPath(), "walk.mp4", "walk", "video/mp4", 0,
                        64, 48, 1, 1, 1000, 0, 2, video.getParentFile().getName(), 4000});
            }
            return rows;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The device tab's videos show the video's length on its tile; its photos list the photo in
     * its folder, and a tap puts it on the storyboard.
     */
    @Test
    public void devicePhotoPickedFromItsFolderGoesOnTheStoryboard() throws Exception {
        MediaPickerActivity picker = openOnDeviceMedia();
        TextView length = row(picker.deviceAdapterHolder.recyclerView, 0).itemView.findViewById(R.id.itemDuration);
        assertEquals("0:04", length.getText().toString());

        // The photos tag, then the device tab again opens its folder list: All, then the photo's.
        picker.mediaTagContainer.getChildAt(1).performClick();
        picker.findViewById(R.id.pickerDevice).performClick();
        tap(picker.folderAdapterHolder.recyclerView, 1);
        assertEquals(photo.getParentFile().getName(), picker.deviceTabText.getText().toString());
        MediaPickerActivity.lastClickTime = 0;
        // The row takes taps once its probe has ended and its spinner is gone, as a user waits for.
        RecyclerView library = picker.deviceAdapterHolder.recyclerView;
        for (int i = 0; i < 1500 && row(library, 0).itemView.findViewById(R.id.itemFetch).getVisibility() != View.GONE; i++) {
            Thread.sleep(20);
        }
        tap(library, 0);

        // The photo is probed off the main thread before it joins the storyboard.
        LocalServerProcess.await(() -> !picker.storyboardItems.isEmpty());
        assertEquals(1, picker.storyboardItems.size());
        assertEquals(photo.getPath(), picker.storyboardItems.get(0).mediaItem.getFilePath());
    }

    /**
     * The device tab's folder list changes only as the main thread tells it: folders loaded in
     * the background join it there, so its count is always what it was last told.
     */
    @Test
    public void loadedFoldersJoinTheFolderListOnTheMainThread() throws Exception {
        MediaPickerActivity picker = openOnDeviceMedia();

        // Tapped again, the device tab opens its folder list, emptied and told so, and loads it.
        picker.findViewById(R.id.pickerDevice).performClick();
        FolderAdapter folders = picker.folderAdapterHolder.adapter;
        int[] told = {0};
        folders.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = folders.getItemCount();
            }
        });
        folders.loadTask.get(10, TimeUnit.SECONDS);
        assertEquals(told[0], folders.getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, told[0]);
        assertEquals(2, folders.getItemCount());
    }

    /**
     * Loaded again while the last load's folders are still on their way, a folder list (the
     * picker's and the media tab's) counts each folder's media once.
     */
    @Test
    public void foldersLoadedAgainCountTheirMediaOnce() throws Exception {
        MediaPickerActivity picker = openOnDeviceMedia();
        picker.findViewById(R.id.pickerDevice).performClick();
        FolderAdapter folders = picker.folderAdapterHolder.adapter;
        folders.loadTask.get(10, TimeUnit.SECONDS);
        folders.loadFolders();
        folders.loadTask.get(10, TimeUnit.SECONDS);
        FolderAdapter2 tab = new FolderAdapter2(picker);
        tab.setFolderType(MediaType.VIMAG_FOLDER.value);
        tab.loadFolders();
        tab.loadTask.get(10, TimeUnit.SECONDS);
        tab.loadFolders();
        tab.loadTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, FolderAdapter.getExistingItems(folders).get(1).getCount());
        assertEquals(2, tab.getItemCount());
        assertEquals(1, tab.folders.get(0).getCount());
        assertEquals(1, tab.folders.get(1).getCount());
    }

    /** Waits for the list's rows, lays it out and taps the row at position. */
    private static void tap(RecyclerView list, int position) throws Exception {
        row(list, position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the list's rows, lays it out and gives the row at position. */
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) throws Exception {
        RecyclerView.ViewHolder holder = null;
        for (int i = 0; i < 1500 && holder == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            holder = list.findViewHolderForAdapterPosition(position);
            if (holder == null) {
                Thread.sleep(20);
            }
        }
        assertNotNull(holder);
        return holder;
    }

    private File photo;

    /** The picker, with storyboard, on a device whose media store lists one photo and one video. */
    private MediaPickerActivity openOnDeviceMedia() throws Exception {
        DevicePhotos.photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "beach.png");
        DevicePhotos.video = new File(EditorProjects.video(4000000L).getTitle());
        Robolectric.buildContentProvider(DevicePhotos.class).create(MediaStore.AUTHORITY);
        return open(true);
    }

    /** A device with mounted storage, room for projects, the storage permission and one photo. */
    private MediaPickerActivity open(boolean storyboard) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(app.getFilesDir().getParentFile().getParentFile(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(ProjectManager.getProjectsDir(), 100000, 100000, 100000);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES);
        photo = new File(app.getFilesDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, MediaPickerActivity.class)
                .putExtra("mediapicker.Show_Storyboard", storyboard)
                .putExtra("mediapicker.Project_name", "Beach")
                .putExtra("mediapicker.Project_aspect_ratio", AspectRatio.SIXTEEN_NINE.toJson());
        // The user's last tap (the picker's 0.7 s tap guard is static) is long past.
        MediaPickerActivity.lastClickTime = 0;
        return Robolectric.buildActivity(MediaPickerActivity.class, intent).setup().get();
    }

    /** Waits for the editor the picker starts, and reads the project it was given. */
    private Project editorProject(MediaPickerActivity picker) throws Exception {
        // The project is created and written on the project manager's thread.
        LocalServerProcess.await(() -> (started = shadowOf(picker).getNextStartedActivity()) != null);
        assertEquals(EditorActivity.class.getName(), started.getComponent().getClassName());
        ProjectSummary info = started.getParcelableExtra("intent.project_info");
        return ProjectManager.loadProjectFile(new File(ProjectManager.getProjectsDir(), info.file));
    }
}
