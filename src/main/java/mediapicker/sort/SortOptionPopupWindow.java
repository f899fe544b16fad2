/*
 * Shows a dropdown popup of sort options and reports the chosen sort as a string such as
 * date_modified DESC. The constructor parses an initial option into sortKey and sortOrder,
 * inflates the layout, wires every child of the sort group and hides options that do not fit the
 * media type. A click resolves the column from the view id, sets the order, notifies the listener
 * and dismisses the popup.
 */
package mediapicker.sort;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.en.creative.video.editing.R;

import app.media.picker.MediaType;

public class SortOptionPopupWindow {
  public static final String TAG = "k";

  public final PopupWindow popupWindow;
  public final View contentView;
  public final SortChangeListener listener;
  public String sortKey;
  public SortOrder sortOrder = SortOrder.DESC;

  public SortOptionPopupWindow(LayoutInflater mInflater, String sortOption, int mediaType, SortChangeListener listener) {
    this.listener = (listener == null) ? new DefaultSortListener() : listener;
    // Splitting on runs of spaces keeps only the first token as the key, so _display_name COLLATE
    // NOCASE ASC gives key _display_name and order ASC; sortOption must be non-null.
    String[] sort = sortOption.trim().split(" +");
    sortKey = sort[0];
    if (sort.length >= 2) {
      // valueOf throws IllegalArgumentException unless the last token is exactly ASC or DESC.
      sortOrder = SortOrder.valueOf(sort[sort.length - 1]);
    } else {
      Log.i(TAG, "Cannot get sorting order from " + sortOption);
    }
    Log.v(TAG, "SortOptionPopupWindow init: " + toSortString());

    contentView = mInflater.inflate(R.layout.view_sort_option, null);
    popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
    popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    popupWindow.setOutsideTouchable(true);

    bindClickListeners();
    hideUnavailableOptions(mediaType);
  }

  public void dismiss() {
    popupWindow.dismiss();
  }

  public final String toSortString() {
    return sortKey + " " + sortOrder;
  }

  /**
   * Audio drops the date option and images drop the duration option; other types keep all options.
   */
  public final void hideUnavailableOptions(int mediaType) {
    MediaType type = MediaType.fromValue(mediaType);
    if (type.isAudio()) {
      contentView.findViewById(R.id.by_date).setVisibility(View.GONE);
    } else if (type.isImage()) {
      contentView.findViewById(R.id.by_duration).setVisibility(View.GONE);
    }
  }

  public final void bindClickListeners() {
    ViewGroup sortItemGroup = contentView.findViewById(R.id.group_sort_item);
    for (int i = 0; i < sortItemGroup.getChildCount(); i++) {
      View sortItemView = sortItemGroup.getChildAt(i);
      sortItemView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // Clicking by_name yields the full _display_name COLLATE NOCASE column, so the listener
          // receives, for example, _display_name COLLATE NOCASE DESC.
          sortKey = resolveSortKey(v.getId());

          // The order depends on whether the clicked view was marked selected by
          // highlightSelected.
          updateOrder(v);
          listener.onSortChanged(toSortString());
          if (popupWindow != null) {
            dismiss();
          }
        }
      });
    }
  }

  // Clicking the already selected option toggles the order; a new option starts descending
  public final void updateOrder(View v) {
    if (!v.isSelected()) {
      sortOrder = SortOrder.DESC;
    } else if (sortOrder == SortOrder.DESC) {
      sortOrder = SortOrder.ASC;
    } else {
      sortOrder = SortOrder.DESC;
    }
  }

  public void show(View anchorView) {
    popupWindow.showAsDropDown(anchorView);
    highlightSelected();
  }

  /**
   * Marks the current key's view selected and shows its arrow: the up arrow for DESC, the down
   * arrow for ASC.
   */
  public void highlightSelected() {
    contentView.findViewById(viewOf(sortKey)).setSelected(true);
    ImageView arrowView = contentView.findViewById(arrowViewOf(sortKey));
    arrowView.setImageResource(sortOrder == SortOrder.DESC ? R.drawable.sort_arrow_up : R.drawable.sort_arrow_down);
    arrowView.setVisibility(View.VISIBLE);
  }

  /**
   * contains lets the short key parsed from an option match the full NAME column; unknown keys
   * fall back to the date arrow.
   */
  public static int arrowViewOf(String column) {
    if (SortField.NAME.column.contains(column)) {
      return R.id.arrow_name;
    } else if (SortField.DATE_MODIFIED.column.equals(column)) {
      return R.id.arrow_date;
    } else if (SortField.DURATION.column.equals(column)) {
      return R.id.arrow_duration;
    }
    return R.id.arrow_date;
  }

  public static int viewOf(String column) {
    if (SortField.NAME.column.contains(column)) {
      return R.id.by_name;
    } else if (SortField.DATE_MODIFIED.column.equals(column)) {
      return R.id.by_date;
    } else if (SortField.DURATION.column.equals(column)) {
      return R.id.by_duration;
    }
    return R.id.by_date;
  }

  /**
   * Inverse of viewOf, returning full column strings; unknown ids fall back to date_modified.
   */
  public static String resolveSortKey(int viewId) {
    switch (viewId) {
      case R.id.by_name:
        return SortField.NAME.column;
      case R.id.by_date:
        return SortField.DATE_MODIFIED.column;
      case R.id.by_duration:
        return SortField.DURATION.column;
      default:
        return SortField.DATE_MODIFIED.column;
    }
  }

  public interface SortChangeListener {

    void onSortChanged(String sortKey);
  }

  /**
   * Used when the constructor gets a null listener; it only logs the chosen sort.
   */
  public class DefaultSortListener implements SortChangeListener {

    @Override
    public void onSortChanged(String sortKey) {
      Log.d(TAG, "test listener: " + sortKey);
    }
  }

}
