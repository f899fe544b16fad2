/*
 * Decodes a chosen time range of a media file's video and audio tracks on a worker thread and
 * fills two decoded buffers that callers read through getVideoBuffer and getAudioBuffer. Callers
 * set the input, tracks, ranges and options through the setters, then start the thread. run()
 * builds an extractor, selects tracks, creates and configures decoders, seeks to the earlier range
 * start and enters a loop. Each pass reads at most one extractor sample, feeds it straight to its
 * decoder or parks it in a per-track queue, drains the queues into free decoder inputs and
 * collects at most one output per decoder. run() publishes status, statusMessage, progress and
 * finished through plain fields, reports to the listener, and in its finally block releases the
 * renderer, extractor and decoders.
 */
package media.reverse;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import app.media.codec.CodecWrapper;
import app.media.codec.DataSource;
import app.media.codec.LicenseException;
import app.media.codec.SampleExtractor;
import frame.BitmapFrame;
import frame.BufferFrame;
import media.reverse.MediaSamples.PendingSample;
import app.audio.recorder.FileLogger;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Extends Thread so the work happens in run() after start(). The public fields are read and
 * written there without any locking, so configuration belongs before start(). Status can still
 * change after finished becomes true, until onFinished is called.
 */
public class ReverseDecoder extends Thread {

    /**
     * Inner, non-static class so its constructors can log through the enclosing decoder; the
     * Status it carries is what run()'s catch block copies into the decoder's status.
     */
    public class DecodeException extends RuntimeException {
        private static final long serialVersionUID = -2285974531644511497L;
        public Status status;

        /**
         * Logs the message as soon as the exception is built, so the failure is recorded even
         * though run() later only maps the exception to a status.
         */
        public DecodeException(String message, Status status) {
            super(message);
            logDebug(message);
            this.status = status;
        }

