/*
 * Extracts one decoded video frame at a requested time as a Bitmap, using a single background
 * worker thread. startProcess launches the worker, which waits on commandLock until getFrame posts
 * a non-negative targetTimeUs. The worker then calls decodeAndSnapshot, which builds the extractor
 * and decoder on demand through prepareDecoders and seeks only when needed. It feeds samples to
 * the decoder until the first output at or after the target, converting that output through a
 * SurfaceRenderer or a ColorConverter. The outcome travels back through the shared fields status,
 * statusMessage, snapshot and snapshotDone, and getFrame waits on snapshotLock for it; stopProcess
 * ends the worker, which then releases every codec resource.
 */
package media.reverse;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import app.media.codec.CodecWrapper;
import app.media.codec.DataSource;
import app.media.codec.LicenseException;
import app.media.codec.SampleExtractor;
import app.audio.recorder.FileLogger;
import com.torletro.media.video.ColorConverter;
import frame.EncodedSample;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

@SuppressWarnings("unused")
public class SnapshotProcessor {
    /**
     * Tag passed to FileLogger by logInfo and logError, the two log helpers that produce output.
     */
    public static final String TAG = "c";
    /**
     * When true, prepareDecoders falls back to createDecoderByType(mime, true) if the first
     * decoder is missing or fails to configure; when false, a configure failure throws
     * STATUS_ERROR_CONFIGURING_VIDEO_DECODER.
     */
    public boolean allowExtraDecoder = false;

    /**
     * Checked before assetFd everywhere, so when both are set the path wins for the extractor and
     * for the metadata fallback.
     */
    public String inputPath = null;
    /**
     * prepareDecoders does its whole setup only while this or videoDecoder is null, so a prepared
     * pair is reused across requests until releaseCodec clears them.
     */
    public SampleExtractor extractor = null;
    public CodecWrapper videoDecoder = null;
    /**
     * Chooses between rendering output to a Surface and converting raw output buffers; the extra
     * decoder path overwrites it with the decoder's supportsSurface result, and that value
     * persists for later requests.
     */
    public boolean decodeToSurface = true;
    /**
     * Read from the track format; resetState puts it back to -1 before each request.
     */
    public long durationUs = -1;
    /**
     * Track width and height size the SurfaceRenderer and the Bitmap produced on both output
     * paths.
     */
    public int width = -1;
    public int height = -1;
    /**
     * Presentation time of the last decoder output, kept across requests; -1 means nothing decoded
     * yet and forces a seek in decodeAndSnapshot.
     */
    public long lastSampleTimeUs = -1;
    public SurfaceRenderer surfaceRenderer = null;
    public ColorConverter colorConverter = null;
    /**
     * Index of the selected video track; samples the extractor reports for any other index are
     * skipped in the decode loop.
     */
    public int videoTrackIndex = -1;
    /**
     * Pending request time in microseconds; any negative value means no request, so the worker
     * keeps waiting, and decodeAndSnapshot sets it back to -1 when it finishes.
     */
    public long targetTimeUs = -1;

    /**
     * Outcome of the latest request; getFrame returns the bitmap only for STATUS_SUCCESS, and
     * every value from INVALID_INPUT on is set by a specific failure in prepareDecoders,
     * decodeAndSnapshot or releaseCodec.
     */
    public enum Status {
        STATUS_SUCCESS,
        STATUS_PENDING,
        STATUS_PROCESSING,
        STATUS_ERROR_UNSUPPORTED_SDK_VERSION,
        STATUS_ERROR_INVALID_INPUT,
        STATUS_ERROR_CREATING_EXTRACTOR,
        STATUS_ERROR_SETTING_EXTRACTOR_SOURCE,
        STATUS_ERROR_RELEASING_EXTRACTOR,
        STATUS_ERROR_CREATING_VIDEO_DECODER,
        STATUS_ERROR_CONFIGURING_VIDEO_DECODER,
        STATUS_ERROR_RELEASING_VIDEO_DECODER,
        STATUS_ERROR_INSUFFICIENT_LICENSE,
        STATUS_ERROR_OUT_OF_DURATION,
        STATUS_ERROR_RUNTIME_EXCEPTION,
        STATUS_ERROR_INTERRUPTED,
        STATUS_ERROR_UNKNOWN
    }

    /**
     * Defaults to 30 until the track format or the container metadata supplies a value.
     */
    public float frameRate = 30;
    /**
     * Used as the input only while inputPath is null; its offset and length bound the region read
     * from the descriptor.
     */
    public AssetFileDescriptor assetFd = null;

    /**
     * Cleared by resetState and set in decodeAndSnapshot's finally block; getFrame waits on
     * snapshotLock while it is false.
     */
    public boolean snapshotDone = false;
    /**
     * Tells decodeAndSnapshot whether to call start or only flush, and tells releaseCodec whether
     * stop is needed before release.
     */
    public boolean decoderStarted = false;

    public Status status = Status.STATUS_PENDING;
    public String statusMessage = "Pending.";

    /**
     * Wall-clock duration of the last decodeAndSnapshot run, -1 while a request is pending.
     */
    public long elapsedMs = -1;
    /**
     * When true, the worker's exit detaches the FileLogger handler and flushes its queue to file.
     */
    public boolean cleanupLogger = false;

