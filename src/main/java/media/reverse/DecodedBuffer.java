package media.reverse;

import frame.BufferFrame;

import java.util.ArrayList;

/**
 * The frames one ReverseDecoder chunk decoded, in the order the decoder gave them. The consumer
 * takes them back to front with next(), which turns a forward-decoded chunk into reversed
 * output. It takes frames until its end of stream is marked.
 */
public class DecodedBuffer {
    public final String name;
    protected final ArrayList<BufferFrame> frames = new ArrayList<>();
    private boolean endOfStream;

    public DecodedBuffer(String name) {
        this.name = name;
    }

    public synchronized void add(BufferFrame frame) {
        frames.add(frame);
    }

    public synchronized boolean hasSpace() {
        return !endOfStream;
    }

    public synchronized void markEndOfStream() {
        endOfStream = true;
    }

    public synchronized int size() {
        return frames.size();
    }

    /** The presentation time of the first frame, or -1 when empty. */
    public synchronized long getFirstTimeUs() {
        return frames.isEmpty() ? -1 : frames.get(0).presentationTimeUs;
    }

    /** The end time (presentation time plus duration) of the last frame, or -1 when empty. */
    public synchronized long getLastTimeUs() {
        return frames.isEmpty() ? -1 : frames.get(frames.size() - 1).getEndTimeUs();
    }

    public synchronized boolean hasNext() {
        return !frames.isEmpty();
    }

    /** Removes and returns the last frame. */
    public synchronized BufferFrame next() {
        return frames.remove(frames.size() - 1);
    }
}
