/*
 * Hands out increasing ids starting at 5205; at Integer.MAX_VALUE the counter resets to 5204
 * before incrementing.
 */
package app.audio.recorder;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestIdGenerator {
    private static final int START_ID = 5204;
    public static volatile AtomicInteger counter = new AtomicInteger(START_ID);

    public static int nextId() {
        counter.compareAndSet(Integer.MAX_VALUE, START_ID);
        return counter.incrementAndGet();
    }
}
