/*
 * The test starts a local server, registers it, and runs sticker CMS tasks through ApiManager's
 * queue, waiting on their callbacks. page() enqueues a ListPageTask for page 1 of stickers in the
 * given order. It keeps the response in an AtomicReference and blocks with
 * LocalServerProcess.await until the response is set. The test compares item names so that both
 * the content and the order are checked.
 */
package app.cms.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.core.CmsItem;
import app.download.ApiManager;
import app.download.LocalServerProcess;

/**
 * Cloud stickers: a list page comes back from the CMS in the order asked (newest or most
 * downloaded first), and the sticker a guid names can be fetched again.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStickerListTest {

    /**
     * Names are collected in response order, so a list equality check also checks the ordering.
     */
    private static List<String> names(ItemListResponse response) {
        List<String> names = new ArrayList<>();
        for (CmsItem item : response.getItems()) {
            names.add(item.name);
        }
        return names;
    }

    private static ItemListResponse page(String order) throws InterruptedException {
        // An AtomicReference carries the callback's result safely to the waiting test thread.
        AtomicReference<ItemListResponse> answer = new AtomicReference<>();
        ApiManager api = ApiManager.getInstance();
        api.enqueueTask(new ListPageTask(api, 1, order, "Sticker", new ListPageTask.ListPageCallback() {
            @Override
            public void onResult(ItemListResponse response) {
                answer.set(response);
            }

            @Override
            public void onError(TaskResult error) {
                // An error becomes an AssertionError carrying the error's text.
                throw new AssertionError(String.valueOf(error));
            }
        }));
        LocalServerProcess.await(() -> answer.get() != null);
        return answer.get();
    }

    @Test
    public void listPagesFollowTheOrderAsked() throws Exception {
        // The try-with-resources block closes the server even when an assertion fails.
        try (LocalServerProcess server = LocalServerProcess.start()) {
            server.register();
            assertEquals(List.of("Spark", "Crown", "Balloon", "Arrow", "Star", "Heart"), names(page("NEW")));
            // In the data served, the TOP order is exactly the NEW order reversed.
            assertEquals(List.of("Heart", "Star", "Arrow", "Balloon", "Crown", "Spark"), names(page("TOP")));

            AtomicReference<ItemListResponse> byGuid = new AtomicReference<>();
            // The guid "stk-005" must yield a single item, named Crown.
            ApiManager.getInstance().enqueueTask(new GuidContentTask("stk-005",
                    new GuidContentTask.GuidContentCallback() {
                        @Override
                        public void onResult(ItemListResponse response) {
                            byGuid.set(response);
                        }

                        @Override
                        public void onError(TaskResult error) {
                            throw new AssertionError(String.valueOf(error));
                        }
                    }));
            LocalServerProcess.await(() -> byGuid.get() != null);
            assertEquals(List.of("Crown"), names(byGuid.get()));
        }
    }
}
