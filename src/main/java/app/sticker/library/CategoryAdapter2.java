/*
 * Shows a list of category names and highlights the one at selectedPosition. When a row is tapped,
 * the adapter scrolls the RecyclerView to it and moves the highlight by redrawing the old and new
 * rows. It then reports the position and name to the listener. The list, selected index and
 * listener are shared by the adapter and every view holder, which is an inner class. The
 * constructor stores the list without notifying, and select changes the index without a redraw.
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

import java.util.ArrayList;

import app.recycler.RecyclerProvider;

/**
 * Adapter presenting category names with a selection state.
 */
public class CategoryAdapter2 extends RecyclerView.Adapter<CategoryAdapter2.CategoryViewHolder> {

  private RecyclerProvider recyclerProvider;

  /**
   * -1 matches no row, so nothing is highlighted until a position is set; the constructor replaces
   * it with currentPosition.
   */
  private int selectedPosition = -1;
  private ArrayList<String> items;
  private OnCategorySelectedListener listener;

  /**
   * Only records the index and notifies no change, so rows already on screen keep their old
   * highlight until they are rebound.
   */
  public void select(int index) {
    this.selectedPosition = index;
  }

  private void setData(ArrayList<String> itemList, int currentPosition, boolean updateUi) {
    this.items = itemList;
    this.selectedPosition = currentPosition;
    if (updateUi) {
      notifyDataSetChanged();
    }
  }

  public int getSelectedPosition() {
    return this.selectedPosition;
  }

  @Override
  public int getItemCount() {
    // Throws NullPointerException if the list passed to the constructor was null.
    return this.items.size();
  }

  @Override
  public void onBindViewHolder(CategoryViewHolder holder, int position) {
    holder.nameView.setText(this.items.get(position));
    holder.setHighlighted(position == this.selectedPosition);
  }

  @Override
  public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.view_library_category_color_preset, parent, false);
    return new CategoryViewHolder(itemView);
  }

  /**
   * Called when the user selects a category.
   */
  public interface OnCategorySelectedListener {
    void onCategorySelected(int position, String category);
  }

  /**
   * ViewHolder displaying a single category name.
   */
  public class CategoryViewHolder extends RecyclerView.ViewHolder {

    private ImageView backgroundView;
    private TextView nameView;

    private void setHighlighted(boolean isActive) {
      updateBackground(isActive);
    }

    private void updateBackground(boolean isActive) {
      if (isActive) {
        // The selected row gets the blue rounded drawable; other rows get the grey color, read
        // through the application context.
        this.nameView.setBackgroundResource(R.drawable.bg_category_blue_rounded);
      } else {
        this.nameView.setBackgroundColor(App.getAppContext().getResources().getColor(R.color.panel_heavy_dark_background_grey));
      }
    }

    CategoryViewHolder(View v) {
      super(v);
      nameView = (TextView) v.findViewById(R.id.colorPresetCategoryName);
      backgroundView = (ImageView) v.findViewById(R.id.categoryBackground);
      v.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (recyclerProvider != null) {
            recyclerProvider.scrollToItem(getAdapterPosition());
          }

          // The old position is redrawn before it is reassigned, which clears its highlight; the
          // second call draws the new one, so moving from 2 to 5 rebinds rows 2 and 5.
          notifyItemChanged(selectedPosition);
          selectedPosition = getAdapterPosition();
          notifyItemChanged(selectedPosition);

          if (listener != null) {
            String category = items.get(selectedPosition);
            listener.onCategorySelected(selectedPosition, category);
            // Also set directly so the tapped row shows the highlight at once; this line runs only
            // when a listener is set.
            nameView.setBackgroundResource(R.drawable.bg_category_blue_rounded);
          }
        }
      });
    }
  }

  public CategoryAdapter2(ArrayList<String> itemList, int currentPosition, RecyclerView recyclerView, OnCategorySelectedListener listener) {
    // false: no change notification is sent during construction.
    setData(itemList, currentPosition, false);
    // Wraps the given RecyclerView so the click handler can ask it to scroll to the tapped row.
    recyclerProvider = new RecyclerProvider() {
      @Override
      public RecyclerView getRecyclerView() {
        return recyclerView;
      }
    };
    this.listener = listener;
  }
}
