/*
 * Genre grid adapter that fetches each genre's clip count the first time its tile is bound.
 * Binding calls loadGenreInfo, which starts a search through the fragment's genreLoader and hands
 * the result to GenreInfoCallback.
 */
package com.en.creative.video.editing.page.mediapicker;

import app.ui.list.model.MusicGridAdapter;
import app.audio.query.MediaItem;

import java.util.List;

public class GenreListAdapter extends MusicGridAdapter<MediaItem> {

    public final AudioPickerFragment fragment;

    public GenreListAdapter(AudioPickerFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Returns the adapter's items field itself, so a removal through it changes the adapter's
     * data.
     */
    public static List itemsOf(GenreListAdapter adapter) {
        return adapter.items;
    }

    public final void loadGenreInfo(MusicGridAdapter.MusicGridViewHolder holder, int position) {
        MediaItem item = this.getItem(position);
        // An index of 0 or more means the count has already been stored; while it is negative,
        // every bind of the tile starts another search.
        if (item.index >= 0) {
            return;
        }
        this.fragment.genreLoader.search(item.path, new GenreInfoCallback(this, item, holder, position));
    }

    @Override
    public void onBindViewHolder(MusicGridAdapter.MusicGridViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        this.loadGenreInfo(holder, position);
    }

}
