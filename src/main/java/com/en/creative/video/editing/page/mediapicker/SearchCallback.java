/*
 * Receives the hits of a SearchTask query. Each hit from onUpdate is published to the task, which
 * appends it on the UI thread; a failure clears the results on the UI thread; the other hooks
 * forward to CallbackNotifier.
 */
package com.en.creative.video.editing.page.mediapicker;

import android.database.Cursor;

import com.en.creative.video.editing.App;

import app.loader.callback.CallbackNotifier;
import app.loader.callback.LoadCallback;
import app.music.MediaItemInfo;

import java.util.List;

public class SearchCallback implements LoadCallback<MediaItemInfo> {

    public final SearchTask searchTask;

    public SearchCallback(SearchTask searchTask) {
        this.searchTask = searchTask;
    }

    @Override
    public void onError(Exception e) {
        // Called on the search thread; the list is bound on the main thread, so it is emptied
        // there, after the hits published before the failure.
        App.runOnUiThread(() -> {
            List list = this.searchTask.fragment.searchResults;
            synchronized (list) {
                this.searchTask.fragment.searchResults.clear();
            }
            this.searchTask.fragment.downloadAdapter.adapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onUpdate(int fromIndex, int count, MediaItemInfo item) {
        // Each hit is published on its own, so the list grows row by row while the search runs.
        SearchTask.publish(this.searchTask, new MediaItemInfo[]{item});
    }

    @Override
    public void onStart() {
        CallbackNotifier.notifyStart(this);
    }

    /**
     * The final list is only passed to CallbackNotifier; the rows were already added one by one
     * through onUpdate.
     */
    @Override
    public void onResult(List list) {
        CallbackNotifier.notifyResult(this, list);
    }

    @Override
    public void onCursor(int count, Cursor cursor) {
        CallbackNotifier.notifyCursor(this, count, cursor);
    }

}
