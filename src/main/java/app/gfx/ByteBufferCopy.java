/*
 * Copies bytes from a source ByteBuffer's current position into a new buffer that matches the
 * source in directness and byte order. withRemaining can change how many bytes copyToNew takes.
 */
package app.gfx;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Safely copies the contents of a ByteBuffer into a new NIO buffer.
 *
 */
public final class ByteBufferCopy {
    private final ByteBuffer buffer;
    private boolean direct;
    private int remaining;
    private ByteOrder order;

    public ByteBufferCopy(ByteBuffer buffer) {
        this.buffer = buffer;
        direct = buffer.isDirect();
        remaining = buffer.remaining();
        order = buffer.order();
    }

    public ByteBufferCopy withRemaining(int remaining) {
        this.remaining = remaining;
        return this;
    }

    public ByteBuffer copyToNew() {
        ByteBuffer copy = direct ? ByteBuffer.allocateDirect(remaining) : ByteBuffer.allocate(remaining);
        copy.order(order);

        copyInto(copy);
        return copy;
    }

    private void copyInto(ByteBuffer copy) {
        // The finally block restores the source's position and limit even if put throws. It also
        // resets the copy's position, so the returned buffer reads from its start.
        int oldPos = buffer.position(), oldLim = buffer.limit();
        int newPos = copy.position();
        try {
            ((Buffer) buffer).limit(oldPos + remaining);
            // With the limit set to position plus remaining, for example position 10 and remaining
            // 4 give limit 14, put copies bytes 10 to 13.
            copy.put(buffer);
        } finally {
            ((Buffer) copy).position(newPos);
            ((Buffer) buffer).limit(oldLim).position(oldPos);
        }
    }
}
