/*
 * Shows media folders in a RecyclerView, filled from the video, image or audio store loaders on a
 * background executor, with each folder's thumbnail looked up lazily when its row binds.
 * loadFolders cancels any earlier load and its pending thumbnail tasks, clears the list on the
 * main thread, queries the sources that folderType picks, and merges each batch into the shared
 * list, sorted by name without regard to case. loadThumbnail runs one task per album, tracked in
 * thumbTasks, and writes the found info back into the matching item before refreshing that row.
 * setFolderType must run before rows are created, because onCreateViewHolder reads folderTypeEnum.
 * The scroll position is saved before the list is cleared and applied again when the load ends.
 */
package app.media.picker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import com.bumptech.glide.Glide;
import app.res.drawable.DevFlags;
import app.core.ScrollPosition;
import app.music.MediaItemInfo;
import app.music.ItemInfo;
import app.music.MusicItem;
import app.gallery.source.VideoStoreLoader;
import app.gallery.source.AudioStoreLoader;
import app.gallery.source.LegacyImageStoreLoader;
import app.image.ThreadUtils;
import app.loader.callback.LoadCallback;
import d.e.a.base.BaseLogger;
import d.e.a.logging.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class FolderAdapter2 extends RecyclerView.Adapter<FolderAdapter2.FolderViewHolder> implements Logger2 {
    /**
     * Passed to executeOnExecutor for the folder load and for every thumbnail task.
     */
    public static final ExecutorService EXECUTOR = ThreadUtils.cachedExecutor;
    /**
     * A Handler built with no arguments binds to the looper of the thread that initialises this
     * class; onResult treats that looper as the main one when deciding whether to repost a batch.
     */
    public static final Handler MAIN_HANDLER = new Handler();
    public FolderHelper folderHelper;
    @NonNull
    public List<MusicItem> folders;
    @NonNull
    public LegacyImageStoreLoader imageSource;
    @NonNull
    public VideoStoreLoader videoSource;
    @NonNull
    public AudioStoreLoader audioSource;
    /**
     * The raw int is compared against MediaType values in doInBackground, while folderTypeEnum
     * picks the holder class and the thumbnail source; setFolderType keeps the two in step.
     */
    public int folderType;
    @Nullable
    public MediaType folderTypeEnum;
    @NonNull
    public Context context;
    @Nullable
    public OnFolderClickListener listener;
    @NonNull
    public Map<String, AsyncTask<Void, Void, MediaItemInfo>> thumbTasks;
    @Nullable
    public RecyclerView recyclerView;
    @Nullable
    public ScrollPosition scrollPosition;
    /**
     * The load currently running; each call to loadFolders replaces it.
     */
    public AsyncTask<Void, MusicItem, Void> loadTask;
    public IntSelectListener countListener;

    public FolderAdapter2(@NonNull Context context) {
        // Filled on the main thread from the load callback, which doInBackground drives, and read
        // there when binding; access is synchronized.
        folders = Collections.synchronizedList(new ArrayList<MusicItem>());
        imageSource = new LegacyImageStoreLoader(context);
        videoSource = new VideoStoreLoader(context);
        audioSource = new AudioStoreLoader(context);
        thumbTasks = Collections.synchronizedMap(new HashMap<String, AsyncTask<Void, Void, MediaItemInfo>>());
        this.context = context;
    }

    public void setListener(@Nullable OnFolderClickListener listener) {
        this.listener = listener;
    }

    public void setFolderType(int type) {
        folderType = type;
        folderTypeEnum = MediaType.fromValue(type);
    }


    /**
     * Records the first visible adapter position and that row's top y. It needs a
     * LinearLayoutManager or a subclass such as GridLayoutManager. When the list is empty the
     * position is -1, nothing is saved, and any earlier value is kept.
     */
    public final void saveScrollPosition() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        LinearLayoutManager linearManager = null;
        if (layoutManager instanceof LinearLayoutManager) {
            linearManager = (LinearLayoutManager) layoutManager;
        }
        if (linearManager == null) {
            return;
        }

        int position = linearManager.findFirstVisibleItemPosition();
        if (position >= 0) {
            // getY is the row's top edge within the RecyclerView, so it is negative when the row
            // is partly scrolled off: row 3 with its top 40px above the edge gives
            // ScrollPosition(3, -40).
            int offsetY = (int) linearManager.findViewByPosition(position).getY();
            scrollPosition = new ScrollPosition(position, offsetY);
        }
    }


    /**
     * The saved value is never cleared, so each later load restores the most recent save.
     */
    public final void restoreScrollPosition() {
        if (scrollPosition == null) {
            return;
        }

        scrollPosition.applyTo(recyclerView);
    }

    @SuppressLint("StaticFieldLeak")
    public void loadFolders() {
        // cancel(true) marks the old task as cancelled, so any of its batches still queued on the
        // main thread are dropped by the isCancelled check, and its onPostExecute does not run.
        // Its thumbnail tasks are cancelled too, since the items they would write into are about
        // to be cleared.
        if (loadTask != null) {
            loadTask.cancel(true);
            cancelThumbnailTasks();
        }
        loadTask = new AsyncTask<Void, MusicItem, Void>() {
            // Receives folder batches from the loaders; a single load can deliver several batches,
            // and from more than one source.
            public final LoadCallback<MusicItem> callback = new BaseLogger<MusicItem>() {
                @Override
                public void onError(final Exception e) {
                    super.onError(e);
                    App.showToast("R&D: query folders but failed.");
                }

                @Override
                public void onResult(final List<MusicItem> list) {
                    // Batches come on the load thread, but the list is bound on the main thread,
                    // so each batch joins it there, in the order they came and before
                    // onPostExecute.
                    if (Looper.myLooper() != MAIN_HANDLER.getLooper()) {
                        // Re-enters onResult with the same list on the main thread, where the
                        // checks below run.
                        MAIN_HANDLER.post(() -> onResult(list));
                        return;
                    }
                    // A load cancelled by a newer one must not add into the list that one cleared.
                    if (isCancelled()) {
                        return;
                    }
                    super.onResult(list);
                    for (MusicItem folder : list) {

                        // Duplicates are decided by MusicItem.equals. A match adds its count to
                        // the row already in the list instead of adding a second row.
                        if (!folders.contains(folder)) {
                            folders.add(folder);
                        } else {
                            // Merge the counts of a folder reported by more than one source.
                            int sum = folder.getCountField();
                            MusicItem existing = folders.get(folders.indexOf(folder));
                            existing.setCount(existing.getCountField() + sum);
                        }
                    }
                    // The whole list is sorted again after every batch, so rows can move, which is
                    // why the full notifyDataSetChanged follows rather than a range insert. For
                    // example, "camera" sorts before "Download".
                    Collections.sort(folders, new Comparator<MusicItem>() {
                        @Override
                        public int compare(MusicItem o1, MusicItem o2) {
                            return o1.getNameField()
                                    .compareToIgnoreCase(o2.getNameField());
                        }
                    });
                    notifyDataSetChanged();

                    if (countListener != null) {
                        // Reports the total number of folders after this batch, not the size of
                        // the batch.
                        countListener.onTypeSelected(folders.size());
                    }

                    if (folderHelper != null) {
                        FolderHelper.onFoldersLoaded(folderHelper, list);
                    }
                }
            };

            @Override
            public void onPreExecute() {
                // Runs on the main thread before doInBackground. The position is saved first
                // because clearing the list removes the rows it is read from.
                saveScrollPosition();
                folders.clear();
                notifyDataSetChanged();
            }

            @Override
            public Void doInBackground(Void[] params) {
                // The combined type queries videos and then images, and folders found in both are
                // merged by onResult. VIDEO_ALL and IMAGE_ALL query nothing, so their list stays
                // empty.
                if (folderType == MediaType.VIMAG_FOLDER.value) {
                    videoSource.loadAlbums(callback);
                    imageSource.loadAlbums(callback);
                } else if (folderType == MediaType.VIDEO_FOLDER.value) {
                    videoSource.loadAlbums(callback);
                } else if (folderType == MediaType.IMAGE_FOLDER.value) {
                    imageSource.loadAlbums(callback);
                } else if (folderType == MediaType.AUDIO_FOLDER.value) {
                    audioSource.loadAlbums(callback);
                } else if (folderType == MediaType.VIDEO_ALL.value) {
                } else if (folderType == MediaType.IMAGE_ALL.value) {

                }
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                // Runs after the queued batches, so the scroll position is restored against the
                // final, sorted list.
                notifyDataSetChanged();
                restoreScrollPosition();
                if (folderHelper != null) {
                    FolderHelper.onLoadFinished(folderHelper);
                }
            }

        }.executeOnExecutor(EXECUTOR);
    }

    public void setCountListener(IntSelectListener listener) {
        countListener = listener;
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }


    /**
     * Skips items with no album and items that already hold info, so each folder is queried at
     * most until it gets a result. A null result leaves the info unset, and a later bind asks
     * again.
     */
    public final void loadThumbnail(MusicItem item, int position) {
        final String album = item.getAlbumField();
        if (TextUtils.isEmpty(album)) {
            return;
        }

        if (item.getInfo() != null) {
            return;
        }

        AsyncTask<Void, Void, MediaItemInfo> pathTask = new AsyncTask<Void, Void, MediaItemInfo>() {
            @Override
            public MediaItemInfo doInBackground(final Void[] params) {
                MediaItemInfo result;
                // For video folder types, an album with no video falls back to the image store, so
                // a folder holding only images still gets a thumbnail.
                if (folderTypeEnum.isVideo()) {
                    result = videoSource.loadFirstImage(album);
                    if (result == null) {
                        result = imageSource.loadFirstImage(album);
                    }
                } else if (folderTypeEnum.isAudio()) {
                    result = audioSource.loadFirstImage(album);
                } else {
                    result = imageSource.loadFirstImage(album);
                }
                return result;
            }

            @Override
            public void onPostExecute(final MediaItemInfo info) {
                if (info == null) {
                    return;
                }

                // Looks the album up again instead of using the bound position, because the list
                // may have been re-sorted or reloaded while the task ran. When the album is gone
                // the index is -1 and nothing is written.
                int i = indexOfPath(album);
                if (i >= 0) {
                    folders.get(i).setInfo(info);
                    FolderAdapter2.this.notifyItemChanged(i);
                }
                thumbTasks.remove(album);
            }
        };
        // A second task for the same album replaces the map entry without cancelling the first.
        thumbTasks.put(album, pathTask);
        pathTask.executeOnExecutor(EXECUTOR);
    }

    /**
     * Called when a new load starts. Cancelled tasks skip onPostExecute, so they never write info
     * into the new list.
     */
    public final void cancelThumbnailTasks() {
        for (AsyncTask<Void, Void, MediaItemInfo> task : thumbTasks.values()) {
            task.cancel(true);
        }
        thumbTasks.clear();
    }

    /**
     * Linear scan that returns the first item whose album equals the given path, or -1 when there
     * is none or the path is null.
     */
    public final int indexOfPath(String path) {
        if (path == null) {
            return -1;
        }

        for (int i = 0; i < folders.size(); i++) {
            if (path.equals(folders.get(i).getAlbumField())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        // The row is drawn first with whatever info the item already has. A thumbnail result
        // arriving later calls notifyItemChanged, which binds the row again, this time with its
        // info.
        MusicItem folder = folders.get(position);
        holder.bind(folder);

        loadThumbnail(folder, position);
        if (folderHelper != null) {
            FolderHelper.bindHelper(folderHelper, holder);
        }
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Keeps the parent so that saveScrollPosition and restoreScrollPosition can reach its
        // layout manager.
        if (parent instanceof RecyclerView) {
            recyclerView = (RecyclerView) parent;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.list_folder_item, parent, false);
        // The subclasses differ only in their placeholder drawable; any type that is not video,
        // image or audio gets the photo placeholder.
        if (folderTypeEnum.isVideo()) {
            return new VideoFolderViewHolder(view, listener);
        } else if (folderTypeEnum.isImage()) {
            return new PhotoFolderViewHolder(view, listener);
        } else if (folderTypeEnum.isAudio()) {
            return new MusicFolderViewHolder(view, listener);
        }
        return new PhotoFolderViewHolder(view, listener);
    }

    /**
     * Like every Logger2 member below, this forwards to Logger2.DefaultImpls with this adapter as
     * the receiver.
     */
    @Override
    public String formatTime(String pattern, long time) {
        return Logger2.DefaultImpls.formatTime(this, pattern, time);
    }

    @Override
    public void logInfo(String s) {
        Logger2.DefaultImpls.logInfo(this, s);
    }

    @Override
    public void logErrorFormatted(String format, Object... objects) {
        Logger2.DefaultImpls.logErrorFormatted(this, format, objects);
    }

    @Override
    public void logError(String s) {
        Logger2.DefaultImpls.logError(this, s);
    }

    @Override
    public String getTag() {
        return Logger2.DefaultImpls.getTag(this);
    }

    @Override
    public void logVerbose(String s) {
        Logger2.DefaultImpls.logVerbose(this, s);
    }

    @Override
    public void logWarnThrowable(String s, Throwable throwable) {
        Logger2.DefaultImpls.logWarnThrowable(this, s, throwable);
    }

    @Override
    public void logInfoFormatted(String format, Object... objects) {
        Logger2.DefaultImpls.logInfoFormatted(this, format, objects);
    }

    @Override
    public String format2(String format, Object... objects) {
        return Logger2.DefaultImpls.format2(this, format, objects);
    }

    @Override
    public void logVerboseFormatted(String format, Object... objects) {
        Logger2.DefaultImpls.logVerboseFormatted(this, format, objects);
    }

    @Override
    public void logWarn(String s) {
        Logger2.DefaultImpls.logWarn(this, s);
    }

    @Override
    public void logWarnFormatted(String format, Object... objects) {
        Logger2.DefaultImpls.logWarnFormatted(this, format, objects);
    }

    @Override
    public void logErrorThrowable(String s, Throwable throwable) {
        Logger2.DefaultImpls.logErrorThrowable(this, s, throwable);
    }

    @Override
    public String formatDate(String pattern, Date date) {
        return Logger2.DefaultImpls.formatDate(this, pattern, date);
    }

    /**
     * Holds one row's views and the folder bound to it; subclasses change only the placeholder
     * returned by getThumbnailResId.
     */
    public static class FolderViewHolder extends RecyclerView.ViewHolder implements Logger2 {
        public TextView titleView;
        public TextView detailView;
        public TextView countView;
        public ImageView thumbView;
        public ViewGroup extraContainer;
        public MusicItem item;

        public FolderViewHolder(View view, final @Nullable OnFolderClickListener listener) {
            super(view);
            extraContainer = (ViewGroup) view.findViewById(R.id.mediaItemExtra);
            thumbView = (ImageView) view.findViewById(R.id.mediaItemThumb);
            titleView = (TextView) view.findViewById(R.id.mediaItemTitle);
            detailView = (TextView) view.findViewById(R.id.mediaItemDetail);
            countView = (TextView) view.findViewById(R.id.mediaItemCount);
            // Set once per holder, but it reads item at click time, so a recycled holder reports
            // the folder it was bound to most recently.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    onItemClicked(listener, clickedView);
                }
            });
        }

        private void onItemClicked(OnFolderClickListener listener, View view) {
            if (listener != null) {
                listener.onFolderClick(item.getPathField(), item.getNameField());
            }
        }

        public void bind(MusicItem item) {
            this.item = item;
            updateViews();
        }

        public final void updateViews() {
            updateTitle();
            updateCount();
            loadThumbnail();
            updateDetail();
        }

        public final void updateDetail() {
            // The extra line is visible only when DevFlags.isInternalUser returns true; it shows
            // the item's album value.
            extraContainer.setVisibility(DevFlags.isInternalUser() ? View.VISIBLE : View.GONE);
            String detail = item == null ? "null" : format2("Sample = %s", item.getAlbumField());
            detailView.setText(detail);
        }

        public final void updateCount() {
            // The count is capped for display: 42 shows "(42)", while 9999 or more shows
            // "(9999+)".
            int size = Math.min(9999, item.getCount());
            countView.setText("(" + (size == 9999 ? "9999+" : size) + ")");
        }

        /**
         * Glide shows the placeholder until the image loads; centerInside scales the image down to
         * fit the view without cropping.
         */
        public final void loadImage(Uri uri, int placeholderResId) {
            Glide.with(thumbView.getContext())
                    .load(uri)
                    .placeholder(placeholderResId)
                    .centerInside()
                    .into(thumbView);
        }

        /**
         * Uses the info set by the adapter's thumbnail task, with the placeholder that the
         * subclass supplies.
         */
        public final void loadThumbnail() {
            MediaItemInfo info = item.getInfo();
            Uri mediaUri = ItemInfo.getMediaUri(info);
            int drawableId = getThumbnailResId();
            loadImage(mediaUri, drawableId);
        }

        /**
         * The base class returns 0; each subclass returns its own default drawable.
         */
        public int getThumbnailResId() {
            return 0;
        }

        public final void updateTitle() {
            titleView.setText(item.getNameField());
        }

        public String formatTime(String pattern, long time) {
            return Logger2.DefaultImpls.formatTime(this, pattern, time);
        }

        public void logInfo(String s) {
            Logger2.DefaultImpls.logInfo(this, s);
        }

        public void logErrorFormatted(String format, Object... objects) {
            Logger2.DefaultImpls.logErrorFormatted(this, format, objects);
        }

        public void logError(String s) {
            Logger2.DefaultImpls.logError(this, s);
        }

        public String getTag() {
            return Logger2.DefaultImpls.getTag(this);
        }

        public void logVerbose(String s) {
            Logger2.DefaultImpls.logVerbose(this, s);
        }

        public void logWarnThrowable(String s, Throwable throwable) {
            Logger2.DefaultImpls.logWarnThrowable(this, s, throwable);
        }

        public void logInfoFormatted(String format, Object... objects) {
            Logger2.DefaultImpls.logInfoFormatted(this, format, objects);
        }

        public String format2(String format, Object... objects) {
            return Logger2.DefaultImpls.format2(this, format, objects);
        }

        public void logVerboseFormatted(String format, Object... objects) {
            Logger2.DefaultImpls.logVerboseFormatted(this, format, objects);
        }

        public void logWarn(String s) {
            Logger2.DefaultImpls.logWarn(this, s);
        }

        public void logWarnFormatted(String format, Object... objects) {
            Logger2.DefaultImpls.logWarnFormatted(this, format, objects);
        }

        public void logErrorThrowable(String s, Throwable throwable) {
            Logger2.DefaultImpls.logErrorThrowable(this, s, throwable);
        }

        public String formatDate(String pattern, Date date) {
            return Logger2.DefaultImpls.formatDate(this, pattern, date);
        }
    }

    /**
     * Inner class, so each instance holds a reference to the adapter; it uses the music
     * placeholder.
     */
    public class MusicFolderViewHolder extends FolderViewHolder {
        public MusicFolderViewHolder(View view, @Nullable OnFolderClickListener listener) {
            super(view, listener);
        }

        @Override
        public int getThumbnailResId() {
            return R.drawable.thumbnail_folder_music_default_n;
        }
    }

    /**
     * Used for video folder types; it uses the video placeholder.
     */
    public class VideoFolderViewHolder extends FolderViewHolder {
        public VideoFolderViewHolder(View view, @Nullable OnFolderClickListener listener) {
            super(view, listener);
        }

        @Override
        public int getThumbnailResId() {
            return R.drawable.thumbnail_video_default_n;
        }
    }

    /**
     * Used for image folder types and as the fallback; it uses the photo placeholder.
     */
    public class PhotoFolderViewHolder extends FolderViewHolder {
        public PhotoFolderViewHolder(View view, @Nullable OnFolderClickListener listener) {
            super(view, listener);
        }

        @Override
        public int getThumbnailResId() {
            return R.drawable.thumbnail_photo_default_n;
        }
    }

    /**
     * Called with the tapped folder's path and name.
     */
    public interface OnFolderClickListener {
        void onFolderClick(String path, String name);
    }

    // Stub hooks; the helper field is never assigned, so these are never reached.
    public static class FolderHelper {
        public static void onLoadFinished(FolderHelper helper) {
            throw null;
        }

        public static void bindHelper(FolderHelper helper, FolderViewHolder viewHolder) {
            throw null;
        }

        public static void onFoldersLoaded(FolderHelper helper, List<MusicItem> folders) {
            throw null;
        }
    }
}
