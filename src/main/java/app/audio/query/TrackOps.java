/*
 * Static operations taking a ShutterAdapter listener and, in most cases, a LocalMediaItem plus a
 * holder, an int, or a start and end time. Every method body is empty, so each call returns
 * immediately without touching its arguments.
 */
package app.audio.query;

import java.util.List;

public final class TrackOps {
    public static void addClip(ShutterAdapter.ShutterListener shutterListener, LocalMediaItem localMediaItem, ShutterAdapter.ShutterHolder shutterHolder, int value) {
    }

    public static void removeClip(ShutterAdapter.ShutterListener shutterListener, LocalMediaItem localMediaItem, ShutterAdapter.ShutterHolder shutterHolder) {
    }

    public static void clearClips(ShutterAdapter.ShutterListener shutterListener, LocalMediaItem localMediaItem) {
    }

    public static void moveClip(ShutterAdapter.ShutterListener shutterListener, LocalMediaItem localMediaItem, ShutterAdapter.ShutterHolder shutterHolder, int value) {
    }

    public static void setClipList(ShutterAdapter.ShutterListener shutterListener, List list) {
    }

    public static void setClipRange(ShutterAdapter.ShutterListener shutterListener, LocalMediaItem localMediaItem, long start, long end) {
    }
}
