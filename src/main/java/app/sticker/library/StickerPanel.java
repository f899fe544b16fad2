/*
 * Sets up a recycler as a horizontal, non-reversed list backed by a new StickerLibraryAdapter for
 * the given canvas. Building the panel therefore reads the database and starts loading the
 * stickers in the background.
 */
package app.sticker.library;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.movie.controller.AspectRatio;

public class StickerPanel {
    /** Aspect ratio of canvas */
    public AspectRatio canvas;
    public StickerLibraryAdapter adapter;
    public LinearLayoutManager layoutManager;

    public RecyclerView recyclerView;

    public StickerPanel(RecyclerView recyclerView, AspectRatio canvas) {
        this.canvas = canvas;
        this.recyclerView = recyclerView;

        setupRecycler();
    }

    /**
     * Creates adapter and layout manager for the recycler view
     */
    public final void setupRecycler() {
        adapter = new StickerLibraryAdapter(canvas);
        layoutManager = new LinearLayoutManager(recyclerView.getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // With no item animator, the tiles that buildEntries inserts one by one appear without
        // animation.
        recyclerView.setItemAnimator(null);
    }
}
