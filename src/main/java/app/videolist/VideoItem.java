package app.videolist;

import java.io.File;

/**
 * Wraps one video File; copy makes a new wrapper around the same File.
 */
public class VideoItem {

    /** The video file. */
    public final File file;

    public VideoItem(File file) {
        this.file = file;
    }

    public VideoItem copy() {
        return new VideoItem(file);
    }
}
