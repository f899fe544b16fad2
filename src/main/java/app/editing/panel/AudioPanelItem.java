/*
 * Panel entry for audio: a key plus mutable visibility, track settings and project references,
 * exposed through plain getters and setters.
 */
package app.editing.panel;

import app.editor.actioneffect.AudioPanelFragment;
import app.timeline.Project;

public class AudioPanelItem extends ItemBase {
    /**
     * The fields are public, so callers can assign them directly or go through the setters; both
     * paths change the same state.
     */
    public boolean visible;
    public AudioPanelFragment.TrackSettings trackSettings;
    public Project project;


    /**
     * type is fixed to "AudioPanel". trackSettings and project stay null and visible stays false until
     * their setters are called.
     */
    public AudioPanelItem(String key) {
        this.type = "AudioPanel";
        // The key is stored as given, with no null or empty check.
        this.key = key;
    }

    public AudioPanelFragment.TrackSettings getTrackSettings() {
        return trackSettings;
    }
    public Project getProject() {
        return project;
    }
    public boolean isVisible() {
        return visible;
    }
    
    public void setTrackSettings(AudioPanelFragment.TrackSettings trackSettings) {
        this.trackSettings = trackSettings;
    }
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    public void setProject(Project project) {
        this.project = project;
    }
}
