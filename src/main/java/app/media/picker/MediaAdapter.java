/*
 * Drives a RecyclerView picker that lists images, videos or audio tracks and lets the user select,
 * preview and trim an item. loadItems runs LoadMediaTask, which refills the items list and sorts
 * it with applySort; each bind attaches any cached MediaInfo and, when none is cached, probes the
 * file in the background, caching the result by path and merging it into the item. Selection,
 * playback and trim state sits in adapter fields shared by all holders, so each bind rebuilds a
 * row's look from them. Audio rows play through MediaPlayer, poll its position every 80 ms and map
 * time to pixels through a ZoomController.
 */
package app.media.picker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.ClipContainerView;
import com.en.creative.video.editing.widget.TrimView;

import app.res.drawable.DevFlags;
import app.core.ScrollPosition;
import app.core.TimeFormat;
import app.core.TimeFormatter;
import app.dialog.AlertDialogs;
import app.dialog.ZoomController;
import app.dialog.TrimCallbacks;
import app.capability.MediaInfo;
import app.music.MediaItemInfo;
import app.music.ItemInfo;
import app.gallery.source.AudioStoreLoader;
import app.gallery.source.LegacyImageStoreLoader;
import app.gallery.source.VideoStoreLoader;
import app.capability.MediaProbe;
import app.capability.CapabilityDetector;
import app.audio.recorder.FileUtils;
import app.audio.recorder.StringUtils;
import app.image.ThreadUtils;
import app.image.MathUtils;
import app.image.ValueReader;
import app.image.ValueReaderHelper;
import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;
import mediapicker.sort.SortOrder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Adapter for the media picker list; shows image, video or audio items depending on the folder type.
 */
