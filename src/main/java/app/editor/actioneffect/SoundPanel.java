package app.editor.actioneffect;

import com.en.creative.video.editing.R;

/**
 * The sound-effects track (track 4) in the audio track panel: the audio panel's sound button and
 * the main panel's sound tool open it.
 */
public class SoundPanel extends AudioTrackPanel {

    @Override
    public int getTrackIndex() {
        return 4;
    }

    @Override
    public int getTitleRes() {
        return R.string.panel_sound_toolbar_title;
    }
}
