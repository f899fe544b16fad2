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
    public static Pair<View, PopupWindow> createPopup(@NonNull PopupHost host, @LayoutRes int i, @Nullable ViewGroup viewGroup) {
        // attachToRoot is false, so viewGroup only supplies layout params. The inflated view is
        // not added to it.
        View inflate = LayoutInflater.from(host.getActivity()).inflate(i, viewGroup, false);
        // -2 is WRAP_CONTENT for both sides. The window is focusable, so touches outside it
        // dismiss it.
        PopupWindow popupWindow = new PopupWindow(inflate, -2, -2, true);
        popupWindow.setOutsideTouchable(true);
        return new Pair<>(inflate, popupWindow);
    }
}
