/*
 * Wraps one sample as a BufferInfo plus a track index. Video samples keep the ByteBuffer they were
 * given, while audio samples copy their bytes into an array. Samples are built through
 * createSample or createEos, chosen by SampleType. End of stream is shown either by the shared EOS
 * object, which has no info, or by createEos samples that carry EOS_INFO and no data;
 * isEndOfStream is true only for the latter.
 */
package app.media.playback;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public abstract class Sample {
    public final MediaCodec.BufferInfo info;
    public int trackIndex;

    /**
     * Shared by every createEos sample; its fields are set once in the static block below.
     */
    public static final MediaCodec.BufferInfo EOS_INFO = new MediaCodec.BufferInfo();
    /**
     * Has null info, so isEndOfStream returns false for it; it can only be recognised by identity.
     */
    public static final Sample EOS = new EosSample();

    static {
        EOS_INFO.set(-1, -1, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    public final int getTrackIndex() {
        return trackIndex;
    }

    /**
     * -10 matches the track index that the end-of-stream samples are created with.
     */
    public final void resetTrackIndex() {
        trackIndex = -10;
    }

    public boolean isEndOfStream() {
        return hasInfo() && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    }

    public Sample(MediaCodec.BufferInfo info, int trackIndex) {
        this.info = info;
        this.trackIndex = trackIndex;
    }
    public final boolean hasInfo() {
        return info != null;
    }

    public abstract boolean hasData();


    public static VideoSample createVideoSample(MediaCodec.BufferInfo info, int trackIndex, ByteBuffer buffer) {
        return new VideoSample(info, trackIndex, buffer);
    }

    public static AudioSample createAudioSample(MediaCodec.BufferInfo info, int trackIndex, ByteBuffer buffer) {
        // Audio bytes are copied now, so the sample does not depend on the source buffer
        // afterwards.
        return new AudioSample(info, trackIndex, copyBytes(buffer, info));
    }

    /**
     * Reads info.size bytes from the buffer's current position and advances it; info.offset is not
     * applied, and a buffer with fewer bytes left throws BufferUnderflowException.
     */
    public static byte[] copyBytes(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        byte[] bytes = new byte[info.size];
        buffer.get(bytes, 0, info.size);
        return bytes;
    }

    /**
     * Each end-of-stream sample shares EOS_INFO, has track index -10 and holds no data.
     */
    public static Sample createEos(MediaFactory.SampleType type) {
        switch (type) {
            case VIDEO:
                return new VideoSample(EOS_INFO, -10, null);
            case AUDIO:
                return new AudioSample(EOS_INFO, -10, null);
            default:
                throw new IllegalArgumentException("Unsupported sample type: " + type);
        }
    }

    public static Sample createSample(MediaFactory.SampleType type, MediaCodec.BufferInfo info, int trackIndex, ByteBuffer buffer) {
        switch (type) {
            case VIDEO:
                return createVideoSample(info, trackIndex, buffer);
            case AUDIO:
                return createAudioSample(info, trackIndex, buffer);
            default:
                throw new IllegalArgumentException("Unsupported sample type: " + type);
        }
    }

    public static class EosSample extends Sample {
        public EosSample() {
            super(null, -10);
        }

        @Override
        public boolean hasData() {
            return false;
        }
    }

    public static class AudioSample extends Sample {
        public final byte[] data;
        public String label = null;

        public AudioSample(MediaCodec.BufferInfo info, int trackIndex, byte[] data) {
            super(info, trackIndex);
            this.data = data;
        }

        public int getSize() {
            return data == null ? 0 : data.length;
        }

        @Override
        public boolean hasData() {
            return data != null;
        }
    }

    public static class VideoSample extends Sample {
        public final ByteBuffer buffer;

        public VideoSample(MediaCodec.BufferInfo info, int trackIndex, ByteBuffer buffer) {
            super(info, trackIndex);
            this.buffer = buffer;
        }

        @Override
        public boolean hasData() {
            return buffer != null;
        }
    }
}
