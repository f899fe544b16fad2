/*
 * Mixin interface whose default methods forward to ViewUtils, passing this host. Lookups go
 * through findHostView, which searches getView first and then the activity window. The default
 * getActivity and getView return null, so lookups find nothing unless an implementer overrides one
 * of them. The remaining defaults come down to three behaviours: showing one child of a group,
 * selecting one child of a group, and selecting one view out of a list.
 */
package app.image;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Either the activity or the view may be null, so callers check both. Every method has a
 * default body (ViewUtils), so an implementer overrides only the names it uses.
 */
public interface ViewHost
{

    default void showChild(@Nullable ViewGroup group, @Nullable View child) {
        ViewUtils.showChild(this, group, child);
    }

    default void selectChild(@Nullable ViewGroup group, @Nullable View child) {
        ViewUtils.selectChild(this, group, child);
    }

    default void selectExclusive(@Nullable View view, @Nullable List<View> siblings) {
        ViewUtils.selectExclusive(this, view, siblings);
    }

    @Nullable
    default Activity getActivity() {
        // Returns null unless overridden, and findHostView then cannot fall back to the activity
        // window.
        return ViewUtils.getHostActivity(this);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    default <T extends View> T findViewById2(@IdRes int tagId) {
        // Unchecked cast: the caller's target type is not checked here, so a mismatch throws
        // ClassCastException where the result is assigned.
        return (T) ViewUtils.findHostView(this, tagId);
    }

    @Nullable
    default View getView() {
        // Returns null unless overridden, and lookups then skip the host's own view tree.
        return ViewUtils.getHostRootView(this);
    }

    /*
     * The same operations under the names the implementers give them.
     */
    default View findView(@IdRes int id) {
        return ViewUtils.findHostView(this, id);
    }

    default View findViewById(@IdRes int id) {
        return ViewUtils.findHostView(this, id);
    }

    default void addViewTo(@Nullable ViewGroup group, @Nullable View child) {
        // Hides every child of group and makes child visible, the same as showChild; child is not
        // attached to group.
        showChild(group, child);
    }

    default void addView(@Nullable ViewGroup group, @Nullable View child) {
        showChild(group, child);
    }

    default void addChildView(@Nullable ViewGroup group, @Nullable View child) {
        showChild(group, child);
    }

    default void updateChild(@Nullable ViewGroup group, @Nullable View child) {
        showChild(group, child);
    }

    default void removeViewFrom(@Nullable ViewGroup group, @Nullable View child) {
        // Deselects every child of group and selects child, the same as selectChild; no view is
        // detached.
        selectChild(group, child);
    }

    default void removeView(@Nullable ViewGroup group, @Nullable View child) {
        selectChild(group, child);
    }

    default void removeChildView(@Nullable ViewGroup group, @Nullable View child) {
        selectChild(group, child);
    }

    @SuppressWarnings("unchecked")
    default void collectViews(@Nullable View view, @Nullable List views) {
        // Deselects every view in views and selects view. The raw List must hold only View
        // elements, or the loop in selectExclusive throws ClassCastException.
        selectExclusive(view, views);
    }

    @SuppressWarnings("unchecked")
    default void bindViews(@Nullable View view, @Nullable List views) {
        selectExclusive(view, views);
    }
}
