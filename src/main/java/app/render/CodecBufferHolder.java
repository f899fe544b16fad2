package app.render;

import android.util.Log;

import app.media.codec.CodecWrapper;

import java.nio.ByteBuffer;

/**
 * An implementation of {@link BufferHolder} to hold the output buffer of a {@link android.media.MediaCodec codec}.
 * In addition to the abstracted interface, the codec and buffer index must also be passed in.
 */
public class CodecBufferHolder implements BufferHolder<ByteBuffer> {
    /**
     * The buffer belongs to the codec at mBufferIndex; mCodec and mBuffer become null once it has
     * been handed back.
     */
    public ByteBuffer mBuffer;
    public CodecWrapper mCodec;
    public final int mBufferIndex;
    
    public CodecBufferHolder(CodecWrapper codec, ByteBuffer block, int bufferIndex) {
        mCodec = codec;
        mBuffer = block;
        mBufferIndex = bufferIndex;
    }

    @Override
    public void render() {
        // Rendering gives the buffer back to the codec, so the holder is used up afterwards.
        releaseOutput(true);
    }

    @Override
    public ByteBuffer getBuffer() {
        return mBuffer;
    }

    /**
     * Only the first call reaches the codec; later calls do nothing. A failed release is only
     * logged, and the holder is cleared anyway.
     */
    public final void releaseOutput(boolean render) {
        if (mCodec != null) {
            try {
                mCodec.releaseOutputBuffer(mBufferIndex, render);
            } catch (Throwable t) {
                Log.w("CodecBufferHolder", "releaseOutputBuffer() failed! Maybe the codec has been released already?", t);
            }
            mCodec = null;
            mBuffer = null;
        }
    }

    @Override
    public void release() {
        releaseOutput(false);
    }
    
    @Override
    public String toString() {
        return ("CodecBufferHolder [mCodec=" + mCodec + ", mBuffer=" + mBuffer
                + ", mBufferIndex=" + mBufferIndex + ']');
    }
}
