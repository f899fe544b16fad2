/*
 * Exposes a player's container, labels, timeline, text overlay and controls, and lets callers
 * attach a SwitcherControl or reset the player.
 */
package ui.editor.playback;

import android.view.View;

public interface PlayerHost {

	public View getContainer();

	public void setControls(SwitcherControl control);

	public void resetPlayer();

	public FadingLabel getTimeLabel();

	public FadingLabel getTitleLabel();

	public TimelineView getTimeline();

	public AutoHideText getTextOverlay();

	public PlayerControls getPlayerControls();
}
