/*
 * Handles clicks on tab 0's category grid: marks tab 0 as drilled in, clears and records the
 * category as seen, and binds a track list of its clips into a new downloadAdapter. The fragment
 * and the RecyclerView are reached through the CategoryRunnable that created this listener.
 */
package com.en.creative.video.editing.page.mediapicker;

import app.recycler.RecyclerBinder;
import app.recycler.SelectListenerUtils;
import app.recycler.SelectableListAdapter;
import app.ui.list.model.MusicGridAdapter;
import app.audio.clip.SoundCategory;
import app.audio.clip.SoundClip;

import java.util.ArrayList;

public class CategoryAdapterListener implements SelectableListAdapter.SelectListener {

    public final CategoryRunnable categoryRunnable;

    public CategoryAdapterListener(CategoryRunnable categoryRunnable) {
        this.categoryRunnable = categoryRunnable;
    }

    @Override
    public void onItemClick(Object itemView, Object item, int position) {
        this.handleClick((SoundCategory) itemView, (MusicGridAdapter.MusicGridViewHolder) item, position);
    }

    /**
     * Uses the clicked category for the title and the seen state, then reads the name and clips
     * from fragment.categories at the same position, as that list stands at click time.
     */
    public void handleClick(SoundCategory item, MusicGridAdapter.MusicGridViewHolder viewHolder, int position) {
        AudioPickerFragment fragment = this.categoryRunnable.fragment;
        fragment.onTabLoaded(0, item.getTitle());
        item.setSelected(false);
        fragment.repository.markCategorySeen(item);
        fragment.downloadAdapter = new RecyclerBinder<>(this.categoryRunnable.view, true);
        String name = fragment.categories.get(position).getName();
        ArrayList<SoundClip> tracks = fragment.categories.get(position).getClips();
        CategoryTrackAdapter soundPickerAdapter = new CategoryTrackAdapter(this);
        // The duration limit is set only in DZ mode, as in the other track lists.
        if (fragment.isDz) {
            soundPickerAdapter.setMaxDuration(fragment.maxDuration);
        }
        soundPickerAdapter.setItems(tracks);
        // The listener keeps the category name and the same clip list the adapter shows, so
        // getItems returns that list.
        soundPickerAdapter.setListener(new CategoryTrackListener(this, name, tracks));
        fragment.downloadAdapter.setAdapter(soundPickerAdapter);
    }

    @Override
    public void onPositionSelected(int position) {
        SelectListenerUtils.dispatchPositionSelected(this, position);
    }

    @Override
    public void onTagChanged(String tag) {
        SelectListenerUtils.dispatchTagChanged(this, tag);
    }
}
