/*
 * Describes one sound clip of a SoundLibrary type and exposes it through the AudioItem interface.
 * Some interface getters depend on the type: for a BGM clip getArtist returns displayName and
 * getMimeType returns shortTitle, while any other type gets empty strings for both. Download state
 * is read from url, which setUrl updates.
 */
package app.audio.clip;

import android.text.TextUtils;

import app.ui.list.model.AudioItem;
import app.ui.list.model.AudioItemDefaults;

public class SoundClip implements AudioItem {
    public String artist;
    public long duration;
    public String filePath;
    public String name;
    public String localPath;
    public String displayName;
    public String shortTitle;
    public String coverUrl;
    public String url;
    public boolean isLocal;
    public int width;
    public int height;
    public long size;
    public SoundLibrary.SoundType type;

    /**
     * Every String starts as "" and every number at zero so getters never return null here; type
     * is left null, which makes isBgm false.
     */
    public SoundClip() {
        this.name = "";
        this.artist = "";
        this.localPath = "";
        this.displayName = "";
        this.shortTitle = "";
        this.filePath = "";
        this.coverUrl = "";
        this.url = "";
        this.isLocal = false;
        this.duration = 0L;
        this.width = 0;
        this.height = 0;
        this.size = 0L;
    }

    public SoundClip(SoundLibrary.SoundType type, String name, String artist, String localPath, String displayName, String shortTitle, String filePath, String coverUrl, String url, boolean isLocal, long size, long duration, int width, int height) {
        this.type = type;
        this.name = name;
        this.artist = artist;
        this.localPath = localPath;
        this.displayName = displayName;
        // Only shortTitle is null-guarded; the other strings are stored exactly as passed.
        this.shortTitle = shortTitle != null ? shortTitle : "";
        this.filePath = filePath;
        this.coverUrl = coverUrl;
        this.url = url;
        this.isLocal = isLocal;
        this.size = size;
        this.duration = duration;
        this.width = width;
        this.height = height;
    }

    @Override
    public String getArtist() {
        return this.isBgm() ? this.displayName : "";
    }

    @Override
    public long getDuration() {
        return this.duration;
    }

    @Override
    public String getAlbum() {
        return this.coverUrl;
    }

    @Override
    public boolean isSelectable() {
        return this.isLocal;
    }

    @Override
    public String getMimeType() {
        return this.isBgm() ? this.shortTitle : "";
    }

    @Override
    public String getUri() {
        return this.url;
    }

    /**
     * True once the clip has been downloaded: url then holds the local file's path.
     */
    public boolean hasLocalPath() {
        return !TextUtils.isEmpty(this.url);
    }

    public boolean isBgm() {
        return this.type == SoundLibrary.SoundType.BGM;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        // A null or empty filePath falls back to the fixed name below.
        if (TextUtils.isEmpty(this.filePath)) {
            return "SoundClip_signature";
        }
        // Takes the text after the last slash; with no slash lastIndexOf gives -1, so the whole
        // path comes back, e.g. "a/b/c.mp3" gives "c.mp3" and "c.mp3" stays "c.mp3".
        return this.filePath.substring(this.filePath.lastIndexOf("/") + 1);
    }

    @Override
    public String name() {
        return this.name;
    }

    public String toString() {
        // For a non-BGM clip getMimeType is empty, so this yields the name followed by " _ ".
        return name() + " _ " + getMimeType();
    }

    @Override
    public CharSequence getTitle() {
        return AudioItemDefaults.defaultTitle(this);
    }

    @Override
    public boolean isFavorite() {
        return AudioItemDefaults.defaultEnabled(this);
    }
}
