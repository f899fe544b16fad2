/*
 * Receives the result of a category's sound load started by CategoryTrackListener.getItems.
 * Progress becomes a snackbar on the fragment's view, clips are appended to the list given to the
 * constructor, and errors are passed to SoundCallbacks.reportError.
 */
package com.en.creative.video.editing.page.mediapicker;

import app.audio.clip.SoundCallbacks;
import app.audio.clip.SoundClip;
import app.audio.clip.SoundLibrary;
import app.audio.recorder.Toaster;

import java.util.ArrayList;
import java.util.List;

public class CategoryTrackCallback implements SoundLibrary.SoundListCallback {

    public final CategoryTrackListener categoryTrackListener;

    /**
     * The list passed in by getItems, local to that call.
     */
    public final List list;

    public CategoryTrackCallback(CategoryTrackListener categoryTrackListener, List list) {
        this.categoryTrackListener = categoryTrackListener;
        this.list = list;
    }

    @Override
    public void onProgress(int percent) {
        Toaster.showSnackbar(categoryTrackListener.categoryListener.categoryRunnable.fragment.getView(), percent);
    }

    @Override
    public void onSuccess(ArrayList<SoundClip> newValue) {
        // Each clip is added as its own element.
        list.addAll(newValue);
    }

    @Override
    public void onError(Exception e) {
        SoundCallbacks.reportError(this, e);
    }
}
