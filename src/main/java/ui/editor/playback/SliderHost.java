/*
 * Combines ZoomView and ActiveStateListener into one host type.
 */
package ui.editor.playback;

import app.zoom.ZoomView;

public interface SliderHost extends ZoomView, ActiveStateListener {
	
}
