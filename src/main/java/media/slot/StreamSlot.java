/*
 * Wraps a MediaPlaybackSession that reads a file between in and out points, and passes each slot
 * operation straight to that session. The active flag given at construction is handed to the
 * session with every sink that connect attaches.
 */
package media.slot;

import android.media.MediaFormat;

import app.media.playback.MediaFactory;
import app.media.playback.MediaPlaybackSession;
import app.media.playback.SampleSink;
import app.media.playback.FrameRequest;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public class StreamSlot implements Slot {
    public MediaPlaybackSession stream;
    public AtomicBoolean active;

    public StreamSlot(String path, long inUs, long outUs, MediaFactory.SampleType type, AtomicBoolean active,
                      boolean production) throws IOException {
        // Without a rate argument, playback runs at normal speed, 1.0.
        this(path, inUs, outUs, type, active, production, 1.0);
    }

    public StreamSlot(String path, long inUs, long outUs, MediaFactory.SampleType type, AtomicBoolean active,
                      boolean production, double playbackRate) throws IOException {
        this.stream = MediaFactory.createFileReader(path, inUs, outUs, type, production, playbackRate);
        this.active = active;
    }

    @Override
    public boolean nextFrame() throws IOException {
        // Advances the session by one sample; both the result and any IOException come from the
        // session.
        return this.stream.moveToNextSample();
    }

    @Override
    public Callable<Boolean> toCallable() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws IOException {
                return nextFrame();
            }
        };
    }

    public void connect(SampleSink sink, Runnable initializer) throws IOException {
        this.stream.addSink(sink, active, initializer);
    }

    public MediaFormat getFormat() {
        return this.stream.getFormat();
    }

    public SampleSink getChannel() {
        return this.stream.getSink();
    }

    public boolean render(FrameRequest request) throws IOException {
        return this.stream.requestFrame(request);
    }

    public void seek(long timeUs) throws IOException {
        this.stream.seekToAudioSample(timeUs);
    }

    public void setTrimRange(long inUs, long outUs) {
        this.stream.updateMarkInOut(inUs, outUs);
    }

    @Override
    public void release() {
        // Only the session is released; the active flag stays with whoever created it and is left
        // unchanged.
        this.stream.release();
    }
}