    public Handler handler = null;

    /**
     * Set by stopProcess and cleared by startProcess; ends both the worker loop and the decode
     * loop, and turns any result into STATUS_ERROR_INTERRUPTED.
     */
    public boolean stopped;

    /**
     * Set by setInputPath so the worker releases the old extractor and decoder before the next
     * request builds them from the new input.
     */
    public boolean releaseRequested = false;

    /**
     * Created once by launchProcessThread; while it is non-null, further launches create no
     * thread.
     */
    public Thread processThread = null;

    /**
     * commandLock guards posting a target or a stop and wakes the worker. snapshotLock wakes
     * getFrame once snapshotDone is set.
     */
    public final Object commandLock = new Object();
    public final Object snapshotLock = new Object();

    /**
     * Holds the last captured frame; resetState does not clear it, so getFrame guards it with the
     * status check.
     */
    public Bitmap snapshot = null;

    /**
     * Turns off forced logging for FileLogger as soon as an instance exists.
     */
    public SnapshotProcessor() {
        FileLogger.setForceLog(false);
    }

    /**
     * This and the next three helpers have empty bodies, so debug, verbose, warning and trace
     * messages produce no output; only logInfo and logError reach FileLogger.
     */
    public void logDebug(String format, Object... args) {
    }

    public void logVerbose(String format, Object... args) {
    }

    public void logWarning(String format, Object... args) {
    }

    public void logTrace(String format, Object... args) {
    }

    /**
     * Prefixes the instance hash code so lines from several processors can be told apart;
     * Locale.US keeps number formatting independent of the device locale. The prefix is joined
     * into the format string, so a % in the message is read as a format specifier.
     */
    public void logInfo(String format, Object... args) {
        FileLogger.debug(TAG, String.format(Locale.US, "[" + hashCode() + "] " + format, args));
    }

    public void logError(Throwable t, String format, Object... args) {
        FileLogger.error(TAG, String.format(Locale.US, "[" + hashCode() + "] " + format, args), t);
    }

    /**
     * Copies the whole source, from 0 to its limit, into dst starting at dst's current position,
     * then leaves dst flipped so it reads from 0 to the bytes written. For example, a source with
     * limit 500 and an empty dst gives dst position 0 and limit 500. The source is rewound again
     * so it can be copied once more. The casts bind the calls to Buffer's own methods, which every
     * Java runtime declares, rather than to ByteBuffer overrides found only in newer versions. dst
     * must have room for the full source, or put throws BufferOverflowException.
     */
    public static void copyBuffer(ByteBuffer dstBuffer, ByteBuffer sourceBuffer) {
        ((Buffer) sourceBuffer).rewind();
        dstBuffer.put(sourceBuffer);
        ((Buffer) sourceBuffer).rewind();
        ((Buffer) dstBuffer).flip();
    }

    /**
     * True only when every bit of flagsToCheck is set in flagsFrom: flags 0b101 with check 0b100
     * gives 0b100, so true; with check 0b110 the masked 0b100 differs, so false. A check value of
     * 0 is always true.
     */
    public static boolean hasFlag(int flagsFrom, int flagsToCheck) {
        return flagsToCheck == (flagsFrom & flagsToCheck);
    }

    /**
     * Inner, non-static class, so its constructors can log through the enclosing processor;
     * decodeAndSnapshot copies the carried Status into the processor's status field.
     */
    public class SnapshotException extends RuntimeException {
        public Status status;

        public Status getStatus() {
            return this.status;
        }

        public SnapshotException(String s, Status status) {
            super("MyRuntimeException: " + s);
            logInfo(s);
            this.status = status;
        }

        /**
         * Appends the cause's message to its own and logs the cause with its stack trace; a cause
         * without a message contributes the text "null".
         */
        public SnapshotException(String s, Status status, Exception originalException) {
            super("MyRuntimeException: " + s + " {" + originalException.getMessage() + "}");
            logInfo(s);
            logError(originalException, "Extra information: %s", originalException.getMessage());
            this.status = status;
        }
    }

    public static void setupVideoTrack(String mime, boolean isEncoding) {
    }

