/*
 * Shows transition category names as a selectable list and reports taps to an
 * OnCategorySelectedListener. A fixed, ordered map from category key to localized label fills
 * categoryKeys once at construction. Each row shows its label, with a blue rounded background when
 * its position equals selectedIndex. Selection changes either from a tap on a row or from
 * setSelectedKey. Both paths redraw the old and new rows and scroll through a RecyclerProvider
 * that exists only once the adapter is attached to a RecyclerView.
 */
package app.sticker.library;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.recycler.RecyclerProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class TransitionCategoryAdapter extends RecyclerView.Adapter<TransitionCategoryAdapter.CategoryViewHolder> {
    /**
     * Display order of the rows: position n shows labels.get(categoryKeys.get(n)).
     */
    public ArrayList<String> categoryKeys;
    public OnCategorySelectedListener listener;
    /**
     * LinkedHashMap keeps insertion order, and that order becomes the row order.
     */
    public Map<String, String> labels = new LinkedHashMap();
    /**
     * -1 means no row is highlighted; selectedKey holds the matching key and is empty when nothing
     * is chosen.
     */
    public int selectedIndex = -1;
    public String selectedKey = "";
    /**
     * Held weakly so the adapter does not keep the attached view alive.
     */
    public WeakReference<RecyclerView> recyclerViewRef;
    public RecyclerProvider recyclerProvider;

    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView backgroundView;
        public TextView nameView;

        public CategoryViewHolder(View view) {
            super(view);
            this.nameView = (TextView) view.findViewById(R.id.transitionCategoryName);
            this.backgroundView = (ImageView) view.findViewById(R.id.categoryBackground);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    // The provider stays null until onAttachedToRecyclerView, so taps before
                    // attachment skip scrolling.
                    if (TransitionCategoryAdapter.this.recyclerProvider != null) {
                        TransitionCategoryAdapter.this.recyclerProvider.scrollToPosition(CategoryViewHolder.this.getAdapterPosition());
                    }
                    TransitionCategoryAdapter transitionCategoryAdapter = TransitionCategoryAdapter.this;
                    // The previously selected row is redrawn first so its highlight is removed;
                    // then the selection moves and the new row is redrawn.
                    transitionCategoryAdapter.notifyItemChanged(transitionCategoryAdapter.selectedIndex);
                    TransitionCategoryAdapter.this.selectedIndex = getAdapterPosition();
                    // getAdapterPosition can be NO_POSITION when the row's position is not yet
                    // known; selectedKey is then left unchanged.
                    if (TransitionCategoryAdapter.this.selectedIndex != RecyclerView.NO_POSITION) {
                        TransitionCategoryAdapter.this.selectedKey = TransitionCategoryAdapter.this.categoryKeys.get(TransitionCategoryAdapter.this.selectedIndex);
                    }
                    TransitionCategoryAdapter transitionCategoryAdapter2 = TransitionCategoryAdapter.this;
                    transitionCategoryAdapter2.notifyItemChanged(transitionCategoryAdapter2.selectedIndex);
                    if (TransitionCategoryAdapter.this.listener != null) {
                        String category = TransitionCategoryAdapter.this.categoryKeys.get(TransitionCategoryAdapter.this.selectedIndex);
                        TransitionCategoryAdapter.this.listener.onCategoryChanged(TransitionCategoryAdapter.this.selectedIndex, category);
                        // Also sets the highlight on the tapped row directly, ahead of the rebind
                        // triggered by notifyItemChanged.
                        nameView.setBackgroundResource(R.drawable.bg_category_blue_rounded);
                    }
                }
            });
        }

        /**
         * Selected rows get the blue rounded drawable. Other rows get a flat dark grey colour,
         * which replaces the drawable.
         */
        public final void setSelected(boolean selected) {
            if (selected) {
                this.nameView.setBackgroundResource(R.drawable.bg_category_blue_rounded);
            } else {
                this.nameView.setBackgroundColor(App.getAppContext().getResources().getColor(R.color.panel_dark_background_grey));
            }
        }
    }

    public interface OnCategorySelectedListener {
        void onCategoryChanged(int position, String category);
    }

    @Override
    public int getItemCount() {
        return this.categoryKeys.size();
    }

    /**
     * Twenty keys are registered, from Recent at position 0 to Ripple at 19, with labels taken
     * from string resources. populateKeys runs last, so a key added to labels after construction
     * would not appear as a row.
     */
    public TransitionCategoryAdapter(OnCategorySelectedListener onCategorySelectedListener) {
        this.labels.put("Recent", App.getStringRes(R.string.tx_category_label_recent));
        this.labels.put("Basic", App.getStringRes(R.string.tx_category_label_Basic));
        this.labels.put("Sparkle", App.getStringRes(R.string.tx_category_label_Sparkle));
        this.labels.put("Roll", App.getStringRes(R.string.tx_category_label_Roll));
        this.labels.put("PaperTear", App.getStringRes(R.string.tx_category_label_Paper_Tear));
        this.labels.put("Brush", App.getStringRes(R.string.tx_category_label_Brush));
        this.labels.put("Seamless", App.getStringRes(R.string.tx_category_label_Seamless));
        this.labels.put("3D", App.getStringRes(R.string.tx_category_label_3D));
        this.labels.put("Split", App.getStringRes(R.string.tx_category_label_Split));
        this.labels.put("Split-Advanced", App.getStringRes(R.string.tx_category_label_Split_Advanced));
        this.labels.put("Glitch", App.getStringRes(R.string.tx_category_label_Glitch));
        this.labels.put("Slideshow", App.getStringRes(R.string.tx_category_label_Slideshow));
        this.labels.put("LifeStyle", App.getStringRes(R.string.tx_category_label_LifeStyle));
        this.labels.put("Distortion", App.getStringRes(R.string.tx_category_label_Distortion));
        this.labels.put("Dissolve", App.getStringRes(R.string.tx_category_label_Dissolve));
        this.labels.put("Rotation", App.getStringRes(R.string.tx_category_label_Rotation));
        this.labels.put("Geometric", App.getStringRes(R.string.tx_category_label_Geometric));
        this.labels.put("Plain Shape", App.getStringRes(R.string.tx_category_label_Plain_Shape));
        this.labels.put("Linear", App.getStringRes(R.string.tx_category_label_Linear));
        this.labels.put("Ripple", App.getStringRes(R.string.tx_category_label_Ripple));
        this.categoryKeys = new ArrayList<>();
        this.listener = onCategorySelectedListener;
        populateKeys();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // Resolves the view through the weak reference, so it returns null once the view is gone.
        this.recyclerProvider = new RecyclerProvider() {
            @Override
            public RecyclerView getRecyclerView() {
                if (TransitionCategoryAdapter.this.recyclerViewRef == null) {
                    return null;
                }
                return (RecyclerView) TransitionCategoryAdapter.this.recyclerViewRef.get();
            }
        };
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder categoryViewHolder, int position) {
        // Positions outside categoryKeys are ignored rather than bound.
        if (position >= this.categoryKeys.size() || position < 0) {
            return;
        }
        String category = this.categoryKeys.get(position);
        categoryViewHolder.nameView.setText(this.labels.get(category));
        categoryViewHolder.setSelected(position == this.selectedIndex);
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_transition_category, viewGroup, false);
        return new CategoryViewHolder(view);
    }

    /**
     * Selects by key from code without calling the listener. Null is treated as empty, and a key
     * equal to the current one returns at once. Otherwise the old row is redrawn, a linear scan
     * sets selectedIndex to the first matching key, the new row is redrawn and the list scrolls to
     * it. For example, setSelectedKey("Roll") gives index 3.
     */
    public void setSelectedKey(String category) {
        if (category == null) {
            category = "";
        }
        if (category.equals(this.selectedKey)) {
            return;
        }
        this.selectedKey = category;
        notifyItemChanged(this.selectedIndex);
        int i = 0;
        while (true) {
            if (i >= this.categoryKeys.size()) {
                break;
            }
            if (!this.categoryKeys.get(i).equals(category)) {
                i++;
            } else {
                this.selectedIndex = i;
                break;
            }
        }
        // No registered key is empty, so an empty key never matches in the scan; this clears the
        // selection to -1.
        if (category.length() == 0) {
            this.selectedIndex = -1;
        }
        notifyItemChanged(this.selectedIndex);
        RecyclerProvider recyclerProvider = this.recyclerProvider;
        if (recyclerProvider != null) {
            recyclerProvider.scrollToPosition(this.selectedIndex);
        }
    }

    /**
     * Copies the map keys in insertion order. It appends, so calling it again would duplicate
     * every row.
     */
    public final void populateKeys() {
        this.categoryKeys.addAll(this.labels.keySet());
    }
}
