/*
 * handleMedia takes a media host and media item info and performs no action.
 */
package app.view.overlay;

import app.music.MediaItemInfo;

import com.en.creative.video.editing.page.preview.PreviewFragment;

public final class PreviewFragmentKt {
    public static void handleMedia(PreviewFragment.MediaHost host, MediaItemInfo mii) {
    }
}
