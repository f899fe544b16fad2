/*
 * Segment that ties a timeline Effect to its effect definition over a time range, with child
 * segments. The constructor takes the definition from source.getEffectDef(), and a null source
 * gives a null effect. setEffect replaces the definition without touching source, so the two can
 * drift apart.
 */
package app.timeline2;

import java.util.Collections;
import java.util.List;

public class SegmentBlending implements Segment {

    /**
     * This default immutable empty list is always replaced by the constructor argument, which is
     * stored as given, including null.
     */
    public List<Segment> segments = Collections.emptyList();

    public Effect source;

    public app.effect2.Effect effect;

    public long startTime;

    public long endTime;

    public SegmentBlending(Effect source, long startTime, long endTime, List<Segment> segments) {
        this.source = source;
        this.effect = source != null ? source.getEffectDef() : null;
        this.startTime = startTime;
        this.endTime = endTime;
        this.segments = segments;
    }


    public long getEndTime() {
        return endTime;
    }

    public app.effect2.Effect getEffect() {
        return effect;
    }

    public List<Segment> getSegments() {
        return segments;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setEffect(app.effect2.Effect effect) {
        this.effect = effect;
    }

    @Override
    public String toString() {
        // Prints "null" in place of the effect name when no definition is set.
        return "[SegmentBlending " + hashCode() + ", GLFX " + (effect == null ? "null" : effect.getName()) + "]";
    }
}
