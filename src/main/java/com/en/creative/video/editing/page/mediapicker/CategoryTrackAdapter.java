/*
 * Track adapter for a category opened on tab 0; it reaches the hosting activity through the
 * listener, the runnable and the fragment that created it.
 */
package com.en.creative.video.editing.page.mediapicker;

import android.app.Activity;

import app.ui.list.model.SoundPickerAdapter;
import app.audio.clip.SoundClip;

public class CategoryTrackAdapter extends SoundPickerAdapter<SoundClip> {

    public final CategoryAdapterListener categoryListener;

    public CategoryTrackAdapter(CategoryAdapterListener categoryListener) {
        this.categoryListener = categoryListener;
    }

    @Override
    public Activity getActivity() {
        return categoryListener.categoryRunnable.fragment.getActivity();
    }
}
