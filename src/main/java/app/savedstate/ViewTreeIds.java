/*
 * Holds the id used as the view tag key for a registry owner.
 */
package app.savedstate;

public final class ViewTreeIds {
    public static final int view_tree_saved_state_registry_owner = 2131298195;
}
