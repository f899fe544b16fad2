/*
 * Seeks playback to positions in microseconds, with separate calls for starting a scrub,
 * previewing during it and committing its final position.
 */
package ui.editor.playback;

public interface TimelineController {
	public void seekTo(long microseconds, boolean playAfter);

	public void previewSeek(long microseconds);

	public void seekToSilently(long microseconds, boolean playAfter);

	public void beginScrub();


	public void setScrubbing(boolean scrubbing);

	public void commitSeek(long microseconds);
}
