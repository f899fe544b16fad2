/*
 * Couples a video encoder and an optional audio encoder to one container muxer. Each encoder's
 * output is drained one result at a time, and its single format change adds a muxer track. The
 * muxer starts only once both formats are ready; after that, encoded buffers are written as
 * samples on their tracks. A side with no format counts as ready and finished from the start, so
 * the muxer can run with one track. Audio PCM enters through writeAudioSamples, which drains all
 * outputs while it waits for input buffers, and video enters through queueVideoFrame or the input
 * surface. stop releases the encoders before the muxer.
 */
package app.media.playback;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import app.audio.recorder.DebugConfig;
import app.media.container.Muxer;
import app.media.playback.EncoderBase.AudioEncoder;
import app.media.playback.EncoderBase.VideoEncoder;

import java.nio.ByteBuffer;
import java.util.Locale;

public class MuxerWrapper {
    public static final String TAG = "h";
    public static final boolean DEBUG = DebugConfig.hasLogcatConfig();
    /**
     * Guards the write of lastVideoTimeUs in drainVideo, so a reader holding the same lock sees
     * the whole 64-bit value.
     */
    public final Object lock = new Object();


    public final Muxer muxer;
    public VideoEncoder videoEncoder;
    public AudioEncoder audioEncoder;
    /**
     * Each flag becomes true when its encoder reports its output format, or at setup for a side
     * with no format; startMuxerIfReady needs both before it starts the muxer.
     */
    public volatile boolean videoFormatReady;
    public volatile boolean audioFormatReady;

    /**
     * Set once, in startMuxerIfReady, after muxer.start returns; releaseMuxer calls muxer.stop
     * only when it is true.
     */
    public volatile boolean muxerStarted;
    public boolean rotate;
    public int sampleRate;
    public int channelCount;

    /**
     * Reused for every dequeue on its track: drainEncoder fills it and writeSampleData reads it,
     * so its contents hold only until the next drain of that track.
     */
    public final MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
    public final MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
    public MediaFormat audioFormat;
    public MediaFormat videoFormat;

    /**
     * Stays -1 until that encoder's format change adds the track to the muxer.
     */
    public int videoTrackIndex = -1;
    public int audioTrackIndex = -1;
    /**
     * Set when the encoder emits an end-of-stream buffer, or at setup when that side has no
     * format; drainAll then skips that side for good.
     */
    public boolean videoEos = false;
    public boolean audioEos = false;

    /**
     * Start at -1 so a first buffer at time 0 is accepted. Audio buffers whose time is not above
     * lastAudioTimeUs are dropped, while video stores every written time as is.
     */
    public long lastVideoTimeUs = -1;
    public long lastAudioTimeUs = -1;

    /**
     * Encoders are created before the muxer. When forceCLMediaMuxer is true, the thrown
     * IllegalStateException goes into the same catch as a failing Muxer.create, so both paths end
     * with the software muxer; an exception from createSoftware itself propagates to the caller.
     */
    public MuxerWrapper(String outPath, MediaFormat outputVideoFormat, boolean rotate,
                        MediaFormat outputAudioFormat, boolean forceCLMediaMuxer) {
        audioFormat = null;
        videoFormat = null;
        this.rotate = rotate;
        setupVideo(outputVideoFormat);
        setupAudio(outputAudioFormat);

        Muxer muxerTemp = null;
        try {
            if (forceCLMediaMuxer) {
                throw new IllegalStateException("Use CLMediaMuxer forcibly");
            }
            muxerTemp = Muxer.create(outPath, 0);
        } catch (IllegalStateException e) {
            muxerTemp = Muxer.createSoftware(outPath, 0);
            Log.i(TAG, "Create backup software muxer successfully");
        }
        muxer = muxerTemp;
    }

    /**
     * Uses Locale.US so the digits do not depend on the device locale; the arguments are still
     * boxed when DEBUG is false.
     */
    public static void debugLog(String format, Object... args) {
        if (DEBUG) {
            Log.v(TAG, String.format(Locale.US, format, args));
        }
    }
    /**
     * The two times only feed the log lines, and the finally block logs the end even when drainAll
     * throws.
     */
    public boolean drain(long videoTimeUs, long audioTimeUs, boolean endOfStream) {
        debugLog("drain: video/audio (Us):%d/%d", videoTimeUs, audioTimeUs);
        try {
            return drainAll(endOfStream);
        } finally {
            debugLog("drain: video/audio (Us):%d/%d End", videoTimeUs, audioTimeUs);
        }
    }


