/*
 * Wraps a CodecWrapper decoder for playback. createDecoder picks an audio or video subclass from
 * the format's MIME prefix, and each subclass builds, configures and starts its codec in its
 * constructor, then counts itself in static counters. The base class holds the synchronized buffer
 * calls and the index of the last dequeued input buffer. queueInputBuffer reuses that index, so
 * callers must dequeue an input buffer before queueing it. Video creation chooses between a
 * platform codec and an FFmpeg component, and static hardware counters and a fallback flag left by
 * earlier decoders steer later choices.
 */
package app.media.playback;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import app.media.codec.CodecWrapper;
import app.media.codec.LicenseException;
import app.text.layout.StorageUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclasses supply the codec through getCodec, and every base method reaches the codec only
 * through that call.
 */
public abstract class DecoderBase {
    public final String tag;
    public final String mime;
    /**
     * Holds the index returned by the last dequeueInputBuffer call, which is negative when no
     * buffer was free. queueInputBuffer submits to this index, so it only has meaning between a
     * successful dequeue and the matching queue.
     */
    public int bufferIndex;
    /**
     * This name is used both to create the FFmpeg video codec and, in isFfmpeg, to tell that codec
     * apart from platform codecs by a case-insensitive name match.
     */
    private final static String FFMPEG_COMPONENT = "CL.FFmpeg.video";

    public DecoderBase(String tag, String mime) {
        this.tag = tag;
        this.mime = mime;
    }

    public static String getTag(DecoderBase decoderBase) {
        return decoderBase.tag;
    }

    public static String getMime(DecoderBase decoderBase) {
        return decoderBase.mime;
    }

    public abstract CodecWrapper getCodec();

    public static void closeCodec(CodecWrapper codec) {
        stopAndRelease(codec);
    }

    /**
     * Dispatches on the MIME prefix. For example, "video/avc" yields a VideoDecoder bound to the
     * surface, while "audio/mp4a-latm" yields an AudioDecoder that ignores surface and software. A
     * null format, a format without a MIME key, or any other prefix such as "text/" raises
     * InvalidParameterException.
     */
    public static DecoderBase createDecoder(MediaFormat format, Surface surface, String tag, AtomicBoolean software, boolean production) throws IOException {
        if (format == null || !format.containsKey(MediaFormat.KEY_MIME)) {
            throw new InvalidParameterException("It's not A/V format: " + format);
        }

        String mime = format.getString(MediaFormat.KEY_MIME);

        if (mime.startsWith("video/")) {
            return new DecoderBase.VideoDecoder(format, tag, mime, surface, software, production);
        } else if (mime.startsWith("audio/")) {
            return new DecoderBase.AudioDecoder(format, tag, mime, production);
        }
        throw new InvalidParameterException("It's not A/V format: " + format);
    }

    /**
     * An IllegalStateException from stop is swallowed, so release still runs on a codec that was
     * never started or is already stopped. An IllegalStateException from release is swallowed too.
     */
    public static void stopAndRelease(CodecWrapper codec) {
        stopQuietly(codec);
        try {
            codec.release();
        } catch (IllegalStateException e) {
        }
    }

    public static void stopQuietly(CodecWrapper codec) {
        try {
            codec.stop();
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Returns null both when no buffer frees up within timeoutUs (a negative index) and when the
     * codec throws, because any Throwable is logged and dropped. bufferIndex is updated before the
     * lookup, so a later queueInputBuffer targets the index just returned.
     */
    public synchronized ByteBuffer dequeueInputBuffer(long timeoutUs) {
        ByteBuffer ret = null;
        try {
            int index = getCodec().dequeueInputBuffer(timeoutUs);
            bufferIndex = index;
            logTrace("dequeueInputBuffer: index: %d", index);
            if (index >= 0) {
                ret = getCodec().getInputBuffers()[index];
            }
        } catch (Throwable e) {
            Log.w(this.getClass().getSimpleName(), "dequeueInputBuffer: error...", e);
        }
        return ret;
    }

    /**
     * Returns the codec's raw result: either a buffer index of zero or more, or one of the
     * negative INFO_ codes. Callers must tell these apart before handing the value to
     * getOutputBuffer or releaseOutputBufferRender, and IllegalStateException reaches the caller.
     */
    public synchronized int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        int ret;
        try {
            ret = getCodec().dequeueOutputBuffer(info, timeoutUs);
        } catch (IllegalStateException e) {
            throw e;
        }
        switch (ret) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                logTrace("dequeueOutputBuffer: index: %d INFO_OUTPUT_BUFFERS_CHANGED", ret);
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                logTrace("dequeueOutputBuffer: index: %d INFO_OUTPUT_FORMAT_CHANGED", ret);
                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                logTrace("dequeueOutputBuffer: index: %d INFO_TRY_AGAIN_LATER", ret);
                break;
            default:
                logTrace("dequeueOutputBuffer: index: %d", ret);
        }
        return ret;
    }

