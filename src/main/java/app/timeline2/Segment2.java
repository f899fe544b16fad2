/*
 * Holds a timeline time range plus a list of child segments; unlike the other segment classes it
 * does not implement Segment. The list reference is final, but getSegments returns it directly, so
 * callers fill and change it in place. Start and end are not checked against each other.
 */
package app.timeline2;

import java.util.ArrayList;
import java.util.List;

public class Segment2 {

    public final long startTime;

    public final long endTime;

    public final List<Segment> segments = new ArrayList<Segment>();

    public Segment2(long timelineTimeBegin, long timelineTimeEnd) {
        this.startTime = timelineTimeBegin;
        this.endTime = timelineTimeEnd;
    }

    public long getEndTime() {
        return endTime;
    }

    public List<Segment> getSegments() {
        return segments;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        return "[Segment " + hashCode() + ", time " + startTime + " ~ " + endTime + "]";
    }
}
