/*
 * Fills in the clip count of one genre tile and then refreshes the tile or removes it. onResult
 * stores result.totalCount in the item's index and posts refreshItem to the tile's view. Example:
 * a count of 25 redraws the tile, and a count of 0 removes the genre.
 */
package com.en.creative.video.editing.page.mediapicker;

import d.e.a.function.Callback;
import app.ui.list.model.MusicGridAdapter;
import app.audio.query.MediaItem;
import app.api.common.PagedResponse;

public class GenreInfoCallback implements Callback<PagedResponse> {

    public final GenreListAdapter genreListAdapter;

    public final MediaItem item;

    public final MusicGridAdapter.MusicGridViewHolder holder;

    public final int position;

    public GenreInfoCallback(GenreListAdapter genreListAdapter, MediaItem item, MusicGridAdapter.MusicGridViewHolder holder, int position) {
        this.genreListAdapter = genreListAdapter;
        this.item = item;
        this.holder = holder;
        this.position = position;
    }

    private void refreshItem(MediaItem item, int position) {
        // genres without any clips are dropped from the list
        if (item.index > 0) {
            // The current position is looked up, because earlier removals may have shifted rows.
            int current = GenreListAdapter.itemsOf(this.genreListAdapter).indexOf(item);
            if (current >= 0) {
                this.genreListAdapter.notifyItemChanged(current);
            }
        } else {
            // The item is removed from the adapter's own list, and the whole adapter is refreshed
            // because the rows after it move up.
            GenreListAdapter.itemsOf(this.genreListAdapter).remove(item);
            this.genreListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResult(PagedResponse result) {
        if (result != null) {
            this.item.index = result.totalCount;
        }
        // View.post runs refreshItem on the UI thread, which owns the adapter.
        this.holder.itemView.post(() -> refreshItem(this.item, this.position));
    }
}
