/*
 * Re-encodes a clip on its own thread: the caller sets the input, output and options, then calls
 * start(). run() hands over to convert(), which picks the tracks and builds the AVC encoder, the
 * decoder that renders into the encoder's input surface, and the muxer. transcode() then loops
 * until the encoder signals end of stream, feeding samples to the decoder and passing encoded
 * frames and copied audio samples to the muxer. Other threads follow the volatile status and
 * finished fields, and the listener is called on this thread.
 */
package media.reverse;

import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import app.media.codec.CodecWrapper;
import app.media.codec.DataSource;
import app.media.codec.LicenseException;
import app.media.codec.SampleExtractor;
import app.media.container.Muxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Re-encodes a clip forward, as H.264 at a target size and frame rate, on its own thread. The
 * decoder renders straight into the encoder's input surface (scaled to fit), and the audio track
 * is copied as it is. The capability probe uses it to find the sizes the encoder manages, and
 * the converter service to shrink clips.
 */
public class ConvertEngine extends Thread {
    private static final String TAG = "ConvertEngine";
    /**
     * Each dequeue call waits at most 10 ms, so a single pass of the transcode loop never blocks
     * for long on any one codec.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * PENDING until run() starts and CONVERTING while it works; after that, the single value
     * chosen when convert() returns or throws.
     */
    public enum ConvertStatus {
        STATUS_SUCCESS,
        STATUS_PENDING,
        STATUS_CONVERTING,
        STATUS_ERROR_INVALID_INPUT,
        STATUS_ERROR_CREATING_EXTRACTOR,
        STATUS_ERROR_CREATING_MUXER,
        STATUS_ERROR_CREATING_VIDEO_DECODER,
        STATUS_ERROR_CREATING_VIDEO_ENCODER,
        STATUS_ERROR_INSUFFICIENT_LICENSE,
        STATUS_ERROR_STORAGE_FULL,
        STATUS_ERROR_INTERRUPTED,
        STATUS_ERROR_RUNTIME_EXCEPTION,
    }

    /**
     * Both callbacks run on the engine thread. onProgress only reports rising values from 0 to 99,
     * then 100 once the loop ends normally; onComplete fires once at the end of run(), whatever
     * the outcome.
     */
    public interface ConvertListener {
        void onComplete(ConvertEngine engine);

        void onProgress(int progress);
    }

    private String inputPath;
    private AssetFileDescriptor inputDescriptor;
    private String outputPath;
    /**
     * Each dimension is checked on its own: any value of 0 or below keeps the source's width or
     * height.
     */
    private int targetWidth = -1;
    private int targetHeight = -1;
    /**
     * Sets only the encoder's declared rate and its bitrate; the loop neither drops nor repeats
     * frames to match it.
     */
    private int frameRate = 30;
    private boolean previewMode;
    private boolean useSoftwareDecoder;
    private boolean debuggable;
    private ConvertListener listener;
    /**
     * Volatile because it is written on the engine thread and polled from others through
     * getStatus.
     */
    private volatile ConvertStatus status = ConvertStatus.STATUS_PENDING;
    private volatile boolean finished;
    /**
     * Written before the volatile finished flag, so a reader that sees isFinished() true also sees
     * this value.
     */
    private long elapsedMillis = -1;

    public void setInputPath(String path) {
        inputPath = path;
    }

    public void setInputDescriptor(AssetFileDescriptor descriptor) {
        inputDescriptor = descriptor;
    }

    public void setOutputPath(String path) {
        outputPath = path;
    }

