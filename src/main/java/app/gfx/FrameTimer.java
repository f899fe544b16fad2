/*
 * Stores a name, a start time taken from System.nanoTime at construction, a one-second interval in
 * nanoseconds, and an observer that starts as an EmptyObserver.
 */
package app.gfx;

public class FrameTimer {
    private final FrameObserver initialObserver;
    private final String name;
    private long intervalNanos;
    private FrameObserver observer;
    private long startNanos;

    public FrameTimer(String name) {
        this.startNanos = System.nanoTime();
        this.intervalNanos = (long) 1e9;
        this.name = name;
        this.initialObserver = new EmptyObserver();
        this.observer = initialObserver;
    }

    public class EmptyObserver implements FrameObserver {

    }

    public interface FrameObserver {

    }
}
