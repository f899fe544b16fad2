/*
 * Installs a linear or grid layout manager on a RecyclerView at construction and keeps the view,
 * manager and adapter in public fields. setAdapter installs an adapter at once, and attach
 * reapplies the stored manager and adapter after the fields are assigned directly.
 */
package app.recycler;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerBinder<T extends RecyclerView.Adapter<?>>
{
    public T adapter;
    public RecyclerView recyclerView;
    public RecyclerView.LayoutManager layoutManager;

    /**
     * Passing false gives a horizontal list.
     */
    public RecyclerBinder(RecyclerView rcView) { this(rcView, false); }

    public void attach() {
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setAdapter(this.adapter);
    }

    public void setAdapter(T adapt) {
        this.adapter = adapt;
        this.recyclerView.setAdapter(adapt);
    }

    public RecyclerBinder(RecyclerView rcView, boolean isVertical) {
        this.recyclerView = rcView;

        int orientation = isVertical ? RecyclerView.VERTICAL : RecyclerView.HORIZONTAL;
        this.layoutManager = new LinearLayoutManager(this.recyclerView.getContext(), orientation, false);
        this.recyclerView.setLayoutManager(this.layoutManager);
    }

    public RecyclerBinder(RecyclerView rcView, int columns) {
        this.recyclerView = rcView;

        // a negative span count lays the grid out horizontally
        int orientation = columns >= 0 ? RecyclerView.VERTICAL : RecyclerView.HORIZONTAL;
        // Example: columns -3 gives a horizontal grid of 3 spans, and columns 4 gives a vertical
        // grid of 4. Zero gives a span count of 0, which GridLayoutManager rejects.
        this.layoutManager = new GridLayoutManager(this.recyclerView.getContext(), Math.abs(columns), orientation, false);
        this.recyclerView.setLayoutManager(this.layoutManager);
    }
}
