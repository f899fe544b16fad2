/*
 * Backs a grid of local photos or videos for picking. startLoadTask runs a MediaLoadTask on the
 * shared executor. The task clears the list, streams items from the video or image store loader
 * according to media type, folder and keyword, and appends those that have a file path. When it
 * ends, it resolves any pending navigation and calls onItemsLoaded. Binding a cell loads its Glide
 * thumbnail, draws duration, favorite state and an aspect-ratio icon, then probes the file in the
 * background; pendingTasks and thumbnailCache, both keyed by file path, are shared between binding
 * and those probes.
 */
package app.media.picker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.signature.ObjectKey;
import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.core.TimeFormat;
import app.dialog.AlertDialogs;
import app.capability.CapabilityDetector;
import app.capability.MediaProbe;
import app.capability.MediaInfo;
import app.music.MediaItemInfo;
import app.music.ItemInfo;
import app.gallery.source.LegacyImageStoreLoader;
import app.gallery.source.VideoStoreLoader;
import app.movie.controller.DeviceRatioDetector;
import mediapicker.sort.SortUtils;
import app.audio.recorder.StringUtils;
import d.e.a.base.BaseLogger;
import app.loader.callback.LoadCallback;
import d.e.a.logging.Logger2;
import app.recycler.SelectableListAdapter;
import app.image.ThreadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Selection state and click dispatch come from SelectableListAdapter; this class decides what a
 * click means for supported and unsupported items.
 */
public class MediaPickerAdapter extends SelectableListAdapter<MediaItemInfo, MediaPickerAdapter.ItemHolder, MediaPickerAdapter.Listener> implements Logger2, TimeFormat {

    public static interface Listener extends SelectListener<MediaItemInfo, ItemHolder> {

        void onItemsLoaded(List<MediaItemInfo> medias);

        /**
         * Raised from onItemLongClicked when the item is not blocked as unsupported; selection
         * itself is not changed there.
         */
        void onItemDeselected(MediaItemInfo item, ItemHolder holder);

        void onItemSelected(MediaItemInfo item, ItemHolder holder);

        void onThumbnailClick(MediaItemInfo item, ItemHolder holder);

        void onItemUpdated(MediaItemInfo item);
    }

    /**
     * Remembers a file path to jump to once a load ends. MediaLoadTask.onPostExecute calls
     * resolveIndex, the index is reported once through the callback, and the adapter then drops
     * this object.
     */
    class PendingNavigation {

        private String targetId;
        private OnTabIndexListener callback;
        /**
         * -1 means not yet resolved; it is set back to -1 after the callback fires.
         */
        private int resultIndex;

        PendingNavigation(String targetId, OnTabIndexListener callback) {
            this.resultIndex = -1;
            this.targetId = targetId;
            this.callback = callback;
        }

        /**
         * Searches only while unresolved and with a non-null target; a null target leaves this
         * object installed. Example: paths [a, b, c] with target b set resultIndex to 1 and call
         * onTabIndex(1).
         */
        private void resolveIndex(List<MediaItemInfo> items) {
            String itemId;
            if (this.resultIndex < 0 && this.targetId != null) {
                boolean isTargetItem = false;
                for (int i = 0; i < items.size() && isTargetItem == false; ++i) {
                    itemId = (items.get(i)).getFilePath();
                    if (this.targetId.equals(itemId)) {
                        this.resultIndex = i;
                        isTargetItem = true;
                    }
                }
                // On a miss, reportNotFound logs and clears the adapter's pendingNavigation, so a
                // later load does not retry this path.
                if (this.resultIndex < 0) {
                    MediaPickerAdapter.this.logInfoFormatted("Not found in list, item = %s", this.targetId);
                    MediaPickerAdapter.this.reportNotFound();
                    return;
                }
                this.navigateAndClear();
            }
        }

        /**
         * Order matters: reportNavigated reads pendingNavigation.targetId before nulling it, so it
         * must run while this object is still installed.
         */
        private void navigateAndClear() {
            if (this.resultIndex >= 0) {
                this.callback.onTabIndex(this.resultIndex);
                this.resultIndex = -1;
                MediaPickerAdapter.this.reportNavigated();
            }
        }
    }