    /**
     * Opens the input and builds the extractor, then for each video track selects it, reads size,
     * rotation and frame rate, and creates and configures a decoder with its output target. It
     * does nothing while both extractor and videoDecoder exist. Every failure is thrown as
     * SnapshotException carrying the status that decodeAndSnapshot reports.
     */
    public final void prepareDecoders() throws IOException {
        if (extractor == null || videoDecoder == null) {
            if (inputPath != null || assetFd != null) {
                DataSource dataSource = null;

                try {
                    if (inputPath != null) {
                        logVerbose("Input: %s", inputPath);
                        dataSource = new DataSource.MediaSourceBuilder(inputPath).build();
                    } else if (assetFd != null) {
                        logVerbose("Input: AssetFileDescriptor");
                        dataSource = new DataSource.MediaSourceBuilder(assetFd.getFileDescriptor())
                                .setOffset(assetFd.getStartOffset())
                                .setLength(assetFd.getLength())
                                .build();
                    }

                    logVerbose("Try to create native Extractor");
                    // A null result from the native extractor means it cannot handle the source,
                    // so the extra extractor is tried with the same DataSource.
                    extractor = SampleExtractor.createNative(dataSource);

                    if (extractor == null) {
                        logVerbose("Try to create extra Extractor");
                        extractor = SampleExtractor.createExtra(dataSource);
                    }
                } catch (Exception e) {
                    if (inputPath != null) {
                        throw new SnapshotException("Extractor, failed to set data source! (input file: " + inputPath + ")", Status.STATUS_ERROR_SETTING_EXTRACTOR_SOURCE, e);
                    } else if (assetFd != null) {
                        throw new SnapshotException("Extractor, failed to set data source! (input mAssetFileDescriptor: " + assetFd + ")", Status.STATUS_ERROR_SETTING_EXTRACTOR_SOURCE, e);
                    }
                }

                // Both factories returned null without throwing.
                if (extractor == null) {
                    throw new SnapshotException("Cannot create extractor!", Status.STATUS_ERROR_CREATING_EXTRACTOR);
                } else {
                    logVerbose("Extractor, track count %d", extractor.getTrackCount());

                    for (int i = 0; i < extractor.getTrackCount(); ++i) {
                        MediaFormat mediaFormat = extractor.getTrackFormat(i);
                        String mime = mediaFormat.getString("mime");
                        int rotation;
                        if (mime.startsWith("video/")) {
                            logVerbose("Extractor, Video track %d, format: %s", i, mediaFormat.toString());
                            setupVideoTrack(mime, false);
                            videoTrackIndex = i;
                            extractor.selectTrack(videoTrackIndex);
                            // The format getters throw when a key is missing, so a track without
                            // duration, width or height ends the request through
                            // decodeAndSnapshot's catch as a runtime error.
                            durationUs = mediaFormat.getLong("durationUs");
                            width = mediaFormat.getInteger("width");
                            height = mediaFormat.getInteger("height");
                            // Both flags start true and are cleared only when the track format
                            // supplies the value; either one still true triggers the metadata
                            // lookup below.
                            boolean parseFail = true;
                            boolean needFixOrientation = true;
                            if (mediaFormat.containsKey("rotation-degrees")) {
                                rotation = mediaFormat.getInteger("rotation-degrees");
                                // The key is zeroed in the format passed to configure, so the
                                // decoder does not rotate its output and frames keep the coded
                                // orientation that width and height describe.
                                mediaFormat.setInteger("rotation-degrees", 0);
                                logVerbose("Video orientation (by %s): %d", "rotation-degrees", rotation);
                                needFixOrientation = false;
                            } else if (mediaFormat.containsKey("rotation")) {
                                int rotation1 = mediaFormat.getInteger("rotation");
                                logVerbose("Video orientation (by %s): %d", "rotation", rotation1);
                                needFixOrientation = false;
                            }

                            // The frame rate may be stored as a float or an integer; getFloat
                            // fails on an integer entry, so it is read again as an int. A stored
                            // Integer 30 thus ends as frameRate 30.0.
                            if (mediaFormat.containsKey("frame-rate")) {
                                try {
                                    frameRate = mediaFormat.getFloat("frame-rate");
                                    logVerbose("Video framerate (by %s, int): %f", "frame-rate", frameRate);
                                    parseFail = false;
                                } catch (Exception e) {
                                    try {
                                        frameRate = mediaFormat.getInteger("frame-rate");
                                        logVerbose("Video framerate (by %s, float): %f", "frame-rate", frameRate);
                                        parseFail = false;
                                    } catch (Exception ignore) {
                                    }
                                }
                            }

                            // fall back to the container metadata for what the track format does not tell
                            if (needFixOrientation || parseFail) {
                                // The retriever is released in the finally block even when
                                // setDataSource or parsing throws; those exceptions still
                                // propagate, and a non-numeric metadata string throws
                                // NumberFormatException from the parse calls.
                                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                                try {

                                if (inputPath != null) {
                                    mediaMetadataRetriever.setDataSource(inputPath);
                                } else if (assetFd != null) {
                                    mediaMetadataRetriever.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
                                }

                                if (needFixOrientation) {
                                    String s = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                                    if (s != null) {
                                        rotation = Integer.parseInt(s);
                                        logVerbose("Video orientation (by MediaMetadataRetriever) %d", rotation);
                                    }
                                }

                                if (parseFail) {
                                    String s = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
                                    if (s != null) {
                                        frameRate = Float.parseFloat(s);
                                        logVerbose("Video framerate (by MediaMetadataRetriever) %f", frameRate);
                                    }
                                }

                                } finally {
                                    mediaMetadataRetriever.release();
                                }
                            }

                            // First attempt uses the non-extra decoder; a null result skips its
                            // configuration and leaves the choice to the extra decoder below.
                            videoDecoder = CodecWrapper.createDecoderByType(mime, false);
                            Surface decodingSurface;
                            if (videoDecoder != null) {
                                logVerbose("Using videoDecoder: %s", videoDecoder.getName());
                                // On the surface path the renderer is sized to the track, and its
                                // Surface is handed to configure so decoded frames are drawn into
                                // it.
                                if (decodeToSurface) {
                                    surfaceRenderer = new SurfaceRenderer(width, height);
                                    decodingSurface = surfaceRenderer.getSurface();
                                } else {
                                    surfaceRenderer = null;
                                    decodingSurface = null;
                                }
                                try {
                                    logVerbose("config VideoDecoder with format %s, using surface %b", mediaFormat.toString(), (decodingSurface != null));
                                    videoDecoder.configure(mediaFormat, decodingSurface, null, 0);
                                } catch (Exception exception) {
                                    // With extras allowed, a configure failure releases this
                                    // decoder and its renderer and nulls both, so the block below
                                    // can try the extra decoder instead.
                                    if (!allowExtraDecoder) {
                                        throw new SnapshotException("VideoDecoder, failed to configure!", Status.STATUS_ERROR_CONFIGURING_VIDEO_DECODER, exception);
                                    } else {
                                        logVerbose("VideoDecoder, failed to configure!");
                                        videoDecoder.release();
                                        videoDecoder = null;
                                        if (surfaceRenderer != null) {
                                            surfaceRenderer.release();
                                        }
                                        surfaceRenderer = null;
                                    }
                                }
                            }

                            // The extra decoder decides the output path itself; its renderer is
                            // created without a size. Its configure failure always throws.
                            if (videoDecoder == null && allowExtraDecoder) {
                                videoDecoder = CodecWrapper.createDecoderByType(mime, true);
                                logVerbose("Using Extra videoDecoder: %s", videoDecoder.getName());
                                decodeToSurface = videoDecoder.supportsSurface();
                                if (decodeToSurface) {
                                    surfaceRenderer = new SurfaceRenderer();
                                    decodingSurface = surfaceRenderer.getSurface();
                                } else {
                                    surfaceRenderer = null;
                                    decodingSurface = null;
                                }

                                try {
                                    logVerbose("config Extra VideoDecoder with format %s, using surface %b", mediaFormat.toString(), (decodingSurface != null));
                                    videoDecoder.configure(mediaFormat, decodingSurface, null, 0);
                                } catch (Exception exception) {
                                    throw new SnapshotException("VideoDecoder (extra), failed to configure!", Status.STATUS_ERROR_CONFIGURING_VIDEO_DECODER, exception);
                                }
                            }

                            // The buffer path needs a ColorConverter built from the decoder's own
                            // output color format and dimensions, which are read after configure.
                            if (videoDecoder != null && !decodeToSurface) {
                                MediaFormat decodingFormat = videoDecoder.getOutputFormat();
                                logVerbose("VideoDecoder output format %s", decodingFormat.toString());

                                colorConverter = new ColorConverter(decodingFormat.getInteger("color-format"), decodingFormat.getInteger("width"), decodingFormat.getInteger("height"));
                            }

                            if (videoDecoder == null) {
                                throw new SnapshotException("Cannot create videoDecoder!", Status.STATUS_ERROR_CREATING_VIDEO_DECODER);
                            }
                        } else if (mime.startsWith("audio/")) {
                            logVerbose("Extractor, Audio track %d, format %s", i, mediaFormat);
                        } else {
                            logWarning("Extractor, Unknown track %d: %s", i, mime);
                        }
                    }

                    // Reached when no track had a video mime, so the input is rejected as not a
                    // video clip.
                    if (videoDecoder == null) {
                        throw new SnapshotException("Not a valid video clip", Status.STATUS_ERROR_INVALID_INPUT);
                    }

                }
            } else {
                throw new SnapshotException("Input files are not set!", Status.STATUS_ERROR_INVALID_INPUT);
            }
        }
    }

