package app.editing.panel;

import app.editor.actioneffect.AudioPanelFragment;
import app.timeline.Project;

public class AudioPanelItem extends ItemBase {
    public boolean visible;
    public AudioPanelFragment.TrackSettings timeline;
    public Project params;


    /**
     * type is fixed to "AudioPanel". timeline and params stay null and visible stays false until
     * their setters are called.
     */
    public AudioPanelItem(String key) {
        this.type = "AudioPanel";
        this.key = key;
    }

    public AudioPanelFragment.TrackSettings getTimeline() {
        return timeline;
    }
    public Project getParams() {
        return params;
    }
    public boolean isVisible() {
        return visible;
    }
    
    public void setTimeline(AudioPanelFragment.TrackSettings timeline) {
        this.timeline = timeline;
    }
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    public void setParams(Project params) {
        this.params = params;
    }
}
