package com.en.creative.video.editing.page.sticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.cache.StickerTitleUnit;
import app.core.CmsItem;
import app.cms.client.NetworkTask;
import app.cms.client.TaskResult;
import app.download.ApiManager;
import app.download.LocalServerProcess;
import app.timeline.ImageClip;
import d.c.a.y.stickerdownload.CloudStickerAdapter;
import d.c.a.y.stickerdownload.CloudStickerViewHolder;
import d.c.a.y.stickerdownload.DownloadCallback;

/**
 * Cloud stickers: the download page lists the CMS's picture-in-picture stickers, newest
 * first, across the pages the server hands out; a sticker tapped twice downloads, a third tap
 * places it in the preview project as a sticker image whose file is there, and back hands its
 * guid to the screen that opened the page. An archive that does not unpack leaves the sticker to
 * download again.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerDownloadActivityTest {

    @Test
    public void pageListsDownloadsAndPlacesTheServersStickers() throws Exception {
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

            // The first tap selects the sticker, the second downloads it, the third previews it.
            activity.recyclerView.measure(0, 0);
            activity.recyclerView.layout(0, 0, 1080, 1920);
            activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
            activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
            LocalServerProcess.await(() -> activity.lastDownloadGuid != null);
            // The download's queue goes on to report it (ItemIdsTask): let that finish too, so the
            // queue is idle for the tests after this one.
            AtomicBoolean reported = new AtomicBoolean();
            ApiManager.getAltInstance().enqueueTask(new NetworkTask() {
                @Override
                public void run() {
                    reported.set(true);
                }

                @Override
                public void handleError(TaskResult result) {
                    reported.set(true);
                }
            });
            LocalServerProcess.await(reported::get);
            activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();

            ImageClip sticker = (ImageClip) activity.getMovieEdit().getClip(3, 0).getClip();
            assertTrue(sticker.isSticker());
            assertTrue(new File(sticker.getTitle()).isFile());

            activity.onClose();
            activity.onBackPressed();
            assertEquals("pip-002", shadowOf(activity).getResultIntent()
                    .getStringExtra("StickerDownloadActivity.Last_Download_GUID"));
        }
    }

    @Test
    public void rowReusedForAnotherStickerNoLongerShowsTheDownload() {
        List<StickerTitleUnit> units = new ArrayList<>();
        for (String guid : List.of("pip-101", "pip-102")) {
            CmsItem item = new CmsItem();
            item.guid = guid;
            item.name = guid;
            units.add(new StickerTitleUnit(item));
        }
        CloudStickerAdapter adapter = new CloudStickerAdapter(units, null);
        CloudStickerViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(row, 0);
        units.get(0).getEffect().showProgress(40);

        // The user scrolls on during the download and the row comes back for the other sticker.
        adapter.onBindViewHolder(row, 1);
        assertNull(units.get(0).getEffect());
        assertEquals(View.INVISIBLE, row.progressBar.getVisibility());
    }

    @Test
    public void archiveCutShortLeavesTheStickerToDownloadAgain() throws Exception {
        CmsItem item = new CmsItem();
        item.guid = "pip-103";
        item.name = "pip-103";
        StickerTitleUnit unit = new StickerTitleUnit(item);
        // The download ended inside the archive's one file.
        byte[] content = new byte[8192];
        new Random(1).nextBytes(content);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("TitleTemplate.xml"));
            out.write(content);
        }
        File archive = new File(unit.getStickerFolderPath() + ".dzp");
        Files.write(archive.toPath(), Arrays.copyOf(zip.toByteArray(), 4096));

        CloudStickerAdapter adapter = new CloudStickerAdapter(new ArrayList<>(List.of(unit)), null);
        new DownloadCallback(adapter, unit, archive, false, ApiManager.getAltInstance()).onResult(archive);
        assertFalse(unit.isDownloaded());
        assertFalse(archive.exists());
    }
}
