package app.timeline2;

import java.util.ArrayList;
import java.util.List;

public class Segment2 {

    public final long endTime;

    public final long startTime;

    /**
     * Starts empty and is returned as-is by getSegments, so callers fill it through that list.
     */
    public final List<Segment> segments = new ArrayList<Segment>();

    public Segment2(long timelineTimeBegin, long timelineTimeEnd) {
        this.endTime = timelineTimeBegin;
        this.startTime = timelineTimeEnd;
    }

    public long getEndTime() {
        return startTime;
    }

    public List<Segment> getSegments() {
        return segments;
    }

    public long getStartTime() {
        return endTime;
    }

    @Override
    public String toString() {
        return "[Segment " + hashCode() + ", time " + endTime + " ~ " + startTime + "]";
    }
}
