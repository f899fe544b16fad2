package core.video.app.ui.picker;

import app.music.MediaItemInfo;

/**
 * Told when a library item asks to be previewed (a long press in the media picker).
 */
public interface PreviewRequestListener {
    void onPreviewRequested(MediaItemInfo mediaItem);
}
