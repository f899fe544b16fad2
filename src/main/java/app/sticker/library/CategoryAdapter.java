/*
 * Shows the four fill categories (background, blur, color and pattern) as a list and tracks which
 * one is selected. populateCategories loads the names from string resources, fills the two lookup
 * maps and rebinds every row. A selection can come from selectCategory or from a tap on a row.
 * Either way, the old and new rows are notified so onBindViewHolder repaints their highlight
 * through setSelectedState, and only taps report to CategoryListener. recyclerProvider stays null
 * until onAttachedToRecyclerView has run.
 */
package app.sticker.library;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.recycler.RecyclerProvider;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    /**
     * A value of -1 means no category is selected, so no row matches it in onBindViewHolder and
     * none is highlighted.
     */
    public int selectedIndex = -1;
    public List<String> categoryNames = new ArrayList<>();
    /**
     * Keys are the localized display names, so two categories with identical text would share one
     * entry and one fill-type index.
     */
    public Map<String, Integer> categoryIndexByName = new HashMap<String, Integer>();
    /**
     * Turns an index given to selectCategory into a row position; populateCategories fills it as
     * the identity mapping 0→0 through 3→3.
     */
    public Map<Integer, Integer> positionMap = new HashMap<Integer, Integer>();
    public CategoryListener listener;
    public WeakReference<RecyclerView> recyclerViewRef;
    public RecyclerProvider recyclerProvider;

    public CategoryAdapter(CategoryListener categoryListener) {
        listener = categoryListener;
    }

    @Override
    public int getItemCount() {
        if (categoryNames == null) {
            return 0;
        }
        return categoryNames.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Held weakly, so the provider below returns null once the RecyclerView has been
        // collected.
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        recyclerProvider = new RecyclerProvider() {
            @Override
            public RecyclerView getRecyclerView() {
                if (recyclerViewRef == null) {
                    return null;
                }
                return recyclerViewRef.get();
            }
        };
    }

    /**
     * Appends to the list and maps rather than replacing them, so it must run once. A second call
     * would give eight names while each map keeps four keys.
     */
    public void populateCategories() {
        String backgroundCategoryName = App.getStringRes(R.string.InstaFill_Category_Background);
        String blurCategoryName = App.getStringRes(R.string.InstaFill_Category_Blur);
        String colorCategoryName = App.getStringRes(R.string.InstaFill_Category_Color);
        String patternCategoryName = App.getStringRes(R.string.InstaFill_Category_Pattern);

        categoryNames.add(backgroundCategoryName);
        categoryNames.add(blurCategoryName);
        categoryNames.add(colorCategoryName);
        categoryNames.add(patternCategoryName);

        categoryIndexByName.put(backgroundCategoryName, 0);
        categoryIndexByName.put(blurCategoryName, 1);
        categoryIndexByName.put(colorCategoryName, 2);
        categoryIndexByName.put(patternCategoryName, 3);

        positionMap.put(0, 0);
        positionMap.put(1, 1);
        positionMap.put(2, 2);
        positionMap.put(3, 3);

        refreshList();
    }

    public final void refreshList() {
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryViewHolder categoryViewHolder, int position) {
        // Ignores positions outside the name list, which guards binding while the list is still
        // empty.
        if (position >= categoryNames.size() || position < 0) {
            return;
        }

        categoryViewHolder.nameText.setText(categoryNames.get(position));
        // Rows are recycled, so the highlight is set or cleared on every bind, never only set.
        categoryViewHolder.setSelectedState(position == selectedIndex);
    }

    @NonNull
    @Override
    public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_instafill_category_item, viewGroup, false);
        return new CategoryViewHolder(view);
    }

    /**
     * Moves the highlight without calling the listener, and returns early if the target row is
     * already selected. For example, selectCategory(2) maps to position 2, tells the provider,
     * then repaints the old row and row 2.
     */
    public void selectCategory(int indexFromCategoryName) {
        int selectedCategory = positionMap.get(indexFromCategoryName);
        if (selectedCategory == selectedIndex) {
            return;
        }

        if (recyclerProvider != null) {
            recyclerProvider.onPositionSelected(selectedCategory);
        }

        // deselect old position
        { notifyItemChanged(selectedIndex); }

        // The old row is notified before this assignment and the new row after it, so both rebind
        // with the correct highlight.
        selectedIndex = selectedCategory;

        // select new position
        { notifyItemChanged(selectedIndex); }
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        public TextView nameText;
        public ImageView backgroundView;

        public CategoryViewHolder(@NonNull View categoryItemView) {
            super(categoryItemView);
            nameText = (TextView) categoryItemView.findViewById(R.id.instaFillCategoryName);
            backgroundView = (ImageView) categoryItemView.findViewById(R.id.categoryBackground);

            categoryItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (recyclerProvider != null) {
                        recyclerProvider.onPositionSelected(CategoryViewHolder.this.getAdapterPosition());
                    }

                    notifyItemChanged(selectedIndex);
                    // Reads the holder's live adapter position at tap time, so the index stays
                    // correct after rows shift.
                    selectedIndex = CategoryViewHolder.this.getAdapterPosition();
                    notifyItemChanged(selectedIndex);

                    if (listener != null) {
                        // The name at the new index is mapped back to its fill-type index, e.g.
                        // the color row gives 2.
                        String categoryName = categoryNames.get(selectedIndex);
                        Integer fillTypeIndex = categoryIndexByName.get(categoryName);

                        listener.onCategorySelected(selectedIndex, categoryName, fillTypeIndex);
                        // Paints the tapped row at once, without waiting for the notify above to
                        // rebind it.
                        nameText.setBackgroundResource(R.drawable.bg_category_blue_rounded);
                    }
                }
            });
        }

        public void setSelectedState(boolean selected) {
            if (selected) {
                nameText.setBackgroundResource(R.drawable.bg_category_blue_rounded);
            } else {
                // Colour 0 is fully transparent ARGB, which removes the highlight.
                nameText.setBackgroundColor(0);
            }
        }
    }

    public interface CategoryListener {
        void onCategorySelected(int position, String categoryName, int fillTypeIndex);
    }
}