    /**
     * Drains one result per unfinished side, video first. It returns false only when every side
     * was already finished or reached end of stream in this call; callers can loop on it until it
     * does.
     */
    public final synchronized boolean drainAll(boolean endOfStream) {
        boolean result = false;
        if (!videoEos) {
            result |= drainVideo(endOfStream);
        }
        if (!audioEos) {
            result |= drainAudio(endOfStream);
        }
        return result;
    }

    /**
     * Handles one encoder result per call. While the muxer still waits for the other format, audio
     * is not pulled once its own track exists, so the encoded buffers wait inside the encoder
     * instead of being written to a muxer that has not started.
     */
    public final boolean drainAudio(boolean endOfStream) {
        if (!muxerStarted && audioFormatReady) {
            // Do not drain audio before muxer starts
            return true;
        }

        // drain audio
        boolean result = true;
        // The status is an output buffer index when it is >= 0, or a MediaCodec INFO_ code;
        // negative codes other than a format change fall through, and the method returns true.
        int encoderStatus = audioEncoder.drainEncoder(audioBufferInfo, endOfStream);
        if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // Should happen before receiving buffers, and should only happen once
            if (audioFormatReady) {
                throw new RuntimeException("format changed twice");
            }

            // The track is added with the encoder's reported output format, not with the format
            // passed to the constructor.
            audioFormat = audioEncoder.getOutputFormat();
            audioTrackIndex = muxer.addTrack(audioFormat);
            audioFormatReady = true;
            startMuxerIfReady();

        } else if (encoderStatus >= 0) {
            // Codec-config buffers are not written as samples: zeroing the size skips the write
            // below, but the buffer is still released.
            if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                debugLog("drainAudio: ignoring BUFFER_FLAG_CODEC_CONFIG");
                audioBufferInfo.size = 0;
            }

