package ui.editor.playback;

/**
 * Holds a time span together with an active flag.
 */
public class TimeSpan {
	public boolean active;
	public long start, end;

	@Override
	public String toString() {
		return "[" + (active ? "o" : "x") + " -> " + start + " ~ " + end + "]";
	}
}
