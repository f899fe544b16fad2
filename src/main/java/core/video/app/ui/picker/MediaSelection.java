package core.video.app.ui.picker;

import app.music.MediaItemInfo;

/**
 * Callbacks of the media picker's selection: a library item picked for the storyboard.
 */
public final class MediaSelection {
    private MediaSelection() {
    }

    public interface AddListener {
        void onAdd(MediaItemInfo mediaItem);
    }
}
