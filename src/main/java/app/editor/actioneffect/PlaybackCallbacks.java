/*
 * Combines the transition-actions, transition-selection and clip-status callbacks into one
 * listener type that playback code can receive.
 */
package app.editor.actioneffect;

import app.movie.controller.ClipTransitionManager;
import app.sticker.library.TransitionAdapter;

public interface PlaybackCallbacks
        extends ClipTransitionManager.TransitionActions,
                TransitionAdapter.OnTransitionSelectedListener,
                ClipTransitionManager.ClipStatus {
}
