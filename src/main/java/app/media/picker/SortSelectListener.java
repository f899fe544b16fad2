/*
 * Callback invoked with the MediaItemInfo chosen as a sort selection.
 */
package app.media.picker;

import app.music.MediaItemInfo;

public interface SortSelectListener {
    void onSortSelected(MediaItemInfo type);
}
