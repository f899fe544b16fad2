/*
 * Receives byte-buffer frames and can be released as a resource.
 */
package app.render;

import app.core.video.Resource;

import java.nio.ByteBuffer;

/**
 * Consumes byte buffer frames.
 */
public interface FrameSink extends Resource {
    void consume(BufferHolder<ByteBuffer> frame);

    void release();
}
