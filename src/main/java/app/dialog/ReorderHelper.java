package app.dialog;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

/**
 * Drag to reorder and swipe to remove in a list whose last row is a footer: an ItemTouchHelper
 * over the subclass's items. A drag is reported as leaving its first position (onDragStarted)
 * and arriving at its last (onDragEnded), the items at those two places traded.
 */
public abstract class ReorderHelper {

    /** An adapter whose list can be reordered by touch. */
    public interface TouchHelperProvider {
        ItemTouchHelper getTouchHelper();
    }

    public final TouchHelperProvider provider;
    private final ItemTouchHelper touchHelper;
    private int dragFrom = RecyclerView.NO_POSITION;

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
                // The dragged item trades places with the one under it, the one it left going
                // back first, so a whole drag swaps its first and last places, as the storyboard's
                // undo and redo of the move do.
                int start = dragFrom == RecyclerView.NO_POSITION ? from : dragFrom;
                Collections.swap(items, start, from);
                Collections.swap(items, start, to);
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyItemMoved(from, to);
                    // The rows that move shifted show their items again; the payload keeps each
                    // row's view (the dragged one too) rather than fading in a new one.
                    recyclerView.getAdapter().notifyItemRangeChanged(0, items.size(), Boolean.TRUE);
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

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
                super.onSelectedChanged(holder, actionState);
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && holder != null) {
                    dragFrom = holder.getAdapterPosition();
                    onDragStarted(dragFrom);
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
                super.clearView(recyclerView, holder);
                if (dragFrom != RecyclerView.NO_POSITION) {
                    dragFrom = RecyclerView.NO_POSITION;
                    onDragEnded(holder.getAdapterPosition());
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
