/*
 * Drains the store in order, sending the first peeked event each pass and removing it only once
 * the sender accepts it. The loop stops when the store is empty or at the first failed send,
 * leaving that event and later ones stored.
 */
package app.telemetry.core;

import android.util.Log;

public class UploadTask implements Runnable {
    public final EventUploader sender;
    public final EventStore store;

    public UploadTask(EventUploader sender, EventStore store) {
        this.sender = sender;
        this.store = store;
    }

    @Override
    public void run() {
        String[] events;
        do {
            events = store.peek();
            if (events == null || events.length == 0)
                break;
            final String event = events[0];
            if (sender.send(event)) {
                Log.d("UNOCoreProcessor", "ok ->" + event);
                store.remove(event);
            } else {
                // stop at the first event that could not be sent
                break;
            }
        } while (true);
    }
}
