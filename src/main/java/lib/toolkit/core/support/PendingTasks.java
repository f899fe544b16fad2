package lib.toolkit.core.support;

/**
 * Counts outstanding asynchronous steps: add() before each starts, done() when it ends. The
 * action given to onAllDone runs once, as soon as the count is back at zero (at once when
 * nothing is pending).
 */
public final class PendingTasks {

    private int pending;
    private Runnable onAllDone;

    public synchronized void add() {
        pending++;
    }

    public void done() {
        Runnable run = null;
        synchronized (this) {
            if (pending > 0) {
                pending--;
            }
            if (pending == 0 && onAllDone != null) {
                run = onAllDone;
                onAllDone = null;
            }
        }
        if (run != null) {
            run.run();
        }
    }

    public void onAllDone(Runnable action) {
        boolean now;
        synchronized (this) {
            now = pending == 0;
            if (!now) {
                onAllDone = action;
            }
        }
        if (now) {
            action.run();
        }
    }
}
