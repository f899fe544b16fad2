/*
 * Static helpers that take a Track2 and return an int width and height for it.
 */
package app.timeline;

public final class ClipUtilsKt {

    public static int getTrackWidth(Track2 $this$trackWidth) {
        return 0;
    }

    public static int getTrackHeight(Track2 $this$trackHeight) {
        return 0;
    }
}
