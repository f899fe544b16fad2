/*
 * Loads the media list for a MediaAdapter in the background and streams items into it.
 * onPreExecute saves the scroll position and clears the list. The chosen store loaders report
 * items through LoadMediaCallback, which publishes them so onProgressUpdate appends them on the
 * main thread. onPostExecute sorts by the adapter's sortSpec, restores scrolling and notifies the
 * load listeners.
 */
package app.media.picker;

import android.os.AsyncTask;

import app.music.MediaItemInfo;
import app.loader.callback.LoadCallback;

import java.util.Arrays;

public class LoadMediaTask extends AsyncTask<Void, MediaItemInfo, Void> {

    public final MediaAdapter adapter;
    /**
     * Built around this task so that loader updates become this task's progress.
     */
    public final LoadCallback<MediaItemInfo> callback = new LoadMediaCallback(this);

    public LoadMediaTask(final MediaAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Static bridge because publishProgress is protected in AsyncTask; AsyncTask then delivers the
     * items to onProgressUpdate on the main thread.
     */
    public static void publishUpdate(final LoadMediaTask task, final MediaItemInfo[] mediaItemInfos) {
        task.publishProgress(mediaItemInfos);
    }

    @Override
    public Void doInBackground(final Void... voids) {
        // The combined folder type runs the video loader and then the image loader into the same
        // callback, so videos are appended first; a folder type matching no branch loads nothing.
        if (this.adapter.folderType == MediaType.VIMAG_FOLDER.value) {
            this.adapter.videoLoader.loadImagesWithSelection(this.adapter.query, this.adapter.sortSpec, callback);
            this.adapter.imageLoader.loadImagesWithSelection(this.adapter.query, this.adapter.sortSpec, callback);
        } else  if (this.adapter.folderType == MediaType.VIDEO_FOLDER.value) {
            this.adapter.videoLoader.loadImagesWithSelection(this.adapter.query, this.adapter.sortSpec, callback);
        } else if (this.adapter.folderType == MediaType.IMAGE_FOLDER.value) {
            this.adapter.imageLoader.loadImagesWithSelection(this.adapter.query, this.adapter.sortSpec, callback);
        } else if (this.adapter.folderType == MediaType.AUDIO_FOLDER.value) {
            this.adapter.audioLoader.loadImagesWithSelection(this.adapter.query, this.adapter.sortSpec, callback);
        } else if (this.adapter.folderType == MediaType.VIDEO_ALL.value) {
            // The two "all" types skip the folder query and pass only the sort spec.
            this.adapter.videoLoader.queryImagesBySelection(this.adapter.sortSpec, callback);
        } else if (this.adapter.folderType == MediaType.IMAGE_ALL.value) {
            this.adapter.imageLoader.queryImagesBySelection(this.adapter.sortSpec, callback);
        }
        return null;
    }

    @Override
    public void onPostExecute(final Void voids) {
        // Clearing loadTask lets the next loadItems start without cancelling a finished task.
        this.adapter.loadTask = null;
        this.adapter.applySort(adapter.sortSpec);
        this.adapter.notifyDataSetChanged();
        this.adapter.restoreScrollPosition();
        if (this.adapter.loadListener != null) {
            this.adapter.loadListener.onLoadFinished(this.adapter.items.size());
        }
        if (this.adapter.resultCallback != null) {
            MediaAdapter.ResultCallback.deliver(this.adapter.resultCallback, this.adapter.items);
        }
    }

    @Override
    public void onProgressUpdate(final MediaItemInfo... mediaItemInfos) {
        this.adapter.items.addAll(Arrays.asList(mediaItemInfos));
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onPreExecute() {
        this.adapter.saveScrollPosition();
        this.adapter.items.clear();
        this.adapter.notifyDataSetChanged();
    }
}
