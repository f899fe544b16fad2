/*
 * Wraps a CodecWrapper encoder. The constructor walks the encoders listed for the format's MIME
 * type, lets the subclass adjust the format, and keeps the first candidate that configures.
 * Callers then start it, supply input through dequeued buffers (or, for video, through the input
 * surface or encodeFrame), and call drainEncoder repeatedly; its stop flag sends end of stream
 * until one send succeeds. bufferIndex links each input dequeue to the next queue, and started
 * tells release whether to stop. Static counters track live audio and video encoders for log and
 * error messages.
 */
package app.media.playback;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import app.audio.recorder.DebugConfig;
import app.exception.UnsupportedException;
import app.gfx.GfxUtils;
import app.media.codec.CodecWrapper;

import com.torletro.media.video.ColorConverter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class EncoderBase {
    public static final String tag;
    public static final boolean debug;
    public static final AtomicInteger audioEncoderCount = new AtomicInteger(0);
    public static final AtomicInteger videoEncoderCount = new AtomicInteger(0);
    /**
     * Marked volatile because isStarted reads it without the instance lock. Only start and stop
     * write it.
     */
    public volatile boolean started = false;
    public final String mime;
    public final CodecWrapper codec;
    /**
     * Holds the index from the last dequeueInputBuffer. It is negative when no buffer was free,
     * and queueInputBuffer uses it without a parameter.
     */
    public int bufferIndex;
    /**
     * Cleared by start and set once sendEndOfStream succeeds, so drainEncoder queues end of stream
     * at most once per start.
     */
    public boolean eosSent;

    static {
        tag = "f";
        // Read once at class load. logInfo, logBuffer and the encoder count messages only log when
        // it is true.
        debug = DebugConfig.hasLogcatConfig();
    }

    /**
     * mime must be assigned before createEncoder runs, because createEncoder looks up candidates
     * by it and its log and error messages include it.
     */
    public EncoderBase(MediaFormat format) {
        mime = format.getString(MediaFormat.KEY_MIME);
        codec = createEncoder(format);
    }

    public static AtomicInteger getVideoEncoderCount() {
        return videoEncoderCount;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static AtomicInteger getAudioEncoderCount() {
        return audioEncoderCount;
    }

    public static CodecWrapper getCodec(EncoderBase encoderBase) {
        return encoderBase.codec;
    }

    public static void logBufferFor(EncoderBase encoderBase, String format, Object[] args) {
        encoderBase.logBuffer(format, args);
    }

    public static boolean isStarted(EncoderBase encoderBase) {
        return encoderBase.started;
    }

    public static String getTag() {
        return tag;
    }

    public static AudioEncoder createAudioEncoder(MediaFormat format) {
        return new AudioEncoder(format);
    }

    public static VideoEncoder createVideoEncoder(MediaFormat format) {
        return new VideoEncoder(format);
    }

    /**
     * Tries candidates in list order, and format changes made by configure for one candidate stay
     * in place for the next. On failure the codec is released and a name-plus-error hint is kept
     * in a set, so identical hints appear once. An empty list, or failure of every candidate,
     * raises UnsupportedException. The chosen codec is configured but not started.
     */
    public final CodecWrapper createEncoder(MediaFormat format) {
        logInfo("Format: %s", format);
        List<MediaCodecInfo> encoders = EncoderList.findEncoders(mime);
        CodecWrapper codec = null;
        Set<String> errorHint = new HashSet<String>();
        for (MediaCodecInfo info : encoders) {
            String hint = info.getName();
            try {
                configure(info, format);
                codec = CodecWrapper.createEncoderByName(info.getName());
                codec.configure(format, null, null, 1);
                break;
            } catch (Throwable t) {
                hint += ", e:" + t.getLocalizedMessage();
                Log.w(getClass().getSimpleName(), "Failed to create encoder: " + info.getName() + ", format: " + format);
                if (codec != null) {
                    codec.release();
                    codec = null;
                }
                errorHint.add(hint);
            }
        }
        if (codec == null) {
            throw new UnsupportedException("No supported encoder: mime-type:" + mime + ", format:" + format + ", encoders:" + errorHint + ", A/V:" + getAudioEncoderCount().get() + "/" + getVideoEncoderCount().get());
        }
        return codec;
    }

    /**
     * This hook runs for each candidate before its codec is created, and the base version does
     * nothing.
     */
    public void configure(MediaCodecInfo info, MediaFormat format) {
    }

    /**
     * Uses Locale.US so numbers format the same on every device locale, and skips formatting
     * entirely when debug is false.
     */
    public final void logInfo(String message, final Object... args) {
        if (debug) {
            Log.v(getClass().getSimpleName(), "[" + mime + "]: " + String.format(Locale.US, message, args));
        }
    }

    public final void logBuffer(String message, final Object... args) {
        if (debug) {
            Log.v(getClass().getSimpleName(), "[" + mime + "][BUFFER]: " + String.format(Locale.US, message, args));
        }
    }

    public static class AudioEncoder extends EncoderBase {
        public AudioEncoder(MediaFormat format) {
            super(format);
            // The count rises only after super succeeds, so a constructor that throws
            // UnsupportedException leaves it unchanged.
            getAudioEncoderCount().incrementAndGet();
            if (isDebug()) {
                Log.i(AudioEncoder.class.getSimpleName(), String.format(Locale.US, " > A/V Encoder count: +A/V[%d/%d]", getAudioEncoderCount().get(), getVideoEncoderCount().get()));
            }
        }

        @Override
        public synchronized void release() {
            super.release();
            getAudioEncoderCount().decrementAndGet();
            if (isDebug()) {
                Log.i(getClass().getSimpleName(), String.format(Locale.US, " > A/V Encoder count: -A/V[%d/%d]", getAudioEncoderCount().get(), getVideoEncoderCount().get()));
            }
        }
    }

    public static class VideoEncoder extends EncoderBase {
        /**
         * Fixed once from the running API level. When true, frames arrive through getInputSurface;
         * when false, encodeFrame copies pixels through the color converter.
         */
        public static final boolean surfaceInputSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        public final ByteBuffer rgbaBuffer;
        public final ColorConverter colorConverter;
        /**
         * Byte size of one frame in the encoder's color format, and the size queued by
         * encodeFrame. It is zero when surface input is used.
         */
        public final int frameSize;
        public Surface inputSurface = null;


        public VideoEncoder(MediaFormat format) {
            super(format);
            getVideoEncoderCount().incrementAndGet();
            if (isDebug()) {
                Log.i(VideoEncoder.class.getSimpleName(), String.format(Locale.US, " > A/V Encoder count: A/+V[%d/%d]", getAudioEncoderCount().get(), getVideoEncoderCount().get()));
            }
            // On the buffer path, the read-back buffer, frame size and converter depend on the
            // format's width, height and color format. The color format may have been written by
            // configure during super.
            if (!surfaceInputSupported) {
                CodecWrapper codec = getCodec(this);
                codec.setVideoScalingMode(3);
                int width = format.getInteger(MediaFormat.KEY_WIDTH);
                int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                int colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                int rgbaBufferSize = GfxUtils.getBufferSize(2130741384, width, height);
                frameSize = GfxUtils.getBufferSize(colorFormat, width, height);
                colorConverter = ColorConverter.create(2130741384, colorFormat);
                rgbaBuffer = ByteBuffer.allocateDirect(rgbaBufferSize).order(ByteOrder.nativeOrder());
            } else {
                rgbaBuffer = null;
                colorConverter = null;
                frameSize = 0;
            }
        }

        @Override
        public void configure(MediaCodecInfo info, MediaFormat format) {
            if (surfaceInputSupported) {
                return;
            }
            MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(format.getString(MediaFormat.KEY_MIME));
            for (int i : capabilities.colorFormats) {
                // choose supported color format and break
                if (i == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar || i == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, i);
                    return;
                }
            }
        }

        /**
         * The input surface and converter are freed first, then super.release stops the codec if
         * it is started and releases it, and the video count drops last.
         */
        @Override
        public synchronized void release() {
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
            if (colorConverter != null) {
                colorConverter.release();
            }
            super.release();
            getVideoEncoderCount().decrementAndGet();
            if (isDebug()) {
                Log.i(getClass().getSimpleName(), String.format(Locale.US, " > A/V Encoder count: A/-V[%d/%d]", getAudioEncoderCount().get(), getVideoEncoderCount().get()));
            }
        }

        /**
         * Surface input has no input buffers to queue, so end of stream is signalled on the codec
         * and success is reported at once. Otherwise the buffer-based base version runs and may
         * return false.
         */
        @Override
        public boolean sendEndOfStream() {
            if (inputSurface != null) {
                logBufferFor(this, "sending surface EOS to encoder", new Object[0]);
                signalEndOfStream();
                return true;
            } else {
                return super.sendEndOfStream();
            }
        }

        @TargetApi(18)
        public synchronized Surface getInputSurface() {
            if (surfaceInputSupported) {
                if (inputSurface == null) {
                    inputSurface = getCodec(this).createInputSurface();
                }
                return inputSurface;
            } else {
                return null;
            }
        }

        /**
         * Needs a current GL context, because it reads the bound framebuffer into rgbaBuffer,
         * converts it into a codec input buffer, and queues frameSize bytes. It skips the frame,
         * logging only, when the input surface is in use or the encoder is not started.
         */
        public void encodeFrame(int width, int height, long presentationTimeUs) {
            if (inputSurface != null) {
                logBufferFor(this, "encodeCurrentFrameBuffer: getInputSurface() in use!", new Object[0]);
                return;
            }
            if (!isStarted(this)) {
                logBufferFor(this, "encodeCurrentFrameBuffer: The encoder is not started!", new Object[0]);
                return;
            }
            logBufferFor(this, "encodeCurrentFrameBuffer", new Object[0]);
            GLES20.glPixelStorei(3333, 4);
            GLES20.glReadPixels(0, 0, width, height, 6408, 5121, this.rgbaBuffer);
            int index = getCodec(this).dequeueInputBuffer(-1);
            if (index < 0) {
                Log.e(getTag(), "Could not dequeue video encoder input buffer.");
            } else {
                ByteBuffer inputBuffer = getCodec(this).getInputBuffers()[index];
                this.colorConverter.convert(this.rgbaBuffer, inputBuffer, width, height);
                getCodec(this).queueInputBuffer(index, inputBuffer.position(), this.frameSize, presentationTimeUs, 0);
            }
        }

        @TargetApi(18)
        public final void signalEndOfStream() {
            getCodec(this).waitForInputDrain(2000000);
            if (surfaceInputSupported) {
                getCodec(this).signalEndOfInputStream();
            }
        }
    }

    /**
     * Uses a fixed timeout of 1000 and returns null when no buffer is free. bufferIndex is stored
     * either way, so the next queueInputBuffer pairs with this call.
     */
    public synchronized ByteBuffer dequeueInputBuffer() {
        logBuffer("dequeueInputBuffer");

        ByteBuffer ret = null;
        int index = codec.dequeueInputBuffer(1000);
        bufferIndex = index;
        if (index >= 0) {
            logBuffer("dequeueInputBuffer, return index %d", index);
            ret = codec.getInputBuffers()[bufferIndex];
        } else {
            logBuffer("dequeueInputBuffer, return NULL");
        }
        return ret;
    }

    /**
     * When stop is true, end of stream is attempted first and retried on each call until
     * sendEndOfStream succeeds. The dequeue result is returned unchanged, either a buffer index or
     * a negative INFO_ code, and only the logging differs by case.
     */
    public synchronized int drainEncoder(MediaCodec.BufferInfo bufferInfo, boolean stop) {
        logBuffer("drainEncoder(%b)", stop);

        if (!eosSent && stop) {
            eosSent = sendEndOfStream();
        }

        int index = codec.dequeueOutputBuffer(bufferInfo, 1000);
        if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            logBuffer("drainEncoder: try again...");
            // No output available yet
            if (stop) {
                logBuffer("no output available, spinning to await EOS");
            }
        } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            logInfo("encoder output buffers changed");
        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            logInfo("encoder output format changed: %s", codec.getOutputFormat());
        } else if (index < 0) {
            Log.w(tag, "unexpected result from encoder.dequeueOutputBuffer: " + index);
        }

        return index;
    }

    /**
     * Negative INFO_ codes from drainEncoder map to null.
     */
    public synchronized ByteBuffer getOutputBuffer(int index) {
        if (index < 0) {
            return null;
        }
        return codec.getOutputBuffers()[index];
    }

    public synchronized MediaFormat getOutputFormat() {
        return codec.getOutputFormat();
    }

    public synchronized void queueInputBuffer(int size, long presentationTimeUs, int flags) {
        logBuffer("queueInputBuffer");
        codec.queueInputBuffer(bufferIndex, 0, size, presentationTimeUs, flags);
    }

    /**
     * Stops the codec first only if it is started, then releases it; subclasses adjust their
     * counters after this returns.
     */
    public synchronized void release() {
        logInfo("release");
        if (started) {
            stop();
        }
        codec.release();
        logInfo("release END");
    }

    public synchronized void releaseOutputBuffer(int index) {
        if (index < 0) {
            return;
        }
        logBuffer("releaseOutputBuffer: %d", index);
        codec.releaseOutputBuffer(index, false);
    }

    /**
     * Returns false when no input buffer is free, so drainEncoder retries on its next call.
     */
    public boolean sendEndOfStream() {
        // dequeueInputBuffer stores bufferIndex, which the queueInputBuffer call below then
        // targets.
        if (dequeueInputBuffer() == null) {
            return false;
        }
        logBuffer("sending EOS empty buffer to encoder");
        queueInputBuffer(0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        return true;
    }

    /**
     * eosSent is cleared on every call, even when the encoder is already started, while
     * codec.start runs only once until stop.
     */
    public synchronized void start() {
        logInfo("start");
        eosSent = false;
        if (!started) {
            codec.start();
            started = true;
        }
        logInfo("start END");
    }

    /**
     * Calls codec.stop unconditionally, while release only reaches this when started is true.
     */
    public synchronized void stop() {
        logInfo("stop");
        codec.stop();
        started = false;
        logInfo("stop END");
    }
}
