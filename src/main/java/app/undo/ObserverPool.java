/*
 * Process-wide registry of undo/redo listeners held through weak references, so registering does
 * not keep a listener alive. Each method locks the shared set, iterates over a copy so entries can
 * be removed mid-loop, and drops references whose listener is gone. notifyUndo and notifyRedo call
 * every live listener while still holding the lock.
 */
package app.undo;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

 public class ObserverPool {
    public static final String TAG = "i";
    /**
     * WeakReference does not override equals, so the set cannot spot two references to one
     * listener by itself, and addObserver checks identity instead.
     */
    public static final Set<WeakReference<Observer>> observers = new HashSet<>();


    public static void notifyUndo() {
        synchronized (observers) {
            for (WeakReference<Observer> reference : new HashSet<>(observers)) {
                Observer observer = reference.get();
                if (observer == null) {
                    Log.d(TAG, "[U] Observer was gone, remove from pool");
                    observers.remove(reference);
                } else {
                    observer.undo();
                }
            }
        }
    }

    public static void notifyRedo() {
        synchronized (observers) {
            for (WeakReference<Observer> reference : new HashSet<>(observers)) {
                Observer observer = reference.get();
                if (observer == null) {
                    Log.d(TAG, "[U] Observer was gone, remove from pool");
                    observers.remove(reference);
                } else {
                    observer.redo();
                }
            }
        }
    }

   /**
    * Returns early on a listener already present, compared by identity, so each listener is
    * registered once. Cleared references seen before the match are dropped, and later ones wait
    * for the next scan.
    */
   public static void addObserver(Observer observer) {
        synchronized (observers) {
            for (WeakReference<Observer> reference : new HashSet<>(observers)) {
                if (reference.get() == null) {
                    Log.d(TAG, "[N] Observer was gone, remove from pool");
                    observers.remove(reference);
                } else if (reference.get() == observer) {
                    Log.e(TAG, "Duplicated observe callback: " + observer);
                    return;
                }
            }
            observers.add(new WeakReference<>(observer));
        }
    }

    public static void removeObserver(Observer observer) {
        synchronized (observers) {
            for (WeakReference<Observer> reference : new HashSet<>(observers)) {
                if (reference.get() == null) {
                    Log.d(TAG, "[N] Observer was gone, remove from pool");
                    observers.remove(reference);
                } else if (reference.get() == observer) {
                    Log.w(TAG, "Remove observe callback: " + observer);
                    observers.remove(reference);
                    return;
                }
            }
        }
    }

    public interface Observer {
        void undo();

        void redo();
    }
}
