/*
 * Keeps a global set of listeners that can be added and removed by reference.
 */
package d.c.a.e0.registry;

import java.util.HashSet;

public class ListenerRegistry {
    /**
     * A HashSet, so adding the same listener twice keeps one entry; equality follows the
     * listener's equals and hashCode.
     */
    public static final HashSet<Listener> listeners = new HashSet<>();

    public static void register(Listener listener) {
        // Null listeners are ignored on both register and unregister.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public static void unregister(Listener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public interface Listener {
    }
}
