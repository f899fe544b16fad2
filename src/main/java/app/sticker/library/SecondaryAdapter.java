package app.sticker.library;

import androidx.recyclerview.widget.RecyclerView;

import app.effect.model.TransitionItem;

/**
 * Its list always holds a single item from TransitionItem.createNone().
 */
public class SecondaryAdapter extends TransitionAdapter {
    public SecondaryAdapter(int selectedIndex, TransitionAdapter.OnTransitionSelectedListener selectedListener, RecyclerView recyclerView) {
        super(selectedIndex, selectedListener, recyclerView);
    }

    @Override
    public void reloadTransitions(boolean notifyChanged) {
        // Replaces the whole list with the single item from createNone(). It redraws only when notifyChanged
        // is true.
        this.transitions = new TransitionItem[]{TransitionItem.createNone()};
        if (notifyChanged) {
            notifyDataSetChanged();
        }
    }
}
