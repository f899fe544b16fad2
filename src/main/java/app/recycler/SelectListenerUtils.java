package app.recycler;

// Default no-op implementations of the SelectListener methods
public final class SelectListenerUtils {
    /**
     * Each body is empty, so all arguments, including a null listener, are ignored.
     */
    public static <M, MVH> void dispatchItemClick(SelectableListAdapter.SelectListener<M, MVH> listener, M item, MVH holder, int position) { }
    public static <M, MVH> void dispatchPositionSelected(SelectableListAdapter.SelectListener<M, MVH> listener, int position) { }
    public static <M, MVH> void dispatchTagChanged(SelectableListAdapter.SelectListener<M, MVH> listener, String tag) { }

    /*
     * The same no-op bodies under the listener method names the implementers call them by.
     */
    public static void onItemClick(SelectableListAdapter.SelectListener listener, Object item, Object holder, int position) { }
    public static void onPositionSelected(SelectableListAdapter.SelectListener listener, int position) { }
    public static void onTagChanged(SelectableListAdapter.SelectListener listener, String tag) { }
}
