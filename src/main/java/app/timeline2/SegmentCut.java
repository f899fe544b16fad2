/*
 * Segment covering one cut over a timeline range, with the effects applied to it and a list of
 * child segments. A null sources argument becomes an empty list, so getSources never returns null.
 * Children start in a fresh ArrayList that addSegment appends to, in call order.
 */
package app.timeline2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SegmentCut implements Segment {

    public final Cut cut;

    public final List<Effect> sources;

    public final long endTime;

    public final long startTime;

    public List<Segment> segments;

    public SegmentCut(Cut cut, long startTime, long endTime, List<Effect> sources) {
        this.cut = cut;
        this.startTime = startTime;
        this.endTime = endTime;
        // The substituted list is immutable; trying to add to what getSources returns in that case
        // throws UnsupportedOperationException.
        this.sources = sources == null ? Collections.<Effect> emptyList() : sources;

        this.segments = new ArrayList<Segment>();
    }

    public void addSegment(Segment segment) {
        this.segments.add(segment);
    }

    public List<Segment> getSegments() {
        return segments;
    }

    public Cut getCut() {
        return cut;
    }

    public List<Effect> getSources() {
        return sources;
    }

    @Override
    public String toString() {
        return "[SegmentCut " + hashCode() + ", cut " + cut + ", TimelineTime " + startTime + " ~ " + endTime + "]";
    }
}
