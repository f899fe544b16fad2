/*
 * Stand-in (stubs/device, on the test class path only, not in the app) for a phone's AudioTrack
 * playback head, set for every test and the start in robolectric.properties. On a phone the head
 * of a playing track moves as the frames written to it are played, at the track's sample rate; it
 * never passes what was written, stands still while paused, and flush (while not playing) and
 * stop set it back to 0, dropping what was not played. A blocking write waits until the track's
 * buffer has room, and ends short when the track is paused or stopped. Robolectric's
 * ShadowAudioTrack counts every written frame as played at once. The editor's preview takes its
 * clock from this head (AudioRenderer.getPlaybackPosition). Time is the host's SystemClock, so
 * the head moves as the looper clock does.
 */
package app.audio.mixing;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/** Robolectric's AudioTrack with a phone's playback head. */
@Implements(AudioTrack.class)
public class ShadowAudioTrackHead extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;

    /** Frames written since the last flush or stop. */
    private long written;
    /** Frames played up to the last play(). */
    private long played;
    /** SystemClock.uptimeMillis() at the last play(), or -1 while not playing. */
    private long playingSince = -1;

    @Implementation
    @Override
    protected synchronized int getPlaybackHeadPosition() {
        return (int) head();
    }

    /** The frames played by now, never past those written. */
    private synchronized long head() {
        long frames = played;
        if (playingSince >= 0) {
            frames += (SystemClock.uptimeMillis() - playingSince) * track.getSampleRate() / 1000;
        }
        return Math.min(frames, written);
    }

    @Implementation
    protected synchronized void native_start() {
        if (playingSince < 0) {
            playingSince = SystemClock.uptimeMillis();
        }
    }

    @Implementation
    protected synchronized void native_pause() {
        played = head();
        playingSince = -1;
        notifyAll();
    }

    @Implementation
    protected synchronized void native_stop() {
        playingSince = -1;
        played = 0;
        written = 0;
        notifyAll();
    }

    /** Drops what was written and not played, as a phone does only while not playing. */
    @Implementation
    @Override
    protected synchronized void flush() {
        if (playingSince < 0) {
            played = 0;
            written = 0;
            super.flush();
        }
    }

    @Implementation
    @Override
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        int bytes = enqueue(size / frameSize(), blocking) * frameSize();
        return bytes == 0 ? 0 : super.native_write_byte(data, offset, bytes, format, blocking);
    }

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        int frameShorts = frameSize() / 2;
        return enqueue(size / frameShorts, blocking) * frameShorts;
    }

    @Implementation(minSdk = 29)
    @Override
    protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
        int bytes = enqueue(size / frameSize(), blocking) * frameSize();
        return bytes == 0 ? 0 : super.native_write_native_bytes(data, position, bytes, format, blocking);
    }

    /**
     * Takes up to frames into the track's buffer and returns how many it took: all of them when
     * blocking on a playing track (waiting for room), else as many as there is room for.
     */
    private synchronized int enqueue(int frames, boolean blocking) {
        // A head that caught up with what was written waits there for more, as a phone's does.
        if (playingSince >= 0 && head() == written) {
            played = written;
            playingSince = SystemClock.uptimeMillis();
        }
        int taken = 0;
        while (true) {
            int room = (int) Math.max(0, track.getBufferSizeInFrames() - (written - head()));
            int take = Math.min(frames - taken, room);
            written += take;
            taken += take;
            if (taken == frames || !blocking || playingSince < 0) {
                return taken;
            }
            try {
                wait(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return taken;
            }
        }
    }

    private int frameSize() {
        return track.getFormat().getFrameSizeInBytes();
    }
}
