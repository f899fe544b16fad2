/*
 * Fills a horizontal strip with fill options and applies the one the user taps. The options are
 * two effect rows (none and blur), gradient and solid colour fills, bundled patterns, and patterns
 * listed by a server. Every row is a BaseUnit. Its getSize picks the view type and layout, and its
 * listener runs on tap. A tap goes from EffectViewHolder.onItemClicked to the ItemSelectListener
 * made in onCreateViewHolder, which moves selectedPosition, repaints both rows, centres the row
 * and reports to FillChangeListener. A pattern with no local file is downloaded on the executor
 * and tracked in downloadTasks, then unzipped and applied through the weakly held EffectHost.
 * Positions depend on load order: fx, then fills, then patterns. onAttachedToRecyclerView must run
 * before any scrolling, because it sets layoutManager and recyclerProvider.
 */
package app.sticker.library;

import com.bumptech.glide.Glide;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.BaseUnit;
import app.cache.PhotoUnit;
import app.cache.VideoUnit;
import app.cms.client.PatternListTask;
import app.cms.client.TaskResult;
import app.core.PremiumFeatures;
import app.core.PurchaseManager;
import app.download.ApiManager;
import app.download2.DownloadTask;
import app.image.FileUtils;
import app.image.ZipExtractor;
import app.recycler.RecyclerProvider;
import app.res.drawable.DrawableIds;
import app.timeline.EffectBase;
import app.timeline.Project;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectViewHolder> {

    public final String logTag = EffectAdapter.class.getName();

    /**
     * Receives the previous and current positions, the current item's priority and a by-user flag
     * whenever the selection is reported.
     */
    public FillChangeListener changeListener;
    /**
     * Each use calls get() again and skips the host work when it returns null.
     */
    public WeakReference<EffectHost> callbackRef;
    /**
     * The fill that restoreSelectedFill looks for among the colour rows.
     */
    public EffectBase currentFillType;

    public List<BaseUnit> items = new ArrayList<BaseUnit>();
    /**
     * Starts at 0, the "none" effect row when loadFxItems ran first.
     */
    public int selectedPosition = 0;
    public LinearLayoutManager layoutManager;

    /**
     * The primary request runs first; the secondary one is queued only when the primary reports
     * that more patterns exist.
     */
    public PatternListTask primaryLoader, secondaryLoader;
    /**
     * Name of the folder that holds the current pattern file, compared with each VideoUnit's guid.
     */
    public String selectedPatternName;
    /**
     * Copied from the by-user flag of the latest tap; while it is true, the loader callbacks do
     * not report the selection.
     */
    public boolean busy;

    public ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Keyed by the download key (the unit's title); an entry means a download is in progress,
     * which is all isDownloading checks.
     */
    public HashMap<String, DownloadTask> downloadTasks = new HashMap();

    public WeakReference<RecyclerView> recyclerViewRef;
    public RecyclerProvider recyclerProvider;

    public EffectAdapter(EffectHost EffectHost) {
        callbackRef = new WeakReference(EffectHost);
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= items.size() || position < 0) {
            return 1;
        }
        // The item's getSize picks the layout in onCreateViewHolder: 0 uses the fill layout, and 1
        // and 2 use the pattern layout. Positions out of range fall back to 1.
        return items.get(position).getSize();
    }

    /**
     * Asks each running download to cancel, then interrupts the pool; downloadPattern creates a
     * new pool if a download starts later.
     */
    public void shutdownTasks() {
        for (Map.Entry<String, DownloadTask> entry : downloadTasks.entrySet()) {
            entry.getValue().requestCancel();
        }

        executor.shutdownNow();
    }

    public void setFillType(EffectBase effectBase) {
        currentFillType = effectBase;
    }

    public void setSelectedPatternPath(String patternPath) {
        // The path must have a parent directory; for ".../abc/pattern.jpg" this stores "abc",
        // which restoreSelectedPattern compares with item guids.
        selectedPatternName = new File(patternPath).getParentFile().getName();
    }

    /**
     * Only records the index; callers must notify the affected rows themselves.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public interface EffectHost {

        Project getVideoPlayer();

        int getPosition();

        void setPatternPath(String path);

        void setBlurTransition(boolean enabled);

        void refreshPreview();

        void showMessage(int resId);

        void onFillSelected(EffectBase effectBase);
    }

    public interface FillChangeListener {
        void onFillChanged(int previous, int current, int category, boolean byUser);
    }

    public interface ItemSelectListener {
        void onItemSelected(int position, int priority, boolean lastBusyState);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // The cast requires a LinearLayoutManager, which scrollToCenter uses for offset scrolling.
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        recyclerProvider = new RecyclerProvider() {
            @Override
            public RecyclerView getRecyclerView() {
                if (recyclerViewRef == null) {
                    return null;
                }
                return recyclerViewRef.get();
            }
        };
    }

    public void setChangeListener(FillChangeListener fillChangeListener) {
        changeListener = fillChangeListener;
    }

    public final void addItems(List<? extends BaseUnit> newItems) {
        // Appends without notifying; every caller follows with refreshView.
        items.addAll(newItems);
    }

    /**
     * Tapping a colour row hands its transformation to the host.
     */
    public final void attachFillClicks(List<PhotoUnit> photoUnits) {
        for (PhotoUnit unit : photoUnits) {
            unit.setListener(new BaseUnit.Listener() {
                @Override
                public void onFinished() {
                    EffectHost host = callbackRef.get();
                    if (host == null) {
                        return;
                    }
                    host.onFillSelected(unit.getTransformation());
                }
            });
        }
    }

    public final void attachDownloadHandlers(List<VideoUnit> patternVideos) {
        for (VideoUnit patternUnit : patternVideos) {
            patternUnit.setListener(new BaseUnit.Listener() {
                @Override
                public void onFinished() {
                    try {
                        // If the file is already present, or a download for this title is running,
                        // the pattern is applied now. applyPatternItem does nothing while the file
                        // is still missing or empty. Otherwise a download to the unit's download
                        // file starts, keyed by its title.
                        if (!patternUnit.needsDownload() || isDownloading(patternUnit)) {
                            applyPatternItem(patternUnit);
                            return;
                        }
                        File destFile = patternUnit.getDownloadFile();
                        downloadPattern(destFile, patternUnit.getTitle(), patternUnit);
                    } catch (IOException e) {
                        // An IOException here is only logged, and no download starts.
                        Log.e(logTag, "error when getting pattern file..." + e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    /**
     * Counts every row, not just PhotoUnits, so i is the adapter position. The first fill
     * compatible with currentFillType wins. With no match, selectedPosition is left unchanged.
     */
    public final void restoreSelectedFill(List<BaseUnit> items) {
        if (currentFillType == null) {
            return;
        }

        BaseUnit item;
        int i = 0;

        Iterator<BaseUnit> iter = items.iterator();
        while (iter.hasNext()) {
            item = iter.next();
            if (!(item instanceof PhotoUnit)) {
                ++i;
                continue;
            }

            PhotoUnit fillUnit = (PhotoUnit) item;
            EffectBase fillTransform = fillUnit.getTransformation();

            if (fillTransform.isCompatibleWith(currentFillType)) {
                setSelectedPosition(i);
                break;
            }

            ++i;
        }
    }

    /**
     * Works like restoreSelectedFill but matches the pattern guid against selectedPatternName;
     * with no match, the selection stays as it was.
     */
    public final void restoreSelectedPattern(List<BaseUnit> items) {
        if (selectedPatternName == null) {
            return;
        }

        BaseUnit item;
        int i = 0;

        Iterator<BaseUnit> iter = items.iterator();
        while (iter.hasNext()) {
            item = iter.next();

            if (!(item instanceof VideoUnit)) {
                ++i;
                continue;
            }

            VideoUnit patternUnit = (VideoUnit) item;
            if (patternUnit.getGuid().equals(selectedPatternName)) {
                setSelectedPosition(i);
                break;
            }

            ++i;
        }
    }

    public final void refreshView() {
        notifyDataSetChanged();
    }

    public final List<BaseUnit> getItems() {
        return items;
    }

    public final boolean isDownloading(VideoUnit patternUnit) {
        // Looks up by title, which is the key attachDownloadHandlers passes to downloadPattern, so
        // the two agree.
        DownloadTask task = downloadTasks.get(patternUnit.getTitle());
        return task != null;
    }

    /**
     * Adds the "none" and "blur" effect rows, whose taps switch the host's blur transition off or
     * on.
     */
    public void loadFxItems() {
        List<BaseUnit> noneUnitList = new ArrayList();

        BaseUnit unitNone = new BaseUnit(
                App.getStringRes(R.string.InstaFill_FX_None),
                R.drawable.ic_insta_fill_none,
                0,
                0,
                new BaseUnit.Listener() {
                    @Override
                    public void onFinished() {
                        EffectHost effectHost = callbackRef.get();
                        if (effectHost == null) {
                            return;
                        }
                        effectHost.setBlurTransition(false);
                    }
                });

        BaseUnit unitBlur = new BaseUnit(
                App.getStringRes(R.string.BlurTransition),
                R.drawable.ic_insta_fill_blur,
                0,
                1,
                new BaseUnit.Listener() {
                    @Override
                    public void onFinished() {
                        EffectHost effectHost = callbackRef.get();
                        if (effectHost == null) {
                            return;
                        }
                        effectHost.setBlurTransition(true);
                    }
                });

        noneUnitList.add(unitNone);
        noneUnitList.add(unitBlur);
        addItems(noneUnitList);
        refreshView();
    }

    public void loadFillItems() {
        List<PhotoUnit> fillUnits = new ArrayList<PhotoUnit>();

        List<EffectBase> gradientThemes = EffectBase.getGradientThemes();

        for (int i = 0; i < gradientThemes.size(); ++i) {
            // Icon field names use the 1-based index padded to two digits, e.g. i = 0 gives
            // "icon_fit_fill_gradient_color_01". The field is read by reflection from DrawableIds.
            String iconFieldName = String.format("icon_fit_fill_gradient_color_%02d", i + 1);

            try {
                Field iconField = DrawableIds.class.getField(iconFieldName);
                int iconFieldValue = iconField.getInt(null);
                // Any theme whose icon field is missing or unreadable is skipped without a trace,
                // so this list can hold fewer rows than there are themes.
                fillUnits.add(PhotoUnit.create(iconFieldValue, gradientThemes.get(i), null));
            } catch (Exception ignored) {
            }
        }

        List<EffectBase> solidThemes = EffectBase.getSolidThemes();

        for (int i = 0; i < solidThemes.size(); ++i) {
            String iconFieldName = String.format("icon_fit_fill_color_%02d", i + 1);

            try {
                Field iconField = DrawableIds.class.getField(iconFieldName);
                int iconFieldValue = iconField.getInt(null);
                fillUnits.add(PhotoUnit.create(iconFieldValue, solidThemes.get(i), null));
            } catch (Exception ignored) {
            }
        }

        // Listeners are attached before the rows go in, and the selection is restored over the
        // whole list so its index counts the fx rows ahead of the fills.
        attachFillClicks(fillUnits);
        addItems(fillUnits);
        restoreSelectedFill(getItems());
        refreshView();
    }

    public void loadPatternItems() {
        // Fetch built-in static patterns
        {
            // Bundled patterns are copied into place first; tapping one applies it directly, with
            // no download path.
            InstaFillPatterns patterns = new InstaFillPatterns();
            patterns.copyDefaultPatterns();
            List<VideoUnit> localPatterns = patterns.listPatterns();
            for (VideoUnit patternUnit : localPatterns) {
                patternUnit.setListener(new BaseUnit.Listener() {
                    @Override
                    public void onFinished() {
                        applyPatternItem(patternUnit);
                    }
                });
            } // for

            addItems(localPatterns);
        }

        // Fetch dynamic patterns from server
        {
            primaryLoader = new PatternListTask(
                    ApiManager.getInstance(),
                    true,
                    new PatternListTask.PatternResultCallback() {
                        @Override
                        public void onPatternsLoaded(List<VideoUnit> patterns, boolean hasMore, boolean cached) {
                            // Appends the server patterns after the existing rows, restores the
                            // selected pattern, makes them downloadable, then redraws and scrolls
                            // to the selection.
                            addItems(patterns);
                            restoreSelectedPattern(getItems());
                            attachDownloadHandlers(patterns);
                            refreshView();
                            scrollToCenter(selectedPosition, false);

                            if (hasMore) {
                                // The secondary request is queued only when the server says more
                                // patterns are available.
                                ApiManager.getInstance().enqueueTask(secondaryLoader);
                            }

                            if (changeListener != null && !busy) {
                                // Reports the current row as both the previous and current
                                // position, with its priority, so the host can sync. This is
                                // skipped while the last tap was by the user.
                                changeListener.onFillChanged(selectedPosition, selectedPosition, getFillIdAt(selectedPosition), false);
                            }
                        }

                        @Override
                        public void onError(TaskResult taskResult) {
                            if (changeListener != null && !busy) {
                                changeListener.onFillChanged(selectedPosition, selectedPosition, getFillIdAt(selectedPosition), false);
                            }
                        }
                    });

            secondaryLoader = new PatternListTask(
                    ApiManager.getInstance(),
                    false,
                    new PatternListTask.PatternResultCallback() {
                        @Override
                        public void onPatternsLoaded(List<VideoUnit> patterns, boolean hasMore, boolean cached) {
                            // Cached results are ignored. Fresh results rebuild the whole list as
                            // fx rows, fill rows and the server patterns, each step adding in that
                            // order so positions stay consistent.
                            if (!cached) {
                                items.clear();

                                loadFxItems();
                                loadFillItems();
                                addItems(patterns);

                                restoreSelectedPattern(getItems());
                                attachDownloadHandlers(patterns);
                                refreshView();
                                scrollToCenter(selectedPosition, false);

                                if (changeListener != null && !busy) {
                                    changeListener.onFillChanged(selectedPosition, selectedPosition, getFillIdAt(selectedPosition), false);
                                }
                            } // if
                        } // onPatternsLoaded

                        @Override
                        public void onError(TaskResult taskResult) {
                            if (changeListener != null && !busy) {
                                changeListener.onFillChanged(selectedPosition, selectedPosition, getFillIdAt(selectedPosition), false);
                            }
                        }
                    });

            ApiManager.getInstance().enqueueTask(primaryLoader);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull EffectViewHolder holder, int position) {
        if (position < items.size() && position >= 0) {
            holder.bindItem(items.get(position));
        }
    }

    @NonNull
    @Override
    public EffectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Used for any view type the switch does not list.
        int layoutId = R.layout.view_insta_fill_item;

        switch (viewType) {
            case 0:
                layoutId = R.layout.view_insta_fill_item;
                break;

            case 1:
                layoutId = R.layout.view_instafill_pattern_item;
                break;

            case 2:
                layoutId = R.layout.view_instafill_pattern_item;
                break;

            default:
                break;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

        return new EffectViewHolder(view, new ItemSelectListener() {
            @Override
            public void onItemSelected(int position, int priority, boolean lastBusyState) {
                // Saved before the selection moves, so the listener receives both the old and the
                // new position.
                int oldPosition = selectedPosition;

                // deselect old position
                { notifyItemChanged(selectedPosition); }

                setSelectedPosition(position);

                // select new position
                { notifyItemChanged(selectedPosition); }

                scrollToCenter(position, true);
                // Stores the by-user flag so later loader callbacks know whether to stay silent.
                busy = lastBusyState;

                if (changeListener != null) {
                    changeListener.onFillChanged(oldPosition, selectedPosition, priority, lastBusyState);
                }
            }
        });
    }

    public void scrollToCenter(int position, boolean smooth) {
        if (smooth)
            return;

        // The offset places the item's left edge so the item sits mid-screen. For example, a 1080
        // px screen and a 74 dp item of 222 px at density 3 give (1080 − 222) / 2 = 429.
        float screenWidth = App.getContextSource().getScreenWidth();
        float itemSize = App.getAppResources().getDimension(R.dimen.t74dp);
        int offset = ((int) (screenWidth - itemSize)) / 2;
        layoutManager.scrollToPositionWithOffset(position, offset);
    }

    public void scrollToIndex(int position) {
        // Depends on recyclerProvider, which is set in onAttachedToRecyclerView.
        recyclerProvider.scrollToPosition(position);
    }

    /**
     * Returns the index of the first row with a matching priority; with no match it returns
     * items.size(), one past the last row.
     */
    public int findPositionById(int priority) {
        int i = 0;
        Iterator<BaseUnit> it = getItems().iterator();
        while (it.hasNext()) {
            if (it.next().getPriority() == priority) {
                return i;
            }
            i++;
        }
        return i;
    }

    /**
     * Returns 0 for positions outside the list.
     */
    public int getFillIdAt(int position) {
        if (position < 0 || position >= items.size()) {
            return 0;
        }
        return items.get(position).getPriority();
    }

    /**
     * Returns an empty string for positions out of range and for rows that are not patterns.
     */
    public String getPatternNameAt(int position) {
        if (position < 0 || position >= items.size()) {
            return "";
        }

        BaseUnit item = items.get(position);
        if (!(item instanceof VideoUnit)) {
            return "";
        }

        return ((VideoUnit) item).getGuid();
    }

    public class EffectViewHolder extends RecyclerView.ViewHolder {
        public int selectedColor;
        public int unselectedColor;
        public View border;
        public TextView nameText;
        public ImageView thumbnail;
        public ImageView downloadIcon;
        public ImageView tryIcon;
        public ProgressBar progressBar;
        public ItemSelectListener clickListener;
        public VideoUnit boundItem;

        public EffectViewHolder(View EffectItemView, ItemSelectListener itemClickListener) {
            super(EffectItemView);
            this.clickListener = itemClickListener;
            // Both colours are resolved once per holder and reused on every bind.
            this.selectedColor = App.getAppContext().getResources().getColor(R.color.adjustment_selected_blue);
            this.unselectedColor = App.getAppContext().getResources().getColor(R.color.filter_grey);

            thumbnail = (ImageView) EffectItemView.findViewById(R.id.thumbnail);
            border = (View) EffectItemView.findViewById(R.id.border);
            nameText = (TextView) EffectItemView.findViewById(R.id.name);
            downloadIcon = (ImageView) EffectItemView.findViewById(R.id.download_icon);
            tryIcon = (ImageView) EffectItemView.findViewById(R.id.try_icon);
            progressBar = (ProgressBar) EffectItemView.findViewById(R.id.pattern_progress_bar_download);
        }

        /**
         * Applies only to pattern rows (type 1) that hold a bound unit. While downloading, the
         * download icon is hidden behind the bar. Afterwards the icon reappears if the file is
         * still missing, and a selected row whose download failed loses its highlight.
         */
        public void updateDownloadProgress(int progress, boolean downloading) {
            if (getItemViewType() != 1 || boundItem == null) {
                return;
            }
            progressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
            progressBar.setProgress(progress);
            if (downloading) {
                downloadIcon.setVisibility(View.GONE);
                return;
            }
            boolean downloaded = !boundItem.needsDownload();
            downloadIcon.setVisibility(downloaded ? View.GONE : View.VISIBLE);
            if (!downloaded && selectedPosition == getAdapterPosition()) {
                setSelectedState(false);
            }
        }

        public void bindItem(BaseUnit item) {
            if (getItemViewType() == 0) {
                nameText.setText(item.getName());
                thumbnail.setImageResource(item.getType());
            } else if (getItemViewType() == 1) {
                File file = item.getFile();

                // Rows without a file, or whose item is not a VideoUnit, return unselected and with
                // no click listener or bound item.
                boundItem = null;
                // Reset first because holders are recycled; without this, a row that returns early
                // would keep the previous unit and tap handler.
                itemView.setOnClickListener(null);
                setSelectedState(false);
                if (file == null || !file.exists()) {
                    return;
                }

                if (!(item instanceof VideoUnit)) {
                    return;
                }

                Glide.with(thumbnail.getContext()).load(file).into(thumbnail);

                VideoUnit patternItem = (VideoUnit) item;

                patternItem.setViewHolder(this);
                boundItem = patternItem;

                // The download icon shows only when a file is needed and no download for it is
                // running; the bar shows exactly while one runs.
                downloadIcon.setVisibility(patternItem.needsDownload() && !isDownloading(patternItem) ? View.VISIBLE : View.GONE);
                progressBar.setVisibility(isDownloading(patternItem) ? View.VISIBLE : View.GONE);

                if (isDownloading(patternItem)) {
                    progressBar.setProgress(patternItem.getProgress());
                }

                boolean isSubscribed = PurchaseManager.isSubscribed();
                // The try badge marks streaming patterns for users without a subscription.
                tryIcon.setVisibility(patternItem.isStreaming() && !isSubscribed ? View.VISIBLE : View.GONE);

            } else if (getItemViewType() == 2) {
                thumbnail.setImageResource(item.getType());
            }

            boolean selectedState = getAdapterPosition() == selectedPosition;

            setSelectedState(selectedState);

            // The tag is always true here, so every tap on a bound row reports as made by the
            // user.
            itemView.setTag(R.id.instaFill_click_unit_by_user, true);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(item, v);
                }
            });
        }

        public void setSelectedState(boolean selected) {

            if (getItemViewType() == 0) {
                nameText.setBackgroundColor(selected ? this.selectedColor : this.unselectedColor);
            }

            border.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        }

        private void onItemClicked(BaseUnit unit, View itemView) {
            unit.notifyListener();

            // For rows other than type 1, the tap toggles the clip index and refreshes the preview
            // here. Pattern rows do the same inside applyPatternItem, once the file exists.
            if (unit.getSize() != 1 && callbackRef.get() != null) {
                PremiumFeatures.toggleGettyClipIndex(callbackRef.get().getVideoPlayer(), callbackRef.get().getPosition());
                callbackRef.get().refreshPreview();
            }

            EffectHost callback = callbackRef.get();
            boolean clickBeByUser = (Boolean) itemView.getTag(R.id.instaFill_click_unit_by_user);
            clickListener.onItemSelected(getAdapterPosition(), unit.getPriority(), clickBeByUser);
        }
    }

    /**
     * Does nothing unless originalFile already exists. The key serves both as the download URI and
     * as the downloadTasks key.
     */
    public final void downloadPattern(File originalFile, String key, VideoUnit patternUnit) {
        if (originalFile == null || !originalFile.exists()) {
            return;
        }

        String videoUrl = key;
        DownloadTask.DownloadListener downloadListener = new DownloadTask.DownloadListener() {
            @Override
            public void onStart() {
                App.runOnUiThread(() -> {
                    patternUnit.updateProgress(0, true);
                });
            }

            @Override
            public void onError(final Exception error) {
                Log.e(logTag, "error while downloading pattern..." + error.getLocalizedMessage());
                // The source file is deleted on the worker thread; the task entry and progress are
                // cleared on the UI thread.
                patternUnit.deleteSourceFile();

                App.runOnUiThread(() -> {
                    downloadTasks.remove(videoUrl);
                    patternUnit.updateProgress(0, false);
                });

                // Inform the user when there is no network connection
                {
                    if (!App.isNetworkAvailable()) {
                        EffectHost host = callbackRef.get();
                        if (host != null) {
                            host.showMessage(R.string.network_connect_to_server_fail);
                        }
                    }
                }

            }

            @Override
            public void onProgress(final long loaded, final long length) {
                App.runOnUiThread(() -> {
                    // Percentages round up, e.g. 1 of 3 bytes gives ceil(33.3) = 34, and 512 of
                    // 2048 gives 25.
                    patternUnit.updateProgress((int) Math.ceil((((float) loaded) * 100.0f) / ((float) length)), true);
                });
            }

            @Override
            public void onComplete(File downloadedZip) {
                File parentDir = originalFile.getParentFile();
                File zipFile = downloadedZip;

                // Unzips next to originalFile; a null result ends the handler without renaming or
                // deleting anything.
                File extractedDir = ZipExtractor.extractZipFile(parentDir, zipFile);

                // something wrong with extracting zip file
                if (extractedDir == null) {
                    return;
                }

                File targetImageFile;
                try {
                    targetImageFile = patternUnit.getSourceFile();
                } catch (IOException e) {
                    return;
                }

                for (File thumbFile : extractedDir.listFiles()) {
                    // The extension is the text after the last dot in the path.
                    String extension = thumbFile.getAbsolutePath().substring(thumbFile.getAbsolutePath().lastIndexOf(".") + 1);
                    if (extension.equals("jpg") && !thumbFile.getName().equals(targetImageFile.getName())) {
                        thumbFile.renameTo(targetImageFile);
                    }
                }

                // Removes the original file once the archive contents are in place.
                FileUtils.deleteSafely(originalFile);
            }

            @Override
            public void onFinish() {
                // Runs on the UI thread so downloadTasks and the row views are only changed there.
                App.runOnUiThread(() -> {
                    downloadTasks.remove(videoUrl);
                    onUnitReady(patternUnit);
                });
            }

            @Override
            public void cancel() {
            }

            private void onUnitReady(VideoUnit unit) {
                unit.updateProgress(0, false);

                // The pattern is applied only when no other download remains, so an earlier
                // finisher does not apply while later taps are still downloading.
                if (downloadTasks.isEmpty()) {
                    applyPatternItem(unit);
                }
            }
        };

        DownloadTask newTask = new DownloadTask(URI.create(videoUrl), originalFile, downloadListener);
        // Registered before submission, so isDownloading is true straight away and a second tap
        // does not start a duplicate.
        downloadTasks.put(videoUrl, newTask);

        // A pool stopped by shutdownTasks cannot accept work, so a new one replaces it.
        if (executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
        }

        executor.submit(newTask);

    }

    public final void applyPatternItem(VideoUnit patternItem) {
        try {
            File patternFile = patternItem.getSourceFile();

            EffectHost callback = callbackRef.get();

            // The file counts only if it exists and is non-empty; otherwise nothing is applied and
            // the host is not called.
            boolean validPattern = patternFile != null
                    && patternFile.exists()
                    && patternFile.length() > 0;

            if (validPattern) {
                if (callback != null) {
                    callback.setPatternPath(patternFile.getAbsolutePath());
                    PremiumFeatures.toggleGettyClipIndex(callback.getVideoPlayer(), callback.getPosition());
                    callback.refreshPreview();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
