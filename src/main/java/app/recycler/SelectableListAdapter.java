/*
 * Base adapter that keeps a list of models, a set of selected positions and an optional listener,
 * and wires each bound row's click and long click to hooks. A click runs onItemPreClick, then the
 * listener's onItemClick with the row's current adapter position, then onItemClicked. A long click
 * runs onItemLongClicked and consumes the event. Selection is tracked by position only:
 * setItemSelected updates the set and has the row rebound, and select keeps a single selection by
 * clearing the rest first.
 */
package app.recycler;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.image.ListUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class SelectableListAdapter<TModel, TViewHolder extends RecyclerView.ViewHolder, TListener extends SelectableListAdapter.SelectListener<TModel, TViewHolder>> extends RecyclerView.Adapter<TViewHolder> {
    //region Listener
    /** Each method does nothing unless the implementor needs it. */
    public interface SelectListener<M, MVH> {
        default void onItemClick(M item, MVH holder, int position) { }
        default void onTagChanged(String endpoint) { }
        default void onPositionSelected(final int position) { }
    }
    /**
     * Returns this adapter so calls can be chained, for example with setItems.
     */
    public SelectableListAdapter<TModel, TViewHolder, TListener> setListener(TListener listener) {
        this.listener = listener;
        return this;
    }
    public TListener listener;
    //endregion

    public List<TModel> items = new ArrayList<>();
    /** While false, positions can be deselected but not selected. */
    public boolean selectable = true;
    public final Set<Integer> selectedPositions = new HashSet<>();
    /**
     * Set by onCreateViewHolder; the reference is weak, so the adapter does not keep the
     * RecyclerView alive.
     */
    public WeakReference<RecyclerView> recyclerRef;
    /**
     * Returns null before any holder has been created under a RecyclerView parent, or once the
     * view has been garbage collected.
     */
    public RecyclerProvider viewProvider = new RecyclerProvider() {
        @Override public RecyclerView getRecyclerView() {
            WeakReference<RecyclerView> ref = recyclerRef;
            return ref == null ? null : ref.get();
        }
    };

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(TViewHolder holder, int position) {
        TModel item = this.getItem(position);

        // The item is captured when the row is bound, but the position is read at click time and
        // can be RecyclerView.NO_POSITION (-1) when the row's position is not currently known.
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            this.onItemPreClick(item, holder);
            if (this.listener != null) this.listener.onItemClick(item, holder, pos);
            this.onItemClicked(item, holder);
        });

        holder.itemView.setOnLongClickListener(v -> {
            this.onItemLongClicked(item, holder);
            // Returning true consumes the long press, so the plain click listener does not also
            // fire.
            return true;
        });
    }

    @Override
    public TViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Records the parent only when it is a RecyclerView; any other parent leaves an earlier
        // reference in place.
        if (parent instanceof RecyclerView) {
            this.recyclerRef = new WeakReference<>((RecyclerView)parent);
        }
        return null;
    }

    // Interaction events
    public void onItemClicked(TModel item, TViewHolder holder) { }
    public void onItemLongClicked(TModel item, TViewHolder holder) { }
    public void onItemPreClick(TModel item, TViewHolder holder) { }

    /**
     * Example: with {1, 4} selected, select(2) deselects and rebinds rows 1 and 4, then selects
     * row 2. If selectable is false, the clear still happens but nothing is selected.
     */
    public void select(int position) {
        this.clearSelections();
        this.setItemSelected(position, true);
    }
    public void clearSelections() {
        // Iterates a copy because setItemSelected removes from selectedPositions during the loop,
        // which would throw ConcurrentModificationException on the live set.
        Set<Integer> set = new HashSet<>(this.selectedPositions);
        for(int index : set) {
            this.setItemSelected(index, false);
        }
    }

    // region Helpers
    public View inflateView(ViewGroup parent, int resId) {
        if (parent == null) return null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false, so the parent supplies layout parameters while RecyclerView adds
        // the view itself.
        return inflater.inflate(resId, parent, false);
    }

    public boolean isSelected(int position) {
        return this.selectedPositions.contains(position);
    }
    public TModel getItem(int position) { return ListUtils.get(this.items, position); }
    public <Z> List<Z> copyList(List<Z> items) { return ListUtils.copy(items); }
    // endregion

    // region Builders
    public SelectableListAdapter<TModel, TViewHolder, TListener> setItems(List<TModel> items) {
        // Stores whatever copyList returns. selectedPositions is left as it was, so earlier
        // positions stay selected against the new items.
        this.items = this.copyList(items);
        return this;
    }
    // endregion

    // region Selection / Interaction state
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setItemSelected(int position, boolean isSelect) {
        // Adding a present position or removing an absent one leaves the set unchanged, but
        // notifyItemChanged is still called.
        if (isSelect && !this.selectable) return;
        if (isSelect) this.selectedPositions.add(position);
        else this.selectedPositions.remove(position);
        this.notifyItemChanged(position);
    }
    // endregion
}
