/*
 * Lists downloadable stickers in a grid, refetches the whole list whenever the sort order changes,
 * and previews a chosen sticker full screen. fetchStickers clears the shared map and list and
 * raises a generation counter. fetchStickersPage then requests pages one after another, merging
 * items into stickersById, until an empty page ends the chain and updateAdapter rebuilds the grid.
 * A preview builds a one-clip Project in track, which getMovieEdit returns to the host interface's
 * caller. Downloads are recorded for the web store, and the last downloaded guid goes back to the
 * caller on back.
 */
package com.en.creative.video.editing.page.sticker;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentTransaction;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.preview.PreviewFragment;

import app.core.CmsItem;
import app.dialog.WaitingDialog;
import app.cache.StickerTitleUnit;
import app.timeline.ParticleElement;
import app.timeline.ImageClip;
import app.timeline.TimelineUnit;
import app.timeline.Project;
import app.timeline.Clip;
import app.download.ApiManager;
import app.cms.client.ListPageTask;
import app.cms.client.ItemListResponse;
import app.cms.client.TaskResult;
import d.c.a.y.stickerdownload.CloudStickerAdapter;
import d.c.a.y.stickerdownload.SortPopup;
import app.ui.base.BaseActivity;
import app.movie.controller.AspectRatio;
import app.sticker.StickerTemplate;
import app.store.web.WebStoreHelper;
import app.subscription.model.StoreApiModels.StoreItem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StickerDownloadActivity extends BaseActivity implements PreviewFragment.MovieEditHost
{
    public RecyclerView recyclerView;
    public Project track;
    public View previewFrame;

    /**
     * Keyed by guid in first-insertion order, so the grid keeps server order across pages. This
     * map and stickerIds are only changed while holding this map's lock.
     */
    public Map<String, StickerTitleUnit> stickersById = new LinkedHashMap<>();
    /**
     * Holds the same guids as the map's keys and serves as the membership test when a page is
     * merged.
     */
    public ArrayList<String> stickerIds = new ArrayList<>();
    /**
     * Guid of the most recent download, null until one happens; onBackPressed returns it to the
     * caller.
     */
    public String lastDownloadGuid;

    public boolean portrait = false;
    /**
     * Current sort key; showSortMenu replaces it after starting a refetch with the new key.
     */
    public String sortOrder = "NEW";
    /** Raised by each fetchStickers call; pages from an earlier call are dropped. */
    private volatile int fetchGeneration;
    public CloudStickerAdapter adapter;
    /**
     * Callbacks from the grid: preview a sticker, report orientation, and record a completed
     * download.
     */
    public CloudStickerAdapter.StickerActionListener adapterListener = new CloudStickerAdapter.StickerActionListener()
    {
        @Override
        public void onPreviewRequested(String guid)
        {
            StickerTitleUnit sticker = stickersById.get(guid);

            // A guid not in the current map is ignored.
            if (sticker == null) return;

            // Start 0 and a negative duration make buildStickerClip use the sticker's own
            // getTimeout() as the clip length.
            TimelineUnit timelineUnit = buildStickerClip(sticker, 0, -1);
            Project mediaEdit = new Project();

            // The preview canvas follows the orientation this activity was opened with.
            mediaEdit.setSize(portrait ? AspectRatio.NINE_SIXTEEN : AspectRatio.SIXTEEN_NINE);
            mediaEdit.addClip(3, 0, timelineUnit);

            // getMovieEdit returns this project, replacing any earlier preview's.
            track = mediaEdit;

            showPreviewFragment();
        }

        @Override
        public boolean isPortrait()
        {
            return portrait;
        }

        @Override
        public void onStickerDownloaded(StickerTitleUnit sticker)
        {
            // Fills in the sticker's template values from its downloaded folder before the item is
            // recorded.
            loadStickerMetadata(sticker);
            // Recorded as the web store records a downloaded item, so the sticker panel lists it.
            StoreItem item = new StoreItem();
            item.tid = String.valueOf(sticker.getDurationMs());
            item.guid = sticker.getGuid();
            item.type = "Stickers";
            item.name = sticker.getGuid();
            WebStoreHelper.saveItem(item, new File(sticker.getStickerFolderPath()));

            lastDownloadGuid = sticker.getGuid();
        }
    };

    /**
     * True while a preview fragment is attached; showPreviewFragment checks it so a second one is
     * not added, and onClose clears it.
     */
    public boolean previewShown = false;

    /**
     * Converts getScreenWidth() from px to dp and allows one column per 100 dp, truncated. For
     * example, 411 dp gives 4 columns.
     */
    public static int columnCount()
    {
        int appSetting = BaseActivity.getScreenWidth();
        double screenWidthDp = App.getContextSource().pxToDp(appSetting);

        return (int)(screenWidthDp / 100);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sitcker_download);

        // Orientation chosen by the caller; it picks the list type requested from the server and
        // the preview's aspect ratio.
        portrait = getIntent().getBooleanExtra("StickerDownloadActivity.Is_Portrait", false);
        previewFrame = findViewById(R.id.stickerDownloadPreviewFrame);

        // Grid and toolbar are set up before the first fetch, whose results arrive later and only
        // attach an adapter.
        initRecyclerView();
        setupToolbar();
        fetchStickers(sortOrder);
    }

    @Override
    public void onBackPressed()
    {
        // With a preview open, back closes only the preview. Otherwise the activity finishes with
        // RESULT_OK and the last downloaded guid, which is null if nothing was downloaded.
        if (previewFrame != null && previewFrame.getVisibility() == View.VISIBLE)
        {
            onClose();
        }
        else
        {
            Intent intent = new Intent();
            intent.putExtra("StickerDownloadActivity.Last_Download_GUID", lastDownloadGuid);
            setResult(RESULT_OK, intent);
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sticker_download_toolbar, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Only the sort item is handled; other items return false so default handling applies.
        if (id == R.id.stickerDownloadMenuSort)
        {
            showSortMenu();
            return true;
        }

        return false;
    }

    @Override
    public Project getMovieEdit()
    {
        return track;
    }

    @Override
    public void onClose()
    {
        // The fragment may already be gone, so removal is skipped when none is found, but the
        // frame is still hidden.
        PreviewFragment previewFragment = (PreviewFragment) getFragment(R.id.stickerDownloadPreviewFrame);

        if (previewFragment != null)
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.remove(previewFragment);
            transaction.commit();
        }

        previewFrame.setVisibility(View.GONE);
        // Cleared so the next preview request can attach a fragment again.
        previewShown = false;
    }

    //========== 內部方法 ==========

    public final void fetchStickers(final String order)
    {
        // Dismissed by whichever listener callback ends this fetch's page chain.
        final WaitingDialog waitingDialog = new WaitingDialog.Builder(this)
                .setDelay(500)
                .setCancelable(true)
                .show2();

        final int generation;
        // Raising the generation and clearing both collections under the same lock means a page
        // from the previous sort either merges before the clear or sees the new generation and is
        // dropped.
        synchronized (stickersById)
        {
            generation = ++fetchGeneration;
            if (stickersById.size() > 0) stickersById.clear();
            if (stickerIds.size() > 0) stickerIds.clear();
        }

        // Paging starts at index 1, and each page's callback requests the next one.
        fetchStickersPage(1, order, new StickerListener()
        {
            @Override
            public void onNoStickers()
            {
                App.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        waitingDialog.dismiss();

                        // Only the newest fetch rebuilds the grid; a chain dropped as stale just
                        // dismisses its own dialog.
                        if (generation == fetchGeneration) updateAdapter();
                    }
                });
            }

            @Override
            public void onFailure(final TaskResult taskResult)
            {
                App.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        waitingDialog.dismiss();

                        // The grid is not rebuilt on failure; the toast tells a missing network
                        // apart from a server failure.
                        if (!App.isNetworkAvailable()) App.showShortToastRes(R.string.network_not_available);
                        else App.showShortToastRes(R.string.network_connect_to_server_fail);
                    }
                });
            }
        });
    }

    public final void fetchStickersPage(final int startIndex, final String sortBy, final StickerListener listener)
    {
        ApiManager apiManager = ApiManager.getInstance();
        // Captured when the page is requested and compared, under the lock, when its result
        // arrives.
        final int generation = fetchGeneration;
        // The requested list type depends only on the orientation.
        String type = portrait ? "pip_9_16" : "pip";

        apiManager.enqueueTask(new ListPageTask(apiManager, startIndex, sortBy, type, new ListPageTask.ListPageCallback()
        {
            @Override
            public void onResult(ItemListResponse result)
            {
                ArrayList<CmsItem> listItems = result.getItems();

                // A null or empty item list means the previous page was the last one.
                if (listItems != null && listItems.size() > 0)
                {
                    ArrayList<StickerTitleUnit> stickers = new ArrayList<>();

                    StickerTitleUnit sticker;

                    synchronized (stickersById)
                    {
                    // A page from an earlier sort is dropped, which ends that chain.
                    if (generation != fetchGeneration)
                    {
                        listener.onNoStickers();
                        return;
                    }

                    for (CmsItem cmsItem : listItems)
                    {
                        // A guid already seen in this fetch reuses its existing entry, so an item
                        // repeated across pages is not added twice.
                        if (stickerIds.contains(cmsItem.guid))
                        {
                            sticker = stickersById.get(cmsItem.guid);
                        }
                        else
                        {
                            sticker = new StickerTitleUnit(cmsItem);
                            sticker.setVisible(portrait);

                            stickerIds.add(cmsItem.guid);
                            stickersById.put(cmsItem.guid, sticker);
                        }

                        stickers.add(sticker);

                        // Downloaded stickers get their template values filled in now;
                        // loadStickerMetadata skips the others.
                        loadStickerMetadata(sticker);
                    }
                    }

                    // The next page starts right after the items received. For example, a first
                    // page of 20 items at index 1 leads to a request at 21.
                    fetchStickersPage(startIndex + listItems.size(), sortBy, listener);
                }
                else
                {
                    listener.onNoStickers();
                }
            }

            @Override
            public void onError(TaskResult taskResult)
            {
                // An error on any page ends the chain and goes to onFailure; pages already merged
                // stay in the map.
                listener.onFailure(taskResult);
            }

            @Override
            public void onCancel(Void unused)
            {
            }
        }));
    }

    public final void initRecyclerView()
    {
        recyclerView = findViewById(R.id.downloadStickerRecyclerView);

        // The column count is fixed from the screen width when the activity is created.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), columnCount());

        recyclerView.setLayoutManager(gridLayoutManager);
    }

    public final void updateAdapter()
    {
        // A new adapter over a snapshot of the map's values, in insertion order, replaces the
        // previous adapter instead of updating it.
        ArrayList<StickerTitleUnit> stickers = new ArrayList<>(stickersById.values());

        adapter = new CloudStickerAdapter(stickers, adapterListener);

        recyclerView.setAdapter(adapter);
    }

    public final void setupToolbar()
    {
        setupToolbar(R.string.panel_main_btn_sticker);
    }

    public final void showPreviewFragment()
    {
        // Requests made while a preview is already shown do nothing here.
        if (previewShown) return;

        previewShown = true;

        PreviewFragment previewFragment = new PreviewFragment();
        Bundle bundle = new Bundle();

        bundle.putBoolean("Full_Screen_Player", true);

        previewFragment.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.stickerDownloadPreviewFrame, previewFragment);
        transaction.commit();

        // onBackPressed checks this frame's visibility to send back presses to onClose.
        previewFrame.setVisibility(View.VISIBLE);
    }

    public final void showSortMenu()
    {
        new SortPopup(getLayoutInflater(), sortOrder, new SortPopup.SortListener()
        {
            @Override
            public void onSortChanged(String sortBy)
            {
                // Choosing the current order does nothing. A new order starts a fetch that
                // discards the old list, and sortOrder is then updated so the popup next opens
                // with the new choice.
                if (!sortOrder.equals(sortBy))
                {
                    fetchStickers(sortBy);

                    sortOrder = sortBy;
                }
            }
        }).show(findViewById(R.id.stickerDownloadMenuSort));
    }

    public final void loadStickerMetadata(StickerTitleUnit sticker)
    {
        // Only downloaded stickers have a template folder to read; the others keep the values they
        // already had.
        if (!sticker.isDownloaded()) return;

        // The fields set here are what createMediaSource and buildStickerClip read back, for
        // example getText() as the image file name and getWidth() as the clip kind, so changing a
        // pairing changes those clips.
        StickerTemplate info = new StickerTemplate(new File(sticker.getStickerFolderPath()));

        sticker.setWidth(info.getPipType());
        sticker.setText(info.getFileName());
        sticker.setScaleX(info.getCenterX());
        sticker.setScaleY(info.getCenterY());
        sticker.setLayer(info.getAspectRatioX());
        sticker.setRotation(info.getAspectRatioY());
        sticker.setPositionX(info.getWidth());
        sticker.setPositionY(info.getHeight());
        sticker.setKeyframes(info.getAnimationImages());
        sticker.setStartTime(info.getAnimationDuration());
    }

    public final ImageClip createMediaSource(StickerTitleUnit sticker)
    {
        // The path joins the sticker folder with the file name stored by loadStickerMetadata, so
        // that method must have run on a downloaded sticker first.
        String path = sticker.getStickerFolderPath() + File.separator + sticker.getText();
        StickerTemplate info = new StickerTemplate(new File(sticker.getStickerFolderPath()));
        float posX = sticker.getPositionX();
        float posY = sticker.getPositionY();
        ImageClip imageClip = new ImageClip(path, sticker.getMimeType(), sticker.getLayer(),
                sticker.getRotation(), sticker.getColorIndex(),sticker.getScaleX(),sticker.getScaleY(),posX,posY);

        imageClip.setOriginalDurationUs(-1);
        // Starts with the template's animation duration; a sticker with keyframes then gets its
        // getStartTime() value, which loadStickerMetadata copied from that same template getter.
        imageClip.setAnimationDurationMs(info.getAnimationDuration());
        // A sticker clip always carries its image list, empty for a still sticker, as the
        // timeline's animation step reads it.
        imageClip.setAnimationImages(sticker.getKeyframes());

        if (sticker.getKeyframeCount() > 0)
        {
            imageClip.setAnimationDurationMs(sticker.getStartTime());
        }

        return imageClip;
    }

    public final TimelineUnit buildStickerClip(StickerTitleUnit sticker, long startTime, long duration)
    {
        Clip clip;

        // 4 is compared with the width field, which loadStickerMetadata set from the template's
        // getPipType(). It selects a ParticleElement built from the template XML and asset file
        // instead of an image clip.
        if (sticker.getWidth() == 4)
        {
            String templatePath = sticker.getTemplateXmlPath();
            String assetPath = sticker.getStickerFolderPath() + File.separator + sticker.getText();

            clip = new ParticleElement(templatePath, assetPath);
        }
        else
        {
            clip = createMediaSource(sticker);
        }

        // A negative duration means the sticker's getTimeout() is used. For example, start
        // 2,000,000 and duration 3,000,000 give in 0, out 3,000,000 and a unit spanning 2,000,000
        // to 5,000,000.
        long timeout = duration < 0 ? sticker.getTimeout() : duration;

        clip.setInTimeUs(0);
        clip.setOutTimeUs(timeout);

        TimelineUnit timelineUnit = new TimelineUnit();

        timelineUnit.setClip(clip);
        timelineUnit.setBeginUs(startTime);
        timelineUnit.setEndUs(startTime + timeout);

        return timelineUnit;
    }

    //========== 內部介面/類別 ==========

    public interface StickerListener
    {
        /**
         * Called once a page chain ends, either on an empty page or on a page dropped as stale.
         */
        void onNoStickers();

        /**
         * Called when a page request fails; no later pages are requested after that.
         */
        void onFailure(TaskResult result);
    }
}
