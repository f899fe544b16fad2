package com.en.creative.video.editing.page.webstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.launcher.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import app.audio.recorder.AppPreferences;
import app.audio.recorder.permission.PermissionType;
import app.database.DatabaseProvider;
import app.database.record.FolderRecord;
import app.database.record.ProjectRecord;
import app.download.LocalServerProcess;
import app.editor.actioneffect.EditorProjects;

/**
 * The web store: the home screen's store button opens the store page of the store host;
 * a request from the page (the app's info, an item's download) is answered by a call of the page's
 * onAppMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class WebStoreTest {

    @Test
    public void storeButtonOpensTheStorePageWhichTheAppAnswers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (LocalServerProcess server = LocalServerProcess.start()) {
            server.register();
            // Consent given and the intro seen on an earlier start; storage granted.
            app.getSharedPreferences("GdprManager", 0).edit().putBoolean("CL_IS_GDPR_PRIVACY_POLICY_ACCEPTED", true).commit();
            AppPreferences.putString("OPEN_INTRO_VERSION_KEY", "15", app);
            shadowOf(app).grantPermissions(PermissionType.STORAGE.getPermissions());
            LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            home.findViewById(R.id.launcher_store).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(WebStoreActivity.class.getName(), intent.getComponent().getClassName());

            WebStoreActivity store = Robolectric.buildActivity(WebStoreActivity.class, intent).setup().get();
            ShadowWebView page = shadowOf(store.webView);
            assertTrue(page.getLastLoadedUrl().startsWith(server.base + "/acd/web/templatestore?lang="));

            // The page asks as its script does, by opening an app link.
            assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(store.webView, "acd://app_info?eid=3"));
            shadowOf(Looper.getMainLooper()).idle();
            String answer = page.getLastEvaluatedJavascript();
            assertTrue(answer, answer.startsWith("onAppMessage(\"app_info\",{") && answer.contains("\"eid\":\"3\""));

            // The page asks for an effects pack as its Download button does: the pack is downloaded,
            // recorded where the colour filter panel lists packs, and the page told so.
            String item = "{\"tid\":\"201\",\"downloadurl\":\"" + server.base + "/files/effectspacks/201.zip\","
                    + "\"items\":[{\"itemGUID\":\"201-dusk\",\"title\":\"Dusk\"}]}";
            page.getWebViewClient().shouldOverrideUrlLoading(store.webView,
                    "acd://download_item?eid=4&type=EffectsPack&item=" + Uri.encode(item));
            LocalServerProcess.await(() -> DatabaseProvider.getClipDao().getSubItemsByType("EffectsPack") != null);
            FolderRecord pack = DatabaseProvider.getClipDao().getSubItemsByType("EffectsPack").get(0);
            assertTrue(new File(pack.getFolderPath(), "effects.json").isFile());
            assertEquals("201", DatabaseProvider.getSubItemDao().getItem("201").getTemplateId());
            shadowOf(Looper.getMainLooper()).idle();
            answer = page.getLastEvaluatedJavascript();
            assertTrue(answer, answer.startsWith("onAppMessage(\"download_item\",{\"eid\":\"4\"") && answer.contains("\"status\":\"success\""));
            // The home screen's requests (its sample projects) finish while this test's looper runs.
            EditorProjects.awaitNetworkQueue();
        }
    }

    @Test
    public void previewHandsTheDownloadedItemToAViewerAsAContentUri() {
        Application app = RuntimeEnvironment.getApplication();
        // A viewer app that opens files and content.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataScheme("content");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // Each test has its own storage folders: the provider reads its roots afresh, as in a new process.
        ReflectionHelpers.<Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        File folder = new File(app.getExternalFilesDir(null), "EffectsPack/201");
        assertTrue(folder.mkdirs());
        DatabaseProvider.getSubItemDao().saveItem(new ProjectRecord("201", "", "", "EffectsPack", "Dusk", "",
                folder.getAbsolutePath(), 0, true, false, true));

        WebStoreActivity store = Robolectric.buildActivity(WebStoreActivity.class).setup().get();
        // The page's Preview button.
        shadowOf(store.webView).getWebViewClient().shouldOverrideUrlLoading(store.webView,
                "acd://play_item?eid=5&type=EffectsPack&item=" + Uri.encode("{\"tid\":\"201\"}"));
        // Another app may not be handed a file Uri; it gets one of the app's provider, readable.
        Intent view = shadowOf(store).getNextStartedActivity();
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