        /**
         * Appends the cause's message in braces, so "Cannot open" with a cause message "EACCES"
         * becomes "Cannot open {EACCES}"; the cause itself, with its stack trace, goes to the
         * error log through logError.
         */
        public DecodeException(String message, Status status, Exception e) {
            super(message + " {" + e.getMessage() + "}");
            logDebug(message);
            logError(e, "Extra information: %s", e.getMessage());
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    public static int defaultFrameRate = 15;

    /**
     * Used as the FileLogger tag and, when file logging is enabled, as the log file prefix.
     */
    public static final String TAG = ReverseDecoder.class.getSimpleName();
    /**
     * When true, a video decoder that fails to configure is released and replaced by one from
     * createDecoderByType(mime, true) instead of failing the run.
     */
    public boolean allowExtraDecoder = false;
    public AssetFileDescriptor inputDescriptor = null;
    public String inputPath = null;
    /**
     * Chooses the video decoder by the fixed codec name "CL.FFmpeg.video" rather than by MIME
     * type; the audio decoder is unaffected.
     */
    public boolean useFfmpegDecoder = false;
    /**
     * Video range in microseconds; run() turns a start of -1 into 0 and lowers a start past the
     * track duration to the duration.
     */
    public long videoStartUs = 0;
    /**
     * A stop of -1, or one past the duration, becomes the track duration in run(); a range whose
     * start is not below its stop gets no video decoder.
     */
    public long videoStopUs = -1;
    /**
     * Cleared through setDecodeTracks to skip a stream even if its track exists.
     */
    public boolean decodeVideo = true;
    public boolean decodeAudio = true;
    /**
     * Same rules as the video range, applied against the audio track's duration.
     */
    public long audioStartUs = 0;
    public long audioStopUs = -1;
    public SampleExtractor extractor = null;
    /**
     * -1 in both track fields makes run() pick tracks by MIME prefix; run() also writes -1 back
     * when a stream ends up with no decoder.
     */
    public int videoTrack = -1;
    public int audioTrack = -1;
    public CodecWrapper videoDecoder = null;
    /**
     * Fixed at construction; when true, video frames are rendered through a SurfaceRenderer and
     * stored as bitmaps instead of raw decoder buffers.
     */
    public boolean decodingOnSurface;
    /**
     * Recomputed by run() from the type of videoBuffer; when true, any video or audio output whose
     * timestamp is earlier than the previous output of the same stream is dropped.
     */
    public boolean strictTiming = false;
    /**
     * Public and replaceable before start; its type is what decides strictTiming.
     */
    public DecodedBuffer videoBuffer = new DecodedBuffer("VideoDecodedBuffer");
    public CodecWrapper audioDecoder = null;
    public TimedDecodedBuffer audioBuffer = new TimedDecodedBuffer("AudioDecodedBuffer");
    public DecoderListener listener = null;
    /**
     * Last percentage sent to onProgress; starting at -1 lets the first report, even 0, go out.
     */
    public int lastProgress = -1;
    /**
     * Presentation time of the latest output per stream, -1 until the first one; run() sets these
     * to the stop times on success and to 0 after an exception.
     */
    public long audioDecodedUs = -1;
    public long videoDecodedUs = -1;
    /**
     * Defaults until the streams say otherwise: frameRate is replaced from the video track format
     * or metadata, sampleRate and channelCount from the audio decoder's output format; run() never
     * changes bitsPerSample.
     */
    public float frameRate = 30;
    public int sampleRate = 48000;
    public int bitsPerSample = 16;
    public int channelCount = 2;
    /**
     * Set only in run()'s finally, so it stays false when run() returns early on an unsupported
     * SDK.
     */
    public boolean finished = false;
    public Status status = Status.STATUS_PENDING;
    public String statusMessage = "Pending.";
    /**
     * Wall-clock duration of run() in milliseconds, -1 until it finishes.
     */
    public long elapsedMs = -1;
    /**
     * When enabled, log output goes to a file through FileLogger using handler, and run() detaches
     * the handler and flushes the queue when it ends.
     */
    public boolean handlerEnabled = false;
    public Handler handler = null;

    /**
     * Switches off forced logging in FileLogger before storing the surface choice.
     */
    public ReverseDecoder(boolean decodingOnSurface) {
        logInfo("ReverseDecoder(), decodingOnSurface %b", decodingOnSurface);
        FileLogger.setForceLog(false);
        this.decodingOnSurface = decodingOnSurface;
    }

    /**
     * Copies src from position 0 up to its limit into dst at dst's current position, then flips
     * dst so it reads from 0 to the copied end; src is rewound again so the same sample can be
     * read later. dst needs at least src.limit() bytes remaining or put throws
     * BufferOverflowException. Example: src with limit 1200 into a dst at position 0 leaves dst
     * with position 0 and limit 1200.
     */
    public static void copyBuffer(ByteBuffer dst, ByteBuffer src) {
        src.rewind();
        dst.put(src);
        src.rewind();

        dst.flip();
    }

    /**
     * Stores the audio range as given; a stop of -1 means the track duration once run() clamps it.
     */
    public void setAudioRange(long audioStartUs, long audioEndUs) {
        logWarning("setAudioRange %d~%d", audioStartUs, audioEndUs);
        this.audioStartUs = audioStartUs;
        this.audioStopUs = audioEndUs;
    }

    /**
     * Used only when inputPath is null; run() then reads the descriptor's file, start offset and
     * length.
     */
    public void setInputDescriptor(AssetFileDescriptor descriptor) {
        this.inputDescriptor = descriptor;
    }

    public void setUseFfmpegDecoder(boolean useFfmpegDecoder) {
        this.useFfmpegDecoder = useFfmpegDecoder;
    }

    public void setListener(DecoderListener listener) {
        this.listener = listener;
    }

    public void setInputPath(String inputPath) {
        this.inputPath = inputPath;
    }

    /**
     * Both -1 restores automatic selection; with only one of them -1 that stream is not decoded,
     * since detection runs only when both are -1.
     */
    public void setTracks(int videoTrack, int audioTrack) {
        logInfo("setTracks(),  V %d, A %d", videoTrack, audioTrack);
        this.videoTrack = videoTrack;
        this.audioTrack = audioTrack;
    }

    /**
     * Same range rules as setAudioRange, applied to the video track in run().
     */
    public void setVideoRange(long videoStartUs, long videoEndUs) {
        logInfo("setVideoRange(), %d~%d", videoStartUs, videoEndUs);
        this.videoStartUs = videoStartUs;
        this.videoStopUs = videoEndUs;
    }

    /**
     * Writes through FileLogger.error even for debug text, prefixed with this decoder's hashCode
     * so lines from several decoders can be told apart.
     */
    public void logDebug(String format, Object... args) {
        String message = String.format(Locale.US, "[" + hashCode() + "] " + format, args);
        FileLogger.error(TAG, message);
    }

    public void logError(Throwable e, String format, Object... args) {
        String message = String.format(Locale.US, "[" + hashCode() + "] " + format, args);
        FileLogger.error(TAG, message, e);
    }

    /**
     * The remaining log helpers discard their output, but callers still evaluate the arguments,
     * such as format.toString(), before each call.
     */
    public void logWarning(String format, Object... args) {}

    public void logInfo(String format, Object... args) {}

    public void logAudio(String format, Object... args) {}

    public void logSample(String format, Object... args) {}

    public void logBuffer(String format, Object... args) {}

    public static void logTrack(String mime, boolean isAudio) {}

    /**
     * Consulted only during video decoder setup in run().
     */
    public void setAllowExtraDecoder(boolean allowExtraDecoder) {
        this.allowExtraDecoder = allowExtraDecoder;
    }

    /**
     * Turns file logging on or off; enabling with a null handler creates a new Handler on the
     * calling thread, which therefore needs a Looper. Disabling does not reset FileLogger's
     * handler.
     */
    public void setHandlerEnabled(boolean enabled, Handler handler) {
        this.handlerEnabled = enabled;
        FileLogger.setLogToFile(enabled);
        if (handlerEnabled) {
            FileLogger.setLogFilePrefix(TAG);
            if (handler == null) {
                this.handler = new Handler();
            } else {
                this.handler = handler;
            }
            FileLogger.setHandler(this.handler);
        }
    }

    /**
     * Returns the same TimedDecodedBuffer that run() fills, typed as DecodedBuffer.
     */
    public DecodedBuffer getAudioBuffer() {
        return audioBuffer;
    }

    /**
     * Converts a PCM byte count to microseconds in integer arithmetic: bits per sample are rounded
     * up to whole bytes, then the count is divided per channel and per second. Example: 4096 bytes
     * at 16 bits, 2 channels, 48000 Hz gives 4096/2/2 = 1024 frames and 1024*1000000/48000 = 21333
     * us.
     */
    public final long audioBytesToUs(int size) {
        long byteCount = size / ((bitsPerSample + 7) / 8) / channelCount;
        return byteCount * 1000000 / sampleRate;
    }

    public long getAudioStart() {
        return audioStartUs;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Each stream's share is (decoded - start) / (stop - start), capped at 1, counted only when
     * stop >= start and an output has been seen; before run() clamps the default stop of -1 the
     * range is negative and the stream is skipped. With both ranges valid the smaller share wins:
     * audio 0~10 s decoded to 5 s (0.5) and video 0~10 s decoded to 3 s (0.3) gives 0.3. An output
     * slightly before start, which the range check accepts, gives a small negative share.
     */
    public double getProgress() {
        double audioProgress = 0;
        double videoProgress = 0;

        long audioRange = audioStopUs - audioStartUs;
        if (audioRange >= 0 && audioDecodedUs >= 0) {
            audioProgress = (audioDecodedUs - audioStartUs) / (double) audioRange;

            if (audioProgress > 1.0) {
                audioProgress = 1.0;
            }
        }

        long videoRange = videoStopUs - videoStartUs;
        if (videoRange >= 0 && videoDecodedUs >= 0) {
            videoProgress = (videoDecodedUs - videoStartUs) / (double) videoRange;

            if (videoProgress > 1.0) {
                videoProgress = 1.0;
            }
        }

        if (audioRange >= 0 && videoRange >= 0) {
            return videoProgress < audioProgress ? videoProgress : audioProgress;
        } else if (audioRange >= 0) {
            return audioProgress;
        } else {
            return videoProgress;
        }
    }

    /**
     * Runs the whole decode on this thread: setup errors throw DecodeException, any Throwable is
     * mapped to a Status in the catch, and the finally marks the run finished, releases resources
     * and notifies the listener, so callers learn the outcome from status or onFinished rather
     * than from an exception.
     */
    @Override
    public void run() {
        // Returns before the try block, so on an old SDK finished stays false, nothing is released
        // and onFinished is not called.
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            status = Status.STATUS_ERROR_UNSUPPORTED_SDK_VERSION;
            statusMessage = "Unsupported SDK version " + sdkInt;
            return;
        }

        // resetState sets PENDING, which the next step immediately replaces with DECODING.
        resetState();
        status = Status.STATUS_DECODING;
        // Becomes true once EOS is queued for both streams; after that the extractor is no longer
        // read and the loop only drains queues and outputs.
        boolean inputEosDecoder = false;

        long sampleTimeUs = 0;
        long prevVideoTimeUs = 0;
        long prevAudioTimeUs = 0;
        boolean audioDecoderStarted = false;
        boolean videoDecoderStarted = false;
        SurfaceRenderer surfaceRenderer = null;
        // Count consecutive passes in which a sample could not be parked because its queue had no
        // space; each successful park resets the count.
        int videoQueueEmptyCount = 0;
        int audioQueueEmptyCount = 0;
        long startTime = System.currentTimeMillis();
        // EOS was handed to the video decoder; output is then awaited only a limited number of times
        boolean videoEosSent = false;
        int outputNoChangeCount = 0;
        // With each dequeueOutputBuffer waiting up to 500 us, video ends once more than 20
        // consecutive timeouts follow the EOS, that is on the 21st; any real output buffer in
        // between restarts the count.
        int outputChangeTolerance = 20;

        try {
            // At least one input is required; inputPath takes precedence when both are set.
            if (null == inputPath && inputDescriptor == null) {
                throw new DecodeException("Input files are not set!", Status.STATUS_ERROR_INVALID_INPUT);
            }

            try {
                DataSource source = null;
                if (inputPath != null) {
                    logInfo("Input: %s", inputPath);
                    source = new DataSource.MediaSourceBuilder(inputPath).build();
                } else if (inputDescriptor != null) {
                    logInfo("Input: AssetFileDescriptor");
                    source = new DataSource.MediaSourceBuilder(inputDescriptor.getFileDescriptor())
                        .setOffset(inputDescriptor.getStartOffset())
                        .setLength(inputDescriptor.getLength())
                        .build();
                }
                logInfo("Try to create native Extractor");
                // A native extractor is tried first and the extra one only when createNative
                // returns null; an exception from either skips the fallback and lands in the catch
                // below.
                extractor = SampleExtractor.createNative(source);
                if (extractor == null) {
                    logInfo("Try to create extra Extractor");
                    extractor = SampleExtractor.createExtra(source);
                }
            } catch (Exception e) {
                // Wraps the failure with the input it concerned; the earlier check guarantees one
                // of the two branches applies.
                if (null != inputPath) {
                    throw new DecodeException("Extractor, failed to set data source! (input file: " + inputPath + ")", Status.STATUS_ERROR_SETTING_EXTRACTOR_SOURCE, e);
                } else if (null != inputDescriptor) {
                    throw new DecodeException("Extractor, failed to set data source! (input mAssetFileDescriptor: " + inputDescriptor + ")", Status.STATUS_ERROR_SETTING_EXTRACTOR_SOURCE, e);
                }
            }
            // Also covers createExtra returning null.
            if (extractor == null) {
                throw new DecodeException("Cannot create extractor!", Status.STATUS_ERROR_CREATING_EXTRACTOR);
            }

            logInfo("Extractor, track count %d", extractor.getTrackCount());

            // Automatic selection scans every track and overwrites on each match, so the last
            // video and last audio track win; with audio on tracks 1 and 2, audioTrack becomes 2.
            // Tracks of other MIME types are only logged.
            if (-1 == audioTrack && -1 == videoTrack) {
                for (int t = 0; t < extractor.getTrackCount(); ++t) {
                    MediaFormat format = extractor.getTrackFormat(t);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("video/")) {
                        videoTrack = t;
                    } else if (mime.startsWith("audio/")) {
                        audioTrack = t;
                    } else {
                        logWarning("Extractor, Unknown track %d: %s", t, mime);
                    }
                }
            }

            // VIDEO
            int videoWidth = 0, videoHeight = 0;
            // A video index whose MIME is not video leaves nothing selected and no decoder, so the
            // stream is skipped without an error.
            if (decodeVideo && -1 != videoTrack) {
                MediaFormat format = extractor.getTrackFormat(videoTrack);

                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    logInfo("Extractor, Video track %d, format: %s", videoTrack, format.toString());
                    logTrack(mime, false);

                    extractor.selectTrack(videoTrack);

                    long duration = format.getLong(MediaFormat.KEY_DURATION);
                    videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);

                    logInfo("Video size %dx%d, duration %d", videoWidth, videoHeight, duration);

                    // Example: duration 10,000,000 us with stop -1 gives stop 10,000,000; a start
                    // of 12,000,000 is lowered to 10,000,000, leaving an empty range and no
                    // decoder.
                    if (-1 == videoStopUs || videoStopUs > duration) {
                        logInfo("Set videoStop as %d", duration);
                        videoStopUs = duration;
                    }

                    if (-1 == videoStartUs) {
                        logInfo("reset videoStart as 0");
                        videoStartUs = 0;
                    } else if (videoStartUs > duration) {
                        logInfo("Set videoStart as %d", duration);
                        videoStartUs = duration;
                    }

                    // The format object later handed to configure carries rotation 0 instead of
                    // the track's value.
                    if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                        format.setInteger(MediaFormat.KEY_ROTATION, 0);
                    }

                    // KEY_FRAME_RATE may be stored as an integer, in which case getFloat throws
                    // and getInteger reads it instead.
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        try {
                            frameRate = format.getFloat(MediaFormat.KEY_FRAME_RATE);
                            logInfo("Video framerate (by %s, int): %f", MediaFormat.KEY_FRAME_RATE, frameRate);
                        } catch (Exception e) {
                            frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                            logInfo("Video framerate (by %s, float): %f", MediaFormat.KEY_FRAME_RATE, frameRate);
                        }
                    } else {
                        // Without a frame rate in the track format, the capture frame rate from
                        // metadata is used when present; otherwise frameRate keeps its previous
                        // value, 30 by default. The retriever is released even if setDataSource
                        // throws.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            if (null != inputPath) {
                                retriever.setDataSource(inputPath);
                            } else if (null != inputDescriptor) {
                                retriever.setDataSource(inputDescriptor.getFileDescriptor(), inputDescriptor.getStartOffset(), inputDescriptor.getLength());
                            }
                            String sFrameRate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
                            if (sFrameRate != null) {
                                frameRate = Float.parseFloat(sFrameRate);
                                logInfo("Video framerate (by MediaMetadataRetriever) %f", frameRate);
                            }
                        } finally {
                            retriever.release();
                        }
                    }

                    //noinspection StatementWithEmptyBody
                    if (videoStartUs >= videoStopUs) {
                    } else {
                        // Reached only for a non-empty range; an empty video range leaves
                        // videoDecoder null while the track stays selected on the extractor.
                        if (!useFfmpegDecoder) {
                            logInfo("Create videoDecoder by MIME: %s", mime);
                            videoDecoder = CodecWrapper.createDecoderByType(mime, false);
                        } else {
                            logInfo("Create videoDecoder by name: %s", "CL.FFmpeg.video");
                            videoDecoder = CodecWrapper.createByCodecName("CL.FFmpeg.video", true);
                        }

                        if (null != videoDecoder) {
                            logInfo("Using videoDecoder: %s", videoDecoder.getName());

                            // In surface mode the renderer's Surface becomes the decoder's output,
                            // so frames come back as images rather than readable buffers.
                            if (decodingOnSurface) {
                                surfaceRenderer = new SurfaceRenderer();
                            }
                            Surface surface = null;
                            if (null != surfaceRenderer) {
                                surface = surfaceRenderer.getSurface();
                            }

                            try {
                                logInfo("config VideoDecoder with format %s, using surface %b", format.toString(), surface != null);
                                videoDecoder.configure(format, surface, null, 0);
                            } catch (Exception e) {
                                // With the fallback allowed, the failed decoder and its renderer
                                // are released and nulled, which sends control to the
                                // extra-decoder path below instead of throwing.
                                if (allowExtraDecoder) {
                                    logInfo("VideoDecoder, failed to configure!");
                                    videoDecoder.release();
                                    videoDecoder = null;
                                    if (null != surfaceRenderer) {
                                        surfaceRenderer.release();
                                    }
                                    surfaceRenderer = null;
                                } else {
                                    throw new DecodeException("VideoDecoder, failed to configure!", Status.STATUS_ERROR_CONFIGURING_VIDEO_DECODER, e);
                                }
                            }
                        }
                        // Runs when the first decoder could not be created or was dropped after a
                        // configure failure; a configure failure on this path always throws.
                        if (null == videoDecoder && allowExtraDecoder) {
                            videoDecoder = CodecWrapper.createDecoderByType(mime, true);
                            if (null != videoDecoder) {
                                logInfo("Using Extra videoDecoder: %s", videoDecoder.getName());

                                // Surface mode needs a decoder that supports a surface; otherwise
                                // the extra decoder is dropped and the null check below throws.
                                if (decodingOnSurface && !videoDecoder.supportsSurface()) {
                                    logInfo("Need to decodingOnSurface, but videoDecoder cannot RenderToInputSurface");
                                    videoDecoder.release();
                                    videoDecoder = null;
                                }
                                if (videoDecoder != null) {
                                    if (decodingOnSurface) {
                                        surfaceRenderer = new SurfaceRenderer();
                                    }
                                    Surface surface = null;
                                    if (null != surfaceRenderer) {
                                        surface = surfaceRenderer.getSurface();
                                    }

                                    try {
                                        logInfo("config VideoDecoder with format %s, using surface %b", format.toString(), surface != null);
                                        videoDecoder.configure(format, surface, null, 0);
                                    } catch (Exception e) {
                                        throw new DecodeException("VideoDecoder (extra), failed to configure!", Status.STATUS_ERROR_CONFIGURING_VIDEO_DECODER, e);
                                    }
                                }
                            }
                        }
                        // Covers every route that ended without a video decoder for a non-empty
                        // range.
                        if (null == videoDecoder) {
                            throw new DecodeException("Cannot create videoDecoder!", Status.STATUS_ERROR_CREATING_VIDEO_DECODER);
                        }
                    }
                }
            }
            // AUDIO
            if (decodeAudio && -1 != audioTrack) {
                MediaFormat format = extractor.getTrackFormat(audioTrack);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Mirrors the video setup: the track is selected, the range clamped to the
                // duration, and a decoder built only for a non-empty range.
                if (mime.startsWith("audio/")) {
                    logInfo("Extractor, Audio track %d, format %s", audioTrack, format);
                    extractor.selectTrack(audioTrack);

                    long duration = format.getLong(MediaFormat.KEY_DURATION);
                    if (-1 == audioStopUs || audioStopUs > duration) {
                        logInfo("Set audioStop as %d", duration);
                        audioStopUs = duration;
                    }

                    if (-1 == audioStartUs) {
                        logInfo("reset audioStart as 0");
                        audioStartUs = 0;
                    } else if (audioStartUs > duration) {
                        logInfo("Set audioStart as %d", duration);
                        audioStartUs = duration;
                    }

                    //noinspection StatementWithEmptyBody
                    if (audioStartUs >= audioStopUs) {
                    } else {
                        // Audio has no fallback decoder: a creation or configuration failure ends
                        // the run with its own status.
                        audioDecoder = CodecWrapper.createDecoderByType(mime, true);
                        if (null == audioDecoder) {
                            throw new DecodeException("Cannot create audioDecoder!", Status.STATUS_ERROR_CREATING_AUDIO_DECODER);
                        }
                        logInfo("Using audioDecoder: %s", audioDecoder.getName());

                        try {
                            logInfo("config AudioDecoder with format: %s", format.toString());
                            audioDecoder.setOption(45);
                            audioDecoder.configure(format, null, null, 0);
                        } catch (Exception e) {
                            throw new DecodeException("AudioDecoder, failed to configure!", Status.STATUS_ERROR_CONFIGURING_AUDIO_DECODER, e);
                        }
                    }
                }
            }
            // An empty range for a requested stream only logs here; the range check below fails
            // the run only when both streams are requested and both are empty.
            if (decodeVideo) {
                if (videoStartUs >= videoStopUs) {
                    logWarning("Invalid video range (%d ~ %d)", videoStartUs, videoStopUs);
                }
            }
            if (decodeAudio) {
                if (audioStartUs >= audioStopUs) {
                    logWarning("Invalid audio range (%d ~ %d)", audioStartUs, audioStopUs);
                }
            }
            // With one stream disabled this check never throws, and a lone empty range is caught
            // by the decoder check below instead. Example: decodeVideo false with audio 5 s~5 s
            // leaves both decoders null, so the run ends as invalid input.
            if (decodeVideo && (videoStartUs >= videoStopUs) && decodeAudio && (audioStartUs >= audioStopUs)) {
                throw new DecodeException("Invalid range, video(" + videoStartUs + "~" + videoStopUs + "), audio(" + audioStartUs + "~" + audioStopUs + ")", Status.STATUS_ERROR_INVALID_RANGE);
            }

            if (null == videoDecoder && null == audioDecoder) {
                throw new DecodeException("Not a valid video clip", Status.STATUS_ERROR_INVALID_INPUT);
            }

            // Seeks to the earlier of the two starts so neither stream misses samples; a disabled
            // stream keeps its start, 0 by default, so video from 5 s with audio disabled gives
            // seekTo 0 and no seek at all. Outputs before each stream's start are dropped later by
            // the range checks.
            long seekTo = videoStartUs < audioStartUs ? videoStartUs : audioStartUs;
            if (seekTo > 0) {
                logInfo("Extractor, seekTo %d", seekTo);
                extractor.seekTo(seekTo, 0);
            }

            int inputBufferIndex;
            ByteBuffer[] videoInputBuffers = null;
            ByteBuffer[] videoOutputBuffers = null;
            MediaCodec.BufferInfo outputBufferInfo = null;
            int outputBufferIndex;
            FrameQueue<PendingSample> videoSampleQueue = null;
            // The EOS flags start true for a stream with no decoder, so the final joint EOS check
            // waits only for active streams.
            boolean videoEosReached = true;
            boolean videoEosQueued = false;
            if (null != videoDecoder) {
                videoDecoder.start();
                videoDecoderStarted = true;
                videoEosReached = false;
                videoInputBuffers = videoDecoder.getInputBuffers();
                logBuffer("videoDecoder InputBuffer size %d, capacity %d", videoInputBuffers.length, null == videoInputBuffers[0] ? 0 : videoInputBuffers[0].capacity());
                videoOutputBuffers = videoDecoder.getOutputBuffers();
                logBuffer("videoDecoder OutputBuffer size %d, capacity %d", videoOutputBuffers.length, null == videoOutputBuffers[0] ? 0 : videoOutputBuffers[0].capacity());
                outputBufferInfo = new MediaCodec.BufferInfo();
                // Read by both the video and the audio output paths.
                strictTiming = !(videoBuffer instanceof TimedDecodedBuffer);
                videoSampleQueue = new FrameQueue<>("VideoSample");
            } else {
                // The track may still be selected on the extractor; with the index cleared its
                // samples fall into the unknown-track branch and are skipped.
                videoTrack = -1;
            }

            ByteBuffer[] audioInputBuffers = null;
            ByteBuffer[] audioOutputBuffers = null;
            MediaCodec.BufferInfo audioBufferInfo = null;
            FrameQueue<PendingSample> audioSampleQueue = null;
            boolean audioEosReached = true;
            boolean audioEosQueued = false;

            if (null != audioDecoder) {
                audioDecoder.start();
                audioDecoderStarted = true;
                audioEosReached = false;
                audioInputBuffers = audioDecoder.getInputBuffers();
                logAudio("audioDecoder InputBuffer size %d, capacity %d", audioInputBuffers.length, null == audioInputBuffers[0] ? 0 : audioInputBuffers[0].capacity());
                audioOutputBuffers = audioDecoder.getOutputBuffers();
                logAudio("audioDecoder OutputBuffer size %d, capacity %d", audioOutputBuffers.length, null == audioOutputBuffers[0] ? 0 : audioOutputBuffers[0].capacity());
                audioBufferInfo = new MediaCodec.BufferInfo();
                audioSampleQueue = new FrameQueue<PendingSample>("AudioSample");
            } else {
                audioTrack = -1;
            }

            logInfo("Start decoding: video range %d~%d, audio range %d~%d", videoStartUs, videoStopUs, audioStartUs, audioStopUs);
            // Interrupting the thread ends the loop without setting success, so status stays
            // DECODING while the finally still releases everything and calls onFinished.
            while (!Thread.currentThread().isInterrupted()) {
                if (!inputEosDecoder) {
                    // A track of -1 means the extractor has no more samples; each stream then
                    // needs its EOS sent or queued.
                    int track = extractor.getSampleTrackIndex();
                    sampleTimeUs = extractor.getSampleTime();

                    if (-1 == track) {
                        if (null != videoDecoder && !videoEosQueued) {
                            // EOS goes straight to the decoder only when no parked samples are
                            // ahead of it; otherwise, or when no input buffer was free in time, a
                            // marker sample with timeUs -1 is queued behind them. If neither works
                            // this pass, the same step is retried on the next one.
                            if (videoSampleQueue.isEmpty()) {
                                inputBufferIndex = videoDecoder.dequeueInputBuffer(500);
                                if (inputBufferIndex >= 0) {
                                    videoDecoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    videoEosQueued = true;
                                    videoEosSent = true;
                                    outputNoChangeCount = 0;
                                    logInfo("Send EOS to VideoDecoder");
                                }
                            }
                            if (!videoEosQueued && videoSampleQueue.hasSpace()) {
                                // The marker wraps the first input buffer with size 0, so it
                                // carries no data; only its negative time marks it as EOS.
                                PendingSample eosSample = new PendingSample(videoInputBuffers[0]);
                                eosSample.size = 0;
                                eosSample.timeUs = -1;
                                videoSampleQueue.add(eosSample);
                                videoEosQueued = true;
                                videoSampleQueue.markEndOfStream();
                                logInfo("Queue EOS to videoSampleQueue");
                            }
                        } else {
                            // A stream without a decoder counts as done.
                            videoEosQueued = true;
                        }
                        if (null != audioDecoder && !audioEosQueued) {
                            if (audioSampleQueue.isEmpty()) {
                                inputBufferIndex = audioDecoder.dequeueInputBuffer(500);
                                if (inputBufferIndex >= 0) {
                                    audioDecoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    logInfo("Send EOS to AudioDecoder");
                                    audioEosQueued = true;
                                }
                            }
                            if (!audioEosQueued && audioSampleQueue.hasSpace()) {
                                PendingSample eosSample = new PendingSample(audioInputBuffers[0]);
                                eosSample.size = 0;
                                eosSample.timeUs = -1;
                                audioSampleQueue.add(eosSample);
                                audioEosQueued = true;
                                audioSampleQueue.markEndOfStream();
                                logInfo("Queue EOS to audioSampleQueue");
                            }
                        } else {
                            audioEosQueued = true;
                        }

                        if (videoEosQueued && audioEosQueued) {
                            logInfo("Extractor, EOS");
                            inputEosDecoder = true;
                        }
                    } else if (track == videoTrack) {
                        // an empty queue lets the sample go straight to the decoder
                        boolean sampleFed = false;
                        if (videoSampleQueue.isEmpty()) {
                            inputBufferIndex = videoDecoder.dequeueInputBuffer(500);
                            if (inputBufferIndex >= 0) {
                                int flag = extractor.getSampleFlags();
                                boolean keyFrame = hasFlag(flag, MediaExtractor.SAMPLE_FLAG_SYNC);
                                ByteBuffer buffer = videoInputBuffers[inputBufferIndex];
                                int sampleSize = extractor.readSampleData(buffer, 0);
                                if (sampleSize > 0) {
                                    videoDecoder.queueInputBuffer(inputBufferIndex, 0, sampleSize, sampleTimeUs, 0);
                                }
                                // The extractor advances only once a sample has been fed or
                                // parked, so a sample that could do neither is read again on the
                                // next pass.
                                extractor.advance();
                                sampleFed = true;
                            }
                        }
                        // A non-empty queue forces the sample into the queue even if a decoder
                        // input is free, which keeps samples in extractor order; its size and time
                        // are stored for the drain step.
                        if (!sampleFed) {
                            if (videoSampleQueue.hasSpace()) {
                                PendingSample compressedSample = new PendingSample(videoInputBuffers[0]);
                                compressedSample.size = extractor.readSampleData(compressedSample.buffer, 0);
                                compressedSample.timeUs = sampleTimeUs;
                                compressedSample.flags = extractor.getSampleFlags();
                                videoSampleQueue.add(compressedSample);
                                videoQueueEmptyCount = 0;

                                logSample("Video sample %d to Queue, VideoSampleQueue size %d", sampleTimeUs, videoSampleQueue.size());
                                extractor.advance();
                            } else {
                                // Once more than 5 consecutive passes failed, the queue capacity
                                // is raised by 2 on each further failed pass, starting with the
                                // 6th, until a sample is parked and the count resets.
                                videoQueueEmptyCount++;

                                if (videoQueueEmptyCount > 5) {
                                    videoSampleQueue.setCapacity(videoSampleQueue.getCapacity() + 2);
                                }
                            }
                        }
                    } else if (track == audioTrack) {
                        // an empty queue lets the sample go straight to the decoder
                        boolean sampleFed = false;
                        if (audioSampleQueue.isEmpty()) {
                            inputBufferIndex = audioDecoder.dequeueInputBuffer(500);
                            if (inputBufferIndex >= 0) {
                                int flag = extractor.getSampleFlags();
                                boolean keyFrame = hasFlag(flag, MediaExtractor.SAMPLE_FLAG_SYNC);
                                ByteBuffer buffer = audioInputBuffers[inputBufferIndex];
                                int sampleSize = extractor.readSampleData(buffer, 0);
                                if (sampleSize > 0) {
                                    audioDecoder.queueInputBuffer(inputBufferIndex, 0, sampleSize, sampleTimeUs, 0);
                                }
                                extractor.advance();
                                sampleFed = true;
                            }
                        }
                        // Audio follows the same direct-feed-or-park rules as video.
                        if (!sampleFed) {
                            if (audioSampleQueue.hasSpace()) {
                                PendingSample compressedSample = new PendingSample(audioInputBuffers[0]);
                                compressedSample.size = extractor.readSampleData(compressedSample.buffer, 0);
                                compressedSample.timeUs = sampleTimeUs;
                                compressedSample.flags = extractor.getSampleFlags();
                                audioSampleQueue.add(compressedSample);
                                audioQueueEmptyCount = 0;

                                logSample("Audio sample %d to Queue, AudioSampleQueue size %d", sampleTimeUs, audioSampleQueue.size());

                                extractor.advance();
                            } else {
                                audioQueueEmptyCount++;
                                if (audioQueueEmptyCount > 5) {
                                    audioSampleQueue.setCapacity(audioSampleQueue.getCapacity() + 2);
                                }
                            }
                        }
                    } else {
                        // Samples from selected tracks that have no decoder land here and are
                        // dropped by advancing.
                        logWarning("Extractor, Unknown track %d, sample time %d", track, sampleTimeUs);
                        extractor.advance();
                    }
                }

                // Set when either stream handled an output buffer this pass; gates the progress
                // report.
                boolean progress = false;

                if (!videoEosReached) {
                    // Drains parked samples in order until no decoder input is free within 500 us;
                    // each sample is copied into the decoder's buffer and queued with flags 0, and
                    // the marker sample becomes an empty EOS-flagged input.
                    while (videoSampleQueue.hasSamples()) {
                        inputBufferIndex = videoDecoder.dequeueInputBuffer(500);
                        if (inputBufferIndex >= 0) {
                            PendingSample sample = videoSampleQueue.poll();
                            if (sample.timeUs >= 0) {
                                boolean keyFrame = hasFlag(sample.flags, MediaExtractor.SAMPLE_FLAG_SYNC);

                                copyBuffer(videoInputBuffers[inputBufferIndex], sample.buffer);
                                videoDecoder.queueInputBuffer(inputBufferIndex, 0, sample.size, sample.timeUs, 0);
                            } else {
                                logInfo("Video sample EOS");
                                videoDecoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                videoEosSent = true;
                                outputNoChangeCount = 0;
                            }
                        } else {
                            logWarning("VideoDecoder, dequeueInputBuffer invalid index " + inputBufferIndex);
                            break;
                        }
                    }
                    boolean forceRender = false;
                    // At most one output is taken per pass, after the inputs, with a 500 us wait.
                    outputBufferIndex = videoDecoder.dequeueOutputBuffer(outputBufferInfo, 500);
                    switch (outputBufferIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            videoOutputBuffers = videoDecoder.getOutputBuffers();
                            logBuffer("videoDecoder OutputBuffer size changed %d, capacity %d", videoOutputBuffers.length, null == videoOutputBuffers[0] ? 0 : videoOutputBuffers[0].capacity());
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            MediaFormat outFormat = videoDecoder.getOutputFormat();
                            logInfo("VideoDecoder, New output format %s", outFormat.toString());

                            if (null != listener) {
                                listener.onVideoFormat(outFormat);
                            }
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            logWarning("videoDecoder, dequeueOutputBuffer timed out!");
                            // Timeouts count toward ending only after EOS has been sent.
                            if (videoEosSent) {
                                outputNoChangeCount++;
                                if (outputNoChangeCount > outputChangeTolerance) {
                                    logInfo("VideoDecoder EOS by waiting count");
                                    videoBuffer.markEndOfStream();
                                    videoEosReached = true;
                                    break;
                                }
                            }
                            break;
                        default:
                            if (videoEosSent) {
                                outputNoChangeCount = 0;
                            }

                            // Output is handled only while videoBuffer has room; when it is full
                            // none of the steps below run for this output and no progress is
                            // counted.
                            if (videoBuffer.hasSpace()) {
                                long timeOffset = outputBufferInfo.presentationTimeUs - prevVideoTimeUs;
                                boolean keyFrame = hasFlag(outputBufferInfo.flags, MediaExtractor.SAMPLE_FLAG_SYNC);
                                boolean eos = hasFlag(outputBufferInfo.flags, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                boolean outputBuffer = outputBufferInfo.size > 0;
                                // A frame is kept if it overlaps the range: it ends at or after
                                // start and begins before stop. At 30 fps a frame lasts 33333 us,
                                // so with start 1,000,000 a frame at 966,667 is kept (966,667 +
                                // 33,333 = 1,000,000) and one at 966,666 is not.
                                boolean outputRange = outputBufferInfo.presentationTimeUs + getFrameDurationUs() >= videoStartUs
                                    && outputBufferInfo.presentationTimeUs < videoStopUs;

                                // Updated even for dropped frames, so progress also moves through
                                // frames before the start.
                                videoDecodedUs = outputBufferInfo.presentationTimeUs;

                                long frameDurationUs = getFrameDurationUs();

                                // Tells the release below whether the buffer still has to go back
                                // to the decoder; the surface path has already released it.
                                boolean outputDecodedBuffer = true;

                                if (outputRange && outputBuffer) {
                                    //noinspection StatementWithEmptyBody
                                    if (timeOffset < 0 && strictTiming) {
                                        // out-of-order frame, dropped and released below
                                    } else {
                                        // Releasing with render true sends the frame to the
                                        // renderer's surface; the thread then waits for it, draws
                                        // it and reads it back as a bitmap at the track's width
                                        // and height.
                                        if (null != surfaceRenderer) {
                                            forceRender = true;
                                            videoDecoder.releaseOutputBuffer(outputBufferIndex, forceRender);

                                            surfaceRenderer.awaitNewImage();
                                            surfaceRenderer.drawImage();

                                            int scaleToWidth = videoWidth;
                                            int scaleToHeight = videoHeight;
                                            Bitmap bitmap = surfaceRenderer.getBitmap(scaleToWidth, scaleToHeight);

                                            videoBuffer.add(new BitmapFrame(bitmap, outputBufferInfo.presentationTimeUs, outputBufferInfo.flags, frameDurationUs));
                                            outputDecodedBuffer = false;
                                        } else {
                                            // BufferFrame receives the output buffer with its
                                            // offset, size and time; the buffer goes back to the
                                            // decoder in the release below.
                                            videoBuffer.add(new BufferFrame(videoOutputBuffers[outputBufferIndex], outputBufferInfo.offset, outputBufferInfo.size, outputBufferInfo.presentationTimeUs, outputBufferInfo.flags, frameDurationUs));
                                            outputDecodedBuffer = true;
                                        }
                                    }
                                } else if (outputBufferInfo.presentationTimeUs > videoStopUs) {
                                    // Output past stop ends the stream even without the EOS flag;
                                    // output exactly at stop is neither kept nor treated as the
                                    // end.
                                    eos = true;
                                }
                                if (eos) {
                                    logInfo("VideoDecoder EOS");
                                    videoBuffer.markEndOfStream();
                                    videoEosReached = true;
                                }

                                if (outputDecodedBuffer) {
                                    videoDecoder.releaseOutputBuffer(outputBufferIndex, forceRender);
                                }
                                // Taken from every handled output, kept or dropped, so strict
                                // timing compares against the last output rather than the last
                                // kept one.
                                prevVideoTimeUs = outputBufferInfo.presentationTimeUs;
                                progress = true;
                            }
                            break;
                    }
                }

                // Audio mirrors video, except that it has no timeout-based end: it ends only on
                // the EOS flag or on output past audioStopUs.
                if (!audioEosReached) {
                    while (audioSampleQueue.hasSamples()) {
                        inputBufferIndex = audioDecoder.dequeueInputBuffer(500);
                        if (inputBufferIndex >= 0) {
                            PendingSample sample = audioSampleQueue.poll();
                            if (sample.timeUs >= 0) {
                                boolean keyFrame = hasFlag(sample.flags, MediaExtractor.SAMPLE_FLAG_SYNC);
                                copyBuffer(audioInputBuffers[inputBufferIndex], sample.buffer);
                                audioDecoder.queueInputBuffer(inputBufferIndex, 0, sample.size, sample.timeUs, 0);
                            } else {
                                logInfo("Audio sample EOS");
                                audioDecoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            }
                        } else {
                            logWarning("AudioDecoder, dequeueInputBuffer invalid index " + inputBufferIndex);
                            break;
                        }
                    }

                    outputBufferIndex = audioDecoder.dequeueOutputBuffer(audioBufferInfo, 500);
                    switch (outputBufferIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            audioOutputBuffers = audioDecoder.getOutputBuffers();
                            logAudio("AudioDecoder, OutputBuffer size changed %d, capacity %d", audioOutputBuffers.length, null == audioOutputBuffers[0] ? 0 : audioOutputBuffers[0].capacity());
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            logInfo("AudioDecoder, New output format %s", audioDecoder.getOutputFormat().toString());

                            MediaFormat outFormat = audioDecoder.getOutputFormat();
                            // Only sampleRate and channelCount are taken from the new format; they
                            // change the durations audioBytesToUs computes for later outputs.
                            sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            channelCount = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                            // The reported size is the capacity of the first buffer in the current
                            // output array, 0 if that entry is null.
                            int bufferSize = null == audioOutputBuffers[0] ? 0 : audioOutputBuffers[0].capacity();
                            if (listener != null) {
                                listener.onAudioFormat(outFormat, bufferSize);
                            }
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            logWarning("AudioDecoder, dequeueOutputBuffer timed out!");
                            break;
                        default:
                            if (audioBuffer.hasSpace()) {
                                long timeOffset = audioBufferInfo.presentationTimeUs - prevAudioTimeUs;
                                boolean eos = hasFlag(audioBufferInfo.flags, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                boolean outputBuffer = audioBufferInfo.size > 0;
                                // Duration comes from the byte size, so the overlap test uses the
                                // real length of each chunk; 4096 bytes at 48000 Hz stereo 16-bit
                                // spans 21333 us.
                                long frameDurationUs = audioBytesToUs(audioBufferInfo.size);
                                boolean outputRange = audioBufferInfo.presentationTimeUs + frameDurationUs >= audioStartUs
                                    && audioBufferInfo.presentationTimeUs < audioStopUs;

                                audioDecodedUs = audioBufferInfo.presentationTimeUs;

                                if (outputRange && outputBuffer) {
                                    //noinspection StatementWithEmptyBody
                                    if (timeOffset < 0 && strictTiming) {
                                        // out-of-order sample, dropped
                                    } else {
                                        audioBuffer.add(new BufferFrame(audioOutputBuffers[outputBufferIndex], audioBufferInfo.offset, audioBufferInfo.size, audioBufferInfo.presentationTimeUs, audioBufferInfo.flags, frameDurationUs));
                                    }
                                } else if (audioBufferInfo.presentationTimeUs > audioStopUs) {
                                    eos = true;
                                }

                                if (eos) {
                                    logInfo("AudioDecoder, EOS");
                                    audioBuffer.markEndOfStream();
                                    audioEosReached = true;
                                }

                                // Every handled audio output is released without rendering,
                                // whether it was kept, dropped or carried EOS.
                                audioDecoder.releaseOutputBuffer(outputBufferIndex, false);

                                prevAudioTimeUs = audioBufferInfo.presentationTimeUs;
                                progress = true;
                            }
                            break;
                    }
                }

                // onProgress fires only when the whole percentage rises, so 37.2% followed by
                // 37.9% gives a single call with 37.
                if (progress && null != listener) {
                    int progress100 = (int) (100 * getProgress());
                    if (lastProgress < progress100) {
                        lastProgress = progress100;
                        listener.onProgress(progress100);
                    }
                }

                // Forcing the decoded times to the stops makes getProgress return 1.0 for
                // non-empty ranges once decoding succeeds.
                if (videoEosReached && audioEosReached) {
                    logInfo("Overall EOS");
                    videoDecodedUs = videoStopUs;
                    audioDecodedUs = audioStopUs;

                    status = Status.STATUS_SUCCESS;
                    statusMessage = "Decoded successfully.";
                    break;
                }
            }
        } catch (final Throwable e) {
            // DecodeException is tested before RuntimeException, which it extends, so its specific
            // status survives; LicenseException is likewise tested before the generic
            // RuntimeException branch.
            logError(e, "Exception: %s", e.getMessage());
            if (e instanceof DecodeException) {
                status = ((DecodeException) e).getStatus();
            } else if (e instanceof LicenseException) {
                status = Status.STATUS_ERROR_INSUFFICIENT_LICENSE;
            } else if (e instanceof RuntimeException) {
                status = Status.STATUS_ERROR_RUNTIME_EXCEPTION;
            } else if (e instanceof OutOfMemoryError) {
                status = Status.STATUS_ERROR_OUT_OF_MEMORY;
            } else {
                status = Status.STATUS_ERROR_UNKNOWN;
            }
            statusMessage = e.getMessage();

            // Reset to 0, which getProgress reports as no progress for ranges starting at 0.
            videoDecodedUs = 0;
            audioDecodedUs = 0;
        } finally {
            // finished becomes true before resources are released, and a release failure below may
            // still replace status, even a success.
            finished = true;
            elapsedMs = System.currentTimeMillis() - startTime;

            // A successful run's message then reads, for example, "Decoded successfully. Spent
            // 1520 ms."
            if (Status.STATUS_SUCCESS == status) {
                statusMessage += " Spent " + elapsedMs + " ms.";
                logInfo(statusMessage);
                logInfo("Video queue, size %d, range %d~%d", videoBuffer.size(), videoBuffer.getFirstTimeUs(), videoBuffer.getLastTimeUs());
                logInfo("Audio queue, size %d, range %d~%d", audioBuffer.size(), audioBuffer.getFirstTimeUs(), audioBuffer.getLastTimeUs());
            }

            // Release order is renderer, extractor, video decoder, audio decoder; each decoder is
            // stopped only if it was started, since setup can fail after creation but before
            // start.
            if (null != surfaceRenderer) {
                surfaceRenderer.release();
            }

            if (null != extractor) {
                try {
                    extractor.release();
                } catch (Exception e) {
                    logError(e, "Extractor, failed to stop/release Extractor");
                    status = Status.STATUS_ERROR_RELEASING_EXTRACTOR;
                    statusMessage = "Extractor, failed to stop/release Extractor";
                }
                extractor = null;
            }

            if (null != videoDecoder) {
                try {
                    logInfo("VideoDecoder, stop & release");
                    if (videoDecoderStarted) {
                        videoDecoder.stop();
                    }
                    videoDecoder.release();
                } catch (Exception e) {
                    logError(e, "VideoDecoder, failed to stop/release VideoDecoder");
                    status = Status.STATUS_ERROR_RELEASING_VIDEO_DECODER;
                    statusMessage = "VideoDecoder, failed to stop/release VideoDecoder";
                }
                videoDecoder = null;
            }

            if (null != audioDecoder) {
                try {
                    logInfo("AudioDecoder, stop & release");
                    if (audioDecoderStarted) {
                        audioDecoder.stop();
                    }
                    audioDecoder.release();
                } catch (Exception e) {
                    logError(e, "AudioDecoder, failed to stop/release AudioDecoder");
                    status = Status.STATUS_ERROR_RELEASING_AUDIO_DECODER;
                    statusMessage = "AudioDecoder, failed to stop/release AudioDecoder";
                }
                audioDecoder = null;
            }

            // Called on the decoding thread after all releases, so status and statusMessage no
            // longer change; it runs on failure as well as on success.
            if (null != listener) {
                listener.onFinished(this);
            }

            // Detaches the logging handler and flushes queued log lines to the file.
            if (handlerEnabled) {
                FileLogger.setHandler(null);
                FileLogger.flushQueueToFile(false);
            }
        }
    }

    public Status getStatus() {
        return status;
    }

    public DecodedBuffer getVideoBuffer() {
        return videoBuffer;
    }

    /**
     * Frame length in whole microseconds, truncated: 30 fps gives 33333 and 29.97 fps gives 33366.
     */
    public final long getFrameDurationUs() {
        return (long) (1000000f / frameRate);
    }

    public long getVideoStart() {
        return videoStartUs;
    }

    public boolean isDecodingOnSurface() {
        return decodingOnSurface;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Clears only per-run results; ranges, tracks and buffers are left untouched.
     */
    public final void resetState() {
        audioDecodedUs = -1;
        videoDecodedUs = -1;
        finished = false;
        lastProgress = -1;
        status = Status.STATUS_PENDING;
        statusMessage = "Decoding...";
        elapsedMs = -1;

    }

    /**
     * The argument order is audio first, then video.
     */
    public void setDecodeTracks(boolean audio, boolean video) {
        this.decodeAudio = audio;
        this.decodeVideo = video;
    }

    /**
     * True only when every bit of flag is set in vector: 0b101 with 0b100 is true, with 0b110
     * false, and a flag of 0 is always true.
     */
    public static boolean hasFlag(int vector, int flag) {
        return (vector & flag) == flag;
    }

    /**
     * Outcome of run(): PENDING before, DECODING during, SUCCESS only at the joint EOS, and each
     * ERROR value set by the matching failure.
     */
    public enum Status {
        STATUS_SUCCESS,
        STATUS_PENDING,
        STATUS_DECODING,
        STATUS_ERROR_UNSUPPORTED_SDK_VERSION,
        STATUS_ERROR_INVALID_INPUT,
        STATUS_ERROR_INVALID_RANGE,
        STATUS_ERROR_CREATING_EXTRACTOR,
        STATUS_ERROR_SETTING_EXTRACTOR_SOURCE,
        STATUS_ERROR_RELEASING_EXTRACTOR,
        STATUS_ERROR_CREATING_VIDEO_DECODER,
        STATUS_ERROR_CONFIGURING_VIDEO_DECODER,
        STATUS_ERROR_RELEASING_VIDEO_DECODER,
        STATUS_ERROR_CREATING_AUDIO_DECODER,
        STATUS_ERROR_CONFIGURING_AUDIO_DECODER,
        STATUS_ERROR_RELEASING_AUDIO_DECODER,
        STATUS_ERROR_INSUFFICIENT_LICENSE,
        STATUS_ERROR_RUNTIME_EXCEPTION,
        STATUS_ERROR_OUT_OF_MEMORY,
        STATUS_ERROR_UNKNOWN,
    }

    /**
     * All callbacks run on the decoding thread: the format callbacks on each decoder output format
     * change, onProgress with rising percentages, and onFinished once from run()'s finally.
     */
    public interface DecoderListener {
        void onAudioFormat(MediaFormat format, int bufferSize);

        void onVideoFormat(MediaFormat format);

        void onProgress(int progressValue);

        void onFinished(ReverseDecoder decoder);
    }
}
