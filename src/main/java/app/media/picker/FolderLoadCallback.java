package app.media.picker;

import com.en.creative.video.editing.App;

import app.image.ThreadUtils;
import app.loader.callback.LoadCallback;
import app.music.MusicItem;

import java.util.Collections;
import java.util.List;

public class FolderLoadCallback implements LoadCallback<MusicItem> {

    public final FolderLoadTask task;

    public FolderLoadCallback(FolderLoadTask folderLoadTask) {
        task = folderLoadTask;
    }

    @Override
    public void onError(Exception e) {
        task.adapter.logErrorThrowable("Error = %s", e);
        App.showToast("R&D: query folders but failed.");
    }

    @Override
    public void onResult(List<MusicItem> folders) {
        // Batches come on the load thread, but the list is bound on the main thread, so each batch
        // joins it there, in the order they came and before onPostExecute.
        if (!ThreadUtils.isMainThread()) {
            ThreadUtils.runOnMainThread(() -> onResult(folders));
            return;
        }
        // A load cancelled by a newer one must not add into the list that one cleared.
        if (task.isCancelled()) {
            return;
        }
        // A folder equal to one already listed is not added again. Its count is added to the
        // existing row instead, so 3 from the video loader plus 4 from the image loader gives 7.
        for (MusicItem folder : folders) {
            if (!FolderAdapter.getExistingItems(task.adapter).contains(folder)) {
                FolderAdapter.getMutableItems(task.adapter).add(folder);

            } else {
                // 需要合并计数
                int count = folder.getCountField();

                MusicItem inner = FolderAdapter.getItemsForMerge(task.adapter).get(
                        FolderAdapter.getItemsForIndex(task.adapter).indexOf(folder));

                int oldCount = inner.getCountField();
                inner.setCount(oldCount + count);
            }
        }

        // The downloaded folder is added before sorting, so it is placed by name like any other
        // folder.
        if (FolderLoadTask.getResult(task) != null) {
            FolderAdapter.getItemsWithHeader(task.adapter).add(FolderLoadTask.getResult(task));
        }

        // Sort it
        Collections.sort(FolderAdapter.getItemsToSort(task.adapter), (folder1, folder2) ->
                folder1.getNameField().compareToIgnoreCase(folder2.getNameField()));

        // 目标页面排至前调整
        for (MusicItem pendingItem : FolderAdapter.getPendingItems(task.adapter)) {
            // Each insert goes to index 0, so pending items end up in reverse order. For example,
            // pending [A, B] gives a list starting B, A.
            FolderAdapter.getItemsToPrepend(task.adapter).remove(pendingItem);
            FolderAdapter.getItemsToPrepend(task.adapter).add(0, pendingItem);
        }
        task.adapter.notifyDataSetChanged();

        if (FolderAdapter.getListener(task.adapter) != null) {
            FolderAdapter.getListener(task.adapter).onTypeSelected(
                    FolderAdapter.getItemsForCount(task.adapter).size());
        }
    }
}