    /**
     * Holds one cell's views plus the item and probe result it was last bound to; fetchInfo is
     * null when no cached probe result existed at bind time.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {

        private final View maskView;
        private final View borderView;
        private final View checkView;
        private final ImageView thumbView;
        private final View fetchView;
        private final TextView durationView;
        private final View fetchingView;
        private final ImageView unsupportView;
        private final ImageView orientationView;
        private MediaItemInfo mediaItem;
        private MediaInfo fetchInfo;

        public ItemHolder(View view) {
            super(view);
            this.fetchInfo = null;
            maskView = view.findViewById(R.id.itemMask);
            borderView = view.findViewById(R.id.itemBorder);
            checkView = view.findViewById(R.id.itemCheck);
            thumbView = (ImageView) view.findViewById(R.id.itemThumb);
            fetchView = view.findViewById(R.id.itemFetch);
            durationView = (TextView) view.findViewById(R.id.itemDuration);
            fetchingView = view.findViewById(R.id.itemFetching);
            unsupportView = (ImageView) view.findViewById(R.id.itemUnsupport);
            orientationView = (ImageView) view.findViewById(R.id.itemOrientation);
            // The fallback icon is chosen only here, from the adapter's media type when the holder
            // is created.
            this.setUnsupportedIcon();
        }

        /**
         * When both item and probe result exist, the item is replaced by ItemInfo.applyEditParams
         * and written back into items at indexInAdapter, so the list keeps the resolved copy. The
         * returned item is the one the caller should draw.
         */
        private MediaItemInfo bindMedia(MediaItemInfo item, MediaInfo fetchInfo, int indexInAdapter) {
            this.mediaItem = item;
            this.fetchInfo = fetchInfo;
            if (item != null && fetchInfo != null) {
                item = this.resolveMedia(item, fetchInfo);
                this.mediaItem = item;
                items.set(indexInAdapter, item);
            }
            return item;
        }

        private void setUnsupportedIcon() {
            int iconId;
            if (MediaPickerAdapter.this.isImageType()) {
                iconId = R.drawable.thumbnail_picture_unknown;
            } else {
                iconId = R.drawable.thumbnail_video_unknown;
            }

            unsupportView.setImageResource(iconId);
        }

        private MediaItemInfo resolveMedia(MediaItemInfo item, MediaInfo info) {
            return ItemInfo.applyEditParams(item, info);
        }

        /**
         * Three states: overlay with spinner, no overlay, or overlay with the unsupported icon.
         * The spinner is shown whenever isFetchFinished returns true, which includes having no
         * probe result yet.
         */
        private void refreshView() {
            if (this.isFetchFinished() == true) {
                this.showFetching();
            } else {
                if (this.isAvailable() == true) {
                    this.hideFetch();
                } else {
                    this.showUnsupported();
                }
            }
        }

        /**
         * True when no probe result is bound, or when the path still has a task in pendingTasks;
         * false for an empty path that has a result.
         */
        private boolean isFetchFinished() {
            if (fetchInfo == null) {
                return true;
            }
            String itemPath = this.mediaItem.getFilePath();
            boolean isFinished;
            if (TextUtils.isEmpty(itemPath)) {
                isFinished = false;
            } else {
                isFinished = (pendingTasks.get(itemPath) != null);
            }
            return isFinished;
        }

        /**
         * Only a bound probe result with valid set counts as available.
         */
        private boolean isAvailable() {
            boolean isAvailable;
            if (fetchInfo != null && fetchInfo.valid == true) {
                isAvailable = true;
            } else {
                isAvailable = false;
            }
            return isAvailable;
        }

        private void showFetching() {
            fetchView.setVisibility(View.VISIBLE);
            fetchingView.setVisibility(View.VISIBLE);
            unsupportView.setVisibility(View.GONE);
        }

