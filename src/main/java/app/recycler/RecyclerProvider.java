package app.recycler;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives an adapter the RecyclerView it is shown in (held weakly by the adapter, so it may be
 * null), to bring the selected item into view.
 */
public interface RecyclerProvider {

    RecyclerView getRecyclerView();

    /** Scrolls smoothly until the item at position is visible; nothing without a list. */
    default void scrollToPosition(int position) {
        RecyclerView recyclerView = getRecyclerView();
        if (recyclerView != null && position >= 0) {
            recyclerView.smoothScrollToPosition(position);
        }
    }

    default void scrollToItem(int position) {
        scrollToPosition(position);
    }

    default void moveToPosition(int position) {
        scrollToPosition(position);
    }

    default void scrollToPage(int position) {
        scrollToPosition(position);
    }

    /** A newly selected item is brought into view. */
    default void onPositionSelected(int position) {
        scrollToPosition(position);
    }
}
