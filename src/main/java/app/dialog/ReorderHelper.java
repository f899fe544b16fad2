package app.dialog;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

/**
 * Drag to reorder and swipe to remove in a list whose last row is a footer: an ItemTouchHelper
 * over the subclass's items. A drag moves its item one place at a time, trading places with its
 * neighbour, and reports each step as it happens: leaving one place (onDragStarted) and arriving
 * at the next (onDragEnded).
 */
public abstract class ReorderHelper {

    /** An adapter whose list can be reordered by touch. */
    public interface TouchHelperProvider {
        ItemTouchHelper getTouchHelper();
    }

    public final TouchHelperProvider provider;
    private final ItemTouchHelper touchHelper;

    public ReorderHelper(TouchHelperProvider provider, int dragDirs, int swipeDirs) {
        this.provider = provider;
        this.touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
                // the footer after the last item does not move
                int position = holder.getAdapterPosition();
                return position < 0 || position >= getItems().size() ? 0 : super.getMovementFlags(recyclerView, holder);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
                int from = holder.getAdapterPosition();
                int to = target.getAdapterPosition();
                List items = getItems();
                if (from < 0 || to < 0 || from >= items.size() || to >= items.size()) {
                    return false;
                }
                // A drop target further away is reached step by step, so each step the undo
                // history records is one trade of neighbours.
                int step = from < to ? 1 : -1;
                for (int i = from; i != to; i += step) {
                    Collections.swap(items, i, i + step);
                    if (recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyItemMoved(i, i + step);
                    }
                    onDragStarted(i);
                    onDragEnded(i + step);
                }
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                int position = holder.getAdapterPosition();
                List items = getItems();
                if (position >= 0 && position < items.size()) {
                    onItemSwiped(position, items.get(position));
                }
            }
        });
    }

    public ItemTouchHelper getTouchHelper() {
        return touchHelper;
    }

    public abstract List getItems();

    public abstract void onItemSwiped(int position, Object item);

    public abstract void onDragStarted(int fromPosition);

    public abstract void onDragEnded(int toPosition);
}
