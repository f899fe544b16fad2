/*
 * Keeps a static set of weak references to listeners and broadcasts each event to every listener
 * that is still alive. Every method locks the set, loops over a copy and drops any cleared
 * references it comes across. Because only weak references are kept, a listener receives events
 * only while something else holds it strongly; a listener created inline with nothing else
 * referencing it may be collected and stop hearing events. Callbacks run on the thread that
 * dispatches, while the lock is held.
 */
package app.drive;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * LogHub is a centralized logging hub responsible for managing listeners (observers)
 * and dispatching log messages to them. It supports multiple types of log messages,
 * including progress, errors, info, and debug.
 */
public class LogHub {

    /**
     * WeakReference does not override equals, so two references to the same listener would be two
     * separate entries. addListener checks each referent by identity to keep out duplicates.
     */
    public static final Set<WeakReference<LogListener>> listeners = new HashSet<>();

    public static void addListener(LogListener listener) {
        synchronized (listeners) {
            // The loop runs over a copy because removing from a HashSet while iterating it throws
            // ConcurrentModificationException.
            Set<WeakReference<LogListener>> cache = new HashSet<>(listeners);
            for (WeakReference<LogListener> reference : cache) {
                if (reference.get() == null) {
                    listeners.remove(reference);
                } else if (reference.get() == listener) {
                    // If the listener is already present, the method returns without adding it.
                    // Cleared references further along the loop are then left for a later call to
                    // prune.
                    return;
                }
            }
            listeners.add(new WeakReference<>(listener));
        }
    }

    public static void removeListener(LogListener listener) {
        synchronized (listeners) {
            Set<WeakReference<LogListener>> cache = new HashSet<>(listeners);
            for (WeakReference<LogListener> reference : cache) {
                if (reference.get() == null) {
                    listeners.remove(reference);
                } else if (reference.get() == listener) {
                    listeners.remove(reference);
                    // addListener keeps each listener to a single entry, so stopping after the
                    // first match removes it completely.
                    break;
                }
            }
        }
    }

    public static void dispatchProgress(String msg, int value) {
        synchronized (listeners) {
            Set<WeakReference<LogListener>> cache = new HashSet<>(listeners);
            for (WeakReference<LogListener> reference : cache) {
                LogListener listener = reference.get();
                if (listener == null) {
                    listeners.remove(reference);
                } else {
                    // The lock is reentrant, so a callback may call addListener or removeListener
                    // on the same thread. Such a change updates the live set, not the copy being
                    // looped over.
                    listener.onProgress(msg, value);
                }
            }
        }
    }

    public static void dispatchError(String msg, Exception ex) {
        synchronized (listeners) {
            Set<WeakReference<LogListener>> cache = new HashSet<>(listeners);
            for (WeakReference<LogListener> reference : cache) {
                LogListener listener = reference.get();
                if (listener == null) {
                    listeners.remove(reference);
                } else {
                    listener.onError(msg, ex);
                }
            }
        }
    }

    public static void dispatchInfo(String info) {
        synchronized (listeners) {
            Set<WeakReference<LogListener>> cache = new HashSet<>(listeners);
            for (WeakReference<LogListener> reference : cache) {
                LogListener listener = reference.get();
                if (listener == null) {
                    listeners.remove(reference);
                } else {
                    listener.onInfo(info);
                }
            }
        }
    }

    public static void dispatchDebug(String dbgMsg) {
        synchronized (listeners) {
            Set<WeakReference<LogListener>> cache = new HashSet<>(listeners);
            for (WeakReference<LogListener> reference : cache) {
                LogListener listener = reference.get();
                if (listener == null) {
                    listeners.remove(reference);
                } else {
                    listener.onDebug(dbgMsg);
                }
            }
        }
    }

    /**
     * Dispatches an item update to the listeners.
     * This method allows the listeners to be updated with changes related to items.
     *
     * @param index    The index of the item being updated.
     * @param project  The updated ProjectItem object.
     */
    public static void dispatchItem(int index, ProjectItem project) {
        synchronized (listeners) {
            Set<WeakReference<LogListener>> cache = new HashSet<>(listeners);
            for (WeakReference<LogListener> reference : cache) {
                LogListener listener = reference.get();
                if (listener == null) {
                    listeners.remove(reference);
                } else {
                    listener.onItemUpdate(index, project);
                }
            }
        }
    }

    /**
     * The LogListener interface defines the contract for objects that listen to log events.
     */
    public interface LogListener {

        void onError(String msg, Exception ex);

        void onInfo(String info);

        void onDebug(String msg);

        void onProgress(String msg, int value);

        void onItemUpdate(int index, ProjectItem project);
    }
}
