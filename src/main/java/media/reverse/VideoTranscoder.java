/*
 * Reverses a media clip: run() executes on this thread, reads track formats through an extractor,
 * sets up an AVC encoder fed through an input surface, and then loops until the output is
 * complete. Each loop pass asks a ReverseDecoder for the next chunk, working backwards from the
 * end of the trim range, with the chunk length set by calculateDecodeDuration(). The decoder
 * reports its output formats through onVideoFormat() and onAudioFormat(); those values are used to
 * create the frame buffer and the AAC encoder when they are first needed. Decoded frames are
 * re-timed so that each chunk plays backwards and the chunks follow one another. Encoded samples
 * wait in FrameQueues until MediaMuxer has a track for every source track, and are then written
 * one per track per pass. The setters must be called before start(), and callers read status,
 * progress and finished from the fields that run() updates.
 */
package media.reverse;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;

import frame.BitmapFrame;
import frame.BufferFrame;
import frame.EncodedSample;
import app.media.codec.DataSource;
import app.media.codec.LicenseException;
import app.media.codec.SampleExtractor;
import app.audio.recorder.FileLogger;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Locale;

/**
 * Transcodes a clip in reversed order: the source is decoded chunk by chunk from the end
 * with {@link ReverseDecoder}, re-encoded with MediaCodec and written with MediaMuxer.
 */
public class VideoTranscoder extends Thread implements ReverseDecoder.DecoderListener {

    /**
     * Outcome of a run. resetState() sets PENDING, run() sets TRANSCODING when work begins, and
     * then sets SUCCESS or one of the error constants. A failure to release an encoder or the
     * muxer in the finally block overwrites any earlier value, including SUCCESS.
     */
    public enum Status {
        STATUS_SUCCESS                                              ,    // 0
        STATUS_PENDING                                              ,    // 1
        STATUS_TRANSCODING                                          ,    // 2
        STATUS_ERROR_UNSUPPORTED_SDK_VERSION                        ,    // 3
        STATUS_ERROR_INVALID_INPUT                                  ,    // 4
        STATUS_ERROR_CREATING_EXTRACTOR                             ,    // 5
        STATUS_ERROR_SETTING_EXTRACTOR_SOURCE                       ,    // 6
        STATUS_ERROR_CREATING_MUXER                                 ,    // 7
        STATUS_ERROR_CONFIGURING_MUXER                              ,    // 8
        STATUS_ERROR_RELEASING_MUXER                                ,    // 9
        STATUS_ERROR_UNSUPPORTED_OPERATION_VIDEO_DECODER_OUTPUT_BUFFER,  //  10
        STATUS_ERROR_CREATING_VIDEO_ENCODER                         ,    // 11
        STATUS_ERROR_CONFIGURING_VIDEO_ENCODER                      ,    // 12
        STATUS_ERROR_FORMAT_CHANGED_VIDEO_ENCODER                   ,    // 13
        STATUS_ERROR_RELEASING_VIDEO_ENCODER                        ,    // 14
        STATUS_ERROR_CREATING_AUDIO_ENCODER                         ,    // 15
        STATUS_ERROR_CONFIGURING_AUDIO_ENCODER                      ,    // 16
        STATUS_ERROR_FORMAT_CHANGED_AUDIO_ENCODER                   ,    // 17
        STATUS_ERROR_RELEASING_AUDIO_ENCODER                        ,    // 18
        STATUS_ERROR_INSUFFICIENT_LICENSE                           ,    // 19
        STATUS_ERROR_STORAGE_FULL                                   ,    // 20
        STATUS_ERROR_REVERSE_DECODER_ERROR                          ,    // 21
        STATUS_ERROR_OUT_OF_MEMORY                                  ,    // 22
        STATUS_ERROR_RUNTIME_EXCEPTION                              ,    // 23
        STATUS_ERROR_UNKNOWN
    }

    /**
     * Callbacks are invoked directly from run() on the transcoder thread. onProgress receives an
     * integer percentage only when it is higher than the last value reported. onFinished is called
     * once from the finally block, whether the run succeeded or failed.
     */
    public interface ProgressListener {
        void onFinished(VideoTranscoder transcoder);

        void onProgress(int progress);
    }

    /**
     * Formats with Locale.US so that numbers in the log do not depend on the device locale, and
     * sends the text to FileLogger.debug under TAG.
     */
    public static void logInfo(String format, Object... args) {
        FileLogger.debug(TAG, String.format(Locale.US, format, args));
    }
    public static void logDetail(String format, Object... args) {
    }
    public static void logVerbose(String format, Object... args) {
    }
    public static void logWarning(String format, Object... args) {
    }
    /**
     * Same formatting as logInfo, but the throwable is passed to FileLogger.error along with the
     * message.
     */
    public static void logError(Throwable e, String format, Object... args) {
        FileLogger.error(TAG, String.format(Locale.US, format, args), e);
    }
    public static void logMuxerInfo(String format, Object... args) {
    }
    public static void logBufferInfo(String format, Object... args) {
    }

    public static void prepareVideoTrack(String name, boolean reversed) {

    }

    /**
     * The simple class name, used as the log tag by logInfo and logError.
     */
    public static final String TAG = VideoTranscoder.class.getSimpleName();

    /**
     * When the maximum heap is at or below this value (128 MiB), calculateDecodeDuration() starts
     * from the low ratio pair; otherwise it uses the high pair.
     */
    public static long memoryThreshold = 128 * 1024 * 1024;
    /**
     * Fraction of the maximum heap that one decoded chunk may fill, on large heaps.
     */
    public static float memoryRatioHigh = 0.7f;
    public static float memoryRatioLow = 0.4f;
    /**
     * Fraction of the currently available heap that one decoded chunk may fill, on large heaps.
     * The smaller of the two bounds wins.
     */
    public static float audioMemoryRatioHigh = 0.8f;
    public static float audioMemoryRatioLow = 0.5f;
    /**
     * Subtracted from both working ratios each time a ReverseDecoder finishes with
     * STATUS_ERROR_OUT_OF_MEMORY. From 0.8 the audio ratio steps down by 0.1 per retry until it
     * drops below minAudioMemoryRatio, and then run() fails with STATUS_ERROR_OUT_OF_MEMORY.
     */
    public static float memoryRatioStep = 0.1f;
    public static float minAudioMemoryRatio = 0.4f;

    /**
     * Decoded frame size. run() first takes it from the track's KEY_WIDTH/KEY_HEIGHT, and
     * onVideoFormat() later replaces it with the crop-aware values. It feeds the memory estimate,
     * the default encoder size and the output frame buffer.
     */
    public int videoDecodedWidth, videoDecodedHeight;
    /**
     * Row stride and plane height of the decoder's output buffers. They fall back to the frame
     * width and height when the decoder does not report usable values.
     */
    public int videoDecodedStride, videoDecodedSliceHeight;

    /**
     * Forwarded to each ReverseDecoder through setUseFfmpegDecoder.
     */
    public boolean useSoftwareDecoder = false;
    /**
     * run() clears this flag when the clip has no video track, so that later decoders skip video
     * and the memory estimate counts no video bytes.
     */
    public boolean videoEnabled = true;
    /**
     * run() clears this flag when the clip has no audio track, with the same effect on decoders
     * and the memory estimate as videoEnabled.
     */
    public boolean audioEnabled = true;

    /**
     * When both inputPath and inputAssetFileDescriptor are set, the path is used everywhere:
     * extractor, metadata retriever and decoders.
     */
    public String inputPath = null;
    public String outputPath = null;

	// directory of the output file, checked for free space while muxing
	public File outputDir = null;

    /**
     * Created in run() and stopped and released in its finally block, which also sets it back to
     * null.
     */
    public MediaMuxer muxer = null;

    /**
     * Created while scanning the tracks, when a video track is found. It stays null when video is
     * disabled or absent, which keeps videoEncoderEos true so the video branch of the loop never
     * runs.
     */
    public MediaCodec videoEncoder = null;
    public BufferOutputFrame outputBuffer = null;

    /**
     * Created inside the main loop only after onAudioFormat() has set audioFormatReady.
     */
    public MediaCodec audioEncoder = null;

    /**
     * Length of the trimmed range of each track. It stays -1 until the track is found, and
     * getProgress() ignores any track whose duration is not positive.
     */
    public long audioDurationUs = -1;
    public long videoDurationUs = -1;

    /**
     * Trim bounds in microseconds. An end of -1, or one beyond the track duration, is clamped to
     * the duration. A start is clamped into the range from 0 to the end.
     */
    public long audioStartUs = 0;
    public long audioEndUs = -1;
    public long videoStartUs = 0;
    public long videoEndUs = -1;

    /**
     * Presentation time of the last sample written to the muxer, in the output timeline.
     * getProgress() reads it, success sets it to the full duration, and failure sets it to 0.
     */
    public long audioTimeUs = -1;
    public long videoTimeUs = -1;

