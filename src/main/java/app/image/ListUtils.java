package app.image;

import java.util.ArrayList;
import java.util.List;

/**
 * List access that tolerates a null list and a position outside it.
 */
public final class ListUtils {

    private ListUtils() {
    }

    /** The item at position, or null when the list is null or too short. */
    public static <T> T get(List<T> list, int position) {
        return list == null || position < 0 || position >= list.size() ? null : list.get(position);
    }

    /**
     * The list itself (a new empty one for null): adapters hold their caller's live list, which
     * fills as a load or search runs (SearchTask, AudioPickerFragment's local tracks).
     */
    public static <T> List<T> copy(List<T> list) {
        return list == null ? new ArrayList<>() : list;
    }
}
