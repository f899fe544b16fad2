/*
 * Feeds AudioRenderer buffers and receives its end-of-stream notice.
 */
package app.audio.mixing;

public interface BufferSource {
    AudioBuffer getNextBuffer();
    void onEndOfStream();
}