    /* video decoder/encoder output format */
    public float frameRate = 30.0f;
    /**
     * Decoder output color format, set by onVideoFormat() and passed to BufferOutputFrame when the
     * decoder does not render to a surface.
     */
    public int colorFormat = 0;
    /**
     * Gates creation of the output frame buffer in the main loop. resetState() clears it and
     * onVideoFormat() sets it.
     */
    public boolean videoFormatReady = false;

    /**
     * Forwarded to each ReverseDecoder through setAllowExtraDecoder. Nothing else in this class
     * reads it.
     */
    public boolean reverseEnabled = false;
    /* audio decoder/encoder output format */
    public int sampleRate = 48000;
    /**
     * Nothing in this class changes this value. reverseAudioBuffer() and the memory estimate
     * derive bytes per sample from it, and only 8- and 16-bit samples can be reversed.
     */
    public int bitsPerSample = 16;
    public int channelCount = 2;
    /**
     * Buffer capacity reported by the audio decoder. It is copied into the AAC encoder's
     * KEY_MAX_INPUT_SIZE only when non-zero.
     */
    public int maxInputSize = 0;
    /**
     * Gates the lazy creation of the AAC encoder in the main loop.
     */
    public boolean audioFormatReady = false;

    /* -1 means the decoded video size is used */
    public int targetWidth = -1;
    /**
     * Used for the encoder only when both targetWidth and targetHeight are set. If either is -1,
     * the decoded size is used for both dimensions.
     */
    public int targetHeight = -1;

	/**
	 * Alternative input, used only when inputPath is null. Its file descriptor, start offset and
	 * length are passed to the extractor, the metadata retriever and the decoders.
	 */
	public AssetFileDescriptor inputAssetFileDescriptor = null;

    public boolean finished = false;
    /**
     * Highest percentage already sent to onProgress. Starting at -1 means the first computed
     * value, even 0, gets reported.
     */
    public int lastProgress = -1;

    public Status status = Status.STATUS_PENDING;
    public String statusMessage = "Pending.";
    /**
     * Wall-clock time of the last run in milliseconds, set in the finally block. It is appended to
     * statusMessage on success.
     */
    public long processingTimeMs = -1;

    /**
     * Forwarded together with handler to each ReverseDecoder. When true, the finally block also
     * clears FileLogger's log file.
     */
    public boolean callbackOnMainThread = false;
    public Handler handler = null;

    /**
     * Passed to the ReverseDecoder constructor. In the memory estimate it means 4 bytes per
     * decoded pixel instead of 1.5.
     */
    public boolean useOpenGlDecoder = false;

    public ProgressListener progressListener = null;

    /* memory ratios, initialized on first use by calculateDecodeDuration() */
    public float memoryRatioVideo = -1.0f;
    /**
     * Working ratios that calculateDecodeDuration() initializes from the static pairs on first
     * use. They are lowered after every out-of-memory retry. A negative audio ratio marks them as
     * not yet initialized.
     */
    public float memoryRatioAudio = -1.0f;

    /**
     * Turns off FileLogger's file output when the object is built. This is a global logger
     * setting, not a per-instance one.
     */
    public VideoTranscoder() {
        FileLogger.setLogToFile(false);
    }

    public void setSource(String path) {
        inputPath = path;
    }

    public void setTarget(String path) {
        outputPath = path;
    }

    public void setTargetSize(int width, int height) {
        targetWidth = width;
        targetHeight = height;
    }

    /**
     * Applies the same range to both tracks. run() clamps each copy separately against that
     * track's own duration.
     */
    public void setTrimRange(long startUs, long endUs) {
        videoStartUs = startUs;
        audioStartUs = startUs;
        videoEndUs = endUs;
        audioEndUs = endUs;
    }

