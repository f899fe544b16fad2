/*
 * Adds each key and data pair to the store with the current wall-clock milliseconds, and reports
 * the store's pending count.
 */
package app.telemetry.core;

public class EventRecorder {
    public final EventStore store;

    public EventRecorder(EventStore store) {
        this.store = store;
    }

    public void record(String key, String data) {
        store.add(key, data, System.currentTimeMillis());
    }

    public int pendingCount() {
        return store.count();
    }
}