    /**
     *
     * @return true: success, false: fail
     */
    public synchronized boolean flush() {
        // Starts as success. Only an IllegalStateException from the codec turns it into false, and
        // other runtime exceptions still propagate after the finally block runs.
        boolean ret = true;
        try {
            logDebug("flush");
            getCodec().flush();
        } catch (IllegalStateException e) {
            ret = false;
            Log.w(this.getClass().getSimpleName(), "flush: error...", e);
        } finally {
            logDebug("flush END ");
        }
        return ret;
    }

    public synchronized ByteBuffer getOutputBuffer(int index) {
        ByteBuffer ret;
        // Negative indices are the INFO_ codes from dequeueOutputBuffer, so they map to null
        // instead of reaching an array lookup that would throw.
        if (index < 0) {
            ret = null;
            logTrace("getOutputBuffer: index out of bounds: %d", index);
            return ret;
        }
        // The array is fetched from the codec on every call, and none is cached in this class.
        ret = getCodec().getOutputBuffers()[index];
        if (ret != null) {
            logTrace("getOutputBuffer: mOutputBuffers[%d].capacity: %d", index, ret.capacity());
        } else {
            logTrace("getOutputBuffer: null");
        }
        return ret;
    }

    public synchronized MediaFormat getOutputFormat() {
        return getCodec().getOutputFormat();
    }

    /**
     * Callers must first have received a non-null buffer from dequeueInputBuffer, because the
     * stored bufferIndex, not a parameter, picks the buffer. Data is always taken from offset
     * zero.
     */
    public synchronized void queueInputBuffer(int size, long presentationTimeUs, int flags) {
        logTrace("queueInputBuffer: index: %d", bufferIndex);
        getCodec().queueInputBuffer(bufferIndex, 0, size, presentationTimeUs, flags);
    }

    /**
     * Subclasses override this, call it first, and then adjust their static instance counters.
     */
    public synchronized void release() {
        logDebug("release");
        stopAndRelease(getCodec());
        logDebug("release END");
    }

    public synchronized void releaseOutputBuffer(int index) {
        releaseOutputBufferRender(index, false);
    }

    /**
     * render is passed straight to the codec's releaseOutputBuffer. Negative INFO_ codes return
     * early, so callers can pass the dequeue result without checking it.
     */
    public synchronized void releaseOutputBufferRender(int index, boolean render) {
        if (index < 0) {
            logTrace("releaseOutputBuffer: index out of bounds: %d", index);
            return;
        }
        logTrace("releaseOutputBuffer: index: %d, doRender %b", index, render);
        getCodec().releaseOutputBuffer(index, render);
        logTrace("releaseOutputBuffer: index: %d, doRender %b, END", index, render);
    }

    /**
     * The body is empty, so debug messages and their arguments are discarded.
     */
    public final void logDebug(String message, Object... args) {
    }

    /**
     * The body is empty, so trace messages, including every buffer index logged above, produce no
     * output.
     */
    public final void logTrace(String message, Object... args) {
    }

    /**
     * Decodes audio with no output surface. The static audioCount tracks live instances and is
     * included in creation error messages.
     */
    public static class AudioDecoder extends DecoderBase {
        public final CodecWrapper codec;
        public final static AtomicInteger audioCount = new AtomicInteger(0);

        public AudioDecoder(MediaFormat format, String tag, String mime, boolean production) throws IOException {
            super(tag, mime);
            codec = createAudioCodec(format, mime, production);
            registerInstance();
        }

        /**
         * Create, configure and start all run in one try block. On any failure the partly built
         * codec is stopped and released, and the collected hint goes into a single IOException.
         * For example, a failing configure yields a hint made of the codec name, the error text,
         * and, for IllegalArgumentException, the format.
         */
        public static CodecWrapper createAudioCodec(MediaFormat format, String mime, boolean production) throws IOException {
            CodecWrapper decoder = null;
            String hint = "";
            try {
                decoder = CodecWrapper.createDecoderByType(mime);
                hint = decoder.getName();
                decoder.configure(format, null, null, 0);
                decoder.start();
            } catch (Throwable t) {
                hint += ", e:" + t.getLocalizedMessage();
                if (t instanceof IllegalArgumentException) {
                    hint += ", format:" + format;
                }
                if (decoder != null) {
                    closeCodec(decoder);
                    decoder = null;
                }
            }
            if (decoder == null) {
                throw new IOException("Cannot create and configure MediaCodec for audio, hint:" + hint + ", production:" + production + ", " + audioCount.get());
            }
            return decoder;
        }

