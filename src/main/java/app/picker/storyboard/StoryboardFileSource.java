/*
 * Describes a storyboard source that is either a file (type 1) or a color board (type 3). Only
 * type 1 creates a File. For other types the file stays null: getPath returns null,
 * getLastModified returns 0, and exists depends on the type alone. The color comes from an
 * optionally attached timeline clip.
 */
package app.picker.storyboard;

import app.timeline.MediaClip;

public class StoryboardFileSource {
    public int type;
    public java.io.File file = null;
    public MediaClip timelineItem = null;

    public StoryboardFileSource(final String path, final int type) {
        this.type = type;
        if (type == 1) {
            file = new java.io.File(path);
        }
    }

    @Override
    public String toString() {
        return "(file = " + this.file + ")";
    }

    /**
     * Type 3 counts as present without any file; every type other than 1 and 3 reports false.
     */
    public boolean exists() {
        if (type == 1)
            return file.exists();
        if (type == 3)
            return true;
        return false;
    }

    public MediaClip getTimelineItem() {
        return timelineItem;
    }

    public void setTimelineItem(final MediaClip item) {
        this.timelineItem = item;
    }

    public long getLastModified() {
        long lm = 0;
        if (type == 1)
            lm = file.lastModified();
        return lm;
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        String path = null;
        if (type == 1)
            path = file.getAbsolutePath();
        return path;
    }

    public int getColor() {
        int color = 0xFF000000;
        // The color stays opaque black unless an attached timeline clip is an image.
        if (timelineItem != null && timelineItem.isImage())
            color = timelineItem.getColorPattern().getColor();
        return color;
    }
}
