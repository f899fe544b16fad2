/*
 * Checks the motion-graphic title task against the shared local server. The test registers with
 * the server and queues one GetCmsMotionGraphicTitleTask through the shared ApiManager. It
 * captures the map that the task's success callback hands back, and runs the main looper until
 * that capture is set. It then compares the map's key order and each group's title names with what
 * the server serves, and any error callback fails the test at once.
 */
package app.cms.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.cache.MotionGraphicTitleUnit;
import app.download.ApiManager;
import app.download.LocalServerProcess;

/**
 * Motion-graphics titles from the CMS: the titles come grouped under their categories in
 * the categories' order, and a title whose thumbnail cannot be fetched is left out.
 */
@RunWith(RobolectricTestRunner.class)
public class MotionGraphicTitleListTest {

    /**
     * Reduces titles to their names, keeping the list order, so a group's contents and ordering
     * compare as one list.
     */
    private static List<String> names(List<MotionGraphicTitleUnit> titles) {
        List<String> names = new ArrayList<>();
        for (MotionGraphicTitleUnit title : titles) {
            names.add(title.name);
        }
        return names;
    }

    @Test
    public void titlesComeGroupedByCategory() throws Exception {
        try (LocalServerProcess server = LocalServerProcess.start()) {
            server.register();
            // The callback runs on the main looper while await idles it. The reference carries the
            // result out of the anonymous class, and null means no answer yet.
            AtomicReference<Map<String, List<MotionGraphicTitleUnit>>> answer = new AtomicReference<>();
            ApiManager.getInstance().enqueueTask(new GetCmsMotionGraphicTitleTask(false,
                    new GetCmsMotionGraphicTitleTask.CmsTaskCallback() {
                        @Override
                        public void onSuccess(Map<String, ? extends List<MotionGraphicTitleUnit>> titles,
                                              List<CategoryListResponse.CategoryEntry> categories,
                                              boolean isCacheValid, boolean isLastPage) {
                            // The copy is a LinkedHashMap, so it iterates in the order the task's
                            // map gave, which the category-order check below relies on.
                            answer.set(new java.util.LinkedHashMap<>(titles));
                        }

                        @Override
                        public void onError(TaskResult error) {
                            throw new AssertionError(String.valueOf(error));
                        }
                    }));
            // Idles the main looper until onSuccess has stored the map, and fails after thirty
            // seconds.
            LocalServerProcess.await(() -> answer.get() != null);

            // The key order stands for category order: Party comes before Travel.
            assertEquals(List.of("Party", "Travel"), new ArrayList<>(answer.get().keySet()));
            // Lanterns has no thumbnail on the server.
            assertEquals(List.of("Confetti"), names(answer.get().get("Party")));
            assertEquals(List.of("Road trip", "Beach day"), names(answer.get().get("Travel")));
        }
    }
}
