package app.movie.controller.transition;

import app.movie.controller.ClipTransitionManager;
import app.sticker.library.TransitionAdapter;

/**
 * One transition slot between clips: where it sits (index, before the first or after the last
 * clip), what a click on it does, and what picking a transition in the list does to it.
 */
public interface TransitionItem
        extends ClipTransitionManager.TransitionActions, ClipTransitionManager.ClipStatus,
        TransitionAdapter.OnTransitionSelectedListener {
}