    public void setReverseEnabled(boolean enabled) {
        reverseEnabled = enabled;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Called once audio decoder confirm the output format
     */
    @Override
    public void onAudioFormat(MediaFormat mediaFormat, int maxInputSize) {
        // A null format is ignored and leaves audioFormatReady unchanged, so the AAC encoder is
        // not created from it. bitsPerSample is not read from the format.
        if (null != mediaFormat) {
            logVerbose("AudioDecoder output format %s, buffer capacity %d", mediaFormat.toString(), maxInputSize);
            sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            this.maxInputSize = maxInputSize;
            audioFormatReady = true;
        }
    }

    /**
     * Called once video decoder confirm the output format
     */
    @Override
    public void onVideoFormat(MediaFormat mediaFormat) {
        // A null format is ignored. Otherwise every decoded-geometry field is refreshed before
        // videoFormatReady is set, so the main loop sees a complete set of values once the flag is
        // true.
        if (null != mediaFormat) {
            logVerbose("VideoDecoder output format %s", mediaFormat.toString());
            colorFormat = mediaFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
            if (mediaFormat.containsKey("crop-left") && mediaFormat.containsKey("crop-right")) {
                int left = mediaFormat.getInteger("crop-left");
                int right = mediaFormat.getInteger("crop-right");
                // Crop bounds are inclusive, so the width is the span plus one. For example,
                // crop-left 0 and crop-right 1919 give 1920.
                videoDecodedWidth = (right - left) + 1;
                logVerbose("Decide VideoDecodedWidth %d by crop (%d, %d)", videoDecodedWidth, left, right);
                // A non-zero left offset is only logged. The width is still the span of the crop
                // rectangle.
                if (left != 0) logInfo("Unexpected cropLeft %d", left);
            } else {
                videoDecodedWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                logVerbose("Decide VideoDecodedWidth %d by KEY_WIDTH", videoDecodedWidth);
            }
            if (mediaFormat.containsKey("crop-top") && mediaFormat.containsKey("crop-bottom")) {
                int top = mediaFormat.getInteger("crop-top");
                int bottom = mediaFormat.getInteger("crop-bottom");
                // Same inclusive rule as for the width. For example, crop-top 0 and crop-bottom
                // 1079 give 1080.
                videoDecodedHeight = (bottom - top) + 1;
                logVerbose("Decide VideoDecodedHeight %d by crop (%d, %d)", videoDecodedHeight, top, bottom);
                if (top != 0) logInfo("Unexpected cropTop %d", top);
            } else {
                videoDecodedHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                logVerbose("Decide VideoDecodedHeight %d by KEY_HEIGHT", videoDecodedHeight);
            }
            // A missing or non-positive stride falls back to KEY_WIDTH, the uncropped width, so a
            // row is assumed to be exactly one frame wide.
            if (mediaFormat.containsKey(MediaFormat.KEY_STRIDE)
                    && mediaFormat.getInteger(MediaFormat.KEY_STRIDE) > 0) {
                videoDecodedStride = mediaFormat.getInteger(MediaFormat.KEY_STRIDE);
                logVerbose("Decide VideoDecodedStride %d by KEY_STRIDE", videoDecodedStride);
            } else {
                videoDecodedStride = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
            }
            // A missing or non-positive slice height falls back to KEY_HEIGHT, the uncropped
            // height.
            if (mediaFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT)
                    && mediaFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT) > 0) {
                videoDecodedSliceHeight = mediaFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
                logVerbose("Decide VideoDecodedSliceHeight %d by KEY_SLICE_HEIGHT", videoDecodedSliceHeight);
            } else {
                videoDecodedSliceHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
            }
            videoFormatReady = true;
        }
    }

    @Override
    public void onProgress(int mediaTimeMs) {
    }

    /**
     * run() polls isFinished() and the decoder's status instead of acting on this callback.
     */
    @Override
    public void onFinished(ReverseDecoder decoder) {
    }

    /* length of the next chunk to decode, bounded by the memory that may be used */
    public final long calculateDecodeDuration() {
        // Heap still obtainable is the maximum minus the committed heap plus the free part of it.
        // For example, a max of 256 MiB, 100 MiB committed and 20 MiB free give 176 MiB.
        Runtime runtime = Runtime.getRuntime();
        long freeSize = runtime.freeMemory();
        long occupiedSize = runtime.totalMemory();
        long maxSize = runtime.maxMemory();
        long availableSize = maxSize - occupiedSize + freeSize;
        // Done only once per instance, and skipped after an out-of-memory retry, so lowered ratios
        // are kept across chunks.
        if (memoryRatioAudio < 0) {
            if (maxSize <= memoryThreshold) {
                memoryRatioVideo = memoryRatioLow;
                memoryRatioAudio = audioMemoryRatioLow;
            } else {
                memoryRatioVideo = memoryRatioHigh;
                memoryRatioAudio = audioMemoryRatioHigh;
            }
            logVerbose("Init safe memory ratio as %f(M) and %f(A)", memoryRatioVideo, memoryRatioAudio);
        }
        logVerbose("Memory: max %d, available %d", maxSize, availableSize);
        // The bound is the smaller of two values: a share of the maximum heap and a share of what
        // is still available now. A nearly full heap therefore shrinks chunks even when the
        // maximum is large.
        float memoryBound = maxSize * memoryRatioVideo;
        float bufferBound = availableSize * memoryRatioAudio;
        if (memoryBound > bufferBound) {
            memoryBound = bufferBound;
        }
        logVerbose("Memory bound %f", memoryBound);
        // Decoded video bytes per second are frame rate times pixels times bytes per pixel. For
        // example, 1920x1080 at 30 fps with 1.5 bytes per pixel gives 93,312,000 B/s.
        float videoMemSpeed = 0;
        if (videoEnabled) {
            if (useOpenGlDecoder) {
                videoMemSpeed = frameRate
                        * ((float) (videoDecodedWidth * videoDecodedHeight) * 4.0f);
            } else {
                videoMemSpeed = frameRate
                        * ((float) (videoDecodedWidth * videoDecodedHeight) * 1.5f);
            }
        }
        float audioMemSpeed = 0;
        if (audioEnabled) {
            // Rounds bits up to whole bytes, so 16 gives 2 and 8 gives 1. For example, 16-bit
            // stereo at 48000 Hz is 2 × 2 × 48000 = 192,000 B/s.
            int bytesPerSample = (bitsPerSample + 7) / 8;
            audioMemSpeed = bytesPerSample * channelCount * sampleRate;
        }
        float memorySpeed = videoMemSpeed + audioMemSpeed;
        // Seconds of media that fit in the bound. For example, a 100 MiB bound (104,857,600 B)
        // over 93,504,000 B/s is about 1.12 s, returned as roughly 1,121,000 µs. If neither track
        // is enabled the rate is 0, and the bound itself is used as the number of seconds.
        float duration = (memorySpeed > 1.0f) ? (memoryBound / memorySpeed) : memoryBound;
        long decodeDuration = (long) (duration * 1000000.0f);
        logVerbose("decideDecodingDuration: %d", decodeDuration);
        return decodeDuration;
    }

    public void setUseSoftwareDecoder(boolean use) {
        useSoftwareDecoder = use;
    }

    /**
     * Progress is each track's muxed time divided by its duration, capped at 1.0. When both tracks
     * exist, the slower one decides: video 0.5 and audio 0.6 give 0.5. The result is 0 until
     * durations are known and a positive sample time has been written.
     */
    public double getProgress() {
        double audioProgress = 0;
        if ((audioDurationUs > 0) && (audioTimeUs > 0)) {
            audioProgress = (((double) audioTimeUs) / audioDurationUs);
            if (audioProgress > 1.0) {
                audioProgress = 1.0;
            }
        }
        double videoProgress = 0;
        if ((videoDurationUs > 0) && (videoTimeUs > 0)) {
            videoProgress = (((double) videoTimeUs) / videoDurationUs);
            if (videoProgress > 1.0) {
                videoProgress = 1.0;
            }
        }
        if ((audioDurationUs > 0) && (videoDurationUs > 0)) {
            return (videoProgress < audioProgress) ? videoProgress : audioProgress;
        } else if (audioDurationUs > 0) {
            return audioProgress;
        } else {
            return videoProgress;
        }
    }

    /**
     * Carries a Status out of run(). The catch block copies it into the status field, and both
     * constructors log the message as they are built.
     */
    public class TranscodeException extends RuntimeException {
        private static final long serialVersionUID = -2708273921225046306L;
        public Status status;

        public TranscodeException(String message, Status aStatus) {
            super(message);
            logInfo("%s", message);

            status = aStatus;
        }

        public Status getStatus() {
            return status;
        }
        /**
         * Appends the cause's message in braces to this exception's message and logs the cause
         * with its stack trace.
         */
        public TranscodeException(String message, Status aStatus, Exception e) {
            super(message + " {" + e.getMessage() + "}");
            logInfo("%s", message);
            logError(e, "Extra information: %s", e.getMessage());

            status = aStatus;
        }
    }

    /**
     * Performs the whole transcode on this thread. The steps are validation, extractor and track
     * setup, then a loop that repeatedly fetches decoded chunks, feeds and drains both encoders,
     * and writes to the muxer until every part reaches end of stream. Errors become a Status in
     * the catch block, and the finally block releases everything and notifies the listener.
     */
    @Override
    public void run() {

        // This check returns before the try block. In that case finished is not set, onFinished is
        // not called, and statusMessage explains the reason.
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            status = Status.STATUS_ERROR_UNSUPPORTED_SDK_VERSION;
            statusMessage = "Unsupported SDK version " + sdkVersion;
            return;
        }

        // Clears progress, timing and both format-ready flags left by an earlier run of the same
        // object.
        resetState();

        status = Status.STATUS_TRANSCODING;
        long time_started = System.currentTimeMillis();

        // These flags record what has actually started, so the finally block calls stop() only on
        // codecs and a muxer that were started, then releases them.
        InputSurface inputSurface = null;
        BufferOutputFrame outputSurfaceBuffer = null;
        boolean videoEncoderStarted = false;
        boolean audioEncoderStarted = false;
        boolean muxerStarted = false;

        try {
            // At least one input source and an output path are required. Otherwise the run ends
            // with STATUS_ERROR_INVALID_INPUT.
            if ((null == inputPath && null == inputAssetFileDescriptor) || null == outputPath) {
                throw new TranscodeException("Input/Output files are not set!", Status.STATUS_ERROR_INVALID_INPUT);
            }

            SampleExtractor extractor;
            try {
                DataSource mediaSource = null;
                if (null != inputPath) {
                    logVerbose("Input: %s", inputPath);
                    mediaSource = new DataSource.MediaSourceBuilder(inputPath).build();
                } else if (null != inputAssetFileDescriptor) {
                    logVerbose("Input: AssetFileDescriptor");
                    mediaSource = new DataSource.MediaSourceBuilder(inputAssetFileDescriptor.getFileDescriptor())
                            .setOffset(inputAssetFileDescriptor.getStartOffset())
                            .setLength(inputAssetFileDescriptor.getLength())
                            .build();
                }

                logVerbose("Try to create native Extractor");
                // The native extractor is tried first. createExtra is the fallback only when it
                // returns null.
                extractor = SampleExtractor.createNative(mediaSource);
                if (null == extractor) {
                    logVerbose("Try to create extra Extractor");
                    extractor = SampleExtractor.createExtra(mediaSource);
                }
            } catch (Exception e) {
                // Any failure while building the source or extractor is reported as
                // STATUS_ERROR_SETTING_EXTRACTOR_SOURCE, with the input named in the message.
                if (null != inputPath)
                    throw new TranscodeException("Extractor, failed to set data source! (input file: " + inputPath + ")", Status.STATUS_ERROR_SETTING_EXTRACTOR_SOURCE, e);
                else if (null != inputAssetFileDescriptor)
                    throw new TranscodeException("Extractor, failed to set data source! (input mAssetFileDescriptor: " + inputAssetFileDescriptor + ")", Status.STATUS_ERROR_SETTING_EXTRACTOR_SOURCE, e);
                extractor = null;
            }
            if (null == extractor)
                throw new TranscodeException("Cannot create extractor!", Status.STATUS_ERROR_CREATING_EXTRACTOR);

            try {
                // Output is always an MPEG-4 container at outputPath. Failure to open it maps to
                // STATUS_ERROR_CREATING_MUXER.
                muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (Exception e) {
                throw new TranscodeException("Cannot create muxer! (output file: " + outputPath + ")", Status.STATUS_ERROR_CREATING_MUXER, e);
            }
			// The output file's parent directory, checked for usable space each time progress
			// advances.
			this.outputDir = new File(outputPath).getParentFile();

            logVerbose("Start Transcoding, Video %s, Audio %s", (videoEnabled ? "Enabled" : "Disabled"), (audioEnabled ? "Enabled" : "Disabled"));
            logVerbose("Extractor, track count %d", extractor.getTrackCount());

            int rotation = 0;
            int videoTrackIndex = -1;
            int audioTrackIndex = -1;
            /* decoding proceeds backwards from these positions */
            long audioCurrent = -1;
            // These cursors start at the end of each trimmed range and move backwards to the first
            // timestamp of each decoded chunk. A track that is not present keeps -1.
            long videoCurrent = -1;
            // Tracks are classified by MIME prefix. Any track that is neither video nor audio, or
            // whose kind is disabled, is only logged.
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat format = extractor.getTrackFormat(index);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (videoEnabled && mime.startsWith("video/")) {
                    logVerbose("Extractor, Video track %d, format: %s", index, format.toString());
                    prepareVideoTrack(mime, false);
                    videoDecodedWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    videoDecodedHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                    long duration = format.getLong(MediaFormat.KEY_DURATION);
                    // For example, with a 10,000,000 µs track and a range of 2,000,000 to
                    // 15,000,000, the end is clamped to 10,000,000 and videoDurationUs becomes
                    // 8,000,000.
                    if (-1 == videoEndUs || videoEndUs > duration) videoEndUs = duration;
                    if (videoStartUs < 0) videoStartUs = 0;
                    if (videoStartUs > videoEndUs) videoStartUs = videoEndUs;
                    videoDurationUs = videoEndUs - videoStartUs;

                    boolean rotationMissing;
                    // The rotation angle is kept in rotation and the key is zeroed on this format.
                    // The angle reaches the output later through muxer.setOrientationHint.
                    if (format.containsKey("rotation-degrees")) {
                        rotation = format.getInteger("rotation-degrees");
                        format.setInteger("rotation-degrees", 0);
                        logVerbose("Video orientation (by %s): %d", "rotation-degrees", rotation);
                        rotationMissing = false;
                    } else if (!format.containsKey("rotation")) {
                        rotationMissing = true;
                    } else {
                        rotation = format.getInteger("rotation");
                        logVerbose("Video orientation (by %s): %d", "rotation", rotation);
                        rotationMissing = false;
                    }

                    /* MediaFormat.KEY_FRAME_RATE can be stored as a float or as an int */
                    boolean frameRateMissing = true;
                    // getFloat is tried first, and getInteger only if it throws. If both fail, the
                    // metadata retriever is consulted below.
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        try {
                            frameRate = format.getFloat(MediaFormat.KEY_FRAME_RATE);
                            logVerbose("Video framerate (by %s, int): %f", "frame-rate", frameRate);
                            frameRateMissing = false;
                        } catch (Exception e) {
                            try {
                                frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                                logVerbose("Video framerate (by %s, float): %f", "frame-rate", frameRate);
                                frameRateMissing = false;
                            } catch (Exception e2) {
                                frameRateMissing = true;
                            }
                        }
                    }

                    // The retriever is opened only when rotation or frame rate is still unknown,
                    // and the finally block releases it. A value that cannot be parsed throws and
                    // ends the run as a runtime error.
                    if (rotationMissing || frameRateMissing) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            if (null != inputPath) {
                                retriever.setDataSource(inputPath);
                            } else if (null != inputAssetFileDescriptor) {
                                retriever.setDataSource(inputAssetFileDescriptor.getFileDescriptor(),
                                        inputAssetFileDescriptor.getStartOffset(),
                                        inputAssetFileDescriptor.getLength());
                            }
                            if (rotationMissing) {
                                String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                                if (null != value) {
                                    rotation = Integer.parseInt(value);
                                    logVerbose("Video orientation (by MediaMetadataRetriever) %d", rotation);
                                }
                            }
                            if (frameRateMissing) {
                                String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
                                if (null != value) {
                                    frameRate = Float.parseFloat(value);
                                    logVerbose("Video framerate (by MediaMetadataRetriever) %f", frameRate);
                                }
                            }
                        } finally {
                            retriever.release();
                        }
                    }

                    // The output video is always H.264/AVC, whatever the source codec.
                    videoEncoder = MediaCodec.createEncoderByType("video/avc");
                    if (null == videoEncoder) {
                        throw new TranscodeException("Cannot create videoEncoder!", Status.STATUS_ERROR_CREATING_VIDEO_ENCODER);
                    }
                    logVerbose("Using videoEncoder: %s", videoEncoder.getName());
                    // For example, a target of 1280x-1 falls back to the decoded size for both
                    // dimensions. A width of -1 also ignores targetHeight.
                    int width = targetWidth;
                    int height;
                    if (-1 != width) {
                        height = targetHeight;
                        if (-1 == height) {
                            width = videoDecodedWidth;
                            height = videoDecodedHeight;
                        }
                    } else {
                        width = videoDecodedWidth;
                        height = videoDecodedHeight;
                    }
                    MediaFormat outputVideoFormat = MediaFormat.createVideoFormat("video/avc", width, height);
                    // The bitrate uses the output height and the source frame rate truncated to an
                    // int. A 1280x720 clip at 29.97 fps passes 29 and gets 5,000,000. The
                    // encoder's KEY_FRAME_RATE is fixed at 30 regardless.
                    outputVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, getVideoBitrate(width, height, (int) frameRate));
                    outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                    /* COLOR_FormatSurface */
                    outputVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                    // Requests one key frame per second of output.
                    outputVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                    try {
                        logVerbose("config VideoEncoder with format: %s", outputVideoFormat.toString());
                        videoEncoder.configure(outputVideoFormat, null/*surface*/, null/*crypto*/, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    } catch (Exception e) {
                        throw new TranscodeException("VideoEncoder, failed to configure!", Status.STATUS_ERROR_CONFIGURING_VIDEO_ENCODER, e);
                    }
                    // MediaCodec requires createInputSurface() after configure() and before
                    // start(). The surface is made current here, on the thread that later draws
                    // every frame.
                    inputSurface = new InputSurface(videoEncoder.createInputSurface());
                    inputSurface.makeCurrent();
                    videoTrackIndex = index;
                    // Decoding of video starts from the clamped end of the trim range and moves
                    // backwards.
                    videoCurrent = videoEndUs;
                } else if (audioEnabled && mime.startsWith("audio/")) {
                    logVerbose("Extractor, Audio track %d, format %s", index, format);
                    long duration = format.getLong(MediaFormat.KEY_DURATION);
                    if (-1 == audioEndUs || audioEndUs > duration) audioEndUs = duration;
                    if (audioStartUs < 0) audioStartUs = 0;
                    if (audioStartUs > audioEndUs) audioStartUs = audioEndUs;
                    audioDurationUs = audioEndUs - audioStartUs;
                    audioTrackIndex = index;
                    audioCurrent = audioEndUs;
                } else {
                    logWarning("Extractor, Unknown track %d: %s", index, mime);
                }
            }

            // A clip with neither a usable video nor a usable audio track ends with
            // STATUS_ERROR_INVALID_INPUT.
            if ((-1 == videoTrackIndex) && (-1 == audioTrackIndex)) {
                throw new TranscodeException("Not a valid video clip", Status.STATUS_ERROR_INVALID_INPUT);
            }
            if (videoEnabled && (-1 == videoTrackIndex)) {
                logVerbose("No valid video track, disable video");
                videoEnabled = false;
            }
            if (audioEnabled && (-1 == audioTrackIndex)) {
                logVerbose("No valid audio track, disable audio");
                audioEnabled = false;
            }

            // videoEncoderEos starts true so the video feed and drain branch is skipped entirely
            // when there is no video encoder.
            ByteBuffer[] videoOutBuffers = null;
            MediaCodec.BufferInfo videoInfo = null;
            FrameQueue videoQueue = null;
            boolean videoEncoderEos = true;
            if (null != videoEncoder) {
                // Uses the buffer-array API, so videoOutBuffers must be refreshed on
                // INFO_OUTPUT_BUFFERS_CHANGED. The queue capacity matches the number of encoder
                // output buffers.
                videoEncoder.start();
                videoEncoderStarted = true;
                ByteBuffer[] inputBuffers = videoEncoder.getInputBuffers();
                logBufferInfo("videoEncoder InputBuffer size %d, capacity %d", inputBuffers.length,
                        (inputBuffers.length > 0 && inputBuffers[0] != null) ? inputBuffers[0].capacity() : 0);
                videoOutBuffers = videoEncoder.getOutputBuffers();
                logBufferInfo("videoEncoder OutputBuffer size %d, capacity %d", videoOutBuffers.length,
                        (videoOutBuffers.length > 0 && videoOutBuffers[0] != null) ? videoOutBuffers[0].capacity() : 0);
                videoInfo = new MediaCodec.BufferInfo();
                videoQueue = new FrameQueue<>("VideoEncodedFrame");
                videoQueue.setCapacity(videoOutBuffers.length);
                videoEncoderEos = false;
            }

            logVerbose("start reverseTranscoding , range V (%d~%d), A (%d~%d)",
                    videoStartUs, videoEndUs, audioStartUs, audioEndUs);

            // Last timestamp accepted from each encoder. Later samples whose time is not greater
            // are released unwritten, and the audio end-of-stream marker is timed from this value.
            long lastVideoPtsUs = -1;
            long lastAudioPtsUs = -1;
            // First and last decoded timestamps of the chunk currently being consumed, used to
            // mirror each frame's time within its chunk.
            long audioQueueStartUs = -1;
            long audioQueueEndUs = -1;
            long videoQueueStartUs = -1;
            long videoQueueEndUs = -1;
            /* running offsets that lay the reversed chunks one after another */
            long audioOffsetUs = 0;
            // For example, after a chunk spanning 7,000,000 to 9,966,667 is consumed, the offset
            // grows by 2,966,667, so the next, earlier chunk is placed after it.
            long videoOffsetUs = 0;
            int videoMuxerTrack = -1;
            int audioMuxerTrack = -1;
            // pendingDecoder is the chunk being decoded, and readyDecoder owns the frames being
            // fed to the encoders. A new chunk starts only when both are null, so at most one
            // chunk is held at a time.
            ReverseDecoder pendingDecoder = null;
            ReverseDecoder readyDecoder = null;
            DecodedBuffer videoFrames = null;
            DecodedBuffer audioFrames = null;
            ByteBuffer[] audioInBuffers = null;
            ByteBuffer[] audioOutBuffers = null;
            MediaCodec.BufferInfo audioInfo = null;
            FrameQueue audioQueue = null;
            // sourceEos means no earlier media remains to decode. The per-track EOS flags and the
            // muxer flag then let the loop drain everything already decoded before it breaks.
            boolean sourceEos = false;
            boolean audioEncoderEos = true;
            boolean muxerEos = false;
            boolean videoFramesPending = false;
            boolean videoEosSignaled = false;
            boolean audioFramesPending = false;
            boolean audioEosQueued = false;

            // If the thread is interrupted, the loop exits without setting SUCCESS, and the
            // finally block still releases resources with status left at STATUS_TRANSCODING.
            while (!isInterrupted()) {

                /* start a decoder for the next chunk, or take over the frames of a finished one */
                if (!sourceEos) {
                    if (null == pendingDecoder && null == readyDecoder) {
                        // For example, with videoCurrent 10,000,000 and a chunk length of
                        // 3,000,000, the range is 7,000,000 to 10,000,000, and the start is
                        // clamped to videoStartUs. An absent track has current -1, so its start
                        // clamps to 0, which is not less than -1, and the track counts as done.
                        // When both tracks are done, sourceEos is set.
                        long decodeDuration = calculateDecodeDuration();
                        long videoFrom = videoCurrent - decodeDuration;
                        if (videoFrom < videoStartUs) videoFrom = videoStartUs;
                        long audioFrom = audioCurrent - decodeDuration;
                        if (audioFrom < audioStartUs) audioFrom = audioStartUs;
                        if (videoFrom >= videoCurrent && audioFrom >= audioCurrent) {
                            sourceEos = true;
                        } else {
                            logVerbose("Start newDecoder, video range %d~%d, audio %d~%d", videoFrom, videoCurrent, audioFrom, audioCurrent);
                            pendingDecoder = new ReverseDecoder(useOpenGlDecoder);
                            pendingDecoder.setListener(this);
                            pendingDecoder.setDecodeTracks(audioEnabled, videoEnabled);
                            pendingDecoder.setUseFfmpegDecoder(useSoftwareDecoder);
                            pendingDecoder.setAllowExtraDecoder(reverseEnabled);
                            pendingDecoder.setHandlerEnabled(callbackOnMainThread, handler);
                            if (null != inputPath) {
                                pendingDecoder.setInputPath(inputPath);
                            } else if (null != inputAssetFileDescriptor) {
                                pendingDecoder.setInputDescriptor(inputAssetFileDescriptor);
                            }
                            pendingDecoder.setTracks(videoTrackIndex, audioTrackIndex);
                            pendingDecoder.setVideoRange(videoFrom, videoCurrent);
                            pendingDecoder.setAudioRange(audioFrom, audioCurrent);
                            // The decoder is handed the backward range and started. Later passes
                            // poll isFinished() and getStatus() on it.
                            pendingDecoder.run();
                        }
                    } else if (null != pendingDecoder && null == readyDecoder && pendingDecoder.isFinished()) {
                        // On out-of-memory, both ratios drop by memoryRatioStep and the heap is
                        // collected. The decoder is discarded while videoCurrent and audioCurrent
                        // stay unchanged, so the next pass retries the same end point with a
                        // shorter chunk.
                        if (ReverseDecoder.Status.STATUS_ERROR_OUT_OF_MEMORY == pendingDecoder.getStatus()) {
                            memoryRatioVideo = memoryRatioVideo - memoryRatioStep;
                            memoryRatioAudio -= memoryRatioStep;
                            if (memoryRatioAudio < minAudioMemoryRatio) {
                                logVerbose("ReverseDecoder error: Out of memory, retried and unable to continue");
                                throw new TranscodeException("ReverseDecoder error: Out of memory", Status.STATUS_ERROR_OUT_OF_MEMORY);
                            }
                            logVerbose("ReverseDecoder error: Out of memory, adjust ratio as %f(M) and %f(A)",
                                    memoryRatioVideo, memoryRatioAudio);
                            System.gc();
                            System.runFinalization();
                            System.gc();
                            pendingDecoder = null;
                        } else {
                            // Any status other than success or out-of-memory ends the run. A
                            // license failure keeps its own status, and everything else becomes
                            // STATUS_ERROR_REVERSE_DECODER_ERROR.
                            if (ReverseDecoder.Status.STATUS_SUCCESS != pendingDecoder.getStatus()) {
                                String message = "ReverseDecoder error: " + pendingDecoder.getStatusMessage();
                                logVerbose(message);
                                Status errorStatus;
                                switch (pendingDecoder.getStatus()) {
                                    case STATUS_ERROR_INSUFFICIENT_LICENSE:
                                        errorStatus = Status.STATUS_ERROR_INSUFFICIENT_LICENSE;
                                        break;
                                    default:
                                        errorStatus = Status.STATUS_ERROR_REVERSE_DECODER_ERROR;
                                        break;
                                }
                                throw new TranscodeException(message, errorStatus);
                            }
                            logVerbose("Set new readyDecoder");
                            DecodedBuffer decodedVideo = pendingDecoder.getVideoBuffer();
                            DecodedBuffer decodedAudio = pendingDecoder.getAudioBuffer();
                            // A finished decoder that produced nothing on either track is treated
                            // as the end of the source, and nothing is marked pending.
                            if (decodedVideo.size() <= 0 && decodedAudio.size() <= 0) {
                                logInfo("Uncertain source EOS case");
                                videoFrames = null;
                                audioFrames = null;
                                sourceEos = true;
                                videoFramesPending = false;
                                audioFramesPending = false;
                                readyDecoder = null;
                            } else {
                                long videoFirstUs = decodedVideo.getFirstTimeUs();
                                long videoLastUs = decodedVideo.getLastTimeUs();
                                logVerbose("Video queue, size %d, range %d~%d", decodedVideo.size(), videoFirstUs, videoLastUs);
                                long audioFirstUs = decodedAudio.getFirstTimeUs();
                                long audioLastUs = decodedAudio.getLastTimeUs();
                                logVerbose("Audio queue, size %d, range %d~%d", decodedAudio.size(), audioFirstUs, audioLastUs);
                                // If this chunk began at or before both trim starts, it is the
                                // last chunk. Its frames are still consumed, and the end of stream
                                // is signalled after its final frame.
                                if (pendingDecoder.getAudioStart() <= audioStartUs && pendingDecoder.getVideoStart() <= videoStartUs) {
                                    logVerbose("Source EOS case");
                                    sourceEos = true;
                                }
                                // The cursor moves to the chunk's first decoded timestamp, so the
                                // next chunk ends where this one begins.
                                if (decodedVideo.size() > 0) {
                                    videoCurrent = videoFirstUs;
                                    videoFrames = decodedVideo;
                                    videoFramesPending = true;
                                } else {
                                    videoFrames = null;
                                    videoFramesPending = false;
                                }
                                if (decodedAudio.size() > 0) {
                                    audioCurrent = audioFirstUs;
                                    audioFrames = decodedAudio;
                                    audioFramesPending = true;
                                } else {
                                    audioFrames = null;
                                    audioFramesPending = false;
                                }
                                // These bounds are recorded for both tracks even when one of them
                                // produced no frames. Only the track that has frames uses them.
                                videoQueueStartUs = videoFirstUs;
                                videoQueueEndUs = videoLastUs;
                                audioQueueStartUs = audioFirstUs;
                                audioQueueEndUs = audioLastUs;
                                readyDecoder = pendingDecoder;
                            }
                            pendingDecoder = null;
                        }
                    }
                }

                // Created once, after the video format is known. When the decoder renders to a
                // surface, color format 0 is passed in place of the decoder's value.
                if (videoFormatReady && null == outputSurfaceBuffer) {
                    try {
                        if (!pendingDecoder.isDecodingOnSurface()) {
                            logVerbose("create outputSurfaceBuffer by colorFormat %d, size %dx%d, stride %d, sliceHeight %d",
                                    colorFormat, videoDecodedWidth, videoDecodedHeight, videoDecodedStride, videoDecodedSliceHeight);
                            outputSurfaceBuffer = new BufferOutputFrame(colorFormat, videoDecodedWidth, videoDecodedHeight,
                                    videoDecodedStride, videoDecodedSliceHeight);
                        } else {
                            logVerbose("create outputSurfaceBuffer by surface, size %dx%d, stride %d, sliceHeight %d",
                                    colorFormat, videoDecodedWidth, videoDecodedHeight, videoDecodedStride, videoDecodedSliceHeight);
                            outputSurfaceBuffer = new BufferOutputFrame(0, videoDecodedWidth, videoDecodedHeight,
                                    videoDecodedStride, videoDecodedSliceHeight);
                        }
                    } catch (Exception e) {
                        logError(e, "Failed to create outputSurfaceBuffer: %s", e.getMessage());
                        // An UnsupportedOperationException becomes its own status. Any other
                        // exception is rethrown unchanged to the outer catch.
                        if (e instanceof UnsupportedOperationException) {
                            throw new TranscodeException("Unsupported operation from VideoDecoder output buffer!",
                                    Status.STATUS_ERROR_UNSUPPORTED_OPERATION_VIDEO_DECODER_OUTPUT_BUFFER, e);
                        }
                        throw e;
                    }
                }

                // The AAC-LC encoder is created once, using the decoder's sample rate and channel
                // count and the bitrate from getAudioBitrate. Clearing audioEncoderEos at the end
                // switches on the audio branch below.
                if (audioFormatReady && null == audioEncoder) {
                    try {
                        audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                    } catch (Exception e) {
                        throw new TranscodeException("AudioEncoder, failed to create!", Status.STATUS_ERROR_CREATING_AUDIO_ENCODER, e);
                    }
                    if (null == audioEncoder) {
                        throw new TranscodeException("Can't create audioEncoder!", Status.STATUS_ERROR_CREATING_AUDIO_ENCODER);
                    }
                    logVerbose("Using audioEncoder: %s", audioEncoder.getName());
                    MediaFormat outputAudioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                            sampleRate, channelCount);
                    int bitrate = getAudioBitrate(sampleRate, channelCount);
                    outputAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                    outputAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                    if (0 != maxInputSize) {
                        outputAudioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
                    }
                    try {
                        logVerbose("config AudioEncoder with format %s", outputAudioFormat.toString());
                        audioEncoder.configure(outputAudioFormat, null/*surface*/, null/*crypto*/, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    } catch (Exception e) {
                        throw new TranscodeException("AudioEncoder, failed to configure!", Status.STATUS_ERROR_CONFIGURING_AUDIO_ENCODER, e);
                    }
                    audioEncoder.start();
                    audioEncoderStarted = true;
                    ByteBuffer[] inputBuffers = audioEncoder.getInputBuffers();
                    logDetail("audioEncoder InputBuffer size %d, capacity %d", inputBuffers.length,
                            (inputBuffers.length > 0 && inputBuffers[0] != null) ? inputBuffers[0].capacity() : 0);
                    ByteBuffer[] outputBuffers = audioEncoder.getOutputBuffers();
                    logDetail("audioEncoder OutputBuffer size %d, capacity %d", outputBuffers.length,
                            (outputBuffers.length > 0 && outputBuffers[0] != null) ? outputBuffers[0].capacity() : 0);
                    audioInfo = new MediaCodec.BufferInfo();
                    audioQueue = new FrameQueue<>("AudioEncodedFrame");
                    audioQueue.setCapacity(outputBuffers.length);
                    audioInBuffers = inputBuffers;
                    audioOutBuffers = outputBuffers;
                    audioEncoderEos = false;
                }

                // Each pass feeds at most one decoded video frame and dequeues at most one encoder
                // output.
                if (!videoEncoderEos) {
                    if (null != videoFrames) {
                        if (videoFrames.hasNext()) {
                            try {
                                if (!readyDecoder.isDecodingOnSurface()) {
                                    BufferFrame frame = videoFrames.next();
                                    // The output time mirrors the frame within its chunk and adds
                                    // the running offset. For example, with videoQueueEndUs
                                    // 10,000,000, a frame at 9,966,667 lasting 33,333 maps to
                                    // offset + 0, and a frame at 7,000,000 lasting 33,333 maps to
                                    // offset + 2,966,667.
                                    long presentationUs = videoOffsetUs + videoQueueEndUs - (frame.presentationTimeUs + frame.durationUs);
                                    ByteBuffer buffer = frame.getBuffer();
                                    logBufferInfo("Video buffer (to Encoder) %d (original %d), size %d",
                                            presentationUs, frame.presentationTimeUs, buffer.remaining());
                                    if (buffer.remaining() > 0) {
                                        outputSurfaceBuffer.drawBuffer(buffer);
                                        // The surface is given the time converted from
                                        // microseconds to nanoseconds. Empty buffers are skipped
                                        // without drawing anything.
                                        inputSurface.setPresentationTime(1000L * presentationUs);
                                        inputSurface.swapBuffers();
                                    }
                                } else {
                                    BitmapFrame frame = (BitmapFrame) videoFrames.next();
                                    long presentationUs = videoOffsetUs + videoQueueEndUs - (frame.presentationTimeUs + frame.durationUs);
                                    Bitmap bitmap = frame.getBitmap();
                                    if (null != bitmap) {
                                        logBufferInfo("Video bitmap (to Encoder) %d (original %d), size %dx%d",
                                                presentationUs, frame.presentationTimeUs, bitmap.getWidth(), bitmap.getHeight());
                                        outputSurfaceBuffer.drawBitmap(bitmap);
                                        inputSurface.setPresentationTime(presentationUs * 1000L);
                                        inputSurface.swapBuffers();
                                        // The bitmap is recycled right after it is drawn, so its
                                        // memory does not wait for the whole chunk to finish.
                                        bitmap.recycle();
                                    }
                                }
                            } catch (Exception e) {
                                logError(e, "Failed to drawImage: %s", e.getMessage());
                                throw e;
                            }
                        }
                        // Once the chunk's last frame has been drawn, the offset advances by the
                        // chunk span. End of input is signalled to the encoder only if this was
                        // the final chunk.
                        if (!videoFrames.hasNext()) {
                            videoOffsetUs += videoQueueEndUs - videoQueueStartUs;
                            if (sourceEos) {
                                logBufferInfo("videoEncoder, set EOS to input queue");
                                videoEncoder.signalEndOfInputStream();
                                videoEosSignaled = true;
                            }
                            videoFrames = null;
                            videoFramesPending = false;
                        }
                    } else if (sourceEos && !videoEosSignaled) {
                        logBufferInfo("videoEncoder, set EOS to input queue, source EOS case");
                        videoEncoder.signalEndOfInputStream();
                        videoEosSignaled = true;
                    }

                    // The timeout is 500 µs, so an idle encoder delays the loop only briefly
                    // before audio and muxing get their turn.
                    int videoOutIndex = videoEncoder.dequeueOutputBuffer(videoInfo, 500L);
                    if (MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED == videoOutIndex) {
                        videoOutBuffers = videoEncoder.getOutputBuffers();
                        logBufferInfo("videoEncoder OutputBuffer size changed %d, capacity %d", videoOutBuffers.length,
                                (videoOutBuffers.length > 0 && videoOutBuffers[0] != null) ? videoOutBuffers[0].capacity() : 0);
                        videoQueue.setCapacity(videoOutBuffers.length);
                    } else if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == videoOutIndex) {
                        logVerbose("VideoEncoder, New output format %s", videoEncoder.getOutputFormat().toString());
                        if (-1 != videoMuxerTrack) {
                            throw new TranscodeException("VideoEncoder, format changed twice", Status.STATUS_ERROR_FORMAT_CHANGED_VIDEO_ENCODER);
                        }
                        MediaFormat videoFormat = videoEncoder.getOutputFormat();
                        try {
                            videoMuxerTrack = muxer.addTrack(videoFormat);
                            muxer.setOrientationHint(rotation);
                        } catch (Exception e) {
                            throw new TranscodeException("Muxer, failed to add video track!", Status.STATUS_ERROR_CONFIGURING_MUXER, e);
                        }
                        logVerbose("Muxer, Video track %d, format %s", videoMuxerTrack, videoFormat.toString());
                    } else if (MediaCodec.INFO_TRY_AGAIN_LATER == videoOutIndex) {
                        logWarning("videoEncoder, dequeueOutputBuffer timed out!");
                    } else if (videoQueue.hasSpace()) {
                        long presentationTimeUs = videoInfo.presentationTimeUs;
                        hasFlag(videoInfo.flags, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                        boolean endOfStream = hasFlag(videoInfo.flags, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        // A sample whose time is not after the last accepted one is released
                        // unwritten. For example, a sample at 66,666 following one at 66,666 is
                        // dropped. A time of exactly 0 is always kept.
                        if (presentationTimeUs - lastVideoPtsUs <= 0 && 0 != presentationTimeUs) {
                            videoEncoder.releaseOutputBuffer(videoOutIndex, false);
                        } else {
                            videoQueue.add(new EncodedSample(videoOutIndex, videoInfo));
                            lastVideoPtsUs = presentationTimeUs;
                        }
                        // After end of stream the video branch stops. Muxing continues until the
                        // queue is empty.
                        if (endOfStream) {
                            logVerbose("VideoEncoder, EOS");
                            videoQueue.markEndOfStream();
                            videoEncoderEos = true;
                        }
                    }
                }

                // Each pass moves at most one decoded audio frame into an encoder input buffer,
                // and only when an input buffer becomes free within 500 µs.
                if (!audioEncoderEos) {
                    if (null != audioFrames && audioFrames.hasNext()) {
                        int audioInIndex = audioEncoder.dequeueInputBuffer(500L);
                        if (audioInIndex >= 0) {
                            BufferFrame frame = audioFrames.next();
                            int frameFlags = frame.flags;
                            ByteBuffer buffer = frame.getBuffer();
                            // Same mirroring as for video. A frame at the end of the chunk maps
                            // near audioOffsetUs, and the start of the chunk maps near
                            // audioOffsetUs plus the chunk span.
                            long presentationUs = audioOffsetUs + audioQueueEndUs - (frame.presentationTimeUs + frame.durationUs);
                            logDetail("Audio data (to Encoder) %d (original %d), size %d (%d)",
                                    presentationUs, frame.presentationTimeUs, buffer.remaining(), buffer.capacity());
                            // Any end-of-stream flag carried by a decoded frame is removed. End of
                            // stream is set only on the last frame of the final chunk.
                            int queueFlags = frameFlags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                            if (!audioFrames.hasNext()) {
                                audioOffsetUs += audioQueueEndUs - audioQueueStartUs;
                                if (sourceEos) {
                                    logDetail("audioEncoder, set EOS to input queue");
                                    queueFlags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                                    audioEosQueued = true;
                                }
                                audioFrames = null;
                                audioFramesPending = false;
                            } else {
                                audioFramesPending = true;
                            }
                            if (buffer.remaining() > 0) {
                                // Reverses the order of the samples inside the frame so that the
                                // audio itself plays backwards, not just the frame order. A null
                                // result, for sample sizes other than 8 or 16 bits, means the
                                // frame is not queued.
                                ByteBuffer reversed = reverseAudioBuffer(buffer, bitsPerSample, channelCount);
                                if (null != reversed) {
                                    ((Buffer) audioInBuffers[audioInIndex]).clear();
                                    // Queued length is the reversed buffer's capacity, which
                                    // equals the bytes remaining in the decoded frame.
                                    audioInBuffers[audioInIndex].put(reversed);
                                    audioEncoder.queueInputBuffer(audioInIndex, 0, reversed.capacity(), presentationUs, queueFlags);
                                }
                            } else if (hasFlag(queueFlags, MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
                                // An empty final frame still delivers end of stream, as a
                                // zero-length buffer.
                                audioEncoder.queueInputBuffer(audioInIndex, 0, 0, presentationUs, queueFlags);
                            }
                        } else {
                            // No input buffer was free. The frame was not taken, so it is retried
                            // on the next pass.
                            logWarning("AudioEncoder, dequeueInputBuffer invalid index " + audioInIndex);
                            audioFramesPending = true;
                        }
                    } else if (sourceEos && null == audioFrames && !audioEosQueued) {
                        int audioInIndex = audioEncoder.dequeueInputBuffer(500L);
                        if (audioInIndex >= 0) {
                            logDetail("audioEncoder, set EOS to input queue, source EOS case");
                            // End of stream with nothing left to feed is queued as an empty buffer
                            // timed one microsecond after the last accepted output sample, which
                            // keeps timestamps increasing.
                            audioEncoder.queueInputBuffer(audioInIndex, 0, 0, lastAudioPtsUs + 1L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            audioEosQueued = true;
                        }
                    }

                    // Draining follows the same rules as for video: refresh the buffer array, add
                    // the muxer track once, and drop samples whose time does not increase.
                    int audioOutIndex = audioEncoder.dequeueOutputBuffer(audioInfo, 500L);
                    if (MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED == audioOutIndex) {
                        audioOutBuffers = audioEncoder.getOutputBuffers();
                        logDetail("audioEncoder OutputBuffer size changed %d, capacity %d", audioOutBuffers.length,
                                (audioOutBuffers.length > 0 && audioOutBuffers[0] != null) ? audioOutBuffers[0].capacity() : 0);
                        audioQueue.setCapacity(audioOutBuffers.length);
                    } else if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == audioOutIndex) {
                        logVerbose("AudioEncoder, New output format %s", audioEncoder.getOutputFormat().toString());
                        if (-1 != audioMuxerTrack) {
                            throw new TranscodeException("AudioEncoder, format changed twice", Status.STATUS_ERROR_FORMAT_CHANGED_AUDIO_ENCODER);
                        }
                        MediaFormat audioFormat = audioEncoder.getOutputFormat();
                        try {
                            audioMuxerTrack = muxer.addTrack(audioFormat);
                        } catch (Exception e) {
                            throw new TranscodeException("Muxer, failed to add audio track!", Status.STATUS_ERROR_CONFIGURING_MUXER, e);
                        }
                        logVerbose("Muxer, Audio track %d, format %s", audioMuxerTrack, audioFormat.toString());
                    } else if (MediaCodec.INFO_TRY_AGAIN_LATER == audioOutIndex) {
                        logWarning("AudioEncoder, dequeueOutputBuffer timed out!");
                    } else if (audioQueue.hasSpace()) {
                        long presentationTimeUs = audioInfo.presentationTimeUs;
                        hasFlag(audioInfo.flags, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                        boolean endOfStream = hasFlag(audioInfo.flags, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        if (presentationTimeUs - lastAudioPtsUs <= 0 && 0 != presentationTimeUs) {
                            audioEncoder.releaseOutputBuffer(audioOutIndex, false);
                        } else {
                            audioQueue.add(new EncodedSample(audioOutIndex, audioInfo));
                            lastAudioPtsUs = presentationTimeUs;
                        }
                        if (endOfStream) {
                            logVerbose("AudioEncoder, EOS");
                            audioQueue.markEndOfStream();
                            audioEncoderEos = true;
                        }
                    }
                }

                // Once neither track has frames pending, the chunk's decoder is dropped, which
                // allows the next chunk to be started.
                if (null != readyDecoder && !audioFramesPending && !videoFramesPending) {
                    logVerbose("Reset readyDecoder [%d]", readyDecoder.hashCode());
                    readyDecoder = null;
                }

                // Samples are written only after muxer.start(). Until then, encoded samples stay
                // in the queues, up to their capacity.
                if (!muxerEos) {
                    /* the muxer starts once every source track has its muxer track */
                    if (!muxerStarted
                            && (-1 == audioTrackIndex || -1 != audioMuxerTrack)
                            && (-1 == videoTrackIndex || -1 != videoMuxerTrack)) {
                        logMuxerInfo("Muxer, start");
                        muxer.start();
                        muxerStarted = true;
                    }
                    if (muxerStarted) {
                        boolean written = false;
                        // Each pass writes at most one audio sample and one video sample.
                        // Codec-config buffers are given size 0 so they are not written as media
                        // samples; the muxer takes that data from the track format passed to
                        // addTrack.
                        if (null != audioQueue && audioQueue.hasSamples()) {
                            EncodedSample sample = (EncodedSample) audioQueue.poll();
                            if (null != sample) {
                                ByteBuffer buffer = audioOutBuffers[sample.index];
                                if (null == buffer) {
                                    logWarning("Muxer, audioEncoderOutputBuffer[" + sample.index + "] was null");
                                } else {
                                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                                    info.set(sample.offset, sample.size, sample.presentationTimeUs, sample.flags);
                                    if (hasFlag(info.flags, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)) {
                                        logWarning("Muxer, ignoring BUFFER_FLAG_CODEC_CONFIG from AudioEncodedFrame "
                                                + sample.presentationTimeUs);
                                        info.size = 0;
                                    }
                                    if (0 != info.size) {
                                        ((Buffer) buffer).position(info.offset);
                                        ((Buffer) buffer).limit(info.offset + info.size);
                                        // The buffer's position and limit are set to the sample's
                                        // bytes before writing. The output buffer is released back
                                        // to the encoder whether or not anything was written.
                                        muxer.writeSampleData(audioMuxerTrack, buffer, info);
                                        logMuxerInfo("Muxer, write %d bytes of audio data, for time %d",
                                                info.size, info.presentationTimeUs);
                                        audioTimeUs = info.presentationTimeUs;
                                        written = true;
                                    }
                                }
                                audioEncoder.releaseOutputBuffer(sample.index, false);
                            }
                        }
                        if (null != videoQueue && videoQueue.hasSamples()) {
                            EncodedSample sample = (EncodedSample) videoQueue.poll();
                            if (null != sample) {
                                int bufferIndex = sample.index;
                                ByteBuffer buffer = videoOutBuffers[bufferIndex];
                                if (null == buffer) {
                                    logWarning("Muxer, videoEncoderOutputBuffer[%d] was null", bufferIndex);
                                } else {
                                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                                    info.set(sample.offset, sample.size, sample.presentationTimeUs, sample.flags);
                                    if (hasFlag(info.flags, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)) {
                                        logWarning("Muxer, ignoring BUFFER_FLAG_CODEC_CONFIG from VideoEncodedFrame %d",
                                                sample.presentationTimeUs);
                                        info.size = 0;
                                    }
                                    if (0 != info.size) {
                                        ((Buffer) buffer).position(info.offset);
                                        ((Buffer) buffer).limit(info.offset + info.size);
                                        // For video, written becomes true for any non-null buffer,
                                        // including zero-size config samples, so progress can be
                                        // checked even when no bytes were muxed.
                                        muxer.writeSampleData(videoMuxerTrack, buffer, info);
                                        logMuxerInfo("Muxer, write %d bytes of video data, for time %d",
                                                info.size, info.presentationTimeUs);
                                        videoTimeUs = info.presentationTimeUs;
                                    }
                                    written = true;
                                }
                                videoEncoder.releaseOutputBuffer(sample.index, false);
                            }
                        }
                        // Progress is reported only when the whole-number percentage rises. The
                        // free-space check runs at the same moment, and no usable space ends the
                        // run with STATUS_ERROR_STORAGE_FULL.
                        if (written && null != progressListener) {
                            int progress = (int) (getProgress() * 100.0);
                            if (lastProgress < progress) {
                                lastProgress = progress;
                                progressListener.onProgress(progress);
                                File dir = this.outputDir;
                                if (null != dir && dir.getUsableSpace() <= 0L) {
                                    throw new TranscodeException("Device ran out of storage space.", Status.STATUS_ERROR_STORAGE_FULL);
                                }
                            }
                        }
                    }
                    // The muxer is finished only when both encoders have reached end of stream and
                    // both queues are empty. A missing queue counts as empty.
                    if (videoEncoderEos && (null == videoQueue || videoQueue.isEmpty())) {
                        if (audioEncoderEos && (null == audioQueue || audioQueue.isEmpty())) {
                            logVerbose("Muxer EOS");
                            muxerEos = true;
                        }
                    }
                }

                if (muxerEos && audioEncoderEos && videoEncoderEos) {
                    logVerbose("Overall EOS");
                    // Setting the times to the durations makes getProgress() report exactly 1.0
                    // after success.
                    videoTimeUs = videoDurationUs;
                    audioTimeUs = audioDurationUs;
                    status = Status.STATUS_SUCCESS;
                    statusMessage = "Transcoded successfully.";
                    break;
                }
            }

        } catch (Throwable t) {
            // TranscodeException supplies its own status. LicenseException, other
            // RuntimeExceptions and everything else map to fixed statuses. The message is kept,
            // and progress is reset to 0.
            logError(t, "Exception: %s", t.getMessage());
            if (t instanceof TranscodeException) {
                status = ((TranscodeException) t).getStatus();
            } else if (t instanceof LicenseException) {
                status = Status.STATUS_ERROR_INSUFFICIENT_LICENSE;
            } else if (t instanceof RuntimeException) {
                status = Status.STATUS_ERROR_RUNTIME_EXCEPTION;
            } else {
                status = Status.STATUS_ERROR_UNKNOWN;
            }
            statusMessage = t.getMessage();
            videoTimeUs = 0;
            audioTimeUs = 0;

        } finally {

            // The finally block runs after success, failure or interruption. It marks the run
            // finished and records the elapsed time before releasing anything.
            logVerbose("Process finished, status %s", status.toString());
            finished = true;
            processingTimeMs = System.currentTimeMillis() - time_started;
            if (Status.STATUS_SUCCESS == status) {
                statusMessage += " Spent " + (processingTimeMs) + " ms.";
                logVerbose(statusMessage);
            }

            if (null != inputSurface) {
                inputSurface.release();
            }
            if (null != outputSurfaceBuffer) {
                outputSurfaceBuffer.release();
            }

            // Each codec is stopped only if it was started, then released. A failure here replaces
            // the status and message even after success.
            if (null != videoEncoder) {
                try {
                    if (videoEncoderStarted) {
                        videoEncoder.stop();
                    }
                    videoEncoder.release();
                } catch (Exception e) {
                    logError(e, "VideoEncoder, failed to stop/release VideoEnocder");
                    status = Status.STATUS_ERROR_RELEASING_VIDEO_ENCODER;
                    statusMessage = "VideoEncoder, failed to stop/release VideoEnocder";
                }
                videoEncoder = null;
            }

            if (null != audioEncoder) {
                try {
                    if (audioEncoderStarted) {
                        audioEncoder.stop();
                    }
                    audioEncoder.release();
                } catch (Exception e) {
                    logError(e, "AudioEncoder, failed to stop/release AudioEnocder");
                    status = Status.STATUS_ERROR_RELEASING_AUDIO_ENCODER;
                    statusMessage = "AudioEncoder, failed to stop/release AudioEnocder";
                }
                audioEncoder = null;
            }

            // Released last, after both encoders. stop() is called only if start() was called,
            // because MediaMuxer rejects stop() on a muxer that was never started.
            if (null != muxer) {
                try {
                    if (muxerStarted) {
                        muxer.stop();
                    }
                    muxer.release();
                } catch (Exception e) {
                    logError(e, "Muxer, failed to stop/release muxer");
                    status = Status.STATUS_ERROR_RELEASING_MUXER;
                    statusMessage = "Muxer, failed to stop/release muxer";
                }
                muxer = null;
            }

            // Called on this thread after every resource has been released, so the listener sees
            // the final status and message.
            if (null != progressListener) {
                progressListener.onFinished(this);
            }

            // Clears the shared FileLogger file and turns file output off. This affects logging
            // globally, not only for this instance.
            if (callbackOnMainThread) {
                FileLogger.logFile = null;
                FileLogger.setLogToFile(false);
            }
        }
    }

    public Status getStatus() {
        return status;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Called at the start of run() so that a reused instance reports fresh progress and does not
     * trust format flags from an earlier source.
     */
    public final void resetState() {
        audioDurationUs = -1;
        videoDurationUs = -1;
        videoTimeUs = -1;
        audioTimeUs = -1;
        finished = false;
        lastProgress = -1;
        status = Status.STATUS_PENDING;
        statusMessage = "Transcoding...";
        processingTimeMs = -1;
        videoFormatReady = false;
        audioFormatReady = false;
    }

    /**
     * Reverses the order of interleaved sample frames while keeping the channel order within each
     * frame. For example, stereo L0 R0 L1 R1 L2 R2 becomes L2 R2 L1 R1 L0 R0. The output matches
     * the input's direct or heap kind, and it is returned with position 0 and limit equal to the
     * input's remaining size.
     */
    public final ByteBuffer reverseAudioBuffer(final ByteBuffer in, final int bitsPerSample, final int channelCount) {
        final int bytesPerSample = (bitsPerSample + 7) / 8;
        final int SIZEOF_SHORT = 2;
        if 		(1 != bytesPerSample
                && SIZEOF_SHORT != bytesPerSample)		{
            logInfo("revertAudioBuffer, unsupported bytesPerSample %d", bytesPerSample);
            return null;
        } else {
            final int sizeInBytes = in.remaining();
            ByteBuffer out;
            if (in.isDirect()) {
                out = ByteBuffer.allocateDirect(sizeInBytes);
            } else {
                out = ByteBuffer.allocate(sizeInBytes);
            }
            if (SIZEOF_SHORT == bytesPerSample) {
                final ShortBuffer reversedShorts = in.asShortBuffer();
                final ShortBuffer outputShorts = out.asShortBuffer();
                // The short view covers the input's remaining bytes, so its capacity is the number
                // of 16-bit samples. Writes go through a separate view of out, which is why out's
                // position is reset explicitly at the end.
                int capacity = reversedShorts.capacity();
                for (int index = 0; index < capacity; index += channelCount) {
                    // For example, with 6 samples and 2 channels, index 0 reads from 4, index 2
                    // from 2 and index 4 from 0, copying each pair in channel order.
                    final int from = capacity - index - channelCount;
                    for (int channel = 0; channel < channelCount; channel++) {
                        final short sample = reversedShorts.get(from + channel);
                        outputShorts.put(sample);
                    }
                }
            } else if (1 == bytesPerSample) {
                // The 8-bit path walks the whole buffer by absolute index from 0 up to its
                // capacity.
                int capacity = in.capacity();
                for (int index = 0; index < capacity; index += channelCount) {
                    final int from = capacity - index - channelCount;
                    for (int channel = 0; channel < channelCount; channel++) {
                        final byte sample = in.get(from + channel);
                        out.put(sample);
                    }
                }
            }
            ((Buffer) out).position(0);
            ((Buffer) out).limit(sizeInBytes);
            return out;
        }
    }

    /**
     * True only if every bit of flag is set. For example, flags 5 with flag 4 gives true, and
     * flags 5 with flag 2 gives false.
     */
    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

    /**
     * Below or at 22050 Hz the bitrate is 64000, otherwise 128000. The channel count does not
     * change the result.
     */
    public static int getAudioBitrate(int sampleRate, int channelCount) {
        if (sampleRate <= 22050) {
            return 64000;
        }
        return 128000;
    }

    /**
     * The bitrate is chosen by output height tier (up to 480, 720, 1080, or above) and then by
     * frame rate (up to 30, up to 60, or more). For example, 1920x1080 at 60 fps gives 20,000,000,
     * and anything taller than 1080 at more than 30 fps gives 50,000,000.
     */
    public static int getVideoBitrate(int width, int height, int frameRate) {
        if (height <= 480) {
            if (frameRate <= 30) {
                return 1500000;
            }
            if (frameRate <= 60) {
                return 3000000;
            }
            return 6000000;
        }
        if (height <= 720) {
            if (frameRate <= 30) {
                return 5000000;
            }
            if (frameRate <= 60) {
                return 9000000;
            }
            return 16000000;
        }
        if (height <= 1080) {
            if (frameRate <= 30) {
                return 12000000;
            }
            if (frameRate <= 60) {
                return 20000000;
            }
            return 34000000;
        }
        if (frameRate <= 30) {
            return 48000000;
        }
        return 50000000;
    }

}
