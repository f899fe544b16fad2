/*
 * Binds a horizontal category strip to a RecyclerView. The constructor builds a
 * TransitionCategoryAdapter with this panel as its selection listener, so subclasses receive
 * onCategoryChanged, and selectCategory pushes a key back into that adapter.
 */
package app.sticker.library;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class CategoryPanel implements TransitionCategoryAdapter.OnCategorySelectedListener {
    public TransitionCategoryAdapter adapter;
    public LinearLayoutManager layoutManager;
    public RecyclerView recyclerView;

    public CategoryPanel(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        setup();
    }

    public final void setup() {
        this.adapter = new TransitionCategoryAdapter(this);
        this.layoutManager = new LinearLayoutManager(this.recyclerView.getContext(), 0, false);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setAdapter(this.adapter);
        // With no item animator, the notifyItemChanged calls made on selection redraw rows at once
        // instead of cross-fading.
        this.recyclerView.setItemAnimator(null);
    }

    public void selectCategory(String category) {
        this.adapter.setSelectedKey(category);
    }
}
