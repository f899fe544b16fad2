/*
 * Loads the folder list for FolderAdapter on its shared executor. onPreExecute clears the
 * adapter's items on the main thread. doInBackground then picks loaders by folder type, and each
 * loader delivers batches to FolderLoadCallback, which applies them on the main thread. The video
 * and image folder types also build a combined folder into result, which the callback appends with
 * each batch.
 */
package app.media.picker;

import android.os.AsyncTask;

import app.res.drawable.StorageDirs;
import app.capability.MediaProbe;
import app.loader.callback.LoadCallback;
import app.music.MusicItem;

public class FolderLoadTask extends AsyncTask<Void, MusicItem, Void> {

    public final FolderAdapter adapter;

    public MusicItem result;

    public final LoadCallback<MusicItem> loaderCallback = new FolderLoadCallback(this);

    public FolderLoadTask(FolderAdapter adapter) {
        this.adapter = adapter;
    }

    public static MusicItem getResult(FolderLoadTask task) {
        return task.result;
    }

    @Override
    public void onPreExecute() {
        FolderAdapter.getFolderItems(adapter).clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public Void doInBackground(Void... voids) {
        // Video albums load first, then image albums; the callback merges the counts of folders
        // that are equal to ones already listed.
        if (FolderAdapter.getFolderType(adapter) == MediaType.VIMAG_FOLDER.value) {
            FolderAdapter.getVideoSource(adapter).loadAlbums(loaderCallback);
            FolderAdapter.getImageSource(adapter).loadAlbums(loaderCallback);

        } else if (FolderAdapter.getFolderType(adapter) == MediaType.VIDEO_FOLDER.value) {
            // The video case uses index 0 of both directory getters and the image case index 1.
            // result is set before loadAlbums runs, so every batch the callback handles can
            // include it.
            String primaryPath = StorageDirs.getGettyImagesPath(0);
            String secondaryPath = StorageDirs.getShutterstockPath(0);
            result = FolderAdapter.createFolder(adapter, primaryPath,
                    secondaryPath, MediaProbe.MediaType.VIDEO);

            FolderAdapter.getVideoSource(adapter).loadAlbums(loaderCallback);

        } else if (FolderAdapter.getFolderType(adapter) == MediaType.IMAGE_FOLDER.value) {
            String primaryPath = StorageDirs.getGettyImagesPath(1);
            String secondaryPath = StorageDirs.getShutterstockPath(1);
            result = FolderAdapter.createFolder(adapter, primaryPath,
                    secondaryPath, MediaProbe.MediaType.IMAGE);

            FolderAdapter.getImageSource(adapter).loadAlbums(loaderCallback);

        } else if (FolderAdapter.getFolderType(adapter) == MediaType.AUDIO_FOLDER.value) {
            FolderAdapter.getAudioSource(adapter).loadAlbums(loaderCallback);

        } else if (FolderAdapter.getFolderType(adapter) == MediaType.VIDEO_ALL.value ||
                FolderAdapter.getFolderType(adapter) == MediaType.IMAGE_ALL.value) {
            // 无需加载
        }
        return null;
    }

    /**
     * AsyncTask calls onCancelled instead of this for a task cancelled by a newer loadFolders, so
     * only a load that runs to the end gets this final refresh.
     */
    @Override
    public void onPostExecute(Void aVoid) {
        adapter.notifyDataSetChanged();
    }
}
