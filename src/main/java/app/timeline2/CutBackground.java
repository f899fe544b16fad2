/*
 * A cut subclass that carries a GL render object as its source and otherwise reuses Cut's timing
 * and media fields. Its describe and toString print one line of timing and media, without listing
 * effects, and toString needs media set.
 */
package app.timeline2;

import gl.render.GLRenderObj;

import java.util.ArrayList;
import java.util.List;

public class CutBackground extends Cut {

	public GLRenderObj source;

	public GLRenderObj getSource() {
		return source;
	}

	public void setSource(GLRenderObj source) {
		this.source = source;
	}

	@Override
	public List<String> describe(int level) {
		List<String> descriptions = new ArrayList<>();
		String prefix = "";
		for (int i = 0; i < level; i++) { prefix += ".."; }
		descriptions.add(prefix + "[CutBackground " + this.hashCode() + ", TimelineTime " + getTimelineStart() + " ~ " + getTimelineEnd() + ", Media " + getMedia() + "]\n");
		return descriptions;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder().append("[CutBackground ").append(hashCode()).append(", TimelineTime ").append(getTimelineStart())
				.append(" ~ ").append(getTimelineEnd()).append(", Media ").append(getMedia().getFileName())
				.append("]");
		return result.toString();
	}
}
