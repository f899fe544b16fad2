package app.audio.query;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.api.common.PagedResponse;
import app.cache2.MediaFiles;
import app.download2.DownloadTask;
import app.image.FileUtils;
import app.core.PurchaseManager;
import app.image.ThreadUtils;
import app.media.api.Media;
import app.net.task.ListTask;
import app.net.task.SearchTask;
import app.recycler.SelectableListAdapter;
import app.shutterstock.audio.AudioSearchRequest;
import app.shutterstock.image.ImageLicensesRequest;
import app.shutterstock.image.ImageSearchRequest;
import app.shutterstock.video.VideoLicensesRequest;
import app.shutterstock.video.VideoSearchRequest;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Track list of one stock-audio genre (the audio picker's genre tab). setQuery runs the search for
 * the genre set before it; each result row shows the track and hands it to the listener: the add
 * button confirms the whole track, and the lock, shown without a subscription, asks for a purchase.
 */
public class ShutterAdapter extends SelectableListAdapter<LocalMediaItem, ShutterAdapter.ShutterHolder, ShutterAdapter.ShutterListener<LocalMediaItem>> {

    public final Activity activity;

    /**
     * The stock media type listed (2 is audio, as in StorageDirs.getShutterstockPath).
     */
    public int sourceType;

    public String genre;

    public String query = "";

    public ShutterAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    /**
     * Replaces the list with the first page of tracks matching the query within the genre. A failed
     * request (null response) leaves an empty list.
     */
    public void setQuery(String query) {
        this.query = query;
        final int generation = ++searchGeneration;
        AudioSearchRequest request = new AudioSearchRequest().setGenre(this.genre);
        request.setQuery(query).setCallback(response -> {
                    if (generation == searchGeneration) {
                        this.onResult(response);
                    }
                })
                .executeOnExecutor(ThreadUtils.cachedExecutor, new Void[0]);
    }

    public final void onResult(PagedResponse response) {
        List<LocalMediaItem> tracks = new ArrayList<>();
        if (response != null && response.data != null) {
            for (Media media : response.data) {
                tracks.add(new LocalMediaItem(media));
            }
        }
        setItems(tracks);
        notifyDataSetChanged();
        if (this.listener != null) {
            this.listener.onListChanged(tracks);
        }
    }

    public Activity getActivity() {
        return this.activity;
    }

    @Override
    public ShutterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        super.onCreateViewHolder(parent, viewType);
        // Audio tracks are rows; the picker's videos and photos are grid cells.
        int layoutId = sourceType == 2 ? R.layout.list_sound_item : R.layout.grid_media_item;
        return new ShutterHolder(inflateView(parent, layoutId));
    }

    @Override
    public void onBindViewHolder(ShutterHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (sourceType == 2) {
            holder.bind(getItem(position));
        } else {
            holder.bindMedia(getItem(position));
        }
    }

    @Override
    public void onItemClicked(LocalMediaItem item, ShutterHolder holder) {
        if (this.itemListener != null) {
            onMediaClicked(item, holder);
        }
        if (this.listener != null) {
            this.listener.onTrackClicked(item);
        }
    }

    /**
     * One track row (list_sound_item): title, artist and duration, and one action button.
     */
    public class ShutterHolder extends RecyclerView.ViewHolder {
        public final TextView titleText;
        public final TextView artistText;
        public final TextView durationText;
        public final ViewGroup actionsArea;
        public final ImageView addButton;
        public final ImageView lockButton;
        public LocalMediaItem item;
        public final ImageView thumbView;
        public final View checkView;
        public final View maskView;

        public ShutterHolder(View view) {
            super(view);
            thumbView = view.findViewById(R.id.itemThumb);
            checkView = view.findViewById(R.id.itemCheck);
            maskView = view.findViewById(R.id.itemMask);
            // A grid cell (the media picker) has none of the track row's views.
            if (thumbView != null) {
                titleText = artistText = durationText = null;
                actionsArea = null;
                addButton = lockButton = null;
                checkView.setOnClickListener(v -> onCheckClick());
                return;
            }
            titleText = view.findViewById(R.id.mediaItemTitle);
            artistText = view.findViewById(R.id.mediaItemArtist);
            durationText = view.findViewById(R.id.mediaItemDuration);
            actionsArea = view.findViewById(R.id.audioItemActions);
            addButton = view.findViewById(R.id.audioItemAdd);
            lockButton = view.findViewById(R.id.audioItemLock);
            addButton.setOnClickListener(v -> onAddClick());
            lockButton.setOnClickListener(v -> onLockClick());
        }

        public void bind(LocalMediaItem item) {
            this.item = item;
            titleText.setText(item.name());
            artistText.setText(item.getMimeType());
            // getDuration is in microseconds.
            long seconds = item.getDuration() / 1000000L;
            durationText.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
            // Only one action shows: the lock until the user subscribes, then add.
            boolean locked = !PurchaseManager.hasSubscription();
            for (int i = 0; i < actionsArea.getChildCount(); i++) {
                actionsArea.getChildAt(i).setVisibility(View.GONE);
            }
            (locked ? lockButton : addButton).setVisibility(View.VISIBLE);
        }

        public final void onAddClick() {
            if (listener != null && item != null) {
                listener.onTrimConfirmed(item, 0L, item.getDuration());
            }
        }

        /**
         * A grid cell: the thumbnail, and the check and mask while the item is on the storyboard.
         */
        public void bindMedia(LocalMediaItem item) {
            this.item = item;
            Glide.with(thumbView.getContext()).load(item.media.getThumbnailUrl()).into(thumbView);
            int selected = item.getFavorite() ? View.VISIBLE : View.GONE;
            checkView.setVisibility(selected);
            maskView.setVisibility(selected);
            if (itemListener != null) {
                itemListener.onItemBound(item);
            }
        }

        /** The check of a picked item takes it off the storyboard. */
        public final void onCheckClick() {
            if (itemListener != null && item != null) {
                itemListener.onItemRemove(item, this);
            }
        }

        public final void onLockClick() {
            if (listener != null) {
                listener.onPreviewRequested();
            }
        }
    }

    /**
     * Callbacks from the track list. The option and list callbacks have empty default bodies in
     * TrackOps.
     */
    public interface ShutterListener<T extends LocalMediaItem> extends SelectableListAdapter.SelectListener<T, ShutterHolder> {

        void onPreviewRequested();

        void onTrimConfirmed(T track, long start, long end);

        void onListChanged(List list);

        void onOptionProgress(T track, ShutterHolder option, int value);

        void onTrackClicked(T track);

        void onOptionClicked(T track, ShutterHolder option, int value);

        void onOptionSelected(T track, ShutterHolder option);
    }

    // The media picker's Shutterstock tabs: videos (media type 0) or photos (1).

    /**
     * Without stock access a tap only asks for the purchase.
     */
    public boolean locked;

    public LoadListener loadListener;

    public ItemListener itemListener;

    /**
     * Raised by every search and by release, so the answer to an older search is dropped.
     */
    public int searchGeneration;

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setMediaType(int mediaType) {
        this.sourceType = mediaType;
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setItemListener(ItemListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * Replaces the grid with the first page of stock videos or photos matching the query.
     */
    public void search(String query) {
        this.query = query;
        final int generation = ++searchGeneration;
        if (loadListener != null) {
            loadListener.onLoadStarted();
        }
        SearchTask request = sourceType == 1 ? new ImageSearchRequest() : new VideoSearchRequest();
        request.setQuery(query).setCallback(response -> onSearchResult(generation, response))
                .executeOnExecutor(ThreadUtils.cachedExecutor, new Void[0]);
    }

    /**
     * A failed request (null response) reports -1, which the picker shows as a server error.
     */
    public final void onSearchResult(int generation, PagedResponse response) {
        if (generation != searchGeneration) {
            return;
        }
        List<LocalMediaItem> found = new ArrayList<>();
        if (response != null && response.data != null) {
            for (Media media : response.data) {
                found.add(new LocalMediaItem(media));
            }
        }
        setItems(found);
        notifyDataSetChanged();
        if (itemListener != null) {
            itemListener.onItemsLoaded(found);
        }
        if (loadListener != null) {
            loadListener.onLoadResult(response == null ? -1 : found.size());
        }
    }

    /**
     * A downloaded item is added to the storyboard, one not on disk yet is downloaded; a locked list
     * asks for the purchase instead.
     */
    public final void onMediaClicked(LocalMediaItem item, ShutterHolder holder) {
        if (locked) {
            itemListener.onLockedItemClick();
        } else if (MediaFiles.fileForMedia(item.media).exists()) {
            itemListener.onItemAdd(item, holder, holder.getAdapterPosition());
        } else {
            download(item);
        }
    }

    /**
     * Fetches an item to where fileForMedia looks for it: a licence request gives its download
     * address, and the transfer reports its progress to the item listener. A tap on the item once
     * it is on disk adds it.
     */
    public final void download(LocalMediaItem item) {
        Media media = item.media;
        ListTask request = sourceType == 1 ? new ImageLicensesRequest().addLicense(media.getId())
                : new VideoLicensesRequest().addLicense(media.getId(), "hd", "");
        request.setCallback(urls -> {
            // No licence (a failed request, or an item without a download link): nothing to fetch.
            if (urls == null || urls.isEmpty()) {
                return;
            }
            File destination = MediaFiles.fileForMedia(media);
            ThreadUtils.cachedExecutor.execute(new DownloadTask(URI.create(urls.get(0)), destination,
                    new DownloadTask.DownloadListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onError(Exception e) {
                            FileUtils.deleteRecursively(destination);
                        }

                        @Override
                        public void cancel() {
                            FileUtils.deleteRecursively(destination);
                        }

                        @Override
                        public void onProgress(long downloaded, long total) {
                            if (itemListener != null) {
                                App.runOnUiThread(() -> itemListener.onDownloadProgress(item, downloaded, total));
                            }
                        }

                        @Override
                        public void onComplete(File file) {
                        }

                        @Override
                        public void onFinish() {
                            App.runOnUiThread(() -> notifyDataSetChanged());
                        }
                    }));
        });
        request.executeOnExecutor(ThreadUtils.cachedExecutor);
    }

    @Override
    public void onItemLongClicked(LocalMediaItem item, ShutterHolder holder) {
        if (itemListener != null) {
            itemListener.onItemPreview(item, holder, holder.getAdapterPosition());
        }
    }

    /**
     * Drops the answer of a search still running when the picker goes away.
     */
    public void release() {
        searchGeneration++;
    }

    public interface LoadListener {
        void onLoadStarted();

        void onLoadCompleted();

        /**
         * The number of results, or -1 when the search failed.
         */
        void onLoadResult(int count);
    }

    public interface ItemListener extends SelectableListAdapter.SelectListener<LocalMediaItem, ShutterHolder> {
        void onItemsLoaded(List<LocalMediaItem> items);

        void onLockedItemClick();

        void onItemPreview(LocalMediaItem item, ShutterHolder holder, int position);

        void onItemBound(LocalMediaItem item);

        void onItemAdd(LocalMediaItem item, ShutterHolder holder, int position);

        void onItemRemove(LocalMediaItem item, ShutterHolder holder);

        /** Bytes of an item's download so far, of total; the picker shows none. */
        default void onDownloadProgress(LocalMediaItem item, long downloaded, long total) {
        }
    }
}