        @Override
        public synchronized CodecWrapper getCodec() {
            return codec;
        }

        /**
         * Decrements audioCount after the codec is freed, which balances the registerInstance call
         * made in the constructor.
         */
        @Override
        public synchronized void release() {
            super.release();
            audioCount.decrementAndGet();
        }

        public final void registerInstance() {
            audioCount.incrementAndGet();
        }
    }

    /**
     * Decodes video with either a platform codec bound to the surface or the FFmpeg component.
     * Static counters record live software decoders, live hardware decoders and the peak hardware
     * count, and shouldUseSoftware consults them for later decoders.
     */
    public static class VideoDecoder extends DecoderBase {
        /**
         * Set once a hardware request ends on FFmpeg after a hardware decoder has existed, and
         * nothing in this class clears it. While it is set, shouldUseSoftware forces software
         * whenever live hardware decoders have reached the recorded peak.
         */
        public static boolean ffmpegFallback = false;
        public static final AtomicInteger softwareCount = new AtomicInteger(0);
        public static final AtomicInteger hardwareCount = new AtomicInteger(0);
        /**
         * Highest number of hardware decoders seen alive at once; it only rises.
         */
        public static final AtomicInteger maxHardwareCount = new AtomicInteger(0);
        public final boolean hardware;
        public final CodecWrapper codec;

        /**
         * A tag containing ".mov" after its first character, together with a format carrying an
         * "ffmpeg" key, forces software; otherwise shouldUseSoftware decides. Whatever codec
         * results, the caller's software flag is overwritten with whether it is FFmpeg, so the
         * caller learns the real outcome.
         */
        public VideoDecoder(MediaFormat format, final String tag, String mime, Surface surface, AtomicBoolean software, boolean production) throws IOException {
            super(tag, mime);

            if (tag.toLowerCase().indexOf(".mov") > 0 && format.containsKey("ffmpeg")) {
                this.codec = createVideoCodec(format, mime, surface, true, production);
            }
            else {
                this.codec = createVideoCodec(format, mime, surface, shouldUseSoftware(format, software, production), production);
            }

            // Derived from the codec name rather than from the request, so a platform decoder
            // created after an FFmpeg setup failure still counts as hardware.
            hardware = !isFfmpeg(codec);
            software.set(!hardware);

            registerInstance();

            Log.i(VideoDecoder.class.getSimpleName(), " > " + getTag(this) + " [" + getMime(this) + "]: SW[" + !hardware + "]");
        }

        /**
         * Returns null on ordinary failures after appending the error to log. LicenseException and
         * UnsupportedOperationException are instead rethrown wrapped in DecoderSetupException,
         * which makes createVideoCodec retry with the platform decoder.
         */
        public static CodecWrapper createFfmpegCodec(StringBuilder log, MediaFormat format) {
            CodecWrapper decoder = null;
            try {
                decoder = CodecWrapper.createByCodecName(FFMPEG_COMPONENT, true);
                decoder.configure(format, null, null, 0);
                decoder.start();
            } catch (Exception e) {
                log.append(", eF:").append(e.getLocalizedMessage());
                if (decoder != null) {
                    closeCodec(decoder);
                    decoder = null;
                }
                if (e instanceof LicenseException || e instanceof UnsupportedOperationException) {
                    throw new DecoderSetupException(e);
                }
            }

            return decoder;
        }

        /**
         * Unlike the FFmpeg path, this configures the codec with the output surface. Every failure
         * returns null after releasing any partly created codec.
         */
        public static CodecWrapper createHardwareCodec(StringBuilder log, MediaFormat format, String mime, Surface surface) {
            CodecWrapper decoder = null;
            try {
                decoder = CodecWrapper.createDecoderByType(mime, false);
                decoder.configure(format, surface, null, 0);
                decoder.start();
            } catch (Exception e) {
                log.append(", eS:").append(e.getLocalizedMessage());
                if (decoder != null) {
                    closeCodec(decoder);
                    decoder = null;
                }
            }

            return decoder;
        }

