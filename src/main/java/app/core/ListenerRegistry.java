package app.core;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * The {@code ListenerRegistry} class provides a mechanism for clients to register and receive
 *     notifications of events of type {@link ListenerRegistry.Listener}. Listeners are held
 *     weakly and are removed once they have been garbage collected.
 */
public class ListenerRegistry {
    /**
     * Interface for listeners that wish to be notified of updates.
     */
    public interface Listener {
        void onUpdate();
    }
    /**
     * Set to keep track of listeners that have registered callbacks.
     */
    public static final Set<WeakReference<Listener>> listeners = new HashSet<>();
    /**
     * Add a listener. No op if listener is already registered.
     */
    public static void addListener(Listener listener) {
        synchronized (listeners) {
            // Iterates a copy so entries can be removed from listeners inside the loop without
            // ConcurrentModificationException. Cleared references are dropped along the way.
            for (WeakReference<Listener> ref : new HashSet<>(listeners)) {
                if (ref.get() == null) {
                    listeners.remove(ref);
                } else if (ref.get() == listener) {
                    return;
                }
            }
            // Only a weak reference is kept. The caller must hold the listener strongly, or it is
            // dropped once collected.
            listeners.add(new WeakReference<>(listener));
        }
    }
    /**
     * Notify all registered listeners.
     */
    public static void notifyListeners() {
        synchronized (listeners) {
            for (WeakReference<Listener> ref : new HashSet<>(listeners)) {
                Listener listener = ref.get();
                if (listener == null) {
                    listeners.remove(ref);
                } else {
                    // Called while holding the lock. Listeners added during this pass are not
                    // notified until the next call.
                    listener.onUpdate();
                }
            }
        }
    }
    /**
     * Remove a listener.
     */
    public static void removeListener(Listener listener) {
        synchronized (listeners) {
            for (WeakReference<Listener> ref : new HashSet<>(listeners)) {
                if (ref.get() == null) {
                    listeners.remove(ref);
                } else if (ref.get() == listener) {
                    listeners.remove(ref);
                    return;
                }
            }
        }
    }
}
