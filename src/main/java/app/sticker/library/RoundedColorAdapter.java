/*
 * Binds Integer colors to circular swatches with a white outline. Selection uses the base
 * adapter's select and isSelected, and shows as the item view's selected state.
 */
package app.sticker.library;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;

import app.recycler.SelectableListAdapter;

/**
 * Adapter showing rounded color swatches.
 */
public class RoundedColorAdapter extends SelectableListAdapter<Integer, RoundedColorAdapter.ColorViewHolder, SelectableListAdapter.SelectListener<Integer, RoundedColorAdapter.ColorViewHolder>> {

  /**
   * Selects the holder's adapter position; the color argument is not read.
   */
  @Override
  public void onItemClicked(Integer color, ColorViewHolder colorOptionViewHolder) {
    int position = colorOptionViewHolder.getAdapterPosition();
    select(position);
  }

  @Override
  public void onBindViewHolder(ColorViewHolder holder, int position) {
    super.onBindViewHolder(holder, position);

    final Integer color = (Integer) getItem(position);
    // A null entry is drawn with a transparent fill.
    holder.applyColor(color == null ? Color.TRANSPARENT : color.intValue());
    // Marks the row selected only when its position is the adapter's selected one.
    holder.itemView.setSelected(isSelected(position));
  }

  @Override
  public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    super.onCreateViewHolder(parent, viewType);

    final View ret = inflateView(parent, R.layout.view_rounded_image);
    return new ColorViewHolder(ret);
  }

  /**
   * ViewHolder that renders a circular swatch.
   */
  class ColorViewHolder extends RecyclerView.ViewHolder {

    /**
     * One drawable per holder; rebinding changes only its fill, while shape and stroke are set
     * once in initBackground.
     */
    private final GradientDrawable circleDrawable = new GradientDrawable();

    private View cardDemo;
    private int color;

    private void applyColor(int color) {
      this.color = color;
      this.circleDrawable.setColor(color);
    }

    private void initBackground() {
      final View view = cardDemo;
      Resources res = view.getContext().getResources();
      circleDrawable.setShape(GradientDrawable.OVAL);
      // The stroke width comes from the t1dp dimension, truncated to whole pixels.
      circleDrawable.setStroke((int) res.getDimension(R.dimen.t1dp), Color.WHITE);
      view.setBackground(circleDrawable);
    }

    ColorViewHolder(View view) {
      super(view);
      this.cardDemo = view.findViewById(R.id.cardDemo);
      initBackground();
    }
  }
}
