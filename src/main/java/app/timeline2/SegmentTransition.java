/*
 * Pairs a Transition with nested child segments and exposes the transition's GLFX effect. An empty
 * children argument keeps the shared immutable empty list, so adding to it throws; a null argument
 * makes the constructor throw NullPointerException. toString reads the effect name when a
 * transition is set.
 */
package app.timeline2;

import java.util.Collections;
import java.util.List;

public class SegmentTransition implements Segment {
	public List<Segment> children = Collections.emptyList();
	public Transition transition;

	public SegmentTransition(Transition transition, List<Segment> children) {
		this.transition = transition;
		if (!children.isEmpty()) {
			this.children = children;
		}
	}

	public app.effect2.Effect getGlfxEffect() {
		return transition.getEffect();
	}

	public List<Segment> getChildren() {
		return children;
	}

	public Transition getTransition() {
		return transition;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder().append("[SegmentTransition ").append(hashCode()).append(", transition ")
				.append(this.transition == null ? "null" : transition.getEffect().getName())
				.append("]");
		return result.toString();
	}
}
