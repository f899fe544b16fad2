/*
 * Pairs a video stream with an audio stream, either of which may be null; EMPTY has both null.
 * describe builds an indented, line-per-entry dump of the movie and its streams for debugging.
 */
package app.timeline2;

import java.util.ArrayList;
import java.util.List;

public class Movie {
    public final static Movie EMPTY = new Movie(null, null);

    public final MediaStream videoStream;
    public final MediaStream audioStream;

    public Movie(MediaStream videoStream, MediaStream audioStream) {
        this.videoStream = videoStream;
        this.audioStream = audioStream;
    }

    /**
     * The prefix is two dots per indent level, and streams are described one level deeper. For
     * indent 1 the header is "..[Movie h]", each stream's own lines start at indent 2, and a
     * missing stream is reported with this movie's "..". Every line ends in a newline.
     */
    public List<String> describe(int indent) {
        List<String> result = new ArrayList<>();
        String prefix = "";
        for (int i = 0; i < indent; i++) {
            prefix += "..";
        }

        result.add(prefix + "[Movie " + this.hashCode() + "]\n");
        if (videoStream != null) {
            result.addAll(videoStream.describe(indent + 1));
        } else {
            result.add(prefix + "Video Stream: null\n");
        }
        if (audioStream != null) {
            result.addAll(audioStream.describe(indent + 1));
        } else {
            result.add(prefix + "Audio Stream: null\n");
        }
        result.add(prefix + "[Movie " + this.hashCode() + ", end]\n");

        return result;
    }

    public MediaStream getAudioStream() {
        return audioStream;
    }

    public MediaStream getVideoStream() {
        return videoStream;
    }

    @Override
    public String toString() {
        return "[Movie " + this.hashCode() + "]";
    }
}
