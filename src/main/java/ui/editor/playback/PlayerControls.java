/*
 * Lets callers start and pause playback and ask whether it is playing.
 */
package ui.editor.playback;

public interface PlayerControls {
	public void play();

	public boolean isPlaying();

	public void pause();
}
