package app.video.core.ui.tutorial;

/**
 * One tutorial video of the tutorial list: its YouTube id, its name and its thumbnail.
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
