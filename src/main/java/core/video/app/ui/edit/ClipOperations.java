package core.video.app.ui.edit;

/**
 * Clip edits that a screen hands to its host. The media picker builds one with an empty host: it
 * edits its storyboard itself.
 */
public class ClipOperations {
    public final Host host;

    public ClipOperations(Host host) {
        this.host = host;
    }

    /**
     * The screen that owns the clips; nothing is asked of it yet.
     */
    public interface Host {
    }
}