        // Tries the platform decoder, then FFmpeg, then the platform decoder again if FFmpeg is unavailable.
        public static CodecWrapper createVideoCodec(MediaFormat format, String mime, Surface surface, boolean software, boolean production) throws IOException {
            CodecWrapper decoder = null;
            StringBuilder log = new StringBuilder();
            try {
                // Marks that a platform codec was built but rejected by name, so the switch to
                // FFmpeg that follows does not set ffmpegFallback.
                boolean fallback = false;
                if (!software) {
                    decoder = createHardwareCodec(log, format, mime, surface);
                    if (decoder != null) {
                        String name = decoder.getName();
                        log.append(" c1:").append(name);
                        // Platform codecs with these names are closed and treated like a failure,
                        // which passes the request on to FFmpeg.
                        if (name.equalsIgnoreCase("OMX.google.h264.decoder") || name.equalsIgnoreCase("OMX.ffmpeg.h264.decoder")) {
                            closeCodec(decoder);
                            decoder = null;
                            fallback = true;
                        }
                    }
                }

                if (decoder == null) {
                    try {
                        decoder = createFfmpegCodec(log, format);
                        if (decoder != null) {
                            log.append(" c2:").append(decoder.getName());

                            // Fires only when hardware was wanted and no name was rejected, yet
                            // FFmpeg was needed while some hardware decoder had existed. For
                            // example, with maxHardwareCount at 2 and hardware creation failing,
                            // ffmpegFallback becomes true.
                            if (!software && !fallback && maxHardwareCount.get() > 0) {
                                ffmpegFallback = true;
                            }
                        }
                    } catch (DecoderSetupException e) {
                        decoder = createHardwareCodec(log, format, mime, surface);
                        if (decoder != null) {
                            String name = decoder.getName();
                            log.append(" c3:").append(name);
                        }
                    }
                }
            } catch (Throwable t) {
                log.append(", eT:").append(t.getLocalizedMessage());
                if (t instanceof IllegalArgumentException) {
                    if (surface != null) {
                        log.append(", surface:").append(surface.isValid());
                    }
                    log.append(", format:").append(format);
                }
                if (decoder != null) {
                    decoder.release();
                    decoder = null;
                }
            }
            // The message carries every hint plus the live hardware count, the peak and the
            // software count. For example, "2/3, 1" means two hardware decoders alive, a peak of
            // three, and one software decoder.
            if (decoder == null) {
                throw new IOException("Cannot create and configure MediaCodec for video, format:" + format + ", hint:" + log + ", sw:" + software + ", production:" + production + ", " + hardwareCount.get() + "/" + maxHardwareCount.get() + ", " + softwareCount.get());
            }
            return decoder;
        }

        public static boolean isFfmpeg(CodecWrapper codec) {
            return codec != null && FFMPEG_COMPONENT.equalsIgnoreCase(codec.getName());
        }

        /**
         * In production the caller's flag is used as is; otherwise StorageUtils may override it
         * from the format. Software is then also forced when ffmpegFallback is set and live
         * hardware decoders reach the peak. With the flag set, hardwareCount 2 and
         * maxHardwareCount 2 give true, while hardwareCount 1 keeps the earlier value.
         */
        public static boolean shouldUseSoftware(MediaFormat format, AtomicBoolean software, boolean production) {
            boolean ret;
            if (production) {
                ret = software.get();
            } else {
                ret = StorageUtils.preferSoftwareDecoder(format, software.get());
            }
            ret = ret || ffmpegFallback && hardwareCount.get() >= maxHardwareCount.get();
            return ret;
        }

        @Override
        public synchronized CodecWrapper getCodec() {
            return codec;
        }

        /**
         * Decrements the same counter that registerInstance incremented, chosen by the same
         * hardware field.
         */
        @Override
        public synchronized void release() {
            super.release();
            if (hardware) {
                hardwareCount.decrementAndGet();
            } else {
                softwareCount.decrementAndGet();
            }
        }

        /**
         * The peak is updated under a lock on maxHardwareCount, so two decoders registering
         * together cannot both read the old peak and leave the smaller value. For example, counts
         * 3 and 4 racing end with a peak of 4.
         */
        public final void registerInstance() {
            if (hardware) {
                int hwc = hardwareCount.incrementAndGet();
                synchronized (maxHardwareCount) {
                    if (hwc > maxHardwareCount.get()) {
                        maxHardwareCount.set(hwc);
                    }
                }
            } else {
                softwareCount.incrementAndGet();
            }
        }

        /**
         * Being unchecked, it leaves createFfmpegCodec without a throws clause, and
         * createVideoCodec catches it to retry with the platform decoder.
         */
        public static class DecoderSetupException extends RuntimeException {
            public DecoderSetupException(Throwable cause) {
                super(cause);
            }
        }
    }
}
