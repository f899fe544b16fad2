/*
 * Playback state and slots that the editor exposes to panels. EditorFragment fills
 * setPlaybackListener and setPanelController in onResume and passes null to both in onPause.
 */
package app.movie.controller;

import ui.editor.playback.TimelineController;

public interface EditorState extends TimelineController {

    void release();

    long getPosition();

    void setPlaybackListener(PlaybackCallback playbackListener);

    void pausePlayback();

    long getDuration();

    long getBufferedPosition();

    void setPanelController(PanelController panelController);

}