    /** -1 keeps the source size. */
    public void setTargetSize(int width, int height) {
        targetWidth = width;
        targetHeight = height;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    /** A preview conversion leaves the audio track out. */
    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    /** Asks for the extra (software) decoder, which needs a licence, when no platform one fits. */
    public void setUseSoftwareDecoder(boolean use) {
        useSoftwareDecoder = use;
    }

    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

    public void setListener(ConvertListener listener) {
        this.listener = listener;
    }

    public ConvertStatus getStatus() {
        return status;
    }

    /** True once run() has ended, whatever the outcome. */
    public boolean isFinished() {
        return finished;
    }

    /** How long the conversion ran, or -1 before it ended. */
    public long getElapsedMillis() {
        return elapsedMillis;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        status = ConvertStatus.STATUS_CONVERTING;
        try {
            // convert() returns an error status for problems it finds up front; thrown failures
            // are mapped by the catches below.
            status = convert();
        } catch (LicenseException e) {
            status = ConvertStatus.STATUS_ERROR_INSUFFICIENT_LICENSE;
        } catch (InterruptedException e) {
            status = ConvertStatus.STATUS_ERROR_INTERRUPTED;
        } catch (Exception e) {
            Log.w(TAG, getName() + " failed", e);
            // An unexpected exception counts as a full disk only when the output's folder reports
            // no usable space, for example getUsableSpace() returning 0; otherwise it is a runtime
            // error.
            status = outputPath != null && new File(outputPath).getAbsoluteFile().getParentFile() != null
                    && new File(outputPath).getAbsoluteFile().getParentFile().getUsableSpace() <= 0
                    ? ConvertStatus.STATUS_ERROR_STORAGE_FULL : ConvertStatus.STATUS_ERROR_RUNTIME_EXCEPTION;
        }
        elapsedMillis = System.currentTimeMillis() - start;
        // Set before the listener runs, so onComplete already sees isFinished() as true.
        finished = true;
        if (debuggable) {
            Log.d(TAG, getName() + ": " + status + " in " + elapsedMillis + "ms");
        }
        if (listener != null) {
            listener.onComplete(this);
        }
    }

    private ConvertStatus convert() throws Exception {
        // One of the two inputs must be given; when both are, the path wins.
        if ((inputPath == null && inputDescriptor == null) || outputPath == null) {
            return ConvertStatus.STATUS_ERROR_INVALID_INPUT;
        }
        DataSource source = inputPath != null
                ? new DataSource.MediaSourceBuilder(inputPath).build()
                : new DataSource.MediaSourceBuilder(inputDescriptor.getFileDescriptor())
                        .setOffset(inputDescriptor.getStartOffset())
                        .setLength(inputDescriptor.getLength())
                        .build();
        // A null extractor returns before the try block, so nothing needs releasing yet.
        SampleExtractor extractor = SampleExtractor.createNative(source);
        if (extractor == null) {
            return ConvertStatus.STATUS_ERROR_CREATING_EXTRACTOR;
        }
        CodecWrapper decoder = null;
        CodecWrapper encoder = null;
        Surface encoderSurface = null;
        Muxer muxer = null;
        try {
            int videoTrack = -1;
            int audioTrack = -1;
            // Takes the first video track and the first audio track, skipping tracks with no MIME
            // type. A preview never picks audio. For example, tracks [audio, video, audio] give
            // video 1 and audio 0.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime == null) {
                    continue;
                }
                if (videoTrack < 0 && mime.startsWith("video/")) {
                    videoTrack = i;
                } else if (audioTrack < 0 && mime.startsWith("audio/") && !previewMode) {
                    audioTrack = i;
                }
            }
            if (videoTrack < 0) {
                return ConvertStatus.STATUS_ERROR_INVALID_INPUT;
            }
            MediaFormat inFormat = extractor.getTrackFormat(videoTrack);
            // The aspect ratio is not kept: a target of 640 x -1 on a 1920x1080 source gives
            // 640x1080.
            int width = targetWidth > 0 ? targetWidth : inFormat.getInteger(MediaFormat.KEY_WIDTH);
            int height = targetHeight > 0 ? targetHeight : inFormat.getInteger(MediaFormat.KEY_HEIGHT);
            // A missing duration leaves 0, which turns off progress reports.
            long durationUs = inFormat.containsKey(MediaFormat.KEY_DURATION) ? inFormat.getLong(MediaFormat.KEY_DURATION) : 0;

            MediaFormat outFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            // Surface input means the encoder takes its frames from createInputSurface instead of
            // from buffers.
            outFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            outFormat.setInteger(MediaFormat.KEY_BIT_RATE, VideoTranscoder.getVideoBitrate(width, height, frameRate));
            outFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // Asks for a key frame every second.
            outFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            MediaCodecInfo encoderInfo = CodecWrapper.findCodec(MediaFormat.MIMETYPE_VIDEO_AVC, true);
            if (encoderInfo == null) {
                return ConvertStatus.STATUS_ERROR_CREATING_VIDEO_ENCODER;
            }
            encoder = CodecWrapper.createEncoderByName(encoderInfo.getName());
            encoder.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The surface has to be created after configure and before start.
            encoderSurface = encoder.createInputSurface();
            encoder.start();

            decoder = CodecWrapper.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME), useSoftwareDecoder);
            // Decoded frames go straight to the encoder's surface and are stretched to the
            // encoder's size.
            decoder.configure(inFormat, encoderSurface, null, 0);
            decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            decoder.start();

            try {
                // If the muxer cannot be created, the codecs that were already started are still
                // released in finally.
                muxer = Muxer.create(outputPath, 0);
            } catch (IllegalStateException e) {
                return ConvertStatus.STATUS_ERROR_CREATING_MUXER;
            }
            int muxerAudioTrack = -1;
            // Only the audio track is added here; the video track joins when the encoder reports
            // its format, just before the muxer starts in transcode.
            if (audioTrack >= 0) {
                muxerAudioTrack = muxer.addTrack(extractor.getTrackFormat(audioTrack));
                extractor.selectTrack(audioTrack);
            }
            extractor.selectTrack(videoTrack);

            transcode(extractor, decoder, encoder, muxer, videoTrack, audioTrack, muxerAudioTrack, durationUs);
            return ConvertStatus.STATUS_SUCCESS;
        } finally {
            extractor.release();
            if (decoder != null) {
                stopQuietly(decoder);
            }
            if (encoder != null) {
                stopQuietly(encoder);
            }
            if (encoderSurface != null) {
                encoderSurface.release();
            }
            if (muxer != null) {
                try {
                    muxer.stop();
                } catch (IllegalStateException ignored) {
                    // never started: nothing was written
                }
                muxer.release();
            }
        }
    }

    /**
     * The muxer starts once the encoder has given its output format; audio samples read before
     * that are kept and written as soon as it has.
     */
    private void transcode(SampleExtractor extractor, CodecWrapper decoder, CodecWrapper encoder, Muxer muxer,
                           int videoTrack, int audioTrack, int muxerAudioTrack, long durationUs) throws InterruptedException {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Holds one audio sample at a time; each sample is copied into its own array because this
        // buffer is reused.
        ByteBuffer audioBuffer = ByteBuffer.allocate(1 << 20);
        List<byte[]> pendingAudio = new ArrayList<>();
        List<MediaCodec.BufferInfo> pendingAudioInfo = new ArrayList<>();
        boolean inputDone = false;
        boolean decoderDone = false;
        boolean encoderDone = false;
        boolean muxerStarted = false;
        int muxerVideoTrack = -1;
        int lastProgress = -1;
        // Each pass does one input step, polls the decoder once, flushes queued audio, then polls
        // the encoder once.
        while (!encoderDone) {
            // interrupt() from another thread ends the run with STATUS_ERROR_INTERRUPTED.
            if (isInterrupted()) {
                throw new InterruptedException();
            }
            if (!inputDone) {
                int track = extractor.getSampleTrackIndex();
                // A track index of -1 means the extractor is exhausted. If no decoder input buffer
                // is free, end of stream is retried on the next pass.
                if (track < 0) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    }
                } else if (track == audioTrack) {
                    // Audio read before the muxer starts waits in pendingAudio.
                    audioBuffer.clear();
                    int size = extractor.readSampleData(audioBuffer, 0);
                    // The extractor's sync flag becomes the muxer's key-frame flag.
                    int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
                    // A negative read size is clamped to 0, which gives an empty sample.
                    audioInfo.set(0, Math.max(size, 0), extractor.getSampleTime(), flags);
                    byte[] sample = new byte[audioInfo.size];
                    audioBuffer.get(sample);
                    pendingAudio.add(sample);
                    pendingAudioInfo.add(audioInfo);
                    extractor.advance();
                } else if (track == videoTrack) {
                    // When no input buffer is free, the extractor does not advance, so the same
                    // sample is tried again on the next pass.
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer input = decoder.getInputBuffers()[index];
                        input.clear();
                        int size = extractor.readSampleData(input, 0);
                        // No sample left (-1) ends the input, as the track index -1 does.
                        inputDone = size < 0;
                        decoder.queueInputBuffer(index, 0, Math.max(size, 0), extractor.getSampleTime(),
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        extractor.advance();
                    }
                } else {
                    // Samples of any other track are skipped.
                    extractor.advance();
                }
            }
            if (!decoderDone) {
                int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index >= 0) {
                    // Empty buffers, such as a bare end-of-stream buffer, are released without
                    // being drawn; rendering is what passes a frame on to the encoder's surface.
                    boolean render = info.size > 0;
                    decoder.releaseOutputBuffer(index, render);
                    if (durationUs > 0 && listener != null) {
                        // Progress follows the decoder's output timestamps and is capped at 99:
                        // 2.5 s into a 10 s clip gives 25.
                        int progress = (int) Math.min(99, info.presentationTimeUs * 100 / durationUs);
                        if (progress > lastProgress) {
                            lastProgress = progress;
                            listener.onProgress(progress);
                        }
                    }
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // The decoder's end of stream is passed on, so the encoder later emits its
                        // own end-of-stream flag, and that ends the loop.
                        encoder.signalEndOfInputStream();
                        decoderDone = true;
                    }
                }
            }
            // Once the muxer is running, every queued audio sample is written and the queue is
            // emptied.
            if (muxerStarted) {
                for (int i = 0; i < pendingAudio.size(); i++) {
                    muxer.writeSampleData(muxerAudioTrack, ByteBuffer.wrap(pendingAudio.get(i)), pendingAudioInfo.get(i));
                }
                pendingAudio.clear();
                pendingAudioInfo.clear();
            }
            int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
            // The format change arrives before the first encoded frame; the video track is added
            // then, and the muxer starts.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                muxerVideoTrack = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer out = encoder.getOutputBuffers()[index];
                // Codec-config buffers are skipped, and so is any frame that arrives before the
                // muxer has started.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxerStarted) {
                    out.position(info.offset);
                    out.limit(info.offset + info.size);
                    muxer.writeSampleData(muxerVideoTrack, out, info);
                }
                encoder.releaseOutputBuffer(index, false);
                encoderDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            }
        }
        if (listener != null) {
            listener.onProgress(100);
        }
    }

    /**
     * stop() throws on a codec that never started; release runs either way.
     */
    private static void stopQuietly(CodecWrapper codec) {
        try {
            codec.stop();
        } catch (IllegalStateException ignored) {
            // not started
        }
        codec.release();
    }
}
