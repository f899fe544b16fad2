package media.reverse;

import frame.BufferFrame;

/**
 * A DecodedBuffer that keeps its frames sorted by presentation time, so outputs the decoder
 * returns out of order take their place instead of being dropped.
 */
public class TimedDecodedBuffer extends DecodedBuffer {

    public TimedDecodedBuffer(String name) {
        super(name);
    }

    @Override
    public synchronized void add(BufferFrame frame) {
        int i = frames.size();
        while (i > 0 && frames.get(i - 1).presentationTimeUs > frame.presentationTimeUs) {
            i--;
        }
        frames.add(i, frame);
    }
}
