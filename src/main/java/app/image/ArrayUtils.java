package app.image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Joining arrays; the last argument gives the result its element type, as in List.toArray.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /** a followed by b, as one array; a null side counts as empty. */
    public static <T> T[] concat(T[] a, T[] b, T[] type) {
        List<T> all = new ArrayList<>();
        if (a != null) {
            all.addAll(Arrays.asList(a));
        }
        if (b != null) {
            all.addAll(Arrays.asList(b));
        }
        return all.toArray(type);
    }

    /** The elements of a, then those of b that a lacks, each once and in order. */
    public static <T> T[] union(T[] a, T[] b, T[] type) {
        LinkedHashSet<T> all = new LinkedHashSet<>();
        if (a != null) {
            all.addAll(Arrays.asList(a));
        }
        if (b != null) {
            all.addAll(Arrays.asList(b));
        }
        return all.toArray(type);
    }
}
