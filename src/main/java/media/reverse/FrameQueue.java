package media.reverse;

import java.util.ArrayDeque;

/**
 * A bounded first-in first-out queue of samples or encoded frames waiting for a codec. It refuses
 * more items once it holds its capacity (8 unless set) or once its end of stream is marked.
 */
public class FrameQueue<T> {
    public static final int DEFAULT_CAPACITY = 8;

    public final String name;
    private final ArrayDeque<T> items = new ArrayDeque<>();
    private int capacity = DEFAULT_CAPACITY;
    private boolean endOfStream;

    public FrameQueue(String name) {
        this.name = name;
    }

    public synchronized void add(T item) {
        items.addLast(item);
    }

    /** The oldest item, or null when empty. */
    public synchronized T poll() {
        return items.pollFirst();
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    public synchronized boolean hasSamples() {
        return !items.isEmpty();
    }

    /** True while another item may be added. */
    public synchronized boolean hasSpace() {
        return !endOfStream && items.size() < capacity;
    }

    public synchronized void markEndOfStream() {
        endOfStream = true;
    }

    public synchronized int getCapacity() {
        return capacity;
    }

    public synchronized void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public String toString() {
        return name + "[" + size() + "/" + capacity + "]";
    }
}
