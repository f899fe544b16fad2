/*
 * Track adapter for search results; it reaches the hosting activity through the SearchTask's
 * fragment.
 */
package com.en.creative.video.editing.page.mediapicker;

import android.app.Activity;

import app.ui.list.model.AudioItem;
import app.ui.list.model.SoundPickerAdapter;

public class SearchTrackAdapter extends SoundPickerAdapter<AudioItem> {

    public final SearchTask searchTask;

    public SearchTrackAdapter(SearchTask searchTask) {
        this.searchTask = searchTask;
    }

    @Override
    public Activity getActivity() {
        return searchTask.fragment.getActivity();
    }
}
