/*
 * Receives a progress percentage with fromUser and fromEnd flags.
 */
package app.movie.controller;

public interface SeekListener {
    void onProgressChanged(float percentage, boolean fromUser, boolean fromEnd);
}
