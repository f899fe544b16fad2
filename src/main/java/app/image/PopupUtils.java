/*
 * Builds the inflated view and PopupWindow pair that PopupHost.inflatePopup describes, using the
 * host's activity as the inflation context.
 */
package app.image;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class PopupUtils {

    @NonNull
    public static Pair<View, PopupWindow> createPopup(@NonNull PopupHost host, @LayoutRes int layoutId, @Nullable ViewGroup viewGroup) {
        // viewGroup only supplies layout params for the root of the inflated layout. attachToRoot
        // false keeps the view out of viewGroup, so the popup can take it as its content.
        View inflate = LayoutInflater.from(host.getActivity()).inflate(layoutId, viewGroup, false);
        // WRAP_CONTENT for both sides. The window is focusable, so touches outside it
        // dismiss it.
        PopupWindow popupWindow = new PopupWindow(inflate, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        return new Pair<>(inflate, popupWindow);
    }
}
