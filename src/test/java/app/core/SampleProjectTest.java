/*
 * Two tests of sample projects. The first runs the launcher against the shared local server with
 * first-start state prepared. It waits for three samples, taps the first and checks the editor
 * intent's project folder and title track index. The second starts its own HttpServer, which holds
 * back every .jpg request until a latch is released, and writes a cached sample list that points
 * at it. It then runs SampleProjectLoader and checks that the preview list, once delivered, has
 * its single unit's thumbnail ready.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;
import com.en.creative.video.editing.page.launcher.LauncherActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import app.audio.recorder.AppPreferences;
import app.audio.recorder.permission.PermissionType;
import app.cache.CmsSampleProjectUnit;
import app.cms.client.SampleProjectLoader;
import app.cms.client.TaskResult;
import app.download.LocalServerProcess;
import app.editor.actioneffect.EditorProjects;
import app.network.request.ResponseCache;
import app.res.drawable.StorageDirs;

/**
 * Sample projects: the home screen lists the samples from the CMS; tapping one
 * downloads its zip, opens it as a project and starts the editor on it.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleProjectTest {

    @Test
    public void tappedSampleOpensTheEditor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (LocalServerProcess server = LocalServerProcess.start()) {
            server.register();
            // Consent given and the intro seen on an earlier start; storage granted.
            app.getSharedPreferences("GdprManager", 0).edit().putBoolean("CL_IS_GDPR_PRIVACY_POLICY_ACCEPTED", true).commit();
            AppPreferences.putString("OPEN_INTRO_VERSION_KEY", "15", app);
            shadowOf(app).grantPermissions(PermissionType.STORAGE.getPermissions());
            // Registers StatFs figures for the app's storage path, 100000 each for total, free and
            // available blocks, so queries on that path find them.
            ShadowStatFs.registerStats(App.getStoragePath(), 100000, 100000, 100000);
            LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            RecyclerView samples = home.findViewById(R.id.sample_project_list);
            // The adapter may still be absent while the list loads, hence the null check; three
            // matches the number of samples served.
            LocalServerProcess.await(() -> samples.getAdapter() != null && samples.getAdapter().getItemCount() == 3);
            // measure and layout give the list its children, so child 0 exists for performClick.
            samples.measure(1080, 1920);
            samples.layout(0, 0, 1080, 1920);
            samples.getChildAt(0).performClick();
            // Waits through the download and opening until the home activity has started
            // something. peek leaves the intent in place for getNextStartedActivity.
            LocalServerProcess.await(() -> shadowOf(home).peekNextStartedActivity() != null);
            Intent editor = shadowOf(home).getNextStartedActivity();
            assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
            // The sample's config names the title page: the editor opens the unzipped project there.
            assertTrue(new File(editor.getStringExtra("intent.deeplink_folder"), "sample.acdproj").exists());
            // -1 as the default makes a missing extra fail against the expected index 0.
            assertEquals(0, editor.getIntExtra("intent.deeplink.title.track.index", -1));
            // The home screen's requests (its sample projects) finish while this test's looper runs.
            EditorProjects.awaitNetworkQueue();
        }
    }

    @Test
    public void previewArrivingFirstKeepsTheThumbnailStillDownloading() throws Exception {
        // The thumbnail answers only once released; the preview answers at once.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which is read back below to build base.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().endsWith(".jpg")) {
                // Blocks this handler thread until released. The cached thread pool set below
                // gives the .mp4 request its own thread, so it is answered meanwhile.
                try { release.await(); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
            // Every request gets status 200 with a content length of 3, matching the three bytes
            // written.
            ex.sendResponseHeaders(200, 3);
            ex.getResponseBody().write(new byte[]{1, 2, 3});
            ex.close();
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            // The cached list goes in folder 1 under the name ResponseCache gives, so the loader
            // finds one sample, guid g, whose thumbnail and preview URLs both point at this
            // server.
            File list = new File(StorageDirs.getSampleProjectDir(), "1/" + ResponseCache.cacheFileName());
            list.getParentFile().mkdirs();
            Files.write(list.toPath(), ("{\"status\":\"OK\",\"contentList\":[{\"guid\":\"g\",\"thumbnail\":\"" + base
                    + "/g.jpg\",\"previewvideoUrl\":\"" + base + "/g.mp4\"}]}").getBytes());
            List<List<CmsSampleProjectUnit>> previews = new ArrayList<>();
            new SampleProjectLoader(true, new SampleProjectLoader.ResultListener() {
                @Override public void onThumbsReady(List<CmsSampleProjectUnit> units) { }
                @Override public void onPreviewsReady(List<CmsSampleProjectUnit> units) { previews.add(units); }
                @Override public void onError(TaskResult result) { }
            }).run();
            // A second for the preview to come while the thumbnail is held.
            long until = System.nanoTime() + 1_000_000_000L;
            // Idles the main looper for a full second while the thumbnail is still held.
            LocalServerProcess.await(() -> System.nanoTime() > until);
            release.countDown();
            // Previews are awaited only after the release, so the list that arrives must have
            // waited for the thumbnail too.
            LocalServerProcess.await(() -> !previews.isEmpty());
            assertEquals(1, previews.get(0).size());
            assertTrue(previews.get(0).get(0).isThumbnailReady());
        } finally {
            // Counted down again here, so a failure before the release still frees any blocked
            // handler; a second countDown on the latch does nothing.
            release.countDown();
            http.stop(0);
        }
    }
}
