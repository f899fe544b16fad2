/*
 * Sends still images or a GIF to a BitmapSink through a PlaybackSession built by MediaFactory; the
 * file suffix decides which kind of session is built. Frames are requested by time, and the
 * session delivers them to the sink rather than returning them.
 */
package media.slot;

import app.media.playback.MediaFactory;
import app.media.playback.PlaybackSession;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class ImageFileSlot implements Slot {
    public final PlaybackSession source;
    public BitmapSink sink;

    public ImageFileSlot(String path, int maxSize, boolean production) {
        if (maxSize <= 0) maxSize = 1920;
        String suffix = null;
        // The suffix starts at the last dot anywhere in the path and keeps the dot. photo.GIF
        // yields .GIF, which matches case-insensitively; a path with no dot gets the sampler.
        int pos = path.lastIndexOf('.');
        if (-1 != pos) {
            suffix = path.substring(pos);
        }
        if ((suffix != null) && suffix.equalsIgnoreCase(".gif")) {
            source = MediaFactory.createSampleSource(path, maxSize);
        } else {
            // other formats use the image sequence sampler with a single image
            source = MediaFactory.createSampler(Collections.singletonList(path), maxSize,
                    100000L, production);
        }
    }

    public ImageFileSlot(List<String> paths, int maxSize, long durationUs, boolean production) {
        if (maxSize <= 0) maxSize = 1920;
        source = MediaFactory.createSampler(paths, maxSize, durationUs, production);
    }

    @Override
    public boolean nextFrame() {
        // Asks the session for the frame at time 0 and always returns false, because the image
        // reaches the sink through the session.
        source.requestFrame(0);
        return false;
    }

    @Override
    public Callable<Boolean> toCallable() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return nextFrame();
            }
        };
    }

    /**
     * The sink is also handed to the session, since the session is what delivers frames.
     */
    public void setSink(BitmapSink sink) {
        this.sink = sink;
        source.setSink(sink);
    }

    public boolean seekFrame(long timeUs) {
        return source.requestFrame(timeUs);
    }

    public void stop() {
        source.stop();
    }

    @Override
    public void release() {
        stop();
        source.release();
        sink = null;
    }
}
