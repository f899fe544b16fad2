/*
 * Two notifications: a start call and a seek carrying a millisecond position.
 */
package app.editor.actioneffect;

public interface TimelineCallback {
    
    void onStart();
    
    void onSeek(final long millis);
}
