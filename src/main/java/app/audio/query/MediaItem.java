/*
 * Represents a genre entry identified by a path string and shown as a MusicItem whose title and
 * thumbnail resource are looked up from that path through MediaFileUtils. Equality and hashing use
 * path alone, so two entries with the same path match whatever their selected flag or index.
 */
package app.audio.query;

import app.ui.list.model.MusicItem;
import app.ui.list.model.MusicItemDefaults;
import app.media.picker.MediaFileUtils;

import com.en.creative.video.editing.App;

import java.util.Objects;

public class MediaItem implements MusicItem {
    public String path;
    public boolean selected;
    /**
     * getCount returns this value as is, so an item whose index was never set reports -1.
     */
    public int index = -1;

    @Override
    public String getImageUrl() {
        return App.getResourceUri(getThumbnailRes()).toString();
    }

    @Override
    public String getSubtitle() {
        return MusicItemDefaults.defaultSubtitle(this);
    }

    @Override
    public String getTitle() {
        return MediaFileUtils.localizeGenre(this.path);
    }

    @Override
    public int getCount() {
        return this.index;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Objects.equals lets two null paths compare equal, matching Objects.hash in hashCode.
        return Objects.equals(this.path, ((MediaItem) obj).path);
    }

    @Override
    public int getPlaceholderRes() {
        return getThumbnailRes();
    }

    @Override
    public boolean isNew() {
        return this.selected;
    }

    public final int getThumbnailRes() {
        return MediaFileUtils.genreThumbnail(this.path);
    }

    public int hashCode() {
        return Objects.hash(this.path);
    }
}
