/*
 * Runs a search for the fragment's track list. onPreExecute binds an empty list on the UI thread,
 * and doInBackground queries audioLoader with the default audio sort order. Hits come back through
 * SearchCallback and publish, and onProgressUpdate appends them to searchResults on the UI thread.
 */
package com.en.creative.video.editing.page.mediapicker;

import android.os.AsyncTask;

import androidx.recyclerview.widget.RecyclerView;

import app.loader.callback.LoadCallback;
import app.recycler.RecyclerBinder;
import app.ui.list.model.SoundPickerAdapter;
import app.media.picker.MediaTab;
import app.music.MediaItemInfo;

import java.util.Arrays;
import java.util.List;

public class SearchTask extends AsyncTask<Void, MediaItemInfo, Void> {

    public final AudioPickerFragment fragment;

    public final RecyclerView recyclerView;

    public final String query;

    public final LoadCallback<MediaItemInfo> callback;

    public SearchTask(AudioPickerFragment fragment, RecyclerView recyclerView, String query) {
        this.fragment = fragment;
        this.recyclerView = recyclerView;
        this.query = query;
        this.callback = new SearchCallback(this);
    }

    /**
     * publishProgress is protected in AsyncTask, so SearchCallback, which is not a subclass,
     * reaches it through this helper.
     */
    public static void publish(SearchTask task, MediaItemInfo[] values) {
        task.publishProgress(values);
    }

    @Override
    public Void doInBackground(Void ... unused) {
        // Results come back in the audio tab's default sort order.
        String sortOrder = MediaTab.AUDIO_TAB.defaultSortOption();
        this.fragment.audioLoader.loadImagesWithSelection(this.query, sortOrder, this.callback);
        return null;
    }

    /**
     * Runs on the UI thread; the new hits are appended to the shared list and the whole adapter is
     * refreshed.
     */
    @Override
    public void onProgressUpdate(MediaItemInfo ... values) {
        List list = Arrays.asList(values);
        this.fragment.searchResults.addAll(list);
        this.fragment.downloadAdapter.adapter.notifyDataSetChanged();
    }

    /**
     * Runs on the UI thread before the query starts. It empties searchResults and binds it as the
     * live data of a new track list, so later appends appear directly in the list.
     */
    @Override
    public void onPreExecute() {
        this.fragment.searchResults.clear();
        this.fragment.downloadAdapter = new RecyclerBinder<>(this.recyclerView, true);
        List list = this.fragment.searchResults;

        SoundPickerAdapter adapter = new SearchTrackAdapter(this);
        if (this.fragment.isDz) {
            adapter.setMaxDuration(this.fragment.maxDuration);
        }
        adapter.setItems(list);
        adapter.setListener(new SearchTrackListener(this));
        this.fragment.downloadAdapter.setAdapter(adapter);
    }
}
