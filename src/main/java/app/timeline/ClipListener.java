/*
 * Declares a single onChange callback receiving a track and a clip.
 */
package app.timeline;

public interface ClipListener {
    void onChange(Track track, Clip clip);
}
