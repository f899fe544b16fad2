/*
 * Lists media folders in a RecyclerView for a picker and fills in each folder's cover info later,
 * in the background. loadFolders starts a FolderLoadTask. That task clears the inherited items
 * list, and its callback adds, merges, sorts and reorders folders through the static accessors
 * here before notifying the adapter. Each bind then starts a background task that looks up the
 * first video or image for the folder's album field, stores it on the matching item and refreshes
 * that row. These tasks are kept in taskMap so that a new load can cancel them. Titles are
 * highlighted by comparing their path against selectedPath, or by position 0 when none is set.
 */
package app.media.picker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;

import app.capability.MediaProbe;
import app.gallery.source.VideoStoreLoader;
import app.gallery.source.AudioStoreLoader;
import app.gallery.source.LegacyImageStoreLoader;
import app.image.ThreadUtils;
import d.e.a.logging.Logger2;
import app.music.MediaItemInfo;
import app.music.MusicItem;
import app.recycler.SelectableListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class FolderAdapter extends SelectableListAdapter<MusicItem, FolderAdapter.FolderViewHolder, SelectableListAdapter.SelectListener<MusicItem, FolderAdapter.FolderViewHolder>> implements Logger2 {

    /**
     * This shared executor runs both the folder load task and every per-folder cover task, in
     * place of AsyncTask's default executor.
     */
    public static final ExecutorService executor = ThreadUtils.cachedExecutor;

    public Activity activity;

    public IntSelectListener listener;

    /**
     * FolderLoadTask compares this against MediaType values to pick the loaders, and
     * hasStorageAccess turns it back into a MediaType.
     */
    public int folderType;  // 数值等同{@link MediaType}中的值

    public LegacyImageStoreLoader imageSource;
    public VideoStoreLoader videoSource;
    public AudioStoreLoader audioSource;

    /**
     * Kept so the next loadFolders call can cancel it; FolderLoadCallback drops batches that
     * arrive from a cancelled task.
     */
    public AsyncTask<Void, MusicItem, Void> loadTask;

    /**
     * Set from the first parent passed to onCreateViewHolder that is a RecyclerView.
     */
    public RecyclerView recyclerView;

    // 排至前的文件夹
    public final List<MusicItem> pendingItems = new ArrayList<>();

    // task任务的管理
    public Map<String, AsyncTask<Void, Void, MediaItemInfo>> taskMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * 选中的路径
     */
    public String selectedPath;

    /**
     * 需要选中处于指定位置的文件夹项
     *
     * @param selectedPath 选中的值
     */
    public void setSelectedPath(String selectedPath) {
        this.selectedPath = selectedPath;
    }

    public String getSelectedPath() {
        return selectedPath;
    }

    public void setListener(IntSelectListener listener) {
        this.listener = listener;
    }

    /**
     * 加载完成后插入列表最前
     */
    public void setPendingItems(List<MusicItem> items) {
        // Copies the elements into the existing final list, so later changes to the caller's list
        // have no effect. After each batch the callback removes each pending item and reinserts it
        // at index 0, so pending [A, B] ends up as B, A, then the sorted rest.
        pendingItems.clear();
        pendingItems.addAll(items);
    }

    public void setFolderType(int folderType) {
        this.folderType = folderType;
    }

    public final boolean hasStorageAccess() {
        // True when the MediaType for folderType reports video; loadItemCount then tries a video
        // cover first and falls back to an image cover.
        return MediaType.fromValue(folderType).isVideo();
    }

    public FolderAdapter(Activity activity) {
        // One loader per media kind is created up front from the activity, and FolderLoadTask
        // chooses among them by folder type.
        this.activity = activity;
        imageSource = new LegacyImageStoreLoader(activity);
        videoSource = new VideoStoreLoader(activity);
        audioSource = new AudioStoreLoader(activity);
    }

    // 供加载任务访问
    public static List<MusicItem> getFolderItems(FolderAdapter adapter) {
        // Each of these static accessors hands out the adapter's own list or field rather than a
        // copy, so FolderLoadCallback's additions, sorting and reordering change exactly what the
        // adapter binds.
        return adapter.items;
    }

    public static int getFolderType(FolderAdapter adapter) {
        return adapter.folderType;
    }

    public static VideoStoreLoader getVideoSource(FolderAdapter adapter) {
        return adapter.videoSource;
    }

    public static LegacyImageStoreLoader getImageSource(FolderAdapter adapter) {
        return adapter.imageSource;
    }

    public static MusicItem createFolder(FolderAdapter adapter, String primaryPath, String secondaryPath,
                                         MediaProbe.MediaType type) {
        // Runs buildFolder on the calling thread; FolderLoadTask calls it from doInBackground, so
        // the directory listing stays off the main thread.
        return adapter.buildFolder(primaryPath, secondaryPath, type);
    }

    public static AudioStoreLoader getAudioSource(FolderAdapter adapter) {
        return adapter.audioSource;
    }

    public static List<MusicItem> getItemsForIndex(FolderAdapter adapter) {
        return adapter.items;
    }

    public static List<MusicItem> getItemsForMerge(FolderAdapter adapter) {
        return adapter.items;
    }

    public static List<MusicItem> getItemsWithHeader(FolderAdapter adapter) {
        return adapter.items;
    }

    public static List<MusicItem> getItemsToSort(FolderAdapter adapter) {
        return adapter.items;
    }

    public static List<MusicItem> getPendingItems(FolderAdapter adapter) {
        return adapter.pendingItems;
    }

    public static List<MusicItem> getItemsToPrepend(FolderAdapter adapter) {
        return adapter.items;
    }

    public static IntSelectListener getListener(FolderAdapter adapter) {
        return adapter.listener;
    }

    public static List<MusicItem> getExistingItems(FolderAdapter adapter) {
        return adapter.items;
    }

    public static List<MusicItem> getMutableItems(FolderAdapter adapter) {
        return adapter.items;
    }

    public static List<MusicItem> getItemsForCount(FolderAdapter adapter) {
        return adapter.items;
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        MusicItem folder = getItem(position);

        // The row shows its name and count at once. loadItemCount returns early once the item has
        // info, so later rebinds of a folder whose cover was found start no new task.
        holder.bindFolder(folder, position);

        // 需要异步加载
        loadItemCount(folder);
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Only the first RecyclerView parent is kept; later calls leave the field unchanged.
        if (this.recyclerView == null && viewGroup instanceof RecyclerView) {
            recyclerView = (RecyclerView) viewGroup;
        }

        View view = inflateView(viewGroup, R.layout.list_folder_item_lite);
        return new FolderViewHolder(view);
    }

    @SuppressLint("StaticFieldLeak")
    public void loadFolders() {
        // The old cover tasks are cancelled along with the old load, because their results are
        // matched by album into a list the new task clears in onPreExecute.
        if (loadTask != null) {
            loadTask.cancel(true);
            cancelAllTasks();
        }

        // A new task is created each time because an AsyncTask instance can be executed only once.
        loadTask = new FolderLoadTask(this);
        loadTask.executeOnExecutor(executor);
    }

    public final void cancelAllTasks() {
        // cancel(true) also interrupts a task whose doInBackground is already running; once
        // cancelled, its onPostExecute is not called.
        for (AsyncTask<Void, Void, MediaItemInfo> task : taskMap.values()) {
            task.cancel(true);
        }
        taskMap.clear();
    }

    public final void loadItemCount(MusicItem folder) {
        // The album field is the key for the cover lookup, for taskMap and for findItemIndex when
        // the result comes back.
        final String album = folder.getAlbumField();
        if (TextUtils.isEmpty(album)) {
            return;
        }

        if (folder.getInfo() != null) {
            // 已加载则忽略
            return;
        }

        AsyncTask<Void, Void, MediaItemInfo> task = new AsyncTask<Void, Void, MediaItemInfo>() {

            @Override
            public MediaItemInfo doInBackground(Void... none) {
                MediaItemInfo info = null;
                if (hasStorageAccess()) {
                    // 加载视频封面
                    info = videoSource.loadFirstImage(album);
                    if (info == null) {
                        // 无视频封面的情况，则加载图片封面
                        info = imageSource.loadFirstImage(album);
                    }

                } else {
                    // 加载图片封面
                    info = imageSource.loadFirstImage(album);
                }
                return info;
            }

            @Override
            public void onPostExecute(MediaItemInfo info) {
                // A null result leaves the row unchanged and keeps this task's taskMap entry until
                // cancelAllTasks clears it.
                if (info == null) {
                    return;
                }

                // 缓存数据
                int index = findItemIndex(album);
                // The index is looked up again on completion because the list may have been
                // sorted, reordered or reloaded since the task started. If no item has this album
                // any more, nothing is updated.
                if (index >= 0) {
                    MusicItem folderInfo = items.get(index);
                    folderInfo.setInfo(info);

                    // 更新界面
                    notifyItemChanged(index);
                }

                taskMap.remove(album);
            }
        };
        // The task is put into the map before it executes, so cancelAllTasks can reach it; a later
        // task for the same album replaces this entry.
        taskMap.put(album, task);
        task.executeOnExecutor(executor);
    }

    /**
     * Linear scan that returns the first item whose album field equals album. It returns -1 for a
     * null album or when nothing matches.
     */
    public final int findItemIndex(String album) {
        int index = -1;
        if (album == null) {
            return index;
        }

        for (int i = 0; i < items.size(); ++i) {
            String currAlbum = items.get(i).getAlbumField();
            if (album.equals(currAlbum)) {
                return i;
            }
        }
        return index;
    }

    /**
     * Inner, not static, so bindTitle can read the adapter's selectedPath.
     */
    public class FolderViewHolder extends RecyclerView.ViewHolder {

        public MusicItem boundFolder;

        public TextView titleView;  // 标题 & 选中两种状态
        public TextView countView;  // 图片计数

        public FolderViewHolder(final View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.mediaItemTitle);
            countView = (TextView) itemView.findViewById(R.id.mediaItemCount);
        }

        public final void bindFolder(MusicItem folder, int position) {
            boundFolder = folder;
            bindView(position);
        }

        public final void bindView(int position) {
            bindTitle(position);
            bindCount();
        }

        public final void bindCount() {
            // The count is capped for display: 42 shows "(42)", while 12000 is clamped to 9999 and
            // shows "(9999+)", as does exactly 9999.
            int count = Math.min(9999, boundFolder.getCount());
            countView.setText("(" + (
                    (count == 9999) ? "9999+" : count
            ) + ")");
        }

        public final void bindTitle(int position) {
            titleView.setText(boundFolder.getNameField());

            // With no selected path, the row at position 0 is highlighted; otherwise only a row
            // whose path equals selectedPath is.
            if (getSelectedPath() == null && position == 0) {
                titleView.setSelected(true);

            } else {
                boolean selected = (getSelectedPath() != null &&
                        getSelectedPath().equals(boundFolder.getPathField()));
                titleView.setSelected(selected);
            }

        }
    }

    /**
     * Merges two directories into one folder item. It returns null when either listing is null,
     * both are empty, or no cover path is found. For example, 3 primary files and 2 secondary
     * files give a count of 5 with the first primary file as cover; 0 and 2 give a count of 2 with
     * the first secondary file as cover.
     */
    public final MusicItem buildFolder(String primaryPath, String secondaryPath, MediaProbe.MediaType type) {
        File[] primaryFiles = MediaFileUtils.listMediaFiles(primaryPath, type);
        if (primaryFiles == null) {
            return null;
        }

        File[] secondaryFiles = MediaFileUtils.listMediaFiles(secondaryPath, type);
        if (secondaryFiles == null) {
            return null;
        }

        int totalCount = primaryFiles.length + secondaryFiles.length;
        if (totalCount == 0) {
            // 文件夹为空，则不需要显示
            return null;
        }

        String cover = null;
        if (primaryFiles.length > 0 && primaryFiles[0].getAbsolutePath() != null) {
            cover = primaryFiles[0].getAbsolutePath();
        }
        if (cover == null && secondaryFiles.length > 0 && secondaryFiles[0].getAbsolutePath() != null) {
            cover = secondaryFiles[0].getAbsolutePath();
        }

        if (cover == null) {
            return null;
        }

        MusicItem folder = new MusicItem();
        folder.setName(activity.getString(R.string.downloaded));
        // Only primaryPath becomes the folder's path, so bindTitle matches selectedPath against
        // the primary directory.
        folder.setPath(primaryPath);
        folder.setAlbum(cover);
        folder.setCount(totalCount);
        return folder;
    }
}
