/*
 * Starts a local server process and opens `NoticeActivity` against it, then waits until the
 * expandable list's adapter reports four groups and checks the feature text of group 1. It then
 * clicks the action in the first child of group 3 and waits for a started activity, which must be
 * `EditorActivity` with a deeplink folder holding `welcome.acdproj`. The try-with-resources closes
 * the server even when an assertion fails.
 */
package com.en.creative.video.editing.page.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import app.audio.recorder.permission.PermissionType;
import app.download.LocalServerProcess;
import app.notice.list.Notice;

/**
 * Notices: the notice screen loads the notices from the CMS, each with its
 * title, in the order the server sends them; a notice's link to the project shipped in the app
 * opens that project in the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeListTest {

    @Test
    public void noticesFromTheServerAreListed() throws Exception {
        try (LocalServerProcess server = LocalServerProcess.start()) {
            server.register();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionType.STORAGE.getPermissions());
            NoticeActivity activity = Robolectric.buildActivity(NoticeActivity.class).setup().get();
            ExpandableListView list = activity.findViewById(R.id.noticeExpandableListView);

            // The notices arrive asynchronously, so this polls: the adapter may still be null, or
            // may hold fewer than four groups.
            LocalServerProcess.await(() -> list.getExpandableListAdapter() != null
                    && list.getExpandableListAdapter().getGroupCount() == 4);
            ExpandableListAdapter notices = list.getExpandableListAdapter();
            assertEquals("New colour presets", ((Notice) notices.getGroup(1)).getFeature());

            // The child view is built straight from the adapter with a null convertView, so its
            // action can be clicked without expanding group 3 on screen.
            notices.getChildView(3, 0, true, null, list).findViewById(R.id.NoticeItemAction).performClick();
            LocalServerProcess.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent editor = shadowOf(activity).getNextStartedActivity();
            assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
            // The check is that the folder passed to the editor already holds the project file.
            assertTrue(new File(editor.getStringExtra("intent.deeplink_folder"), "welcome.acdproj").exists());
        }
    }
}
