package app.media.container;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The container writer behind MuxerWrapper, over the platform MediaMuxer. Failures are thrown as
 * IllegalStateException, which MuxerWrapper catches to retry with the software muxer.
 */
public class Muxer {
    public final MediaMuxer muxer;

    public Muxer(MediaMuxer muxer) {
        this.muxer = muxer;
    }

    /** format is a MediaMuxer.OutputFormat value (0 = MPEG-4). */
    public static Muxer create(String path, int format) {
        try {
            return new Muxer(new MediaMuxer(path, format));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create muxer for " + path, e);
        }
    }

    /**
     * The software muxer. This build carries no muxer of its own, so it writes through the same
     * platform MediaMuxer; an IOException here reaches the caller as a RuntimeException.
     */
    public static Muxer createSoftware(String path, int format) {
        try {
            return new Muxer(new MediaMuxer(path, format));
        } catch (IOException e) {
            throw new RuntimeException("Cannot create software muxer for " + path, e);
        }
    }

    public int addTrack(MediaFormat format) {
        return muxer.addTrack(format);
    }

    public void setOrientationHint(int degrees) {
        muxer.setOrientationHint(degrees);
    }

    public void start() {
        muxer.start();
    }

    public void writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        muxer.writeSampleData(trackIndex, buffer, info);
    }

    public void stop() {
        muxer.stop();
    }

    public void release() {
        muxer.release();
    }
}
