package media.reverse;

import java.nio.ByteBuffer;

/**
 * Samples on their way into a decoder.
 */
public final class MediaSamples {
    private MediaSamples() {
    }

    /**
     * One compressed sample read from the extractor while the decoder had no free input buffer.
     * Its buffer has the capacity of the decoder input buffer it was made from.
     */
    public static class PendingSample {
        public final ByteBuffer buffer;
        public int size;
        public long timeUs;
        public int flags;

        public PendingSample(ByteBuffer template) {
            buffer = ByteBuffer.allocate(template.capacity());
        }
    }
}
