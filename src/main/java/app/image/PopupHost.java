package app.image;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Interface to make life easier while dealing with popup windows
 */
public interface PopupHost {
    /**
     * Get the hosting Activity
     * @return current host Activity
     */
    @NonNull
    Activity getActivity();

    /**
     * A handy method to create an inflated view from the given layout id and its view group, then
     * return a PopupWindow constructed from that inflated view
     * @param layoutId Layout id to be inflated
     * @param viewGroup View group (null is allowed as well)
     * @return a Pair of inflated view and PopupWindow initialised from that inflated view
     */
    @NonNull
    Pair<View, PopupWindow> inflatePopup(@LayoutRes final int layoutId, @Nullable final ViewGroup viewGroup);
}
