/*
 * Wraps a Media object as an AudioItem, reading title, duration, preview URL, first artist and
 * local file path from it. A null media is tolerated: the media-backed getters then return an
 * empty string, zero or false. The favorite field is kept apart from isFavorite, which goes
 * through AudioItemDefaults.
 */
package app.audio.query;

import app.cache2.MediaFiles;
import app.media.api.Media;
import app.api.common.NamedItem;
import app.ui.list.model.AudioItem;
import app.ui.list.model.AudioItemDefaults;

import java.util.List;

public class LocalMediaItem implements AudioItem {
    public Boolean favorite = false;
    public Media media;

    public LocalMediaItem(Media media) {
        this.media = media;
    }

    @Override
    public long getDuration() {
        Media media = this.media;
        // Seconds are scaled by 1,000,000 to microseconds, e.g. 3 s gives 3,000,000.
        return media != null ? media.getDurationSeconds() * 1000000L : 0L;
    }

    @Override
    public String getAlbum() {
        Media media = this.media;
        return media != null ? media.getPreviewUrl() : "";
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public String getMimeType() {
        Media media = this.media;
        if (media != null) {
            List<NamedItem> list = media.artists;
            // Only the first listed artist is returned; a null or empty list gives "".
            if (list != null && list.size() > 0) {
                return this.media.artists.get(0).name;
            }
        }
        return "";
    }

    @Override
    public String getUri() {
        Media media = this.media;
        // Resolves the path through MediaFiles without checking isDownloaded, so the file may not
        // exist yet; isAvailable reports that separately.
        return media != null ? MediaFiles.fileForMedia(media).getAbsolutePath() : "";
    }

    public boolean isAvailable() {
        Media media = this.media;
        return media != null && media.isDownloaded();
    }

    public Boolean getFavorite() {
        return this.favorite;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    @Override
    public String name() {
        Media media = this.media;
        return media != null ? media.title : "";
    }

    @Override
    public String getArtist() {
        return AudioItemDefaults.defaultText(this);
    }

    @Override
    public CharSequence getTitle() {
        return "";
    }

    @Override
    public boolean isFavorite() {
        return AudioItemDefaults.defaultEnabled(this);
    }
}