public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.BaseViewHolder> implements Logger2 {

    /**
     * When true, each bind and each dev-info build writes a verbose log line.
     */
    public boolean debugLog = false;

    /** Shared thread pool for async operations */
    public static final ExecutorService EXECUTOR = ThreadUtils.cachedExecutor;

    /**
     * Source of resources, layout inflation, the three store loaders and the host for error
     * dialogs.
     */
    public Activity activity;

    /** Callback for media selection */
    public interface MediaSelectListener {
        void onMediaSelected(final MediaItemInfo mediaItem);

        /**
         * Receives the item with the adapter's current trimStart and trimEnd; the audio add button
         * calls it only after the range passes the minimum length check.
         */
        void onAudioSelected(MediaItemInfo mediaItemInfo, long trimStartUsOut, long trimEndUsOut);
    }

    /** Callback for load completion */
    public LoadCallbackHolder loadListener;

    public MediaSelectListener listener;

    /**
     * Told about the item when the play button of the selected visual row is tapped.
     */
    public SortSelectListener previewListener;
    /**
     * When set, receives the full item list after each load finishes.
     */
    public ResultCallback resultCallback;

    /**
     * Holder of the row tapped last.
     */
    public BaseViewHolder selectedHolder;

    /**
     * Captured in onCreateViewHolder from the parent; saving and restoring the scroll position
     * need it.
     */
    public RecyclerView recyclerView;
    /**
     * First visible row and its offset, saved before a reload clears the list and applied after
     * the reload finishes.
     */
    public ScrollPosition scrollPosition;

    /**
     * Folder selection passed to the store loaders; the two "all" folder types ignore it.
     */
    public String query;
    /**
     * Sort text made of a column name and an optional ASC or DESC, parsed by applySort after each
     * load.
     */
    public String sortSpec;

    public void setQuery(final String query) {
        this.query = query;
    }

    public void setListener(final MediaSelectListener listener) {
        this.listener = listener;
    }

    public void setSortSpec(final String sortSpec) {
        this.sortSpec = sortSpec;
    }

    public void setFolderType(final int folderType) {
        this.folderType = folderType;
    }

    /**
     * Compared against MediaType values to choose the loaders in LoadMediaTask and the holder
     * class in onCreateViewHolder.
     */
    public int folderType;

    /**
     * The running load; loadItems cancels it before starting another, and the task clears it when
     * it finishes.
     */
    public AsyncTask<Void, MediaItemInfo, Void> loadTask;

    /**
     * Shared row data: cleared and appended by LoadMediaTask, reordered by the sort methods and
     * updated in place when a probe finishes.
     */
    public final List<MediaItemInfo> items = Collections.synchronizedList(new ArrayList<>());

    /**
     * Probe results keyed by file path, at most 100 entries with the least recently used dropped
     * first; a hit on bind means loadThumbnail does not probe that row.
     */
    public final LruCache<String, MediaInfo> thumbCache = new LruCache<>(100);
    /**
     * Probe tasks still running, keyed by file path; an entry is removed when its result is merged
     * into the list, and isLoaded reads it.
     */
    public Map<String, AsyncTask<Void, Void, MediaInfo>> pendingTasks = Collections.synchronizedMap(new HashMap<>());

    /**
     * -1 means no row is selected; a selected row shows its add button, and for audio its trim
     * area.
     */
    public int selectedPosition = -1;
    /**
     * Defaults to dev mode; when on, landscape titles are drawn in the main blue colour.
     */
    public boolean highlightEnabled = DevFlags.isDevMode();
    /**
     * Row whose audio is playing, or -1; releasePlayer resets it.
     */
    public int playingPosition = -1;

    /**
     * Trim bounds in the same units as the item's getSize value; -1 means unset until clampTrim
     * replaces them with 0 and the item's size.
     */
    public long trimStart = -1L;
    public long trimEnd = -1L;
    /**
     * Playback position in the trim units; the progress poll sets it to the player's milliseconds
     * times 1000, and setPlaying(false) returns it to trimStart.
     */
    public long playhead = 0L;

    public LegacyImageStoreLoader imageLoader;

    public VideoStoreLoader videoLoader;

    public AudioStoreLoader audioLoader;

    /**
     * Creates one loader per media kind bound to the activity; nothing is loaded until loadItems
     * runs.
     */
    public MediaAdapter(final Activity activity) {
        this.activity = activity;
        this.imageLoader = new LegacyImageStoreLoader(activity);
        this.videoLoader = new VideoStoreLoader(activity);
        this.audioLoader = new AudioStoreLoader(activity);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Linear scan returning the first row whose path equals filePath, or -1 for a null path or no
     * match; probe results use it because rows may have moved while the probe ran.
     */
    public final int indexOfPath(final String filePath) {
        if (filePath == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (filePath.equals(items.get(i).getFilePath())) {
                return i;
            }
        }
        return -1;
    }

    public final int getColor(final int resId) {
        return activity.getResources().getColor(resId);
    }

    public final View inflateItem(final int layoutId, final ViewGroup parent) {
        return LayoutInflater.from(activity).inflate(layoutId, parent, false);
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, final int position) {
        // The cached probe result must be attached before bindMedia, because binding merges it
        // into the item and isPendingLoad reads it to decide whether loadThumbnail probes again.
        final MediaItemInfo item = items.get(position);
        holder.setFileInfo(thumbCache.get(item.getFilePath()));
        holder.bindMedia(item);
        if (debugLog) {
            logVerboseFormatted("Bind:%3d : %s", position, item);
        }
        loadThumbnail(holder, item, position);
        // Selected and playing looks come from adapter fields rather than the holder, so a
        // recycled holder shows the state of its new position.
        final boolean isPlaying = playingPosition == position;
        final boolean isSelected = selectedPosition == position;
        if (holder instanceof AudioViewHolder) {
            final AudioViewHolder audioViewHolder = (AudioViewHolder) holder;
            audioViewHolder.setPlayerState(isPlaying);
            audioViewHolder.setSelectedState(isSelected);
            // Only a row that is both playing and selected redraws as playing;
            // setSelectedState(true) has just drawn the stopped state.
            if (isPlaying && isSelected) {
                audioViewHolder.setPlaying(true);
            }
        } else if (holder instanceof ImageViewHolder) {
            final ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            imageViewHolder.setSelectedState(isSelected);
            // Set after bindMedia and setSelectedState so it decides last: the duration label
            // shows only for an unselected row whose media type is 1.
            final boolean isVideo = item.getMediaType() == 1L;
            imageViewHolder.durationView.setVisibility((!isVideo || isSelected) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Keeps the parent so the scroll save and restore can reach its layout manager.
        if (parent instanceof RecyclerView) {
            this.recyclerView = (RecyclerView) parent;
        }
        final MediaType type = MediaType.fromValue(this.folderType);
        // Visual folder types, and any type that is neither visual nor audio, get the video
        // holder; only audio types get the audio holder with its trim controls.
        return type.isVisual() ? new VideoViewHolder(inflateItem(R.layout.list_media_item, parent), this.listener, this.previewListener)
                : type.isAudio() ? new AudioViewHolder(inflateItem(R.layout.list_audio_item, parent), this.listener)
                : new VideoViewHolder(inflateItem(R.layout.list_media_item, parent), this.listener, this.previewListener);
    }

    @Override
    public void onViewRecycled(final BaseViewHolder holder) {
        // A recycled audio row has its player released and its poll loop removed before the holder
        // is reused.
        super.onViewRecycled(holder);
        this.stopAudioHolder(holder);
    }

    @SuppressLint({"StaticFieldLeak"})
    public void loadItems() {
        // Cancels an earlier load so its progress cannot append to the list after the list is
        // cleared again; a cancelled AsyncTask skips onPostExecute.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        this.loadTask = new LoadMediaTask(this).executeOnExecutor(MediaAdapter.EXECUTOR, new Void[0]);
    }

    public final void saveScrollPosition() {
        if (this.recyclerView == null) {
            return;
        }
        final RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
        // Only a LinearLayoutManager reports the first visible position; any other manager leaves
        // the earlier saved position in place.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) ((layoutManager instanceof LinearLayoutManager) ? layoutManager : null);
        if (linearLayoutManager == null) {
            return;
        }
        final int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
        // Records the first visible row and its view's top y, e.g. row 12 at y -40 when that row
        // is partly scrolled off; -1 for an empty list saves nothing.
        if (firstVisibleItemPosition >= 0) {
            this.scrollPosition = new ScrollPosition(firstVisibleItemPosition, (int) linearLayoutManager.findViewByPosition(firstVisibleItemPosition).getY());
        }
    }

    public final void restoreScrollPosition() {
        // Nothing to restore before the first save.
        if (this.scrollPosition == null) {
            return;
        }
        this.scrollPosition.applyTo(this.recyclerView);
    }

    public final void sortByDateModified(final SortOrder order) {
        // Every sort method follows this pattern: ascending compares lhs to rhs, descending swaps
        // the arguments, and compareLongs returns -1, 0 or 1. E.g. values 5 and 9 give -1
        // ascending, so 5 comes first, and 1 descending.
        Collections.sort(this.items, new Comparator<MediaItemInfo>() {
            @Override
            public int compare(final MediaItemInfo lhs, final MediaItemInfo rhs) {
                final long dateAdded = lhs.getDateAdded();
                final long dateAdded2 = rhs.getDateAdded();
                if (order.equals(SortOrder.ASC)) {
                    return compareLongs(dateAdded, dateAdded2);
                }
                return compareLongs(dateAdded2, dateAdded);
            }
        });
    }

    public final void sortByDuration(final SortOrder order) {
        Collections.sort(this.items, new Comparator<MediaItemInfo>() {
            @Override
            public int compare(final MediaItemInfo lhs, final MediaItemInfo rhs) {
                final long size = lhs.getSize();
                final long size2 = rhs.getSize();
                return order.equals(SortOrder.ASC) ? compareLongs(size, size2) : compareLongs(size2, size);
            }
        });
    }

    public final void sortBySize(final SortOrder order) {
        Collections.sort(this.items, new Comparator<MediaItemInfo>() {
            @Override
            public int compare(final MediaItemInfo lhs, final MediaItemInfo rhs) {
                final long favoriteValue = lhs.getFavorite();
                final long favoriteValue2 = rhs.getFavorite();
                return order.equals(SortOrder.ASC) ? compareLongs(favoriteValue, favoriteValue2) : compareLongs(favoriteValue2, favoriteValue);
            }
        });
    }

    public final void sortByName(final SortOrder order) {
        // Compares getTitle2 values through ValueReaderHelper.compareStrings, passing whether the
        // order is ascending instead of swapping the arguments.
        Collections.sort(this.items, new Comparator<MediaItemInfo>() {
            // This ValueReader exists to reach the helper's string comparison; its other methods
            // delegate to ValueReaderHelper as well.
            public ValueReader valueReader = new ValueReader() {
                @Override
                public long getLong(final String key) {
                    return ValueReaderHelper.getLong(this, key);
                }

                @Override
                public long getLongOr(final String key, final int value) {
                    return ValueReaderHelper.parseLongOr(this, key, value);
                }

                @Override
                public int getIntOr(final String key, final int value) {
                    return ValueReaderHelper.parseIntOr(this, key, value);
                }

                @Override
                public int compareStrings(final String left, final String right, final boolean ascending) {
                    return ValueReaderHelper.compareStrings(this, left, right, ascending);
                }

                @Override
                public int getInt(final String key) {
                    return ValueReaderHelper.getInt(this, key);
                }
            };

            @Override
            public int compare(final MediaItemInfo lhs, final MediaItemInfo rhs) {
                return this.valueReader.compareStrings(lhs.getTitle2(), rhs.getTitle2(), order.equals(SortOrder.ASC));
            }
        });
    }

    public final void sortByWidth(final SortOrder order) {
        Collections.sort(this.items, new Comparator<MediaItemInfo>() {
            @Override
            public int compare(final MediaItemInfo lhs, final MediaItemInfo rhs) {
                final long width = lhs.getWidth();
                final long width2 = rhs.getWidth();
                if (order.equals(SortOrder.ASC)) {
                    return compareLongs(width, width2);
                }
                return compareLongs(width2, width);
            }
        });
    }

    /**
     * Stores the spec, then parses it. Example: "  _size ASC " trims and splits on runs of spaces
     * into ["_size", "ASC"], giving sortBySize(ASC); "width" alone defaults to DESC. An unknown
     * column leaves the list in its current order.
     */
    public void applySort(final String sortBy) {
        this.setSortSpec(sortBy);
        final String[] split = sortBy.trim().split(" +");
        final String column = split[0];
        SortOrder order = SortOrder.DESC;
        if (split.length >= 2) {
            // The last token is the order; sortBy must be non-null, and a token that names no
            // SortOrder constant makes valueOf throw IllegalArgumentException.
            order = SortOrder.valueOf(split[split.length - 1]);
        }
        switch (column) {
            case "date_modified": {
                this.sortByDateModified(order);
                break;
            }
            case "_display_name": {
                this.sortByName(order);
                break;
            }
            case "duration": {
                this.sortByDuration(order);
                break;
            }
            case "width": {
                this.sortByWidth(order);
                break;
            }
            case "_size": {
                this.sortBySize(order);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only audio holders own a player; other holders are ignored.
     */
    public final void stopAudioHolder(final BaseViewHolder holder) {
        if (holder instanceof AudioViewHolder) {
            ((AudioViewHolder) holder).stopPlayback();
        }
    }

    /** Thumbnail and metadata loading */
    public final void loadThumbnail(final BaseViewHolder holder, final MediaItemInfo item, final int position) {
        final MediaProbe.MediaType probeType = holder.getProbeType();
        final String filePath = item.getFilePath();
        // Rows with an empty path or an attached MediaInfo are not probed.
        if (!holder.isPendingLoad()) {
            return;
        }
        final AsyncTask<Void, Void, MediaInfo> asyncTask = new AsyncTask<Void, Void, MediaInfo>() {
            protected MediaInfo doInBackground(final Void... params) {
                return ((MediaProbe) null).probe(filePath, probeType);
            }

            protected void onPostExecute(final MediaInfo result) {
                // A null result leaves the cache, the item and the row untouched.
                if (result == null) {
                    return;
                }
                thumbCache.remove(filePath);
                thumbCache.put(filePath, result);
                // The row is looked up by path again because sorting or a reload may have moved or
                // removed it; the merged item replaces the list entry, and notifyItemChanged
                // rebinds it with the new cache entry.
                final int index = indexOfPath(filePath);
                if (index >= 0) {
                    final MediaItemInfo mediaItemInfo = holder.mergeInfo(MediaAdapter.this.items.get(index), result);
                    MediaAdapter.this.items.set(index, mediaItemInfo);
                    pendingTasks.remove(filePath);
                    notifyItemChanged(index);
                }
            }
        };
        // Registered before the task starts, so isLoaded sees the probe as pending at once; a
        // later probe for the same path replaces this entry.
        pendingTasks.put(filePath, asyncTask);
        asyncTask.executeOnExecutor(MediaAdapter.EXECUTOR, new Void[0]);
    }

    /**
     * The Logger2 methods in this class forward to the matching Logs helpers with this adapter as
     * the logger.
     */
    @Override
    public String formatTime(final String pattern, final long time) {
        return Logs.formatTime(this, pattern, time);
    }

    @Override
    public void logVerbose(final String message) {
        Logs.logVerbose(this, message);
    }

    @Override
    public void logVerboseFormatted(final String format, final Object... args) {
        Logs.logVerboseFormatted(this, format, args);
    }

    /**
     * Three-way compare without subtraction, so values far apart cannot overflow the int result.
     */
    public final int compareLongs(final long left, final long right) {
        return (left < right) ? -1 : ((left == right) ? 0 : 1);
    }

    @Override
    public void logDebug(final String message) {
        Logs.logDebug(this, message);
    }

    @Override
    public String getLogTag() {
        return Logs.getLogTag(this);
    }

    @Override
    public void logInfo(final String message) {
        Logs.logInfo(this, message);
    }

    @Override
    public void logError(final String message, final Throwable error) {
        Logs.logError(this, message, error);
    }

    @Override
    public void logDebugFormatted(final String format, final Object... args) {
        Logs.logDebugFormatted(this, format, args);
    }

    @Override
    public String format2(final String format, final Object... args) {
        return Logs.format2(this, format, args);
    }

    @Override
    public void logInfoFormatted(final String format, final Object... args) {
        Logs.logInfoFormatted(this, format, args);
    }

    @Override
    public void logWarn(final String message) {
        Logs.logWarn(this, message);
    }

    @Override
    public void logWarnFormatted(final String format, final Object... args) {
        Logs.logWarnFormatted(this, format, args);
    }

    @Override
    public void logException(final String message, final Throwable error) {
        Logs.logException(this, message, error);
    }

    @Override
    public String formatDate(final String pattern, final Date date) {
        return Logs.formatDate(this, pattern, date);
    }

    /**
     * Shared row binding: bindMedia stores the item and runs bindAll, which fills the title, dev
     * info and thumbnail, detects the MIME type, picks the loading, preview or error state and
     * finally calls the subclass's bindInfo. Subclasses supply the probe type, MIME prefix, icons
     * and error text.
     */
    public abstract class BaseViewHolder extends RecyclerView.ViewHolder implements TimeFormat {
        public View extraView;
        public ImageView thumbView;
        public ViewSwitcher switcher;
        public TextView titleView;
        public TextView moreInfoView;
        public TextView durationView;
        public MediaItemInfo item;
        public MediaInfo fileInfo;
        /**
         * True when the file's detected MIME type starts with the holder's prefix, e.g.
         * "video/mp4" against "video/".
         */
        public boolean mimeMatches;

        public BaseViewHolder(final View itemView) {
            super(itemView);
            this.extraView = itemView.findViewById(R.id.mediaItemExtra);
            this.thumbView = itemView.findViewById(R.id.mediaItemThumb);
            this.titleView = itemView.findViewById(R.id.mediaItemTitle);
            this.moreInfoView = itemView.findViewById(R.id.mediaItemMoreInfo);
            this.durationView = itemView.findViewById(R.id.mediaItemDuration);
            // The switcher's child 0 is the loading view and child 1 the error image, which gets
            // the holder's unknown-media icon here while item is still null.
            this.switcher = itemView.findViewById(R.id.mediaItemViewSwitcher);
            ((ImageView) this.switcher.getChildAt(1)).setImageResource(this.getUnknownThumb());
        }

        public Uri getUri() {
            return ItemInfo.getMediaUri(item);
        }

        /**
         * 0 means no placeholder resource; subclasses return their default thumbnail.
         */
        public int getPlaceholderRes() {
            return 0;
        }

        public CharSequence getErrorMessage() {
            return App.getStringRes(R.string.media_format_not_support);
        }

        public abstract MediaProbe.MediaType getProbeType();

        public abstract String getMimePrefix();

        public abstract int getUnknownThumb();

        public void hideSwitcher() {
            this.switcher.setVisibility(View.GONE);
        }

        public boolean isPendingLoad() {
            // True when a probe is still needed: the item has a path and no MediaInfo is attached.
            return !TextUtils.isEmpty(this.item.getFilePath()) && this.fileInfo == null;
        }

        public boolean hasPreview() {
            // A preview exists only for attached MediaInfo marked valid.
            return this.fileInfo != null && this.fileInfo.valid;
        }

        /**
         * Returns true when a tap must be ignored. While isLoaded holds, the tap is dropped
         * without a message; a matching MIME type with no info yet or with valid info lets the tap
         * through; anything else shows the holder's error message and rejects the tap.
         */
        public boolean handleUnsupported() {
            if (this.isLoaded()) {
                return true;
            }
            if (this.mimeMatches && (this.fileInfo == null || this.fileInfo.valid)) {
                return false;
            }
            AlertDialogs.showMessageDialog(MediaAdapter.this.activity, this.getErrorMessage());
            return true;
        }

        /**
         * Last step of bindAll; subclasses fill their own labels here.
         */
        public void bindInfo() {
        }

        /** True while the file info is missing or its probe task is still pending. */
        public final boolean isLoaded() {
            if (this.fileInfo == null) {
                return true;
            }
            final String filePath = this.item.getFilePath();
            // An empty path yields false here even while info is attached.
            return !TextUtils.isEmpty(filePath) && pendingTasks.get(filePath) != null;
        }

        public final MediaItemInfo mergeInfo(final MediaItemInfo mediaItemInfo, final MediaInfo mediaInfo) {
            // Returns the result of ItemInfo.applyEditParams, which the probe callback stores back
            // into the list.
            return ItemInfo.applyEditParams(mediaItemInfo, mediaInfo);
        }

        public void setFileInfo(final MediaInfo fileInfo) {
            this.fileInfo = fileInfo;
        }

        public final void bindMedia(final MediaItemInfo mediaItemInfo) {
            this.item = mediaItemInfo;
            // Cached info from onBindViewHolder goes through applyEditParams before bindAll reads
            // the item.
            if (this.fileInfo != null) {
                ItemInfo.applyEditParams(mediaItemInfo, this.fileInfo);
            }
            this.bindAll();
        }

        public void showLoading() {
            this.switcher.setVisibility(View.VISIBLE);
            this.switcher.setDisplayedChild(0);
        }

        public void showError() {
            this.switcher.setVisibility(View.VISIBLE);
            this.switcher.setDisplayedChild(1);
        }

        public final void detectMime() {
            final String filePath = this.item.getFilePath();
            if (TextUtils.isEmpty(filePath)) {
                return;
            }
            final String mimePrefix = this.getMimePrefix();
            // FileUtils.getMimeType receives the file, the stored MIME type and the prefix; a null
            // result counts as no match.
            final String mimeType = FileUtils.getMimeType(new File(filePath), this.item.getMimeType(), mimePrefix);
            this.mimeMatches = (mimeType != null && mimeType.startsWith(mimePrefix));
        }

        public final void bindDevInfo() {
            // The extra line is visible only in dev mode, but its text is built on every bind.
            this.extraView.setVisibility(DevFlags.isDevMode() ? View.VISIBLE : View.GONE);
            final MediaItemInfo m = this.item;
            final String info = (m == null) ? "null" : MediaAdapter.this.format2("id=%s  %sx%s  %s  %s\n%s°   %s    %s\n%s", m.getMediaId(), this.item.getWidth(), this.item.getHeight(), this.formatMillis(this.item.getSize()), this.item.getMimeType(), this.item.getRotation(), StringUtils.toDisplayString(this.item.getFavoriteValue()), MediaAdapter.this.formatTime("yyyy-MM-dd HH:mm:ss", this.item.getDateAdded()), this.item.getFilePath());
            if (debugLog) {
                MediaAdapter.this.logVerboseFormatted("#%3d : %s", this.getPosition(), info.replaceAll("\\n", "   "));
            }
            this.moreInfoView.setText(info);
        }

        public final void updatePlaceholder() {
            // Three states checked in this order: still loading shows the loading child, a usable
            // preview hides the switcher, and anything else shows the error child with the
            // unknown-media icon.
            if (this.isLoaded()) {
                this.showLoading();
                return;
            }
            if (this.hasPreview()) {
                this.hideSwitcher();
                return;
            }
            this.showError();
        }

        /**
         * Glide loads the URI into the thumbnail, centred inside the view, showing the given
         * placeholder while it loads.
         */
        public final void loadThumb(final Uri uri, final int placeholderRes) {
            ((com.bumptech.glide.RequestBuilder) ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(this.thumbView.getContext()).load(uri).placeholder(placeholderRes)).centerInside()).into(this.thumbView);
        }

        public void bindTitle() {
            this.titleView.setText(this.item.getTitle2());
            // Landscape items get the main blue title when highlighting is on; all other rows use
            // colour -1.
            if (MediaAdapter.this.highlightEnabled && this.item.isLandscape()) {
                this.titleView.setTextColor(getColor(R.color.app_main_blue));
            } else {
                this.titleView.setTextColor(-1);
            }
        }

        public final void bindAll() {
            // bindTitle and bindDevInfo read the item that bindMedia stored, so bindAll must run
            // after it; bindInfo runs after the shared views are set.
            this.bindTitle();
            this.bindDevInfo();
            this.loadThumb(this.getUri(), this.getPlaceholderRes());
            this.detectMime();
            this.updatePlaceholder();
            this.bindInfo();
        }

        /**
         * The TimeFormat methods forward to TimeFormatter with this holder.
         */
        @Override
        public String formatMinSecTenth(final long micro) {
            return TimeFormatter.formatMinSecTenth(this, micro);
        }

        @Override
        public int toSeconds(final long micro) {
            return TimeFormatter.toSeconds(this, micro);
        }

        @Override
        public String formatMillis(final long micro) {
            return TimeFormatter.formatMillis(this, micro);
        }

        @Override
        public String formatHms(final long micro) {
            return TimeFormatter.formatHms(this, micro);
        }

        @Override
        public String formatMinSec(final long micro) {
            return TimeFormatter.formatMinSec(this, micro);
        }
    }

    /**
     * Row for pictures: the first tap selects the row, and a second tap on the selected row, or
     * its add button, hands the item to the listener.
     */
    public class ImageViewHolder extends BaseViewHolder {

        public final View playView;
        public final ImageView addButton;

        public ImageViewHolder(final View view, final MediaSelectListener listener) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    // selectedHolder is updated before the support check, so it changes even for
                    // rejected taps.
                    ImageViewHolder.this.getAdapter().selectedHolder = ImageViewHolder.this;
                    if (ImageViewHolder.this.handleUnsupported()) {
                        return;
                    }
                    // Tapping the row that is already selected acts like pressing its add button.
                    if (selectedPosition == ImageViewHolder.this.getPosition()) {
                        ImageViewHolder.this.addButton.callOnClick();
                        return;
                    }
                    // Refreshes the old row to clear its highlight, moves the selection, then
                    // refreshes the new row.
                    MediaAdapter.this.notifyItemChanged(selectedPosition);
                    ImageViewHolder.this.getAdapter().selectedPosition = ImageViewHolder.this.getPosition();
                    MediaAdapter.this.notifyItemChanged(selectedPosition);
                }
            });
            this.playView = view.findViewById(R.id.mediaItemPlay);
            this.addButton = view.findViewById(R.id.mediaItemAddButton);
            this.addButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    // The add button works only on the selected row; it clears the selection,
                    // redraws all rows and then reports the item if a listener is set.
                    if (selectedPosition != ImageViewHolder.this.getPosition()) {
                        return;
                    }
                    selectedPosition = -1;
                    MediaAdapter.this.notifyDataSetChanged();
                    if (listener != null) {
                        listener.onMediaSelected(ImageViewHolder.this.item);
                    }
                }
            });
        }

        @Override
        public MediaProbe.MediaType getProbeType() {
            return MediaProbe.MediaType.IMAGE;
        }

        /**
         * Selected rows show the add button on the selected background colour; other rows hide it
         * and use colour 0 as background.
         */
        public void setSelectedState(final boolean selected) {
            this.addButton.setVisibility(selected ? View.VISIBLE : View.GONE);
            this.itemView.setBackgroundColor(selected ? getColor(R.color.item_selected_background) : 0);
        }

        @Override
        public int getPlaceholderRes() {
            return R.drawable.thumbnail_photo_default_n;
        }

        @Override
        public String getMimePrefix() {
            return "image/";
        }

        @Override
        public int getUnknownThumb() {
            return R.drawable.thumbnail_picture_unknown;
        }

        final MediaAdapter getAdapter() {
            return MediaAdapter.this;
        }
    }

    /**
     * Used for every visual row; it behaves as an image row unless the bound item's media type is
     * 1, in which case it probes as video, shows a duration, uses video icons and rejects
     * resolutions it cannot encode.
     */
    public class VideoViewHolder extends ImageViewHolder {

        public VideoViewHolder(final View view, final MediaSelectListener listener, final SortSelectListener previewListener) {
            super(view, listener);
            if (playView != null) {
                playView.setOnClickListener(v -> handleMediaClick(previewListener, v));
            }
            // Runs before any item is bound, so isVideo is false and the label starts invisible;
            // bindInfo and onBindViewHolder set its final state.
            durationView.setVisibility(isVideo() ? View.VISIBLE : View.INVISIBLE);
        }

        private void handleMediaClick(final SortSelectListener previewListener, final View view) {
            // Preview fires only from the selected row.
            if (selectedPosition != getPosition()) {
                return;
            }
            if (previewListener != null) previewListener.onSortSelected(item);
        }

        @Override
        public int getPlaceholderRes() {
            return isVideo()
                    ? R.drawable.thumbnail_video_default_n
                    : R.drawable.thumbnail_photo_default_n;
        }

        @Override
        public MediaProbe.MediaType getProbeType() {
            return isVideo() ? MediaProbe.MediaType.VIDEO : MediaProbe.MediaType.IMAGE;
        }

        @Override
        public String getMimePrefix() {
            return isVideo() ? "video/" : "image/";
        }

        @Override
        public int getUnknownThumb() {
            return isVideo()
                    ? R.drawable.thumbnail_video_unknown
                    : R.drawable.thumbnail_picture_unknown;
        }

        @Override
        public CharSequence getErrorMessage() {
            // A resolution CapabilityDetector cannot encode takes priority: the FAQ HTML is
            // followed by a blank line and ": W x H" after the resolution label. A size below
            // 1000000 gives the too-short message; anything else falls back to the base text.
            if (!CapabilityDetector.canEncodeResolution(item.getWidth(), item.getHeight())) {
                final Spanned html = Html.fromHtml(App.getStringRes(R.string.media_resolution_not_support_faq));
                return new SpannableStringBuilder(html)
                        .append("\n\n")
                        .append(App.getStringRes(R.string.resolution))
                        .append(MediaAdapter.this.format2(": %s x %s", item.getWidth(), item.getHeight()));
            }
            if (item.getSize() < 1000000L) {
                return App.getStringRes(R.string.media_duration_too_short);
            }
            return super.getErrorMessage();
        }

        @Override
        public boolean hasPreview() {
            // A video also needs an encodable resolution to count as having a preview; without one
            // the switcher shows the error image.
            boolean result = super.hasPreview();
            if (isVideo()) {
                result = (result && CapabilityDetector.canEncodeResolution(item.getWidth(), item.getHeight()));
            }
            return result;
        }

        @Override
        public boolean handleUnsupported() {
            // After the base checks pass, a video whose dimensions ItemInfo.hasValidDimensions
            // rejects also shows the error dialog and swallows the tap.
            if (super.handleUnsupported()) {
                return true;
            }
            final boolean unsupported = !ItemInfo.hasValidDimensions(item) && this.isVideo();
            if (unsupported) {
                AlertDialogs.showMessageDialog(MediaAdapter.this.activity, this.getErrorMessage());
            }
            return unsupported;
        }

        @Override
        public void bindInfo() {
            // Video rows show their getSize value formatted as minutes and seconds; picture rows
            // hide the label.
            if (isVideo()) {
                durationView.setText(formatMinSec(item.getSize()));
            } else {
                durationView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void setSelectedState(final boolean selected) {
            super.setSelectedState(selected);
            playView.setVisibility(selected ? View.VISIBLE : View.GONE);
            // Selected rows swap the duration label for the play button.
            durationView.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
        }

        public boolean isVideo() {
            // Item is null before the first bind, so calls made during construction treat the row
            // as a picture.
            if (item == null) return false;
            return item.getMediaType() == 1L;
        }
    }

    /**
     * Audio row with play and pause and a trim strip. Selecting it opens the trim area; playing
     * starts a MediaPlayer at trimStart with a poll that moves the playhead until trimEnd;
     * dragging the handles rewrites the adapter's trim fields through the left and right trim
     * listeners; touching the strip while playing seeks.
     */
    public class AudioViewHolder extends BaseViewHolder {
        public MediaPlayer mediaPlayer;
        public ZoomController timeScaler;
        /**
         * Set once work is queued to wait for the clip area's layout.
         */
        public boolean pendingLayout;
        /**
         * Shortest accepted trim length, compared with trimEnd - trimStart by the add button.
         */
        public final long minDuration;
        /**
         * True between touch down and touch up or cancel on the strip; while it is set, the poll
         * does not redraw the play state.
         */
        public AtomicBoolean touchActive;
        /**
         * Clip area width in pixels without padding; it starts at 1 so updateTimeScaler has a
         * non-zero divisor before layout.
         */
        public int viewWidth;
        /**
         * Runnables queued before the first layout; the layout listener runs them in order and
         * then clears them.
         */
        public List<Runnable> pendingActions;
        public View.OnClickListener clickListener;
        public Runnable timeScaleRunnable;
        public Runnable layoutRunnable;
        public Handler handler;
        public final int delayMs = 80;
        public final Runnable progressRunnable;
        public final TextView artistView;
        public final ImageView addButton;
        public final ViewGroup mainContainer;
        public final ViewGroup trimContainer;
        public final ViewSwitcher playPauseSwitcher;
        public ClipContainerView trimClipArea;
        public final TrimView trimView;
        public final TextView playPositionView;
        public final TextView leftPositionView;
        public final TextView rightDurationView;
        public final TextView totalDurationView;
        public final View trimRegion;
        public final View playRegion;
        public final View playhead;

        public AudioViewHolder(final View view, final MediaSelectListener listener) {
            super(view);
            // Constructor order matters: the listeners and runnables exist before setupTrimView
            // attaches them, and mainContainer and addButton are found before bindClickListeners
            // uses them.
            this.minDuration = 500000L;
            this.touchActive = new AtomicBoolean(false);
            this.viewWidth = 1;
            this.pendingActions = new ArrayList<>();
            this.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (view.equals(playPauseSwitcher.getChildAt(0))) {
                        // The tag is the row position set in bindInfo; an untagged view is
                        // ignored.
                        if (view.getTag() instanceof Integer) {
                            AudioViewHolder.this.startPlayback();
                            if (AudioViewHolder.this.mediaPlayer == null) {
                                return;
                            }
                            AudioViewHolder.this.setPlayerSwitcher(true);
                            // Must come after startPlayback, because startPlayback calls
                            // releasePlayer, which may reset playingPosition to -1.
                            playingPosition = (Integer) view.getTag();
                        }
                    } else if (view.equals(playPauseSwitcher.getChildAt(1))) {
                        AudioViewHolder.this.stopPlayback();
                    }
                }
            };
            this.timeScaleRunnable = new Runnable() {
                public void run() {
                    AudioViewHolder.this.updateTimeScaler();
                }
            };
            this.layoutRunnable = new Runnable() {
                public void run() {
                    AudioViewHolder.this.updateTrimLayout();
                }
            };
            this.handler = new Handler();
            // Polls every 80 ms. Player positions are in milliseconds, so trimEnd goes through
            // toSeconds before the compare, and the playhead is stored as the position times 1000,
            // e.g. 12345 ms becomes 12345000.
            this.progressRunnable = new Runnable() {
                public void run() {
                    if (mediaPlayer != null) {
                        final long currentPosition = mediaPlayer.getCurrentPosition();
                        final AudioViewHolder audioViewHolder = AudioViewHolder.this;
                        if (currentPosition > audioViewHolder.toSeconds(audioViewHolder.getAdapter().trimEnd)) {
                            // Past the trim end the player is released and this run returns
                            // without reposting, which ends the poll; the play state is left alone
                            // while a finger is down.
                            AudioViewHolder.this.releasePlayer();
                            if (!AudioViewHolder.this.touchActive.get()) {
                                AudioViewHolder.this.setPlayerSwitcher(false);
                            }
                            return;
                        } else {
                            MediaAdapter.this.playhead = currentPosition * 1000L;
                            if (!AudioViewHolder.this.touchActive.get()) {
                                AudioViewHolder.this.setPlayerSwitcher(true);
                            }
                        }
                    }
                    // With no player the loop keeps reposting until releasePlayer removes it.
                    AudioViewHolder.this.handler.postDelayed((Runnable) this, 80L);
                }
            };
            this.artistView = view.findViewById(R.id.mediaItemArtist);
            this.addButton = view.findViewById(R.id.mediaPickerAudioAddButton);
            this.mainContainer = view.findViewById(R.id.mediaItemMain);
            this.bindClickListeners(listener);
            this.trimContainer = view.findViewById(R.id.audioItemTrimView);
            this.playPauseSwitcher = view.findViewById(R.id.mediaPickerPlayPauseSwitcher);
            this.trimClipArea = view.findViewById(R.id.mediaPickerAudioTrimClipArea);
            this.trimView = this.trimContainer.findViewById(R.id.mediaPickerAudioTrimView);
            this.setupTrimView();
            this.playPositionView = view.findViewById(R.id.mediaPickerAudioPlayPosition);
            this.leftPositionView = view.findViewById(R.id.mediaPickerAudioLeftPosition);
            this.rightDurationView = view.findViewById(R.id.mediaPickerAudioRightDuration);
            this.totalDurationView = view.findViewById(R.id.mediaPickerAudioTrimTotalDuration);
            this.trimRegion = view.findViewById(R.id.audio_item_trim_region);
            this.playRegion = view.findViewById(R.id.audio_item_play_region);
            this.playhead = view.findViewById(R.id.playhead);
        }

        public final TrimView.TrimRangeInfo createTrimRange(long updateTrimToMicroseconds, long trimEnd) {
            // Passes the trim bounds, with 0 and the item's size as the full range, to TrimView.
            return new TrimView.TrimRangeInfo(updateTrimToMicroseconds, trimEnd, 0L, this.item.getSize(), 0L, 0L, true, true);
        }

        public final void clampTrim() {
            // Unset bounds become the whole item, e.g. -1 and -1 with a size of 60000000 become 0
            // and 60000000.
            if (MediaAdapter.this.trimStart < 0L) {
                MediaAdapter.this.trimStart = 0L;
            }
            if (MediaAdapter.this.trimEnd < 0L) {
                MediaAdapter.this.trimEnd = item.getSize();
            }
        }

        public final void bindClickListeners(final MediaSelectListener listener) {
            // Clears the row-level click so only mainContainer selects the row.
            this.itemView.setOnClickListener(null);
            this.mainContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    AudioViewHolder.this.getAdapter().selectedHolder = AudioViewHolder.this;
                    if (AudioViewHolder.this.handleUnsupported()) {
                        return;
                    }
                    if (selectedPosition == AudioViewHolder.this.getPosition()) {
                        AudioViewHolder.this.addButton.callOnClick();
                        return;
                    }
                    // Selecting another audio row resets the shared trim bounds and playhead,
                    // stops any playback and redraws every row so the old selection collapses.
                    MediaAdapter.this.trimStart = -1L;
                    MediaAdapter.this.trimEnd = -1L;
                    MediaAdapter.this.playhead = 0L;
                    AudioViewHolder.this.getAdapter().selectedPosition = AudioViewHolder.this.getPosition();
                    AudioViewHolder.this.releasePlayer();
                    MediaAdapter.this.notifyDataSetChanged();
                }
            });
            this.addButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    if (selectedPosition != AudioViewHolder.this.getPosition()) {
                        return;
                    }
                    // Rejects ranges shorter than minDuration, e.g. 0 to 400000 gives 400000 <
                    // 500000 and only shows a toast; listener is called without a null check, so
                    // audio rows need one set.
                    if (MediaAdapter.this.trimEnd - MediaAdapter.this.trimStart < AudioViewHolder.this.minDuration) {
                        App.showShortToastRes(R.string.media_duration_too_short);
                        return;
                    }
                    listener.onAudioSelected(AudioViewHolder.this.item, AudioViewHolder.this.getAdapter().trimStart, MediaAdapter.this.trimEnd);
                    // Selection is cleared and playback released only after the listener has the
                    // range.
                    selectedPosition = -1;
                    AudioViewHolder.this.releasePlayer();
                    MediaAdapter.this.notifyDataSetChanged();
                }
            });
        }

        public final void initTimeScaler() {
            // Before the first layout there is no scaler, so its creation is queued for the layout
            // listener, which knows the strip width by then.
            if (this.timeScaler == null) {
                this.pendingLayout = true;
                this.pendingActions.add(this.timeScaleRunnable);
                return;
            }
            this.updateTimeScaler();
        }

        public final void updateTimeScaler() {
            // Time units per pixel are item size over viewWidth, e.g. 60000000 / 600 = 100000.0; a
            // new scaler is built on each call and handed to the TrimView.
            this.timeScaler = new ZoomController(this.item.getSize() * 1.0 / this.viewWidth);
            this.trimView.setTimeScaler(this.timeScaler);
        }

        public final void setupTrimView() {
            this.playPauseSwitcher.getChildAt(0).setOnClickListener(this.clickListener);
            this.playPauseSwitcher.getChildAt(1).setOnClickListener(this.clickListener);
            this.trimClipArea.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                    // height holds the old width. An unchanged positive width needs nothing; the
                    // first layout (old width 0) records the new width minus padding, e.g. 640 -
                    // 20 - 20 = 600.
                    final int height = oldRight - oldLeft;
                    final int width = right - left;
                    if (height == width && height > 0) {
                        return;
                    }
                    if (height == 0 && width > 0 && viewWidth != width) {
                        viewWidth = width - v.getPaddingStart() - v.getPaddingEnd();
                    }
                    // Run actions that waited for the first layout pass
                    if (pendingLayout && pendingActions.size() > 0) {
                        // Queued actions run in insertion order, so the scaler queued by
                        // initTimeScaler exists before the trim layout queued by
                        // scheduleTrimRegion uses it.
                        for (final Runnable action : pendingActions) {
                            if (action != null) {
                                action.run();
                            }
                        }
                        pendingActions.clear();
                    }
                }
            });
            final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    // Touches pass through unless a scaler exists and the player is playing.
                    if ((((timeScaler == null) || (mediaPlayer == null) || !mediaPlayer.isPlaying())) ? true : false) {
                        return false;
                    }
                    // Touch x minus padding times the zoom gives the time under the finger, e.g. x
                    // 320 with padding 20 and a zoom of 100000.0 gives 30000000; valid means that
                    // time lies within the trim range.
                    MediaAdapter.this.playhead = (long) ((event.getX() - v.getPaddingStart()) * timeScaler.getZoom());
                    final boolean valid = MediaAdapter.this.trimStart <= MediaAdapter.this.playhead && MediaAdapter.this.playhead <= MediaAdapter.this.trimEnd;
                    switch (event.getActionMasked()) {
                        default:
                            break;
                        // Action codes 0, 1 and 3 are MotionEvent down, up and cancel.
                        case 0: {
                            touchActive.set(true);
                            // While dragging, parents such as the RecyclerView are asked not to
                            // take over the gesture.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                        }
                        case 1:
                        case 3: {
                            // On release inside the range the player seeks there; outside it,
                            // playback stops.
                            if (valid) {
                                mediaPlayer.seekTo(AudioViewHolder.this.toSeconds(MediaAdapter.this.playhead));
                            } else {
                                AudioViewHolder.this.stopPlayback();
                            }
                            touchActive.set(false);
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        }
                    }
                    // The play region follows the finger during the drag; an invalid position
                    // resets the playhead to trimStart.
                    AudioViewHolder.this.setPlaying(valid);
                    return true;
                }
            };
            this.trimClipArea.setOnTouchListener(onTouchListener);
            this.trimView.attachTouchTarget((View) this.trimClipArea, onTouchListener);
            // The handle listeners write trimStart and trimEnd into the adapter and then refresh
            // this row.
            this.trimView.setLeftOnValueChangeListener(new LeftTrimListener(this));
            this.trimView.setRightOnValueChangeListener(new RightTrimListener(this));
        }

        public void setSelectedState(final boolean selected) {
            if (selected) {
                // Selection order: fill unset bounds, prepare or queue the scaler and trim region,
                // show the labels, then draw the stopped state.
                this.clampTrim();
                this.initTimeScaler();
                this.scheduleTrimRegion();
                this.updateTimeLabels();
                this.setPlaying(false);
                this.durationView.setVisibility(View.GONE);
                this.addButton.setVisibility(View.VISIBLE);
                // Read before the height is overwritten with 1, because the animation needs it as
                // its end value.
                final int targetHeight = this.trimContainer.getLayoutParams().height;
                this.trimContainer.getLayoutParams().height = 1;
                this.trimContainer.setVisibility(View.VISIBLE);
                // Expand the trim area from 1px to its layout height
                final Animation animation = new Animation() {
                    @Override
                    public void applyTransformation(final float interpolatedTime, final Transformation transformation) {
                        trimContainer.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
                        trimContainer.requestLayout();
                    }
                };
                animation.setDuration(300L);
                this.trimContainer.startAnimation(animation);
            } else {
                this.durationView.setVisibility(View.VISIBLE);
                this.trimContainer.setVisibility(View.GONE);
                this.addButton.setVisibility(View.GONE);
            }
        }

        public final void updatePlayhead(final boolean visible) {
            this.playRegion.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                // Pixel positions are time times the inverse zoom, e.g. trimStart 10000000 and
                // playhead 25000000 at 0.00001 give an offset of 100 px and a width of 150 px; the
                // visible branch needs timeScaler.
                final float playRegionStartPx = Math.round(MediaAdapter.this.trimStart * this.timeScaler.getInverseZoom());
                final int width = (int) Math.round((MediaAdapter.this.playhead - MediaAdapter.this.trimStart) * this.timeScaler.getInverseZoom());
                this.playRegion.setTranslationX(playRegionStartPx);
                this.playRegion.getLayoutParams().width = width;
            }
        }

        public void startPlayback() {
            // The path comes from the selected row rather than this holder's item; an out-of-range
            // selection passes an empty path.
            final String filePath = (MathUtils.inRangeInt(selectedPosition, 0, items.size())) ? items.get(selectedPosition).getFilePath() : "";
            this.releasePlayer();
            this.mediaPlayer = new MediaPlayer();
            try {
                this.mediaPlayer.setAudioStreamType(3);
                this.mediaPlayer.setDataSource(filePath);
                this.mediaPlayer.setOnCompletionListener((MediaPlayer.OnCompletionListener) new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(final MediaPlayer mp) {
                        AudioViewHolder.this.stopPlayback();
                    }
                });
                this.mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    public void onSeekComplete(final MediaPlayer mp) {
                        AudioViewHolder.this.mediaPlayer.start();
                        AudioViewHolder.this.handler.postDelayed(AudioViewHolder.this.progressRunnable, 80L);
                    }
                });
                // prepare blocks until the player is ready; the seek to trimStart then triggers
                // onSeekComplete, which starts playback and the 80 ms poll.
                this.mediaPlayer.prepare();
                this.mediaPlayer.seekTo(this.toSeconds(MediaAdapter.this.trimStart));
            } catch (Throwable t) {
                // Any failure releases the player and leaves mediaPlayer null, which the play
                // button checks before switching to the playing state.
                this.releasePlayer();
            }
        }

        public void stopPlayback() {
            this.releasePlayer();
            this.setPlayerSwitcher(false);
        }

        public void releasePlayer() {
            if (this.mediaPlayer != null) {
                // playingPosition is cleared only when a player existed.
                playingPosition = -1;
                // Listeners are detached first so that stop and release run with no completion or
                // seek callback attached.
                this.mediaPlayer.setOnCompletionListener(null);
                this.mediaPlayer.setOnSeekCompleteListener((MediaPlayer.OnSeekCompleteListener) null);
                this.mediaPlayer.stop();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
            // The poll is removed even when no player exists, which ends a loop left running after
            // a failed start.
            this.handler.removeCallbacks(this.progressRunnable);
        }

        public void resetTrimUi() {
            // Redraws the trim region and labels from the adapter's trim fields and returns to the
            // stopped state, as each handle move needs.
            this.scheduleTrimRegion();
            this.updateTimeLabels();
            this.setPlaying(false);
        }

        @Override
        public MediaProbe.MediaType getProbeType() {
            return MediaProbe.MediaType.AUDIO;
        }

        public final void updateTimeLabels() {
            this.leftPositionView.setText(this.formatMinSec(MediaAdapter.this.trimStart));
            this.rightDurationView.setText(this.formatMinSec(MediaAdapter.this.trimEnd));
            this.totalDurationView.setText(this.formatMinSec(MediaAdapter.this.trimEnd - MediaAdapter.this.trimStart));
        }

        public void setPlaying(final boolean playing) {
            if (!playing) {
                // Stopping puts the playhead back on trimStart.
                MediaAdapter.this.playhead = MediaAdapter.this.trimStart;
            }
            this.playPositionView.setText(this.formatMinSec(MediaAdapter.this.playhead));
            // The marker position is the playhead as a fraction of the item size, e.g. 15000000 of
            // 60000000 is 0.25.
            this.trimClipArea.setPlayheadPosition(MediaAdapter.this.playhead * 1.0f / this.item.getSize());
            if (playing) {
                this.trimView.stopIndicator();
                this.trimView.setIndicatorVisible(false);
            }
            this.playPositionView.setVisibility(playing ? View.VISIBLE : View.GONE);
            this.totalDurationView.setVisibility(playing ? View.GONE : View.VISIBLE);
            this.updatePlayhead(playing);
            this.playhead.setVisibility(playing ? View.VISIBLE : View.GONE);
        }

        @Override
        public Uri getUri() {
            // Audio rows load album art instead of the media URI the base holder uses.
            return ItemInfo.getAlbumArtUri(this.item);
        }

        public final void setPlayerSwitcher(final boolean playing) {
            this.setPlayerState(playing);
            this.setPlaying(playing);
            this.updatePlayhead(playing);
            // The TrimView indicator is shown only while stopped.
            this.trimView.setIndicatorVisible(!playing);
            if (playing) {
                this.trimView.stopIndicator();
            }
        }

        public final void setPlayerState(final boolean playing) {
            // Child 1 shows while playing and child 0 otherwise; the click listener tells them
            // apart by this index.
            this.playPauseSwitcher.setDisplayedChild(playing ? 1 : 0);
        }

        @Override
        public CharSequence getErrorMessage() {
            if (this.item.getSize() < 1000000L) {
                return App.getStringRes(R.string.media_duration_too_short);
            }
            return super.getErrorMessage();
        }

        public final void scheduleTrimRegion() {
            // Deferred like initTimeScaler, because the trim pixels need the scaler.
            if (this.timeScaler == null) {
                this.pendingLayout = true;
                this.pendingActions.add(this.layoutRunnable);
                return;
            }
            this.updateTrimLayout();
        }

        public final void updateTrimLayout() {
            this.clampTrim();
            this.trimView.setReferrer(this.createTrimRange(MediaAdapter.this.trimStart, MediaAdapter.this.trimEnd));
            // Same time-to-pixel mapping as the play region, e.g. 10000000 to 40000000 at 0.00001
            // gives an offset of 100 px and a width of 300 px.
            final float trimRegionStartPx = (float) (MediaAdapter.this.trimStart * this.timeScaler.getInverseZoom());
            final int trimRegionWidthPx = (int) Math.round((MediaAdapter.this.trimEnd - MediaAdapter.this.trimStart) * this.timeScaler.getInverseZoom());
            this.trimRegion.setTranslationX(trimRegionStartPx);
            this.trimRegion.getLayoutParams().width = trimRegionWidthPx;
        }

        @Override
        public void bindInfo() {
            final long size = this.item.getSize();
            this.artistView.setText(this.item.getArtist2());
            this.durationView.setText(this.formatMinSec(size));
            // Both switcher children carry the row position, which the click listener turns into
            // playingPosition.
            this.playPauseSwitcher.getChildAt(0).setTag(Integer.valueOf(this.getPosition()));
            this.playPauseSwitcher.getChildAt(1).setTag(Integer.valueOf(this.getPosition()));
            // Labels and marker start at the full range; selecting the row replaces them with the
            // trim values.
            this.leftPositionView.setText(this.formatMinSec(0L));
            this.rightDurationView.setText(this.formatMinSec(size));
            this.trimClipArea.setPlayheadPosition(0.0f);
        }

        @Override
        public int getPlaceholderRes() {
            return R.drawable.thumbnail_music_default_n;
        }

        @Override
        public String getMimePrefix() {
            return "audio/";
        }

        @Override
        public int getUnknownThumb() {
            return R.drawable.thumbnail_music_unknown;
        }

        /**
         * Shared handle callbacks: any value change redraws the row from the adapter's trim
         * fields, starting a drag stops playback, and committing a value does nothing.
         */
        public class AudioTrimListener implements TrimView.OnValueChangeListener {
            public AudioTrimListener() {
            }

            @Override
            public void onValueChanging(final long value) {
                AudioViewHolder.this.resetTrimUi();
            }

            @Override
            public void onTrackingStarted() {
                AudioViewHolder.this.stopPlayback();
            }

            @Override
            public void onStateChanged(final boolean dragging, final int state) {
                // State changes are handed to TrimCallbacks with this listener.
                TrimCallbacks.onStateChanged(this, dragging, state);
            }

            @Override
            public void onValueCommitted(final long value) {
            }
        }

        /**
         * Used by the left and right trim listeners to reach trimStart and trimEnd.
         */
        final MediaAdapter getAdapter() {
            return MediaAdapter.this;
        }
    }

    public static class ResultCallback {
        public static void deliver(final ResultCallback callback, final List list) {
            throw null;
        }
    }
}
