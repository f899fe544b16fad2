/*
 * Receives a flag telling the implementor whether it is active.
 */
package ui.editor.playback;

public interface ActiveStateListener {
	public void setActive(boolean active);
}
