/*
 * Pairs a timeline Effect with nested child segments and exposes the effect's GLFX definition. An
 * empty children argument keeps the shared immutable empty list, so adding to it throws; a null
 * argument makes the constructor throw NullPointerException.
 */
package app.timeline2;

import java.util.Collections;
import java.util.List;

public class SegmentLayerEffect implements Segment {
	public List<Segment> children = Collections.emptyList();
	public Effect effect;

	public SegmentLayerEffect(Effect effect, List<Segment> children) {
		this.effect = effect;
		if (!children.isEmpty()) {
			this.children = children;
		}
	}

	public Effect getEffect() {
		return effect;
	}

	public app.effect2.Effect getGlfxEffect() {
		return effect.getEffectDef();
	}

	public List<Segment> getChildren() {
		return children;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder().append("[SegmentLayerEffect ").append(hashCode()).append(", effect ")
				.append(this.effect == null ? "null" : effect.getDisplayName())
				.append("]");
		return result.toString();
	}
}
