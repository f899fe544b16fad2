/*
 * TextStore keeps answers in one folder under the app's cache dir, and Answer records the
 * callback. LocalServerProcess.await polls Answer.done until onSuccess or onError has fired. The
 * second request uses a new HttpRequester and a new TextStore. It still finds the first answer
 * because every TextStore points at the same folder.
 */
package app.network.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import app.cms.client.TaskResult;
import app.download.ApiManager;
import app.download.LocalServerProcess;

/**
 * The cached request that the CMS lists rest on: the first answer is stored with its ETag; asking
 * again sends If-None-Match, the server answers 304 and the stored copy is handed back. A path the
 * server does not know ends in onError.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {

    /** Keeps answers as text in a folder of the test's own. */
    private static final class TextStore implements CacheStore<String> {
        /**
         * Every instance resolves to the same folder, which is how the second request's store sees
         * what the first request wrote.
         */
        private final File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "requester-test");

        @Override
        public boolean canWrite() {
            return true;
        }

        @Override
        public String read(File file, boolean fromETag) {
            try {
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public File getFile() {
            // The folder is created on every call, so it exists before the requester writes into
            // it.
            dir.mkdirs();
            return dir;
        }
    }

    private static final class Answer<T> implements ResponseCallback<T> {
        final AtomicReference<T> result = new AtomicReference<>();
        final AtomicReference<TaskResult> error = new AtomicReference<>();
        /**
         * The field stays null until onSuccess runs, so done() can tell "no answer yet" apart from
         * an answer that was not cached. volatile makes the callback's write visible to the
         * polling thread.
         */
        volatile Boolean fromCache;

        @Override
        public void onError(TaskResult r) {
            error.set(r);
        }

        @Override
        public void onSuccess(T r, boolean cached) {
            result.set(r);
            fromCache = cached;
        }

        boolean done() {
            return fromCache != null || error.get() != null;
        }
    }

    @Test
    public void secondRequestIsServedFromTheCacheAfter304() throws Exception {
        try (LocalServerProcess server = LocalServerProcess.start()) {
            String url = server.base + "/service/V2/effect/getTree";
            Answer<String> first = new Answer<>();
            new HttpRequester<>(new TextStore()).request(url, HttpMethod.GET, ResponseType.STR, false, null, first);
            LocalServerProcess.await(first::done);
            // The first request has nothing stored yet, so it is answered from the network and
            // reports cached as false.
            assertFalse(first.fromCache);
            assertTrue(first.result.get().contains("\"effectTree\""));

            Answer<String> second = new Answer<>();
            new HttpRequester<>(new TextStore()).request(url, HttpMethod.GET, ResponseType.STR, false, null, second);
            LocalServerProcess.await(second::done);
            assertTrue("304 answered from the cache", second.fromCache);
            // The copy handed back after the 304 equals the body stored from the first answer.
            assertEquals(first.result.get(), second.result.get());
        }
    }

    @Test
    public void unknownPathEndsInError() throws Exception {
        try (LocalServerProcess server = LocalServerProcess.start()) {
            Answer<String> answer = new Answer<>();
            new HttpRequester<>(new TextStore()).request(server.base + "/service/V2/noSuchThing", HttpMethod.GET,
                    ResponseType.STR, false, null, answer);
            LocalServerProcess.await(answer::done);
            assertNotNull(answer.error.get());
            // A path the server does not know ends with status ERROR and no success callback.
            assertEquals(ApiManager.ResultCode.ERROR, answer.error.get().status);
        }
    }
}
