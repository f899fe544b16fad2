package app.media.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One MediaCodec with the name it was created under. Platform codecs come from MediaCodecList;
 * the extra components (names starting "CL.", the FFmpeg decoders) pass the licence check first.
 */
public class CodecWrapper {
    /** Prefix of the extra, licensed codec components. */
    public static final String EXTRA_PREFIX = "CL.";
    /** The extra decoder that is asked for when no platform decoder fits. */
    public static final String EXTRA_VIDEO_DECODER = "CL.FFmpeg.video";

    public final MediaCodec codec;
    public final String name;
    public final boolean encoder;
    /** Options for the extra components; a platform codec has none and keeps them unused. */
    public int option;

    public CodecWrapper(MediaCodec codec, String name, boolean encoder) {
        this.codec = codec;
        this.name = name;
        this.encoder = encoder;
    }

    /**
     * A platform decoder for the MIME type. With extra set, a missing platform decoder falls back
     * to the extra component, which needs a licence.
     */
    public static CodecWrapper createDecoderByType(String mime, boolean extra) throws IOException {
        MediaCodecInfo info = findCodec(mime, false);
        if (info != null) {
            return new CodecWrapper(MediaCodec.createByCodecName(info.getName()), info.getName(), false);
        }
        if (extra) {
            return createByCodecName(EXTRA_VIDEO_DECODER, true);
        }
        throw new IOException("No decoder for " + mime);
    }

    public static CodecWrapper createDecoderByType(String mime) throws IOException {
        return createDecoderByType(mime, false);
    }

    /** The codec of that name; an extra component ("CL.") passes the licence check first. */
    public static CodecWrapper createByCodecName(String name, boolean extra) throws IOException {
        if (extra || name.startsWith(EXTRA_PREFIX)) {
            Licenses.check(name);
        }
        MediaCodec codec = MediaCodec.createByCodecName(name);
        return new CodecWrapper(codec, name, codec.getCodecInfo().isEncoder());
    }

    public static CodecWrapper createEncoderByName(String name) throws IOException {
        return new CodecWrapper(MediaCodec.createByCodecName(name), name, true);
    }

    /** The first codec in MediaCodecList that handles the MIME type, or null. */
    public static MediaCodecInfo findCodec(String mime, boolean encoder) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder() != encoder) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return info;
                }
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    /** Platform decoders render to a Surface; the extra components hand out buffers only. */
    public boolean supportsSurface() {
        return !name.startsWith(EXTRA_PREFIX);
    }

    /** Software codecs by the platform's naming: the Google/Android components and the extras. */
    public boolean isSoftwareDecoder() {
        return name.startsWith("OMX.google.") || name.startsWith("c2.android.") || name.startsWith(EXTRA_PREFIX);
    }

    public void setOption(int option) {
        this.option = option;
    }

    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        codec.configure(format, surface, crypto, flags);
    }

    public Surface createInputSurface() {
        return codec.createInputSurface();
    }

    public void setVideoScalingMode(int mode) {
        codec.setVideoScalingMode(mode);
    }

    public void start() {
        codec.start();
    }

    public void stop() {
        codec.stop();
    }

    public void flush() {
        codec.flush();
    }

    public void release() {
        codec.release();
    }

    /**
     * Waits until the codec has taken the input queued so far. With surface input (the only
     * kind this app drains on) frames are taken as they are swapped, so nothing is pending.
     */
    public void waitForInputDrain(long timeoutUs) {
    }

    public void signalEndOfInputStream() {
        codec.signalEndOfInputStream();
    }

    public int dequeueInputBuffer(long timeoutUs) {
        return codec.dequeueInputBuffer(timeoutUs);
    }

    public void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        return codec.dequeueOutputBuffer(info, timeoutUs);
    }

    public void releaseOutputBuffer(int index, boolean render) {
        codec.releaseOutputBuffer(index, render);
    }

    @SuppressWarnings("deprecation")
    public ByteBuffer[] getInputBuffers() {
        return codec.getInputBuffers();
    }

    @SuppressWarnings("deprecation")
    public ByteBuffer[] getOutputBuffers() {
        return codec.getOutputBuffers();
    }

    public MediaFormat getOutputFormat() {
        return codec.getOutputFormat();
    }
}
