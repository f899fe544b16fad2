/*
 * Each network test starts a LocalServerProcess, which try-with-resources closes at the end. The
 * first test registers, then fetches the pack tree, pack 102's details and that pack's archive
 * into the cache dir, and checks two entries in the zip. The second test points a DownloadTask at
 * a path the server does not serve and expects exactly one onError. The third test cancels an
 * EffectTreeRequest and runs it without any server.
 */
package app.network.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

import app.cms.client.TaskResult;
import app.download.LocalServerProcess;
import app.download.LongPair;
import app.download2.DownloadTask;
import app.network.response.ApiResponse;

/**
 * The colour-preset packs over the network: after registration the pack tree is read,
 * then one pack's details, then its archive is downloaded. A request cancelled before it runs
 * reports onComplete alone (the page then closes).
 */
@RunWith(RobolectricTestRunner.class)
public class ColorPresetPackRequestTest {

    /**
     * Records what a request's callback receives. The assertions read these fields as soon as
     * run() returns, with no waiting.
     */
    private static final class Collect<T> implements ApiResponse.Callback<T> {
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicReference<Exception> error = new AtomicReference<>();
        boolean completed;

        @Override
        public void onSuccess(T t) {
            result.set(t);
        }

        @Override
        public void onError(Exception e) {
            error.set(e);
        }

        @Override
        public void onComplete() {
            completed = true;
        }
    }

    @Test
    public void packTreeDetailsAndArchive() throws Exception {
        try (LocalServerProcess server = LocalServerProcess.start()) {
            server.register();

            Collect<EffectTreeResponse> tree = new Collect<>();
            new EffectTreeRequest().setCallback(tree).run();
            assertNull(tree.error.get());
            // Pack ids are collected in tree order, so the assertion checks both the ids and their
            // order.
            EffectTree.Pack[] packs = tree.result.get().getEffectTree().packs;
            List<Long> ids = new ArrayList<>();
            for (EffectTree.Pack p : packs) {
                ids.add(p.id);
            }
            assertEquals(List.of(101L, 102L), ids);

            Collect<TemplatesResponse> details = new Collect<>();
            // Asks for pack 102, the second pack in the tree.
            new TidsRequest().setTids(102).setCallback(details).run();
            Template pack = details.result.get().getTemplates();
            assertEquals("Cool tones", pack.title);
            assertEquals(2, pack.assets.length);

            File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pack102.zip");
            List<File> done = new ArrayList<>();
            // The archive URL comes from the pack's category field. Only onComplete records
            // anything, so done equals [zip] only if onComplete ran once with the destination
            // passed in here.
            new DownloadTask(URI.create(pack.category), zip, new DownloadTask.DownloadListener() {
                public void onStart() {
                }

                public void onError(Exception e) {
                }

                public void cancel() {
                }

                public void onProgress(long downloaded, long total) {
                }

                public void onComplete(File destination) {
                    done.add(destination);
                }

                public void onFinish() {
                }
            }).run();
            assertEquals(List.of(zip), done);
            // Opening the download as a ZipFile shows that it is a readable archive, and the two
            // cube entries show that it is this pack's archive.
            try (ZipFile z = new ZipFile(zip)) {
                assertNotNull(z.getEntry("ocean.cube"));
                assertNotNull(z.getEntry("frost.cube"));
            }
        }
    }

    @Test
    public void missingArchiveIsReportedAsAnError() throws Exception {
        try (LocalServerProcess server = LocalServerProcess.start()) {
            File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.zip");
            List<TaskResult> errors = new ArrayList<>();
            // This variant of DownloadTask reports failures as a TaskResult through
            // DownloadCallback.
            new DownloadTask(URI.create(server.base + "/no/such/pack.zip"), zip, new DownloadTask.DownloadCallback() {
                public void onResult(File result) {
                }

                public void onError(TaskResult error) {
                    errors.add(error);
                }

                public void onCancel(Void cancel) {
                }

                public void onProgress(LongPair progress) {
                }
            }).run();
            assertEquals(1, errors.size());
        }
    }

    @Test
    public void cancelledRequestOnlyCompletes() {
        Collect<EffectTreeResponse> tree = new Collect<>();
        EffectTreeRequest request = (EffectTreeRequest) new EffectTreeRequest().setCallback(tree);
        request.cancel();
        request.run();
        // completed is set while result and error both stay null, so of the three callbacks only
        // onComplete fired.
        assertTrue(tree.completed);
        assertNull(tree.result.get());
        assertNull(tree.error.get());
    }
}
