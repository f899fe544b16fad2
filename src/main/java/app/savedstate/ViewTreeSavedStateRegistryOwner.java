/*
 * Attaches a saved-state registry owner to a view as a tag stored under the ViewTreeIds key.
 */
package app.savedstate;

import android.view.View;

public final class ViewTreeSavedStateRegistryOwner {
    public static void set(View view, SavedStateRegistryOwner savedStateRegistryOwner) {
        view.setTag(ViewTreeIds.view_tree_saved_state_registry_owner, savedStateRegistryOwner);
    }
}