        private void showUnsupported() {
            fetchView.setVisibility(View.VISIBLE);
            fetchingView.setVisibility(View.GONE);
            unsupportView.setVisibility(View.VISIBLE);
        }

        /**
         * True only for a non-empty path with no probe result; fetchItemInfo uses it to decide
         * whether to start a probe.
         */
        private boolean isNotFetched() {
            boolean isEmpty = TextUtils.isEmpty(mediaItem.getFilePath());
            boolean isNotFetched;
            if (isEmpty == true) {
                isNotFetched = false;
            } else {
                isNotFetched = (fetchInfo == null);
            }
            return isNotFetched;
        }

        private void hideFetch() {
            fetchView.setVisibility(View.GONE);
        }

        /**
         * return true: selectListener should ignore more logic
         */
        private boolean handleUnsupported() {
            // A cell in the spinner state blocks selection without a message; a probe result
            // marked invalid blocks it and shows a dialog.
            if (this.isFetchFinished()) {
                return true;
            }
            if (this.fetchInfo != null && this.fetchInfo.valid == false) {
                CharSequence unsupportedMsg = this.buildUnsupportedMessage();
                AlertDialogs.showMessageDialog(activity, unsupportedMsg);
                return true;
            }
            return false;
        }

        /**
         * A resolution rejected by CapabilityDetector.canEncodeResolution gets the HTML FAQ text
         * followed by the resolution label and the width and height. Otherwise an item whose size
         * is below 1000000 gets the too-short text, and any other item gets the format text.
         */
        private CharSequence buildUnsupportedMessage() {
            int width = mediaItem.getWidth();
            int height = mediaItem.getHeight();
            String suffixMsg;
            Spanned unsupportedMsg;
            SpannableStringBuilder spanBuilder;
            if (CapabilityDetector.canEncodeResolution(width, height) == false) {
                suffixMsg = App.getStringRes(R.string.media_resolution_not_support_faq);
                unsupportedMsg = Html.fromHtml(suffixMsg);
                spanBuilder = new SpannableStringBuilder(unsupportedMsg);
                spanBuilder.append("\n\n");
                spanBuilder.append(App.getStringRes(R.string.resolution));
                spanBuilder.append(MediaPickerAdapter.this.format2(": %s x %s", width, height));
            } else if (mediaItem.getSize() < 1000000L) {
                return App.getStringRes(R.string.media_duration_too_short);
            } else {
                return App.getStringRes(R.string.media_format_not_support);
            }
            return spanBuilder;
        }
    }

    /**
     * Runs one full query. onPreExecute empties the list, the loader callback publishes each
     * result as progress so it is appended on the main thread, and onPostExecute ends the load.
     */
    private class MediaLoadTask extends AsyncTask<Void, MediaItemInfo, Void> {

        private final LoadCallback<MediaItemInfo> resultCallback = new MediaLoadCallback(this);
        private final MediaPickerAdapter adapter = MediaPickerAdapter.this;

        private class MediaLoadCallback extends BaseLogger<MediaItemInfo> {

            private final MediaLoadTask task;

            MediaLoadCallback(MediaLoadTask task) {
                this.task = task;
            }

            @Override
            public void onUpdate(int resultCount, int totalCount, MediaItemInfo item) {
                super.onUpdate(resultCount, totalCount, item);
                // publishProgress hands the item to onProgressUpdate on the main thread, so the
                // list grows there rather than on the worker.
                this.task.publishProgress(new MediaItemInfo[]{item});
            }

            @Override
            public void onError(Exception exception) {
                super.onError(exception);
                App.showToast("R&D: query media but failed.");
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Both ALL types query by keyword alone; both folder types also pass folderName. Any
            // other value, such as AUDIO_FOLDER's 4 or VIMAG_FOLDER's 1, queries nothing and
            // leaves the list empty.
            if (this.adapter.getMediaTypeValue() == MediaType.VIDEO_ALL.value) {
                this.adapter.videoSource.queryImagesBySelection(this.adapter.searchKeyword, this.resultCallback);
            } else if (this.adapter.getMediaTypeValue() == MediaType.IMAGE_ALL.value) {
                this.adapter.imageSource.queryImagesBySelection(this.adapter.searchKeyword, this.resultCallback);
            } else if (this.adapter.getMediaTypeValue() == MediaType.VIDEO_FOLDER.value) {
                this.adapter.videoSource.loadImagesWithSelection(this.adapter.folderName, this.adapter.searchKeyword, this.resultCallback);
            } else if (this.adapter.getMediaTypeValue() == MediaType.IMAGE_FOLDER.value) {
                this.adapter.imageSource.loadImagesWithSelection(this.adapter.folderName, this.adapter.searchKeyword, this.resultCallback);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Clearing it marks that no load is running, so startLoadTask does not cancel a
            // finished task.
            this.adapter.loadTask = null;
            if (this.adapter.pendingNavigation != null) {
                this.adapter.pendingNavigation.resolveIndex(this.adapter.items);
            }

            if (this.adapter.listener != null) {
                this.adapter.listener.onItemsLoaded(this.adapter.items);
            }
        }

        @Override
        protected void onProgressUpdate(MediaItemInfo... values) {
            // values holds the single item sent by onUpdate; it is dropped if it has no path. Each
            // item triggers a full notifyDataSetChanged.
            List<MediaItemInfo> oneItemList = Arrays.asList(values);
            List<MediaItemInfo> validItems = this.adapter.filterWithThumbnail(oneItemList);
            this.adapter.items.addAll(validItems);
            this.adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the query, so each load starts from an empty grid.
            this.adapter.items.clear();
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Static, so every adapter shares it for both list loads and per-item probes.
     */
    private static final ExecutorService executor = ThreadUtils.cachedExecutor;
    /**
     * An entry exists from fetchItemInfo until that probe's onPostExecute. While present, binding
     * that path is skipped and the cell counts as fetching.
     */
    private final Map<String, AsyncTask<Void, Void, MediaInfo>> pendingTasks;
    /**
     * Probe results by path, at most 100 entries; an evicted path has no cached result on its next
     * bind and is probed again.
     */
    private final LruCache<String, MediaInfo> thumbnailCache;
    private Activity activity;
    private VideoStoreLoader videoSource;
    private LegacyImageStoreLoader imageSource;
    private AsyncTask<Void, MediaItemInfo, Void> loadTask;
    private PendingNavigation pendingNavigation;
    private String folderName;
    private String searchKeyword;
    /**
     * Compared with MediaType.value; the default 0 matches no constant, so fromValue returns
     * ALL_PAGES until setMediaType is called.
     */
    private int mediaTypeValue;

    public MediaPickerAdapter(Activity activity) {
        this.thumbnailCache = new LruCache(100);
        this.pendingTasks = Collections.synchronizedMap(new HashMap());
        this.activity = activity;
        this.imageSource = new LegacyImageStoreLoader(activity);
        this.videoSource = new VideoStoreLoader(activity);
        // Stable ids are declared, but getItemId returns the position, so ids follow positions.
        this.setHasStableIds(true);
        this.setItems(Collections.synchronizedList(new ArrayList()));
    }

    /**
     * Re-sorts the loaded items with the current keyword without running a new query.
     */
    public void reloadKeyword() {
        this.updateKeyword(this.searchKeyword);
    }

    public void updateKeyword(String keyword) {
        this.setSearchKeyword(keyword);
        SortUtils.sortList(keyword, this.items);
        this.notifyDataSetChanged();
    }

    /**
     * Keeps items with a non-null path; an empty-string path still passes, and such items are
     * later never probed.
     */
    private List<MediaItemInfo> filterWithThumbnail(List<MediaItemInfo> list) {
        ArrayList<MediaItemInfo> validList = new ArrayList();
        boolean hasThumbnail;
        for (MediaItemInfo item : list) {
            hasThumbnail = (item.getFilePath() != null);
            if (hasThumbnail == true) {
                validList.add(item);
            }
        }
        return validList;
    }

    @Override
    public void onItemClicked(MediaItemInfo item, ItemHolder holder) {
        int positionInAdapter = holder.getAdapterPosition();
        if (holder.handleUnsupported() == true) {
            this.setItemSelected(positionInAdapter, false);
            return;
        }
        if (this.listener != null) {
            this.listener.onItemSelected(item, holder);
        }

        if (this.isSelected(positionInAdapter) == false) {
            this.clearSelections();
        }

        this.setItemSelected(positionInAdapter, true);
    }

    @Override
    public void onItemLongClicked(MediaItemInfo item, ItemHolder holder) {
        if (holder.handleUnsupported() == true) {
            int positionInAdapter = holder.getAdapterPosition();
            this.setItemSelected(positionInAdapter, false);
        } else if (this.listener != null) {
            this.listener.onItemDeselected(item, holder);
        }
    }

    private boolean isImageType() {
        // An unknown value maps to ALL_PAGES, whose kind is neither image nor video, so such
        // adapters behave as video in the checks that test isImageType.
        MediaType mediaType = MediaType.fromValue(this.mediaTypeValue);
        return mediaType.isImage();
    }

    private boolean isVideoType() {
        MediaType mediaType = MediaType.fromValue(this.mediaTypeValue);
        return mediaType.isVideo();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = this.inflateView(parent, R.layout.grid_media_item);
        return new ItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int indexInList) {
        super.onBindViewHolder(holder, indexInList);
        MediaItemInfo item = this.getItem(indexInList);
        String itemPath = item.getFilePath();
        boolean isPending = (TextUtils.isEmpty(itemPath) == false);
        if (isPending == true) {
            AsyncTask<Void, Void, MediaInfo> pendingTask = this.pendingTasks.get(itemPath);
            if (pendingTask != null) {
                return;
            }
        }

        // A cached probe result lets bindMedia swap in the resolved item before drawing; a miss
        // leaves fetchInfo null, which leads to a probe below.
        MediaInfo thumbnail = this.thumbnailCache.get(item.getFilePath());
        item = holder.bindMedia(item, thumbnail, indexInList);
        this.loadThumbnail(holder.thumbView, item);
        if (this.listener != null) {
            this.listener.onItemUpdated(item);
        }

        int durationVisiblity;
        if (this.isImageType() == true) {
            durationVisiblity = View.GONE;
        } else {
            durationVisiblity = View.VISIBLE;
        }

        holder.durationView.setVisibility(durationVisiblity);
        // Microseconds are turned into whole seconds by integer division. For example, 90500000 us
        // becomes 90 s.
        long durationMicros = item.getDuration();
        long durationSecond = durationMicros / 1000000L;
        String durationText = StringUtils.formatDuration(durationSecond);
        holder.durationView.setText(durationText);
        // The aspect-ratio icon is derived from the resolved item's size and orientation.
        int iconRes = this.getIconRes(item);
        holder.orientationView.setImageResource(iconRes);
        // Favorite state is drawn only when the item carries a value; a null value leaves these
        // three views unchanged.
        if (item.getFavoriteValue() != null) {

            boolean isFavorite = item.getFavoriteValue().booleanValue();
            int visiLevel = (isFavorite == true) ? View.VISIBLE : View.GONE;
            holder.checkView.setVisibility(visiLevel);

            visiLevel = (isFavorite == true) ? View.VISIBLE : View.GONE;
            holder.maskView.setVisibility(visiLevel);

            holder.borderView.setSelected(item.getFavoriteValue());
        }

        // The check mark reports the holder's current item, read when clicked, not the item
        // captured here.
        holder.checkView.setOnClickListener(v -> {
            this.notifySelectClick(holder, v);
        });
        // With no cached result the cell shows the spinner, and fetchItemInfo then starts the
        // probe whose result replaces it.
        holder.refreshView();
        this.fetchItemInfo(holder, item, indexInList);
    }

    private void notifySelectClick(ItemHolder holder, View v) {
        if (this.listener != null) {
            this.listener.onThumbnailClick(holder.mediaItem, holder);
        }

    }

    /**
     * Starts a background MediaProbe for a non-empty path whose holder has no result; binding
     * already returned early for a path in pendingTasks, so a path has one probe in flight at a
     * time.
     */
    private void fetchItemInfo(ItemHolder holder, MediaItemInfo itemInfo, int indexInAdapter) {
        MediaProbe.MediaType mediaType;
        if (this.isImageType() == true) {
            mediaType = MediaProbe.MediaType.IMAGE;
        } else {
            mediaType = MediaProbe.MediaType.VIDEO;
        }

        final String itemPath = itemInfo.getFilePath();
        final ItemHolder itemHolder = holder;
        final int positionInAdapter = indexInAdapter;

        if (TextUtils.isEmpty(itemPath) == true) {
            return;
        }

        boolean isPendingFetch = itemHolder.isNotFetched();
        if (isPendingFetch == false) {
            return;
        }

        final MediaItemInfo itemInfoCache = itemInfo;
        AsyncTask<Void, Void, MediaInfo> task = new AsyncTask<Void, Void, MediaInfo>() {
            @Override
            protected MediaInfo doInBackground(Void... params) {
                return MediaProbe.probe(itemPath, mediaType);
            }

            @Override
            protected void onPostExecute(MediaInfo fetchInfo) {
                int itemIndex;
                boolean isSameItem;
                // Removed first, even for a null result, so a null result leaves the path uncached
                // and it is probed again on a later bind.
                pendingTasks.remove(itemPath);
                if (fetchInfo == null) {
                    return;
                }

                // The fresh result replaces any cached one for this path.
                thumbnailCache.remove(itemPath);
                thumbnailCache.put(itemPath, fetchInfo);
                itemIndex = positionInAdapter;

                // The list may have been reloaded or re-sorted since bind, so the saved position
                // is checked against the path and searched again if stale. Example: a probe
                // started at position 5 for a path now at 2 updates position 2.
                if (itemIndex >= items.size() || itemPath.equals(items.get(itemIndex).getFilePath()) == false) {
                    itemIndex = MediaPickerAdapter.this.indexOfPath(itemPath);
                }

                isSameItem = false;
                // indexOfPath returns -1 when the path is gone, which skips the update.
                if (itemIndex >= 0 && itemIndex < items.size()) {
                    if (itemPath.equals(items.get(itemIndex).getFilePath()) == true) {
                        isSameItem = true;
                    }
                }

                if (isSameItem == true) {
                    MediaItemInfo resolvedItem = itemHolder.resolveMedia(items.get(itemIndex), fetchInfo);
                    items.set(itemIndex, resolvedItem);
                    MediaPickerAdapter.this.notifyItemChanged(itemIndex);
                }
            }
        };
        // Registered before execution, so a rebind while the probe runs is skipped.
        this.pendingTasks.put(itemPath, task);

        // An OutOfMemoryError while starting is only printed; the entry stays in pendingTasks.
        try {
            task.executeOnExecutor(executor, new Void[0]);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan returning the first matching position, or -1 for a null or absent path.
     */
    private int indexOfPath(String itemPath) {
        if (itemPath == null) {
            return -1;
        }

        for (int i = 0; i < this.items.size(); ++i) {
            if (itemPath.equals((this.items.get(i)).getFilePath())) {
                return i;
            }
        }

        return -1;
    }

    private void loadThumbnail(ImageView imageView, MediaItemInfo item) {
        int defaultDrawable;
        if (this.isImageType() == true) {
            defaultDrawable = R.drawable.thumbnail_photo_default_n;
        } else {
            defaultDrawable = R.drawable.thumbnail_video_default_n;
        }

        // Using the date added as the Glide signature means a change in that value makes Glide
        // load a new image for the same path instead of reusing its cache.
        Glide.with(imageView.getContext()).load(item.getFilePath()).priority(Priority.IMMEDIATE).signature(new ObjectKey(String.valueOf(item.getDateAdded()))).placeholder(defaultDrawable).into(imageView);
    }

    /**
     * Portrait items have width and height swapped. A square size gets 1:1; otherwise the icon
     * follows whichever of the 16:9, 9:16 and 4:5 distances from DeviceRatioDetector.ratioDistance
     * is smallest. Each icon has a 4K variant.
     */
    private int getIconRes(MediaItemInfo item) {
        int iconRes;
        int originWidth = item.getWidth();
        int originHeight = item.getHeight();

        int displayWidth = originWidth;
        int displayHeight = originHeight;

        if (item.isPortrait() == true) {
            displayWidth = originHeight;
            displayHeight = originWidth;
        }

        float realDaspectRatio = displayWidth * 1.0F / displayHeight;

        double supportAspect169 = 1.7777777777777777D;
        double supportAspect916 = 0.5625D;
        double supportAspect45 = 0.8D;

        DeviceRatioDetector ratioDetector = new DeviceRatioDetector();
        double distance916 = ratioDetector.ratioDistance(supportAspect916, (double) realDaspectRatio);
        double distance169 = ratioDetector.ratioDistance(supportAspect169, (double) realDaspectRatio);
        double distance45 = ratioDetector.ratioDistance(supportAspect45, (double) realDaspectRatio);
        double minDistance = Math.min(Math.min(distance916, distance169), distance45);

        // Pixel count against a fixed threshold, applied to video types only. Example: 1920x1080
        // gives 2073600 and stays below it; 3840x2160 gives 8294400 and passes.
        long videoPixels = (long) (displayWidth * displayHeight);
        boolean is4KDisplay = videoPixels >= 2088960L ? true : false;
        if (is4KDisplay == true) {
            is4KDisplay = ((MediaPickerAdapter.this.isVideoType() == true) ? true : false);
        }

        // A square size wins before distances are compared; the last fallback is used only when
        // none of the three distances equals the minimum.
        if (displayWidth == displayHeight) {
            if (is4KDisplay == true) {
                iconRes = R.drawable.icon_ratio_1_1_4k;
            } else {
                iconRes = R.drawable.icon_ratio_1_1;
            }
        } else if (minDistance == distance169) {
            if (is4KDisplay == true) {
                iconRes = R.drawable.icon_ratio_16_9_4k;
            } else {
                iconRes = R.drawable.icon_ratio_16_9;
            }
        } else if (minDistance == distance916) {
            if (is4KDisplay == true) {
                iconRes = R.drawable.icon_ratio_9_16_4k;
            } else {
                iconRes = R.drawable.icon_ratio_9_16;
            }
        } else if (minDistance == distance45) {
            if (is4KDisplay == true) {
                iconRes = R.drawable.icon_ratio_4_5_4k;
            } else {
                iconRes = R.drawable.icon_ratio_4_5;
            }
        } else {
            iconRes = R.drawable.premium_d;
        }

        return iconRes;
    }

    @SuppressLint("StaticFieldLeak")
    public void startLoadTask() {
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        this.loadTask = new MediaLoadTask().executeOnExecutor(executor, new Void[0]);
    }

    @Override
    public long getItemId(int indexInAdapter) {
        return (long) indexInAdapter;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    /**
     * Replaces any earlier request; it is resolved when the next load finishes.
     */
    public void setPendingNavigation(String navItemPath, OnTabIndexListener callback) {
        this.pendingNavigation = new PendingNavigation(navItemPath, callback);
    }

    /**
     * Must run while pendingNavigation is set, since targetId is read before it is cleared.
     */
    private void reportNotFound() {
        this.logInfoFormatted("Item not found, %s", this.pendingNavigation.targetId);
        this.pendingNavigation = null;
    }

    private void reportNavigated() {
        this.logInfoFormatted("Item has navigated, %s", this.pendingNavigation.targetId);
        this.pendingNavigation = null;
    }

    public void setSearchKeyword(String keyword) {
        this.searchKeyword = keyword;
    }

    public void setMediaType(int mediaType) {
        this.mediaTypeValue = mediaType;
    }

    public int getMediaTypeValue() {
        return this.mediaTypeValue;
    }
}
