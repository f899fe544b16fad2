/*
 * Describes a track's title, kind and size; Project reads type and area to flag high-resolution
 * clips.
 */
package app.timeline;

public interface Track2 {

    String getTitle();

    TrackType getType();

    int getWidth();

    int getHeight();

    enum TrackType {
        MUSIC,
        VIDEO,
        PICTURE,
        STICKER,
        DRAWABLE,
        PARTICLE,
        MOTION_GRAPHICS,
        OTHER,
    }
}
