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

    /** A new list with the same items (empty for null). */
    public static <T> List<T> copy(List<T> list) {
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
