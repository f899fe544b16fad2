/*
 * Holds one static helper that takes a result callback and an exception.
 */
package app.audio.clip;

public final class SoundCallbacks
{
    public static void reportError(final SoundLibrary.ResultCallback callback, Exception ex) {
        // does nothing
    }
}
