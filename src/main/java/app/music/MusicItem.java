/*
 * Groups music items under one name and path with an item count and an optional sample
 * MediaItemInfo for a list row. The row title, subtitle and count come from name, path and count.
 * The image comes from the sample's album art, or from a placeholder drawable when there is no
 * sample. Equality and hash code depend only on path.
 */
package app.music;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.ui.list.model.MusicItemDefaults;

import kotlin.jvm.internal.Intrinsics;

/**
 * 音乐条目：名字、路径和数量
 */
public class MusicItem implements app.ui.list.model.MusicItem {
    public String path = "";
    public String name = "";
    /**
     * Representative item whose album art becomes the row image; it may be null.
     */
    public MediaItemInfo sample;
    public int count;
    public String album = "";

    public final int getCountField() {
        return count;
    }

    public final String getPathField() {
        return path;
    }

    public final String getNameField() {
        return name;
    }

    public final MediaItemInfo getInfo() {
        return sample;
    }

    public final String getAlbumField() {
        return album;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setInfo(MediaItemInfo sample) {
        this.sample = sample;
    }

    public final void setAlbum(String album) {
        this.album = album;
    }

    /**
     * @return 数量、名字和路径
     */
    @Override
    public String toString() {
        return "count = " + this.count + ", name = " + this.name + ", path = " + this.path;
    }

    @Override
    public String getImageUrl() {
        // With a sample, the album-art URI string is returned; a non-audio sample gives Uri.EMPTY,
        // whose string is "". Without a sample, the placeholder drawable's resource URI is
        // returned.
        if (sample != null) {
            String albumArtUri = ItemInfo.getAlbumArtUri(this.sample).toString();
            Intrinsics.checkNotNullExpressionValue(albumArtUri, "ItemInfo.getAlbumArtUri(sample).toString()");
            return albumArtUri;
        }
        String uriOfResource = App.getResourceUri(getPlaceholderRes()).toString();
        Intrinsics.checkNotNullExpressionValue(uriOfResource, "App.getResourceUri(getPlaceholderRes()).toString()");
        return uriOfResource;
    }

    @Override
    public String getTitle() {
        return this.name;
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public String getSubtitle() {
        return this.path;
    }

    @Override
    public int getPlaceholderRes() {
        return R.drawable.bg_music_album_default;
    }

    @Override
    public boolean isNew() {
        return MusicItemDefaults.defaultSelected(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Inside this class the simple name refers to app.music.MusicItem, not the implemented
        // interface. Two items are equal when their paths are equal, with two null paths counting
        // as equal.
        if (obj instanceof MusicItem) {
            String thisPath = this.path;
            if (thisPath == null) {
                return ((MusicItem) obj).path == null;
            }
            return Intrinsics.areEqual(((MusicItem) obj).path, thisPath);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals: the same path gives the same hash, and a null path gives 0.
        return this.path == null ? 0 : this.path.hashCode();
    }
}
