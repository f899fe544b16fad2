package com.en.creative.video.editing.page.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;
import com.en.creative.video.editing.page.launcher.LauncherActivity;
import com.en.creative.video.editing.page.player.MoviePlayerActivity;
import com.en.creative.video.editing.page.produce.ProduceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.audio.recorder.AppPreferences;
import app.audio.recorder.permission.PermissionType;
import app.editor.actioneffect.EditorProjects;
import app.project.ProjectManager;
import app.project.ProjectSummary;
import app.res.drawable.StorageDirs;
import app.timeline.MediaClip;

/**
 * The projects list: from the home screen's "see all", the list shows the saved project;
 * its edit button opens it in the editor, its play and produce buttons open it in the player and
 * the produce screen, and its menu renames, duplicates and deletes it. Share on a project that
 * holds stock media, for a user who no longer pays, lists the premium items, each a shortcut into
 * the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectsActivityTest {

    @Test
    public void seeAllListsTheProjectThatOpensInTheEditor() throws Exception {
        ProjectSummary summary = new EditorProjects().write(null);
        // A returning user: consent given, the intro seen, storage granted.
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("GdprManager", 0).edit().putBoolean("CL_IS_GDPR_PRIVACY_POLICY_ACCEPTED", true).commit();
        AppPreferences.putString("OPEN_INTRO_VERSION_KEY", "15", app);
        shadowOf(app).grantPermissions(PermissionType.STORAGE.getPermissions());

        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        LauncherActivity.lastClickTime = 0L;
        home.findViewById(R.id.my_project_see_all).performClick();
        EditorProjects.drain();
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(home).getNextStartedActivityForResult();
        } while (!ProjectsActivity.class.getName().equals(started.intent.getComponent().getClassName()));
        assertEquals(30005, started.requestCode);

        ProjectsActivity projects = Robolectric.buildActivity(ProjectsActivity.class, started.intent).setup().get();
        EditorProjects.drain();
        RecyclerView list = projects.findViewById(R.id.projectsRecyclerView);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());

        View item = select(list);
        // the project's one 3 s clip
        assertEquals("0:03", ((TextView) item.findViewById(R.id.projectDuration)).getText().toString());
        item.findViewById(R.id.projectItemEdit).performClick();
        ShadowActivity.IntentForResult editor = shadowOf(projects).getNextStartedActivityForResult();
        assertEquals(60004, editor.requestCode);
        assertEquals(EditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(summary.file, ((ProjectSummary) editor.intent.getParcelableExtra(EditorActivity.EXTRA_PROJECT_INFO)).file);
        // The home screen's requests (its sample projects) finish while this test's looper runs.
        EditorProjects.awaitNetworkQueue();
    }

    @Test
    public void playProduceAndMenuRenamesDuplicatesAndDeletes() throws Exception {
        ProjectSummary summary = new EditorProjects().write(null);
        File file = new File(ProjectManager.getProjectsDir(), summary.file);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionType.STORAGE.getPermissions());
        ProjectsActivity projects = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
        EditorProjects.drain();
        RecyclerView list = projects.findViewById(R.id.projectsRecyclerView);
        View item = select(list);

        // Play and produce load the project first (every effect it could name must be in the
        // catalogue), then open their screen on it.
        item.findViewById(R.id.projectItemPlay).performClick();
        assertOpens(projects, MoviePlayerActivity.class, summary);
        item.findViewById(R.id.projectItemShare).performClick();
        assertOpens(projects, ProduceActivity.class, summary);

        menu(projects, item, R.id.rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_edittext)).setText("Holiday");
        rename.findViewById(R.id.dialog_positive).performClick();
        EditorProjects.drain();
        assertEquals("Holiday", ProjectManager.readProject(file).getName());

        menu(projects, item, R.id.copy);
        assertEquals(List.of("Holiday", "Holiday(1)"), projectNames());

        menu(projects, item, R.id.delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        EditorProjects.drain();
        assertFalse(file.exists());
        assertEquals(List.of("Holiday(1)"), projectNames());
    }

    @Test
    public void shareOfAPremiumProjectListsItsStockItemWhoseShortcutOpensTheEditor() throws Exception {
        // A stock photo added while the user paid; the user pays no more.
        File stock = new File(StorageDirs.getShutterstockPath(1), "photo.png");
        stock.getParentFile().mkdirs();
        new File(EditorProjects.photo().getTitle()).renameTo(stock);
        ProjectSummary summary = new EditorProjects().write(new MediaClip(stock.getPath()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionType.STORAGE.getPermissions());
        ProjectsActivity projects = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
        EditorProjects.drain();
        select(projects.findViewById(R.id.projectsRecyclerView)).findViewById(R.id.projectItemShare).performClick();
        EditorProjects.drain();

        DialogFragment items = (DialogFragment) projects.getSupportFragmentManager().findFragmentByTag("PremiumItemListDialog");
        ViewGroup rows = items.requireDialog().findViewById(R.id.container_features_type);
        assertEquals(1, rows.getChildCount());
        TextView row = rows.getChildAt(0).findViewById(R.id.premiumListContent);
        assertEquals("Shutterstock photos   \u270E", row.getText().toString());
        row.performClick();
        ShadowActivity.IntentForResult editor = shadowOf(projects).getNextStartedActivityForResult();
        assertEquals(EditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertTrue(editor.intent.getBooleanExtra("intent.tbb_to_shutterstock_image", false));
        assertEquals(summary.file, ((ProjectSummary) editor.intent.getParcelableExtra(EditorActivity.EXTRA_PROJECT_INFO)).file);
    }

    /** The first tap on the list's first project selects it; its buttons then act on it. */
    private static View select(RecyclerView list) throws Exception {
        layout(list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        EditorProjects.drain();
        layout(list);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /** Waits for the screen a project's button starts (produce starts it from a worker thread). */
    private static void assertOpens(Activity projects, Class<?> screen, ProjectSummary summary) throws Exception {
        Intent started = null;
        for (int i = 0; i < 200 && started == null; i++) {
            EditorProjects.drain();
            started = shadowOf(projects).getNextStartedActivity();
            if (started == null) {
                Thread.sleep(50);
            }
        }
        assertNotNull(screen.getName(), started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertEquals(summary.file, ((ProjectSummary) started.getParcelableExtra("intent.project_info")).file);
    }

    /** Opens the item's menu and taps one of its entries. */
    private static void menu(Activity projects, View item, int entry) throws Exception {
        // The menu button ignores a second tap within 700 ms.
        Thread.sleep(800);
        item.findViewById(R.id.projectItemMore).performClick();
        shadowOf(projects.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
        EditorProjects.drain();
    }

    /** The names of the projects on the device, in file order. */
    private static List<String> projectNames() {
        List<String> names = new ArrayList<>();
        File[] files = ProjectManager.getProjectsDir().listFiles((dir, name) -> name.endsWith(".acdproj"));
        Arrays.sort(files);
        for (File f : files) {
            names.add(ProjectManager.readProject(f).getName());
        }
        return names;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }
}