            if (audioBufferInfo.size > 0) {
                // Timestamps must rise strictly. With lastAudioTimeUs at 20000, a buffer at 20000
                // or 15000 is logged and dropped, while one at 23219 is written and becomes the
                // new last time.
                if (audioBufferInfo.presentationTimeUs > lastAudioTimeUs) {
                    lastAudioTimeUs = audioBufferInfo.presentationTimeUs;
                    ByteBuffer byteBufferOut = audioEncoder.getOutputBuffer(encoderStatus);
                    // Limits the view to offset through offset+size; the limit is set first so the
                    // new position is checked against the new bound.
                    byteBufferOut.limit(audioBufferInfo.offset + audioBufferInfo.size).position(audioBufferInfo.offset);
                    debugLog("drainAudio: presentationTimeUs=%d size: %d",
                                audioBufferInfo.presentationTimeUs, audioBufferInfo.size);
                    debugLog("drainAudio: Muxer write Audio time: %d", audioBufferInfo.presentationTimeUs);
                    muxer.writeSampleData(audioTrackIndex, byteBufferOut, audioBufferInfo);
                } else {
                    debugLog("drainAudio: try to write timestampUs %d with size:%d but lastTimestampUs is %d",
                            audioBufferInfo.presentationTimeUs, audioBufferInfo.size, lastAudioTimeUs);
                }
            }
            // Released whether or not anything was written, so the encoder gets its output buffer
            // back.
            audioEncoder.releaseOutputBuffer(encoderStatus);
            // End of stream finishes this side even when the caller did not ask for it; the false
            // result reaches the caller through drainAll.
            if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                if (endOfStream) {
                    debugLog("drainAudio: EOS reached");
                    audioBufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                } else {
                    debugLog("drainAudio: reached EOS unexpectedly");
                }
                audioEos = true;
                result = false;
            }
        }
        return result;
    }

    /**
     * Follows the same steps as drainAudio, except that the rotation hint is set when the track is
     * added and written times are not checked for order.
     */
    public final boolean drainVideo(boolean endOfStream) {
        if (!muxerStarted && videoFormatReady) {
            // Do not drain video before muxer starts
            return true;
        }

        boolean result = true;
        int encoderStatus = videoEncoder.drainEncoder(
                videoBufferInfo, endOfStream);
        if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // Should happen before receiving buffers, and should only happen once
            if (videoFormatReady) {
                throw new RuntimeException("format changed twice");
            }
            videoFormat = videoEncoder.getOutputFormat();
            debugLog("drainVideo, format changed as %dx%d",
                    videoFormat.getInteger(MediaFormat.KEY_WIDTH), videoFormat.getInteger(MediaFormat.KEY_HEIGHT));

            videoTrackIndex = muxer.addTrack(videoFormat);

            // The hint is set right after addTrack and before startMuxerIfReady, so it is in place
            // before the muxer can start.
            if (rotate) {
                muxer.setOrientationHint(90);
            }

            videoFormatReady = true;
            startMuxerIfReady();
        } else {
            if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                videoBufferInfo.size = 0;
            }

            // Writes only for a real buffer index; every written time replaces lastVideoTimeUs,
            // even when it is lower than the last one.
            if (encoderStatus >= 0
                    && (videoBufferInfo.size > 0 || videoEos)) {

                ByteBuffer byteBufferOut = videoEncoder.getOutputBuffer(encoderStatus);
                byteBufferOut.limit(videoBufferInfo.offset + videoBufferInfo.size).position(videoBufferInfo.offset);
                synchronized (lock) {
                    lastVideoTimeUs = videoBufferInfo.presentationTimeUs;
                }
                debugLog("drainVideo, Muxer write Video time: %d", lastVideoTimeUs);
                muxer.writeSampleData(videoTrackIndex, byteBufferOut, videoBufferInfo);
            }
            videoEncoder.releaseOutputBuffer(encoderStatus);

            if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                if (endOfStream) {
                    debugLog("drainVideo: EOS reached");
                } else {
                    debugLog("drainVideo: reached EOS unexpectedly");
                }
                videoEos = true;
                result = false;
            }
        }

        return result;
    }

    /**
     * Hands the frame straight to the video encoder; with no video format, videoEncoder is null
     * and this throws NullPointerException.
     */
    public void queueVideoFrame(int width, int height, long presentationTimeUs) {
        videoEncoder.encodeFrame(width, height, presentationTimeUs);
    }

    /**
     * Stops and releases the encoders when the object is collected; the muxer is not released
     * here.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        releaseEncoders();
    }

    /**
     * Returns null when the wrapper has no video format, or after the encoders were released.
     */
    public Surface getInputSurface() {
        if (videoEncoder != null) {
            return videoEncoder.getInputSurface();
        }
        return null;
    }

    /**
     * Sample rate and channel count are kept for the timestamp arithmetic in writeAudioSamples.
     * Without a format the audio side is marked ready and finished, so the muxer starts on video
     * alone and drainAll never touches the null encoder.
     */
    public final void setupAudio(MediaFormat outputAudioFormat) {
        if (outputAudioFormat != null) {
            audioFormatReady = false;
            sampleRate = outputAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = outputAudioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            audioEncoder = EncoderBase.createAudioEncoder(outputAudioFormat);
        } else {
            audioFormatReady = true;
            audioEos = true;
        }
    }

    /**
     * Without a format the video side is marked ready and finished, as with audio, and
     * getInputSurface returns null.
     */
    public final void setupVideo(MediaFormat outputVideoFormat) {
        if (outputVideoFormat != null) {
            videoFormatReady = false;
            videoEncoder = EncoderBase.createVideoEncoder(outputVideoFormat);
        } else {
            videoFormatReady = true;
            videoEos = true;
        }
    }

    /**
     * Encoders are stopped and released before the muxer is stopped; the muxer is released even if
     * it never started.
     */
    public void stop() {
        releaseEncoders();
        releaseMuxer();
    }

    /**
     * Stops both encoders first, then releases them and sets the fields to null, so a later call,
     * such as from finalize after stop, does nothing.
     */
    public final void releaseEncoders() {
        flushEncoders();
        if (videoEncoder != null) {
            videoEncoder.release();
            videoEncoder = null;
        }
        if (audioEncoder != null) {
            audioEncoder.release();
            audioEncoder = null;
        }
    }

    /**
     * Any exception from stop or release is only logged, so this never throws; when stop throws,
     * release still runs.
     */
    public final void releaseMuxer() {
        try {
            try {
                if (muxerStarted) {
                    muxer.stop();
                }
            } finally {
                muxer.release();
            }
        } catch (Exception e) {
            debugLog("releaseMuxer Exception: %s", e);
        }
    }

    public void pauseEncoders() {
        if(videoEncoder != null)
            videoEncoder.start();
        if (audioEncoder != null)
            audioEncoder.start();
    }

    /**
     * Called after each format change, so whichever side becomes ready second starts the muxer. A
     * failing start is rethrown with both formats in its message.
     */
    public final void startMuxerIfReady() {
        if (muxerStarted) {
            return;
        }
        if (videoFormatReady && audioFormatReady) {
            try {
                muxer.start();
            } catch (IllegalStateException e) {
                throw new IllegalStateException("A/V format:" + audioFormat + ", " + videoFormat, e);
            }
            muxerStarted = true;
        }
    }

    /**
     * Stops each encoder that still exists.
     */
    public final void flushEncoders() {
        if (videoEncoder != null) {
            videoEncoder.stop();
        }
        if (audioEncoder != null) {
            audioEncoder.stop();
        }
    }

    /**
     * Feeds one PCM chunk to the audio encoder, split across as many input buffers as it needs. It
     * reads bufferInfo.size bytes from bytes, starting at index audioCount. Each piece is stamped
     * with bufferInfo.presentationTimeUs plus the play time of the bytes already sent, taking
     * 16-bit samples. A null bytes array queues one empty end-of-stream buffer instead.
     */
    public synchronized void writeAudioSamples(byte[] bytes, int audioCount, MediaCodec.BufferInfo bufferInfo) {
        int offsetInSamples = 0;

        // Two bytes per channel per sample frame, so stereo gives 4 bytes per frame.
        int bytePerSample = 2 * channelCount;
        boolean fullySent = false;
        do {
            ByteBuffer inputBuffer = audioEncoder.dequeueInputBuffer();
            long timeoutK = System.nanoTime() / 1000;
            // While no input buffer is free, draining the outputs lets the encoder move on; this
            // method already holds the instance lock, so the drainAll call re-enters it.
            while (inputBuffer == null) {
                debugLog("writeAudioSampleData: inputBuffer unavailable");
                drainAll(false);
                inputBuffer = audioEncoder.dequeueInputBuffer();
                if (System.nanoTime() / 1000 - timeoutK >= 10_000_000) {
                    // give up after 10 seconds without an input buffer
                    throw new RuntimeException("AudioEncoder failed: dequeueInputBuffer Timeout!");
                }
            }

            if (bytes == null) {
                audioEncoder.queueInputBuffer(0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return;
            }
            // Each piece is the smaller of the input buffer's free space and the bytes still left
            // in the chunk.
            int samplesADsent = Math.min(inputBuffer.remaining(), bufferInfo.size - offsetInSamples);
            inputBuffer.put(bytes, audioCount + offsetInSamples, samplesADsent);
            // Stereo at 44100 Hz with 8192 bytes already sent: 8192 / 4 = 2048 frames, and 2048 *
            // 1000000 / 44100 = 46439 us is added to the chunk's time.
            int byteOffset = offsetInSamples / bytePerSample;
            long offsetUs = byteOffset * 1000_000L / sampleRate;
            long presentationTimeUs = bufferInfo.presentationTimeUs + offsetUs;
            debugLog("mAudioEncoder.queueInputBuffer: size:%d presentationTimeUs:%d",
                    samplesADsent, presentationTimeUs);
            // Every piece carries the caller's flags, so any flag in bufferInfo is set on each
            // piece, not just the last.
            audioEncoder.queueInputBuffer(samplesADsent, presentationTimeUs, bufferInfo.flags);
            offsetInSamples += samplesADsent;

            // A chunk of size 0 still queues one empty buffer before the loop ends.
            if (offsetInSamples >= bufferInfo.size) {
                fullySent = true;
            }

        } while (!fullySent);
    }
}
