package frame;

import android.media.MediaCodec;

/**
 * An encoder output buffer waiting for the muxer: its index in the encoder's output buffers and
 * a copy of the BufferInfo that came with it.
 */
public class EncodedSample {
    public final int index;
    public int offset;
    public int size;
    public long presentationTimeUs;
    public int flags;

    public EncodedSample(int index, MediaCodec.BufferInfo info) {
        this.index = index;
        this.offset = info.offset;
        this.size = info.size;
        this.presentationTimeUs = info.presentationTimeUs;
        this.flags = info.flags;
    }
}
