package app.tutorial;

/**
 * Immutable tutorial entry: the video id reported on tap, plus resource ids for the name text and
 * thumbnail drawable.
 */
public class TutorialItem {

    public final String videoId;
    public final int nameResId;
    public final int thumbResId;

    public TutorialItem(String videoId, int nameResId, int thumbResId) {
        this.videoId = videoId;
        this.nameResId = nameResId;
        this.thumbResId = thumbResId;
    }
}
