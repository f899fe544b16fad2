/*
 * Plays PCM on its own thread: writeLoop pulls AudioBuffers from a BufferSource and writes them to
 * a streaming AudioTrack fixed at 48 kHz, stereo, 16-bit. play, pause, stopPlayback and release
 * change state under lock, and the loop sleeps on lock while idle or paused, so play must follow
 * start before any audio is written. Position is the base set by seek plus the time the track has
 * played.
 */
package app.audio.mixing;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Locale;

public class AudioRenderer extends Thread{
    public final BufferSource bufferSource;
    public final AudioTrack audioTrack;
    public long basePosition = 0L;
    public final Object lock = new Object();
    /**
     * Read and written only while holding lock, so writeLoop sees changes made by the control
     * methods.
     */
    public int state = 1; // idle
    /**
     * Set by release to end writeLoop; checked both before and after waiting.
     */
    public boolean stopped = false;

    public AudioRenderer(BufferSource bufferSource) {
        super("AudioRenderer");
        this.bufferSource = bufferSource;
        this.audioTrack = createAudioTrack();
    }

    public static final String tag = AudioRenderer.class.getSimpleName();
    public static void logError(String fmt, Object... args) {
        Log.e(tag, String.format(Locale.US, fmt, args));
    }

    /**
     * Counts other than 1, 2, 4 and 5 fall back to the default channel mask.
     */
    public static int getChannelMask(int channelCount) {
        if (channelCount == 1) {
            return AudioFormat.CHANNEL_OUT_MONO;
        } else if (channelCount == 2) {
            return AudioFormat.CHANNEL_OUT_STEREO;
        } else if (channelCount == 4) {
            return AudioFormat.CHANNEL_OUT_QUAD;
        } else if (channelCount == 5) { // 5 channels are played as stereo
            return AudioFormat.CHANNEL_OUT_STEREO;
        } else {
            return AudioFormat.CHANNEL_OUT_DEFAULT;
        }
    }

    public static AudioTrack createAudioTrack() {
        int channelMask = getChannelMask(2);
        int minBufferSize = AudioTrack.getMinBufferSize(48000, channelMask,
                AudioFormat.ENCODING_PCM_16BIT);

        // Keeps the track buffer no smaller than the platform minimum.
        int trackBufferSize = Math.max(minBufferSize, 19200); // 0.1 sec of 48 kHz stereo 16-bit PCM
        try {
            return new AudioTrack(AudioManager.STREAM_MUSIC, 48000, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, trackBufferSize, AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException e) {
            String description = e.getLocalizedMessage() + ": " + minBufferSize;
            // Adds the minimum buffer size to the message and keeps the original cause.
            throw new IllegalArgumentException(description, e);
        }
    }

    /**
     * Pauses before flushing because AudioTrack only flushes data when paused or stopped, then
     * resumes if it was playing; queued audio is discarded.
     */
    public synchronized void seek(long timestampUs) {
        basePosition = timestampUs;
        boolean wasPlaying = audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        if (wasPlaying) {
            audioTrack.pause();
        }
        audioTrack.flush();
        if (wasPlaying) {
            audioTrack.play();
        }
    }

    public synchronized int getRenderState() {
        synchronized (lock) {
            return state;
        }
    }

    public synchronized long getPlaybackPosition() {
        try {
            // Converts played frames to microseconds, e.g. 96000 frames at 48000 Hz adds 2,000,000
            // µs; any failure yields 0.
            return basePosition + (long) (audioTrack.getPlaybackHeadPosition() / (double) audioTrack.getSampleRate() * 1000000.0);
        } catch (Throwable e) {
            return 0;
        }
    }

    public synchronized void pause() {
        synchronized (lock) {
            state = 2; // paused
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.pause();
            }
        }
    }

    public synchronized void play() {
        synchronized (lock) {
            state = 3; // playing
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.play();
            }
            lock.notifyAll();
        }
    }


    public synchronized void release() {
        // Set before taking lock so the woken loop sees it and returns.
        stopped = true;
        synchronized (lock) {
            stopPlayback();
            audioTrack.release();
            lock.notifyAll();
        }
    }

    public final void writeLoop() {
        while (true) {
            if(stopped)
                return;

            synchronized (lock) {
                // Wait while paused or idle
                while ((state == 2 || state == 1) && !stopped) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        logError("getAudioBuffer(), Interrupted! (exception %s)", e.getMessage());
                        Thread.currentThread().interrupt();
                    }
                }
            }

            if(stopped)
                return;

            AudioBuffer nextBuffer = bufferSource.getNextBuffer();

            if (nextBuffer == null)
                continue;

            ByteBuffer byteBuffer = nextBuffer.getByteBuffer();
            // A buffer without storage acts as a marker; only one carrying the end-of-stream flag
            // pauses the track and notifies the source.
            if (byteBuffer == null) {
                if ((nextBuffer.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                        audioTrack.pause();
                    }
                    bufferSource.onEndOfStream();
                }

            } else {
                try {
                    int writeSize = nextBuffer.getReadableSize();
                    audioTrack.write(nextBuffer.getByteBuffer().array(), nextBuffer.getReadOffset(), writeSize);
                    // Treats the whole readable size as written, which resets the buffer's indices
                    // for reuse.
                    nextBuffer.increaseReadIndex(writeSize);
                } catch (Exception e) {
                    logError("writeLoop(), write failed (exception %s)", e.getMessage());
                }
            }
        }
    }

    /**
     * Returns to idle so writeLoop waits, and discards audio already queued in the track.
     */
    public synchronized void stopPlayback() {
        synchronized (lock) {
            state = 1; // idle
            if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.pause();
                audioTrack.flush();
            }
        }
    }

    @Override
    public void run() {
        writeLoop();
    }
}
