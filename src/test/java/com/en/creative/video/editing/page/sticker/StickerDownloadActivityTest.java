package com.en.creative.video.editing.page.sticker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.cache.StickerTitleUnit;
import app.download.LocalServerProcess;

/**
 * Job 47, cloud stickers: the download page lists the CMS's picture-in-picture stickers, newest
 * first, across the pages the server hands out.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerDownloadActivityTest {

    @Test
    public void pageListsTheServersStickersNewestFirst() throws Exception {
        try (LocalServerProcess server = LocalServerProcess.start()) {
            server.register();
            StickerDownloadActivity activity = Robolectric.buildActivity(StickerDownloadActivity.class).setup().get();
            LocalServerProcess.await(() -> activity.adapter != null);

            List<String> guids = new ArrayList<>();
            for (StickerTitleUnit unit : activity.adapter.stickers) {
                guids.add(unit.getGuid());
            }
            assertEquals(List.of("pip-002", "pip-001"), guids);
            assertEquals(2, activity.recyclerView.getAdapter().getItemCount());
        }
    }
}
