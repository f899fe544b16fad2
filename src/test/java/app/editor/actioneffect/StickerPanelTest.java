package app.editor.actioneffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.editor.EditorActivity;
import com.en.creative.video.editing.page.sticker.StickerDownloadActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

import app.download.LocalServerProcess;
import app.image.ThreadUtils;
import app.timeline.ImageClip;
import app.timeline.Project;
import app.timeline.TimelineUnit;

/**
 * Stickers: the sticker tool lists the bundled stickers after the download item; adding
 * the first one and applying leaves it on the title track of the saved project as a sticker image
 * whose file is there. Stickers downloaded on the cloud sticker page join the list on its result,
 * first, and one added is saved the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class StickerPanelTest {

    @Rule
    public final EditorProjects projects = new EditorProjects();

    /** At a phone's size the tapped sticker shows its add button, which adds it. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void addedStickerIsSavedOnTheTitleTrack() throws Exception {
        EditorActivity editor = projects.open(null);
        projects.click(R.id.mainPanelStickerButton);

        // The bundled stickers are unpacked on a background thread and join the list one by one.
        RecyclerView list = editor.findViewById(R.id.libraryPanelList);
        long deadline = System.currentTimeMillis() + 10000;
        while (list.findViewHolderForAdapterPosition(1) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            EditorProjects.layOut(list);
        }
        EditorProjects.tap(list.findViewHolderForAdapterPosition(1).itemView);
        EditorProjects.tap(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.library_unit_add));
        applyAndReadSticker(editor);
        awaitUnpacked();
    }

    /**
     * Each sticker that joins the list is told to it as inserted, from the moment the panel sets
     * the list up, so the list counts them all.
     */
    @Test
    public void joiningStickersAreInsertedIntoTheList() throws Exception {
        EditorActivity editor = projects.open(null);
        RecyclerView.Adapter<?>[] adapter = {null};
        int[] told = {0};
        editor.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (f instanceof StickerPanelFragment) {
                    adapter[0] = ((RecyclerView) v.findViewById(R.id.libraryPanelList)).getAdapter();
                    told[0] = adapter[0].getItemCount();
                    adapter[0].registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                        @Override
                        public void onItemRangeInserted(int positionStart, int itemCount) {
                            told[0] += itemCount;
                        }
                    });
                }
            }
        }, true);
        projects.click(R.id.mainPanelStickerButton);
        awaitUnpacked();
        assertTrue(adapter[0].getItemCount() > 1);
        assertEquals(adapter[0].getItemCount(), told[0]);
    }

    @Test
    public void cloudDownloadsJoinTheList() throws Exception {
        try (LocalServerProcess server = LocalServerProcess.start()) {
            server.register();
            EditorActivity editor = projects.open(null);
            projects.click(R.id.mainPanelStickerButton);
            RecyclerView list = editor.findViewById(R.id.libraryPanelList);
            awaitUnpacked();
            int before = list.getAdapter().getItemCount();
            list.measure(0, 0);
            list.layout(0, 0, 1080, 300);
            list.findViewHolderForAdapterPosition(0).itemView.performClick();

            // The cloud sticker page: each of the server's two stickers is tapped twice to download.
            Intent opened = shadowOf(editor).getNextStartedActivityForResult().intent;
            StickerDownloadActivity page = Robolectric.buildActivity(StickerDownloadActivity.class, opened).setup().get();
            LocalServerProcess.await(() -> page.adapter != null);
            page.recyclerView.measure(0, 0);
            page.recyclerView.layout(0, 0, 1080, 1920);
            for (int i = 0; i < 2; i++) {
                String last = page.lastDownloadGuid;
                page.recyclerView.findViewHolderForAdapterPosition(i).itemView.performClick();
                page.recyclerView.findViewHolderForAdapterPosition(i).itemView.performClick();
                LocalServerProcess.await(() -> page.lastDownloadGuid != last);
            }
            EditorProjects.awaitNetworkQueue();
            page.onBackPressed();
            shadowOf(editor).receiveResult(opened, Activity.RESULT_OK, shadowOf(page).getResultIntent());

            list = editor.findViewById(R.id.libraryPanelList);
            awaitUnpacked();
            assertEquals(before + 2, list.getAdapter().getItemCount());
            list.measure(0, 0);
            list.layout(0, 0, 1080, 300);
            list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.library_unit_add).performClick();
            assertTrue(applyAndReadSticker(editor).getTitle().contains(File.separator + "pip-00"));
        }
    }

    /** Applies the panel and reads the title track's first clip, a sticker image whose file is there. */
    private ImageClip applyAndReadSticker(EditorActivity editor) throws Exception {
        shadowOf(editor).clickMenuItem(R.id.editorMenuApply);
        EditorProjects.drain();

        Project saved = projects.savedProject();
        TimelineUnit sticker = saved.getClip(1, 0);
        assertEquals(5000000L, sticker.getEndUs() - sticker.getBeginUs());
        ImageClip image = (ImageClip) sticker.getClip();
        assertTrue(image.isSticker());
        assertTrue(new File(image.getTitle()).isFile());
        return image;
    }

    /**
     * Lets the list finish unpacking its stickers in the background, so none of it runs on into
     * what follows.
     */
    private static void awaitUnpacked() throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        } while (((ThreadPoolExecutor) ThreadUtils.cachedExecutor).getActiveCount() > 0
                && System.currentTimeMillis() < deadline);
        ShadowLooper.idleMainLooper();
    }
}
