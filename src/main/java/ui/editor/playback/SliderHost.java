package ui.editor.playback;

import app.zoom.ZoomView;

public interface SliderHost extends ZoomView, ActiveStateListener {

	/** Shows or hides the player controls drawn over the preview. */
	void setControlsVisible(boolean visible);
	
}
