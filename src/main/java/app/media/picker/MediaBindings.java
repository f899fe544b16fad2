/*
 * Static bind and unbind hooks that pair a MediaAdapter select listener with a MediaItemInfo item,
 * where bind also receives trim start and end values.
 */
package app.media.picker;

import app.music.MediaItemInfo;

public final class MediaBindings {

    public static void bind(
            MediaAdapter.MediaSelectListener listener,
            MediaItemInfo item,
            long trimStartUs,
            long trimEndUs

    ) {

    }

    public static void unbind(
            MediaAdapter.MediaSelectListener listener,
            MediaItemInfo item
    ) {

    }
}
