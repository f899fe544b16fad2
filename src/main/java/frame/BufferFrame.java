package frame;

import java.nio.ByteBuffer;

/**
 * One decoded frame (video picture or audio block) with its timing. The data is copied out of the
 * codec's output buffer, so the codec buffer can be released right after.
 */
public class BufferFrame {
    public final long presentationTimeUs;
    public final int flags;
    public final long durationUs;
    private final ByteBuffer data;

    public BufferFrame(ByteBuffer src, int offset, int size, long presentationTimeUs, int flags, long durationUs) {
        this.presentationTimeUs = presentationTimeUs;
        this.flags = flags;
        this.durationUs = durationUs;
        if (src != null) {
            ByteBuffer view = src.duplicate();
            view.limit(offset + size);
            view.position(offset);
            data = ByteBuffer.allocateDirect(size).order(src.order());
            data.put(view);
            data.flip();
        } else {
            data = null;
        }
    }

    /** A view of the frame's data from its start; each call gives a fresh position. */
    public ByteBuffer getBuffer() {
        return data == null ? null : data.duplicate().order(data.order());
    }

    /** The end time of the frame: presentation time plus duration. */
    public long getEndTimeUs() {
        return presentationTimeUs + durationUs;
    }
}
