/*
 * Handles events from the track list of a category opened on tab 0, sending each one to the
 * fragment, its host listener or a shared helper. It keeps the category name for reloads and the
 * clip list that the adapter shows.
 */
package com.en.creative.video.editing.page.mediapicker;

import app.recycler.SelectListenerUtils;
import app.ui.list.model.AudioItem;
import app.ui.list.model.SoundPickerAdapter;
import app.ui.list.model.TrackListHelper;
import app.audio.clip.SoundClip;
import app.audio.recorder.Toaster;

import java.util.ArrayList;
import java.util.List;

public class CategoryTrackListener implements SoundPickerAdapter.SoundPickerListener {

    public final CategoryAdapterListener categoryListener;

    public final String categoryId;

    public final List clips;

    public CategoryTrackListener(CategoryAdapterListener categoryListener, String categoryId, List clips) {
        this.categoryListener = categoryListener;
        this.categoryId = categoryId;
        this.clips = clips;
    }

    @Override
    public void onPositionSelected(int index) {
        Toaster.showSnackbar(categoryListener.categoryRunnable.fragment.getView(), index);
    }

    /**
     * Reads the fragment's current downloadAdapter, so the purchase result refreshes whichever
     * track list is bound when the preview is requested.
     */
    @Override
    public void onPreviewRequested() {
        AudioPickerFragment fragment = categoryListener.categoryRunnable.fragment;
        fragment.requirePurchaseAndPlay(fragment.downloadAdapter.adapter);
    }

    @Override
    public void onTrimConfirmed(AudioItem item, long currentTime, long duration) {
        AudioPickerFragment fragment = categoryListener.categoryRunnable.fragment;
        // Trim results go to the host only when a listener was found in onAttach.
        if (fragment.listener != null) {
            fragment.listener.onProgress(item, currentTime, duration);
        }
    }

    @Override
    public void onTagChanged(String tag) {
        Toaster.showSnackbarText(categoryListener.categoryRunnable.fragment.getView(), tag);
    }

    /**
     * Starts a load of the category's sounds into a new local list through CategoryTrackCallback.
     */
    @Override
    public List<SoundClip> getItems() {
        ArrayList list = new ArrayList<>();
        CategoryRunnable categoryRunnable = this.categoryListener.categoryRunnable;
        categoryRunnable.fragment.repository.loadSoundsOfCategory(this.categoryId, new CategoryTrackCallback(this, list));
        // Returns the clip list captured at construction, the same list the adapter was given.
        return this.clips;
    }

    @Override
    public void onItemRemoved(SoundClip removed) {
        TrackListHelper.attach(this, removed);
    }

    @Override
    public void onItemClick(Object item, Object holder, int position) {
        SelectListenerUtils.dispatchItemClick(this, item, holder, position);
    }
}
