/*
 * Lookup surface over a project timeline: several index-based clip getters, the project itself,
 * track and main-track sizes, and the current selection used by the helpers in TrackAccessors.
 */
package app.editor.actioneffect;

import app.timeline.Project;
import app.timeline.TimelineUnit;

public interface TrackSource {
    TimelineUnit getClipAt(int index);
    TimelineUnit getTrackClip(int index);
    TimelineUnit getTimelineClip(int index);
    TimelineUnit getClipByIndex(int index);
    TimelineUnit findClip(int index);
    TimelineUnit getItemAt(int index);

    Project getTimeline();

    int getMainTrackSize();
    int getTrackCount();
    int getSelectedIndex();
}
