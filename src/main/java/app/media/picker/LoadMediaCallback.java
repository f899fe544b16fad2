/*
 * Relays loader events to a LoadMediaTask: each loaded item is wrapped in a one-element array and
 * published as task progress, and a failed query shows a toast after the default error handling.
 */
package app.media.picker;

import com.en.creative.video.editing.App;

import app.music.MediaItemInfo;
import app.loader.callback.LoadCallback;

public class LoadMediaCallback implements LoadCallback<MediaItemInfo> {

    public final LoadMediaTask task;

    public LoadMediaCallback(final LoadMediaTask task) {
        this.task = task;
    }

    @Override
    public void onError(final Exception e) {
        LoadCallback.super.onError(e);
        App.showToast("R&D: query media but failed.");
    }

    @Override
    public void onUpdate(final int cur, final int max, final MediaItemInfo item) {
        LoadCallback.super.onUpdate(cur, max, item);
        LoadMediaTask.publishUpdate(this.task, new MediaItemInfo[]{item});
    }
}
