/*
 * Static registry that holds project listeners through weak references, in one set guarded by
 * synchronizing on that set. Each add, remove and notify iterates over a copy of the set, drops
 * references whose listener has been collected, and edits the live set, so the loop never hits a
 * concurrent modification. Notifications call listeners while the lock is held, in HashSet
 * iteration order, which is unspecified.
 */
package app.project;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps weak references to project listeners and notifies them.
 */
public final class ProjectListenerRegistry {

    public interface Listener {
        void onProjectUpdated(ProjectSummary projectSummary);

        void onProjectRenamed(ProjectSummary projectSummary);

        void onProjectStateChanged(ProjectSummary projectSummary, Boolean isFinished);
    }

    /**
     * Holds no strong reference, so a listener that nothing else refers to is collected and later
     * pruned. Callers must keep their own reference for as long as they want events.
     */
    public static final Set<WeakReference<Listener>> listeners = new HashSet<>();

    /**
     * The identity (==) comparison makes repeat adds of the same object a no-op. The early return
     * also skips pruning of entries not yet visited.
     */
    public static void addListener(Listener listener) {
        synchronized (listeners) {
            for (WeakReference<Listener> reference : new HashSet<>(listeners)) {
                if (reference.get() == null) {
                    listeners.remove(reference);
                } else if (reference.get() == listener) {
                    return;
                }
            }
            listeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * Removes at most one entry, since the set never holds the same listener twice. For a listener
     * that was never added, only the pruning takes effect.
     */
    public static void removeListener(Listener listener) {
        synchronized (listeners) {
            for (WeakReference<Listener> reference : new HashSet<>(listeners)) {
                if (reference.get() == null) {
                    listeners.remove(reference);
                } else if (reference.get() == listener) {
                    listeners.remove(reference);
                    return;
                }
            }
        }
    }

    /**
     * Because the lock is held during the callbacks, another thread that adds or removes a
     * listener waits until every listener has been called. A callback that changes the registry on
     * the same thread reenters the lock, and the copy keeps the loop valid.
     */
    public static void notifyProjectUpdated(ProjectSummary projectSummary) {
        synchronized (listeners) {
            for (WeakReference<Listener> reference : new HashSet<>(listeners)) {
                Listener listener = reference.get();
                if (listener == null) {
                    listeners.remove(reference);
                } else {
                    listener.onProjectUpdated(projectSummary);
                }
            }
        }
    }

    public static void notifyProjectRenamed(ProjectSummary projectSummary) {
        synchronized (listeners) {
            for (WeakReference<Listener> reference : new HashSet<>(listeners)) {
                Listener listener = reference.get();
                if (listener == null) {
                    listeners.remove(reference);
                } else {
                    listener.onProjectRenamed(projectSummary);
                }
            }
        }
    }

    public static void notifyProjectStateChanged(ProjectSummary projectSummary, Boolean isFinished) {
        synchronized (listeners) {
            for (WeakReference<Listener> reference : new HashSet<>(listeners)) {
                Listener listener = reference.get();
                if (listener == null) {
                    listeners.remove(reference);
                } else {
                    listener.onProjectStateChanged(projectSummary, isFinished);
                }
            }
        }
    }
}
