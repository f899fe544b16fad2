/*
 * A cut subclass holding a GL render object as a mask source and an optional GLFX mask effect,
 * both set and read through plain accessors. Its describe emits a single line of timing and media
 * at the given level instead of Cut's full listing. toString dereferences media, so media must be
 * set first.
 */
package app.timeline2;

import gl.render.GLRenderObj;

import java.util.ArrayList;
import java.util.List;

public class CutMaskTexture extends Cut {
	public GLRenderObj maskSource;
	public app.effect2.Effect maskEffect = null;

	public GLRenderObj getMaskSource() {
		return maskSource;
	}

	public app.effect2.Effect getMaskEffect() {
		return maskEffect;
	}

	public void setMaskEffect(app.effect2.Effect effect) {
		maskEffect = effect;
	}

	public void setMaskSource(GLRenderObj source) { maskSource = source; }

	@Override
	public List<String> describe(int level) {
		List<String> descriptions = new ArrayList<>();
		String prefix = "";
		for (int i = 0; i < level; i++) { prefix += ".."; }
		descriptions.add(prefix + "[CutMaskTexture " + this.hashCode() + ", TimelineTime " + getTimelineStart() + " ~ " + getTimelineEnd() + ", Media " + getMedia() + "]\n");
		return descriptions;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder().append("[CutMaskTexture ").append(hashCode()).append(", TimelineTime ")
				.append(getTimelineStart()).append(" ~ ").append(getTimelineEnd())
				.append(", Media ").append(getMedia().getFileName())
				.append("]");
		return result.toString();
	}
}
