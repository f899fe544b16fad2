package app.view.overlay;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps track of a single selected {@link RecyclerView.ViewHolder}, identified by its
 * {@link RecyclerView.ViewHolder#getItemId()}.
 *
 * @param <Holder> the view holder type
 */
@Deprecated
public class ViewHolderSelector<Holder extends RecyclerView.ViewHolder> {
    public Holder selectedHolder;

    /**
     * NO_ID means nothing is selected. Holders whose id is NO_ID then match isSelected as well.
     */
    public long selectedId = RecyclerView.NO_ID;

    /** Returns true if the {@code holder} seems to be the selected {@link RecyclerView.ViewHolder} */
    public final boolean isSelected(Holder holder) {
        // Matches by id, not by instance, so a recycled holder rebound to the selected item also
        // counts as selected.
        return holder != null && holder.getItemId() == selectedId;
    }

    /**
     * Inverts the selection state for {@code holder}.
     * @param holder The holder to toggle the selection state for.
     */
    public final void toggle(Holder holder) {
        select(holder, !isSelected(holder));
    }

    /**
     * Sets the selected state for {@code holder} or disables the previous selection
     * when {@code selected} is {@code false}. {@code holder} must not be {@code null}
     * when {@code selected} is {@code true}.
     *
     * @param holder The holder to set into the selected or non-selected state.
     * @param selected {@code true} selects {@code holder}, otherwise the selection is cleared.
     */
    public final void select(Holder holder, boolean selected) {
        // The old holder is cleared first, so selecting the same holder again deselects it and
        // then reselects it.
        setHolderSelected(selectedHolder, false);

        // Clearing drops both the holder and the id.
        selectedHolder = selected ? holder : null;
        selectedId = selected ? holder.getItemId() : RecyclerView.NO_ID;

        setHolderSelected(selectedHolder, true);
    }

    /**
     * Updates the selection state to {@code selected} for the selected {@link RecyclerView.ViewHolder}
     * implementation.
     *
     * @param selected {@code true} to activate the selection, {@code false} to deactivate the selection.
     */
    public final void updateSelected(boolean selected) {
        // Applies or clears the selection on the stored holder, re-reading its id.
        if (selected && selectedHolder == null)
            return;
        select(selectedHolder, selected);
    }

    public final void setViewVisible(final View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the view of a {@link HasView} holder, otherwise sets the selected
     * state of the holder's item view.
     * @param holder
     * @param selected
     */
    public final void setHolderSelected(Holder holder, boolean selected) {
        // HasView holders show their view or set it GONE; other holders toggle itemView's selected
        // state. A null holder is ignored.
        if (holder != null && holder instanceof HasView)
            setViewVisible(((HasView) holder).getView(), selected);
        else if (holder != null)
            holder.itemView.setSelected(selected);
    }
}
