/*
 * Static bodies behind ViewHost's defaults: view lookup through the host's root view and its
 * activity window, plus three ways of making one view stand out in a group or list, by visibility
 * or by selected state. The later methods are aliases, and each calls one of these bodies.
 */
package app.image;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public final class ViewUtils {

    @Nullable
    public static View findHostView(@NonNull ViewHost host, @IdRes int id) {
        // The host's root view is searched first. The activity window is tried only when the root
        // view is null or lacks the id, so an id present in both resolves to the view under the
        // host.
        View view = host.getView();
        if (view != null) {
            View found = view.findViewById(id);
            if (found != null) {
                return found;
            }
        }
        if (host.getActivity() != null) {
            // Window.findViewById searches the window's whole decor view hierarchy, so views
            // outside the host's root can be found here.
            return host.getActivity().getWindow().findViewById(id);
        }
        return null;
    }

    @Nullable
    public static Activity getHostActivity(@NonNull ViewHost host) {
        // Always null, so ViewHost.getActivity returns null for any host that doesn't override it.
        return null;
    }

    @Nullable
    public static View getHostRootView(@NonNull ViewHost host) {
        // Always null, so findHostView goes straight to the activity window unless the host
        // overrides getView.
        return null;
    }

    public static void selectChild(@NonNull ViewHost host, @Nullable ViewGroup viewGroup, @Nullable View view) {
        if (viewGroup != null) {
            int childCount = viewGroup.getChildCount();
            // Every child is cleared before the target is set, so only the target ends up
            // selected: children A, B, C with view B leaves only B selected. A view outside the
            // group is still selected, and a null view just clears the group.
            for (int i = 0; i < childCount; i++) {
                viewGroup.getChildAt(i).setSelected(false);
            }
        }
        if (view != null) {
            view.setSelected(true);
        }
    }

    public static void selectExclusive(@NonNull ViewHost host, @Nullable View view, @Nullable List<View> list) {
        if(list != null) {
            // Null entries are skipped. view may itself be in the list, because it is deselected
            // there and selected again afterwards.
            for(View other : list) {
                if (other != null) {
                    other.setSelected(false);
                }
            }
        }
        if (view != null) {
            view.setSelected(true);
        }
    }

    public static void showChild(@NonNull ViewHost host, @Nullable ViewGroup viewGroup, @Nullable View view) {
        if (viewGroup != null) {
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                // GONE rather than INVISIBLE, so hidden children take no layout space; with
                // children A, B, C and view C, only C stays shown. A view outside the group is
                // shown too.
                viewGroup.getChildAt(i).setVisibility(View.GONE);
            }
        }
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /*
     * The bodies above under the names the hosts call them by.
     */
    public static View findView(@NonNull ViewHost host, @IdRes int id) {
        return findHostView(host, id);
    }

    public static View findViewById(@NonNull ViewHost host, @IdRes int id) {
        return findHostView(host, id);
    }

    public static Activity getActivity(@NonNull ViewHost host) {
        return getHostActivity(host);
    }

    public static View getView(@NonNull ViewHost host) {
        return getHostRootView(host);
    }

    /**
     * Hides the group's children and shows view through showChild; nothing is added to group.
     */
    public static void addViewTo(@NonNull ViewHost host, @Nullable ViewGroup group, @Nullable View view) {
        showChild(host, group, view);
    }

    public static void addView(@NonNull ViewHost host, @Nullable ViewGroup group, @Nullable View view) {
        showChild(host, group, view);
    }

    public static void addChildView(@NonNull ViewHost host, @Nullable ViewGroup group, @Nullable View view) {
        showChild(host, group, view);
    }

    public static void updateChild(@NonNull ViewHost host, @Nullable ViewGroup group, @Nullable View view) {
        showChild(host, group, view);
    }

    /**
     * Deselects the group's children and selects view through selectChild; nothing is removed from
     * group.
     */
    public static void removeViewFrom(@NonNull ViewHost host, @Nullable ViewGroup group, @Nullable View view) {
        selectChild(host, group, view);
    }

    public static void removeView(@NonNull ViewHost host, @Nullable ViewGroup group, @Nullable View view) {
        selectChild(host, group, view);
    }

    public static void removeChildView(@NonNull ViewHost host, @Nullable ViewGroup group, @Nullable View view) {
        selectChild(host, group, view);
    }

    @SuppressWarnings("unchecked")
    public static void collectViews(@NonNull ViewHost host, @Nullable View view, @Nullable List list) {
        // The raw list must hold only View elements, because selectExclusive iterates it as
        // List<View>.
        selectExclusive(host, view, list);
    }

    @SuppressWarnings("unchecked")
    public static void bindViews(@NonNull ViewHost host, @Nullable View view, @Nullable List list) {
        selectExclusive(host, view, list);
    }
}
