/*
 * Binds tab 0's category grid when it is posted to the UI thread by showCategoriesAsync. It skips
 * the bind if another tab is current or the fragment is detached; otherwise, under the categories
 * lock, it shows or hides the empty hint and binds a grid over that list with a
 * CategoryAdapterListener.
 */
package com.en.creative.video.editing.page.mediapicker;

import androidx.recyclerview.widget.RecyclerView;

import app.recycler.RecyclerBinder;
import app.ui.list.model.MusicGridAdapter;

import java.util.List;

public class CategoryRunnable implements Runnable {

    public final AudioPickerFragment fragment;

    public final RecyclerView view;

    public CategoryRunnable(AudioPickerFragment fragment, RecyclerView view) {
        this.fragment = fragment;
        this.view = view;
    }

    public final void loadCategoryList() {
        this.fragment.musicAdapter = new RecyclerBinder<>(this.view, 2);
        MusicGridAdapter adapter = new MusicGridAdapter<>();
        // The grid shows fragment.categories itself, not a copy.
        adapter.setItems(this.fragment.categories);
        adapter.setListener(new CategoryAdapterListener(this));
        this.fragment.musicAdapter.setAdapter(adapter);
    }

    public final void updateCategoryEmpty() {
        AudioPickerFragment owner = this.fragment;
        owner.showEmptyHint(owner.categories.size() == 0);
    }

    @Override
    public void run() {
        if (this.fragment.currentTab != 0 || this.fragment.getActivity() == null) {
            return;
        }
        List midItems = this.fragment.categories;
        // The empty check and the bind both happen under the list lock, so loadDzCategories cannot
        // swap the contents between them.
        synchronized (midItems) {
            this.updateCategoryEmpty();
            this.loadCategoryList();
        }
    }

}
