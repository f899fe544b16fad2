/*
 * Holds one named category of sound clips and presents it through the MusicItem list interface.
 * Clips are appended with addClip into a list created empty at construction, and getClips,
 * getClipCount, getCount and toString all read that same list. The position is used both as the
 * resource behind getImageUrl and as the placeholder resource, and the selected flag is what isNew
 * reports.
 */
package app.audio.clip;

import app.ui.list.model.MusicItem;
import app.ui.list.model.MusicItemDefaults;

import com.en.creative.video.editing.App;

import java.util.ArrayList;

public class SoundCategory implements MusicItem {
    public ArrayList<SoundClip> clips;
    public String id;
    public String name;
    public int position;
    public boolean selected;
    public SoundLibrary.SoundType type;

    public SoundCategory(SoundLibrary.SoundType type, String id, String name, int position) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.position = position;
        // Starts empty so getClipCount returns 0 and addClip can append without a null check.
        this.clips = new ArrayList<>();
    }

    @Override
    public String getSubtitle() {
        return MusicItemDefaults.defaultSubtitle(this);
    }

    @Override
    public String getImageUrl() {
        return App.getResourceUri(getIndex()).toString();
    }

    @Override
    public String getTitle() {
        return getId();
    }

    @Override
    public int getCount() {
        return getClipCount();
    }

    @Override
    public boolean isNew() {
        return isSelected();
    }

    @Override
    public int getPlaceholderRes() {
        return getIndex();
    }

    public void addClip(SoundClip soundClip) {
        this.clips.add(soundClip);
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public int getClipCount() {
        return this.clips.size();
    }

    public ArrayList<SoundClip> getClips() {
        return this.clips;
    }

    public int getIndex() {
        return this.position;
    }

    public boolean isSelected() {
        return this.selected;
    }

    /**
     * Returns this so the flag can be set inline, e.g. new SoundCategory(type, id, name,
     * 0).setSelected(true).
     */
    public SoundCategory setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public String toString() {
        return getId() + " (" + getClipCount() + " clips), ID = " + getName();
    }
}
