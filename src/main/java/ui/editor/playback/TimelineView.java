/*
 * Subclasses ZoomTouchListener with a SliderHost as its zoom target and adds nothing else.
 */
package ui.editor.playback;

import android.content.Context;

import app.zoom.ZoomTouchListener;

public class TimelineView extends ZoomTouchListener {

	public TimelineView(Context context, SliderHost seekview) {
		super(context, seekview);
	}

}
