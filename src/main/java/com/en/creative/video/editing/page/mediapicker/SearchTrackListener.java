/*
 * Handles events from the search result list, sending each one to the fragment, its host listener
 * or a shared helper. The fragment is reached through the SearchTask that bound the list.
 */
package com.en.creative.video.editing.page.mediapicker;

import app.recycler.SelectListenerUtils;
import app.ui.list.model.AudioItem;
import app.ui.list.model.SoundPickerAdapter;
import app.ui.list.model.TrackListHelper;
import app.audio.clip.SoundClip;
import app.audio.recorder.Toaster;

import java.util.List;

public class SearchTrackListener implements SoundPickerAdapter.SoundPickerListener {

    public final SearchTask searchTask;

    public SearchTrackListener(SearchTask searchTask) {
        this.searchTask = searchTask;
    }

    @Override
    public void onPositionSelected(int index) {
        Toaster.showSnackbar(searchTask.fragment.getView(), index);
    }

    @Override
    public void onPreviewRequested() {
        AudioPickerFragment fragment = searchTask.fragment;
        // Reads the fragment's current downloadAdapter, so the purchase result refreshes whichever
        // track list is bound when the preview is requested.
        fragment.requirePurchaseAndPlay(fragment.downloadAdapter.adapter);
    }

    @Override
    public void onTrimConfirmed(AudioItem item, long currentTime, long duration) {
        AudioPickerFragment fragment = searchTask.fragment;

        // Trim results go to the host only when a listener was found in onAttach.
        if (fragment.listener != null) {
            fragment.listener.onProgress(item, currentTime, duration);
        }
    }

    @Override
    public void onTagChanged(String tag) {
        Toaster.showSnackbarText(searchTask.fragment.getView(), tag);
    }

    @Override
    public void onItemRemoved(SoundClip removed) {
        TrackListHelper.attach(this, removed);
    }

    /**
     * The list comes from TrackListHelper.createList, not from the fragment's searchResults.
     */
    @Override
    public List getItems() {
        return TrackListHelper.createList(this);
    }

    @Override
    public void onItemClick(Object item, Object holder, int position) {
        SelectListenerUtils.dispatchItemClick(this, item, holder, position);
    }
}