    /**
     * Runs one request: prepares the extractor and decoder, seeks if needed, and feeds samples
     * until the first frame at or after targetTimeUs can be captured or the stream ends.
     * Exceptions become a status instead of propagating. The finally block resets the target, sets
     * snapshotDone and wakes getFrame.
     */
    public void decodeAndSnapshot() {
        // Below API 18 nothing is decoded; only the unsupported-version status and message are
        // set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            status = Status.STATUS_ERROR_UNSUPPORTED_SDK_VERSION;
            statusMessage = "Unsupported SDK version " + Build.VERSION.SDK_INT;
        } else {
            long startTime = System.currentTimeMillis();

            try {
                // A new input was posted, so the old codecs are released and prepareDecoders
                // rebuilds them from the new source.
                if (releaseRequested) {
                    releaseCodec();
                }

                prepareDecoders();

                status = Status.STATUS_PROCESSING;

                // Records that the extractor jumped, so an already started decoder is flushed of
                // frames queued from the old position.
                boolean forceSeek = false;

                // seek only when the target is not just ahead of the last decoded frame
                if (lastSampleTimeUs < 0 || (targetTimeUs < lastSampleTimeUs) || (targetTimeUs > lastSampleTimeUs + 1000000)) {
                    logVerbose("Extractor: seek to %d", targetTimeUs);

                    // Example: after output at 2,000,000 us, a target of 2,500,000 continues
                    // decoding without a seek, while 3,200,000 (more than one second ahead) or
                    // 1,000,000 (behind) seeks.
                    extractor.seekTo(targetTimeUs, 0);
                    forceSeek = true;
                }

                ByteBuffer[] videoDecoderInputBuffers = null;
                ByteBuffer[] videoDecoderOutputBuffers = null;

                FrameQueue<MediaSamples.PendingSample> videoSampleQueue = null;

                MediaCodec.BufferInfo bufferInfo = null;

                // Both start true so that without a decoder the loop below would end on its first
                // pass; they are cleared once a decoder is ready.
                boolean videoDecoderOutputDone = true;
                boolean frameFound = true;

                if (videoDecoder != null) {
                    // A decoder is started once and reused by later requests; after a seek it must
                    // be flushed, or outputs from before the seek would be taken as the next
                    // frames.
                    if (!decoderStarted) {
                        videoDecoder.start();
                    } else if (forceSeek) {
                        videoDecoder.flush();
                    }

                    decoderStarted = true;

                    // Legacy buffer arrays; the indices returned by dequeueInputBuffer and
                    // dequeueOutputBuffer index into them.
                    videoDecoderInputBuffers = videoDecoder.getInputBuffers();
                    logTrace("videoDecoder InputBuffer size %d, capacity %d", videoDecoderInputBuffers.length,
                            ((videoDecoderInputBuffers.length > 0) && (videoDecoderInputBuffers[0] != null) ? videoDecoderInputBuffers[0].capacity() : 0));
                    videoDecoderOutputBuffers = videoDecoder.getOutputBuffers();
                    logTrace("videoDecoder OutputBuffer size %d, capacity %d", videoDecoderOutputBuffers.length,
                            ((videoDecoderOutputBuffers.length > 0) && (videoDecoderOutputBuffers[0] != null) ? videoDecoderOutputBuffers[0].capacity() : 0));

                    bufferInfo = new MediaCodec.BufferInfo();
                    // Holds samples read while the decoder had no free input buffer, so they are
                    // sent in order before any newer sample.
                    videoSampleQueue = new FrameQueue<>("VideoSample");
                    videoDecoderOutputDone = false;
                    frameFound = false;
                }

                // queueFullCount counts consecutive passes with a full queue, hasVideoEnd marks
                // that EOS reached the decoder, and timeoutCount counts empty output polls after
                // that.
                boolean inputDone = false;
                int queueFullCount = 0;
                boolean hasVideoEnd = false;
                int timeoutCount = 0;

                // Each pass reads at most one sample, drains the queue into the decoder, then
                // polls for one output, until the target frame is handled, the stream ends or a
                // stop is requested.
                while (!stopped) {
                    if (!inputDone) {
                        int sampleTrackIndex = extractor.getSampleTrackIndex();
                        long sampleTime = extractor.getSampleTime();

                        if (sampleTrackIndex == -1) {
                            // no more samples: deliver EOS to the decoder, directly or through the queue
                            boolean eosDelivered;
                            if (videoDecoder != null) {
                                int index;
                                // EOS goes straight to the decoder only when the queue is empty,
                                // so it cannot overtake queued samples; with a full queue this
                                // pass retries on the next one, otherwise a marker sample is
                                // queued.
                                if (videoSampleQueue.isEmpty() && (index = videoDecoder.dequeueInputBuffer(1000)) >= 0) {
                                    videoDecoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    logVerbose("Send EOS to VideoDecoder");
                                    eosDelivered = true;
                                    hasVideoEnd = true;
                                    timeoutCount = 0;
                                } else if (!videoSampleQueue.hasSpace()) {
                                    eosDelivered = false;
                                } else {
                                    MediaSamples.PendingSample pendingSample = new MediaSamples.PendingSample(videoDecoderInputBuffers[0]);
                                    pendingSample.size = 0;
                                    // A negative time marks this entry as EOS; the drain loop
                                    // below sends it with BUFFER_FLAG_END_OF_STREAM instead of
                                    // copying data.
                                    pendingSample.timeUs = -1;
                                    videoSampleQueue.add(pendingSample);
                                    videoSampleQueue.markEndOfStream();
                                    logVerbose("Queue EOS to videoSampleQueue");
                                    eosDelivered = true;
                                }
                            } else {
                                eosDelivered = true;
                            }

                            if (eosDelivered) {
                                logVerbose("Extractor, EOS");
                                inputDone = true;
                            } else {
                                logDebug("Extractor, waiting for EOS delivery");
                            }
                        } else if (sampleTrackIndex == videoTrackIndex) {
                            boolean frameAdded = false;

                            if (videoSampleQueue.isEmpty()) {
                                int index = videoDecoder.dequeueInputBuffer(1000);
                                if (index >= 0) {
                                    hasFlag(extractor.getSampleFlags(), MediaCodec.BUFFER_FLAG_KEY_FRAME);
                                    ByteBuffer inputBuffer = videoDecoderInputBuffers[index];
                                    int sampleSize = extractor.readSampleData(inputBuffer, 0);
                                    // A read of zero or fewer bytes is not queued, but the
                                    // extractor still advances past it.
                                    if (sampleSize > 0) {
                                        videoDecoder.queueInputBuffer(index, 0, sampleSize, sampleTime, 0);
                                    }
                                    extractor.advance();
                                    frameAdded = true;
                                }
                            }

                            // If the sample could not go directly, it is queued when there is
                            // room; otherwise it is left unread for the next pass, and after more
                            // than five consecutive full passes the capacity grows by 2 on every
                            // further full pass.
                            if (!frameAdded) {
                                if (!videoSampleQueue.hasSpace()) {
                                    queueFullCount++;
                                    if (queueFullCount > 5) {
                                        videoSampleQueue.setCapacity(videoSampleQueue.getCapacity() + 2);
                                    }
                                } else {
                                    MediaSamples.PendingSample pendingSample = new MediaSamples.PendingSample(videoDecoderInputBuffers[0]);

                                    int sampleSize = extractor.readSampleData(pendingSample.buffer, 0);
                                    int sampleFlags = extractor.getSampleFlags();

                                    if (sampleTime >= targetTimeUs) {
                                        sampleFlags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                                    }

                                    pendingSample.size = sampleSize;
                                    pendingSample.timeUs = sampleTime;
                                    pendingSample.flags = sampleFlags;

                                    videoSampleQueue.add(pendingSample);

                                    logDebug("Video sample %d to Queue, VideoSampleQueue size %d", sampleTime, videoSampleQueue.size());

                                    extractor.advance();
                                    queueFullCount = 0;
                                }
                            }
                        } else {
                            // Samples from tracks other than the video track are skipped.
                            logWarning("Extractor, Unknown track %d, sample time %d", sampleTrackIndex, sampleTime);
                            extractor.advance();
                        }
                    }

                    if (!videoDecoderOutputDone) {
                        logTrace("VideoDecoder, videoSampleQueue size %d", videoSampleQueue.size());
                        // Moves queued samples into decoder input buffers until none is free
                        // within 1 ms; samples left behind wait for a later pass.
                        while (videoSampleQueue.hasSamples()) {
                            int index = videoDecoder.dequeueInputBuffer(1000);
                            if (index < 0) {
                                logWarning("VideoDecoder, dequeueInputBuffer invalid index " + index);
                                break;
                            }

                            MediaSamples.PendingSample pendingSample = videoSampleQueue.poll();
                            if (pendingSample.timeUs >= 0) {
                                hasFlag(pendingSample.flags, MediaCodec.BUFFER_FLAG_KEY_FRAME);

                                // copyBuffer rewinds the stored sample and flips the decoder
                                // buffer, so the buffer holds the sample from offset 0 for
                                // pendingSample.size bytes.
                                copyBuffer(videoDecoderInputBuffers[index], pendingSample.buffer);

                                videoDecoder.queueInputBuffer(index, 0, pendingSample.size, pendingSample.timeUs, 0);
                                continue;
                            }

                            logVerbose("Video sample EOS");
                            videoDecoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            hasVideoEnd = true;
                            timeoutCount = 0;
                        }

                        // One output poll per pass, waiting at most 1 ms.
                        int result = videoDecoder.dequeueOutputBuffer(bufferInfo, 1000);
                        switch (result) {
                            // The output array is fetched again, or later indices would point into
                            // the stale array.
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                videoDecoderOutputBuffers = videoDecoder.getOutputBuffers();
                                logTrace("videoDecoder OutputBuffer size changed %d, capacity %d",
                                        videoDecoderOutputBuffers.length, ((videoDecoderOutputBuffers.length > 0 && videoDecoderOutputBuffers[0] != null) ? videoDecoderOutputBuffers[0].capacity() : 0));
                                break;

                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                logTrace("VideoDecoder, New output format %s", videoDecoder.getOutputFormat().toString());
                                break;

                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                logTrace("videoDecoder, dequeueOutputBuffer timed out!");
                                // Once EOS has been sent, more than 20 consecutive empty polls end
                                // decoding; the count goes back to 0 whenever an output arrives or
                                // EOS is queued, so 21 empty polls in a row stop the loop.
                                if (hasVideoEnd) {
                                    timeoutCount++;
                                    if (timeoutCount > 20) {
                                        logVerbose("VideoDecoder EOS by waiting count");

                                        EncodedSample bufferFrame = new EncodedSample(-1, bufferInfo);

                                        bufferFrame.presentationTimeUs = 0;
                                        bufferFrame.size = 0;
                                        bufferFrame.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;

                                        videoDecoderOutputDone = true;
                                    }
                                }

                                break;
                            default:
                                if (hasVideoEnd) {
                                    timeoutCount = 0;
                                }

                                long macroPresentationTimeUs = bufferInfo.presentationTimeUs;
                                hasFlag(bufferInfo.flags, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                                boolean videoEnd = hasFlag(bufferInfo.flags, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                int macroBufferSize = bufferInfo.size;

                                // Every output updates this, which drives the seek decision of the
                                // next request.
                                lastSampleTimeUs = macroPresentationTimeUs;

                                // The first output at or past the target is the snapshot; earlier
                                // outputs are released unrendered. At 30 fps with target 1,000,000
                                // us, an output at 966,666 is dropped and the one at 1,000,000 is
                                // taken.
                                if (macroPresentationTimeUs >= targetTimeUs) {
                                    // A zero-size output carries no picture, so it is neither
                                    // rendered nor converted.
                                    boolean render = decodeToSurface && macroBufferSize != 0;
                                    logVerbose("Found target frame, DecodingOnSurface %b, doRender %b", decodeToSurface, render);

                                    // On the buffer path the converter reads the raw decoded frame
                                    // at this index and builds a Bitmap at the track's width and
                                    // height.
                                    if (!decodeToSurface && macroBufferSize != 0) {
                                        logVerbose("Snapshot by outputSurfaceBuffer");

                                        // render from outputSurfaceBuffer
                                        colorConverter.load(videoDecoderOutputBuffers[result]);
                                        snapshot = colorConverter.toBitmap(width, height);
                                        videoDecoder.releaseOutputBuffer(result, false);
                                        frameFound = true;
                                    }

                                    if (decodeToSurface && result >= 0) {
                                        logVerbose("Snapshot by outputSurface");

                                        // render from outputSurface
                                        videoDecoder.releaseOutputBuffer(result, render);
                                        if (render) {
                                            surfaceRenderer.awaitNewImage();
                                            surfaceRenderer.drawImage();

                                            // read the rendered surface into a bitmap
                                            snapshot = surfaceRenderer.getBitmap(width, height);
                                            frameFound = true;
                                        }
                                    }

                                    // Decoding stops at the target even when nothing was captured;
                                    // frameFound then stays false and the result is
                                    // STATUS_ERROR_OUT_OF_DURATION.
                                    videoDecoderOutputDone = true;
                                } else {
                                    if (result >= 0) {
                                        videoDecoder.releaseOutputBuffer(result, false);
                                    }
                                }

                                // An end-of-stream output before the target also stops decoding,
                                // again without a frame.
                                if (videoEnd) {
                                    logVerbose("VideoDecoder EOS");
                                    videoDecoderOutputDone = true;
                                }

                                break;
                        }
                    }

                    if (videoDecoderOutputDone) {
                        logVerbose("Overall EOS");

                        if (frameFound) {
                            status = Status.STATUS_SUCCESS;
                            statusMessage = "VideoDecoder, snapshot successfully.";
                        } else {
                            status = Status.STATUS_ERROR_OUT_OF_DURATION;
                            statusMessage = "VideoDecoder, EOS is reached, but targetFrame(" + targetTimeUs + ") is not found.";
                        }

                        break;
                    }
                }
            } catch (Exception exception) {
                // SnapshotException is a RuntimeException, so it must be tested first to keep its
                // own status; checked exceptions such as IOException from prepareDecoders end as
                // STATUS_ERROR_UNKNOWN.
                logError(exception, "decodeAndSnapshotProcess(), caught exception %s", exception.getMessage());
                if (exception instanceof SnapshotException) {
                    status = ((SnapshotException) exception).getStatus();
                } else if (exception instanceof LicenseException) {
                    status = Status.STATUS_ERROR_INSUFFICIENT_LICENSE;
                } else if (exception instanceof RuntimeException) {
                    status = Status.STATUS_ERROR_RUNTIME_EXCEPTION;
                } else {
                    status = Status.STATUS_ERROR_UNKNOWN;
                }
                statusMessage = exception.getMessage();
            } finally {
                // Clearing the target sends the worker back to waiting instead of repeating the
                // same request.
                targetTimeUs = -1;
                // snapshotDone is set before notifying, so a woken getFrame leaves its wait loop.
                // A stop overrides any result with STATUS_ERROR_INTERRUPTED, even a success.
                snapshotDone = true;
                if (stopped) {
                    status = Status.STATUS_ERROR_INTERRUPTED;
                    statusMessage = "Interrupted!";
                }

                // The notify happens under snapshotLock, as Object.notifyAll requires, and after
                // snapshotDone and any interrupt status are set.
                synchronized (snapshotLock) {
                    snapshotLock.notifyAll();
                }

                elapsedMs = System.currentTimeMillis() - startTime;
                // Only a success message is replaced with the elapsed time; failure messages stay
                // as set above.
                if (Status.STATUS_SUCCESS == status) {
                    statusMessage = "Snapshot Done, spent " + elapsedMs + " ms.";
                }
                logVerbose(statusMessage);
            }
        }
    }

    /**
     * Blocks the caller until the worker finishes this request. Requires a worker started by
     * startProcess, and timeUs must be 0 or more, because a negative target is read as "no
     * request" and the wait never ends. Returns null for any status other than success, including
     * an interrupted wait.
     */
    public Bitmap getFrame(long timeUs) {
        logVerbose("getFrame(time %d)", timeUs);

        // The reset and the new target are published together under commandLock, so snapshotDone
        // is false before the worker can see the target.
        synchronized (commandLock) {
            resetState();
            targetTimeUs = timeUs;
            commandLock.notifyAll();
        }

        synchronized (snapshotLock) {
            // The flag is rechecked on every wake-up, so a spurious wake-up does not end the wait,
            // and a result set before this loop starts skips the wait entirely.
            while (!snapshotDone) {
                try {
                    logVerbose("getFrame(), waiting for SnapshotDone...");
                    snapshotLock.wait();
                    logVerbose("getFrame(), return from mSnapshotDone");
                } catch (InterruptedException e) {
                    logError(e, "getFrame(), Interrupted at mSnapshotDone.wait(): %s", e.getMessage());
                    break;
                }
            }
        }

        // A failed or interrupted request returns null even if snapshot holds an earlier frame.
        if (Status.STATUS_SUCCESS == status) {
            logVerbose("getFrame(time %d), done: %s", timeUs, statusMessage);
            return snapshot;
        } else {
            logVerbose("getFrame(time %d), failed: %s", timeUs, statusMessage);
            return null;
        }
    }

    /**
     * The worker waits under commandLock until a non-negative target is posted or a stop is
     * requested, releases the old codecs when a new input is pending, and runs decodeAndSnapshot.
     * Its finally block releases all codec resources when the loop ends or throws.
     */
    public final void launchProcessThread() {
        if (processThread == null) {
            processThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (!stopped) {
                            synchronized (commandLock) {
                                // An interrupt does not end this wait; only a posted target or
                                // stopped does.
                                while (targetTimeUs < 0 && !stopped) {
                                    try {
                                        logVerbose("launchProcessThread, wait for mCommandAvailable...");
                                        commandLock.wait();
                                        logVerbose("launchProcessThread, return from mCommandAvailable");
                                    } catch (InterruptedException e) {
                                        logError(e, "launchProcessThread(), Interrupted at mCommandAvailable.wait(): %s", e.getMessage());
                                        Thread.currentThread().interrupt();
                                    }
                                }
                            }

                            // The flag is cleared here after releasing, so decodeAndSnapshot's own
                            // check does not release the freshly prepared codecs again.
                            if (releaseRequested) {
                                releaseCodec();
                                releaseRequested = false;
                            }
                            // Also runs once after a stop ends the wait; its decode loop is then
                            // skipped, and its finally block reports STATUS_ERROR_INTERRUPTED and
                            // wakes any waiting getFrame.
                            decodeAndSnapshot();
                        }
                    } finally {
                        releaseCodec();
                        if (cleanupLogger) {
                            FileLogger.setHandler(null);
                            FileLogger.flushQueueToFile(false);
                        }
                    }
                }
            });
            processThread.start();
        }
    }

    /**
     * Releases the renderer, converter, extractor and decoder in that order and nulls each one, so
     * the next prepareDecoders rebuilds them all. Release failures are recorded in status and
     * statusMessage instead of being thrown. stop is called only on a started decoder, because
     * MediaCodec rejects stop in the configured state.
     */
    public final void releaseCodec() {
        logVerbose("releaseCodec()");

        if (surfaceRenderer != null) {
            surfaceRenderer.release();
            surfaceRenderer = null;
        }

        if (colorConverter != null) {
            colorConverter.release();
            colorConverter = null;
        }

        if (extractor != null) {
            try {
                extractor.release();
            } catch (Exception e) {
                logError(e, "Extractor, failed to stop/release Extractor: %s", e.getMessage());
                status = Status.STATUS_ERROR_RELEASING_EXTRACTOR;
                statusMessage = "Extractor, failed to stop/release Extractor: " + e.getMessage();
            }
            extractor = null;
        }

        if (videoDecoder != null) {
            try {
                if (decoderStarted) {
                    videoDecoder.stop();
                }
                videoDecoder.release();
            } catch (Exception e) {
                logError(e, "VideoDecoder, failed to stop/release VideoDecoder: %s", e.getMessage());
                status = Status.STATUS_ERROR_RELEASING_VIDEO_DECODER;
                statusMessage = "VideoDecoder, failed to stop/release VideoDecoder: " + e.getMessage();
            }
            // The decoder is dropped even when release failed, and decoderStarted is cleared so
            // the next decoder is started rather than flushed.
            videoDecoder = null;
            decoderStarted = false;
        }
    }

    /**
     * Resets only the per-request fields; snapshot, targetTimeUs and lastSampleTimeUs keep their
     * values.
     */
    public final void resetState() {
        durationUs = -1;
        snapshotDone = false;
        status = Status.STATUS_PENDING;
        statusMessage = "Processing...";
        elapsedMs = -1;
    }

    /**
     * The release itself is deferred to the worker, which checks releaseRequested before the next
     * decode; assetFd is left set, but inputPath takes precedence over it.
     */
    public void setInputPath(String path) {
        inputPath = path;
        releaseRequested = true;
    }

    public void startProcess() {
        logVerbose("startProcess()");
        // stopped is cleared before launching. launchProcessThread creates a thread only if none
        // was created before.
        stopped = false;

        launchProcessThread();
    }

    /**
     * Sets the flag under commandLock and notifies, so a waiting worker wakes at once; a running
     * decode loop sees the flag at its next pass.
     */
    public void stopProcess() {
        logVerbose("stopProcess()");
        synchronized (commandLock) {
            stopped = true;
            commandLock.notifyAll();
        }
    }
}
