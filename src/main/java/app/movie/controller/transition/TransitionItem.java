package app.movie.controller.transition;

import app.movie.controller.ClipTransitionManager;

/**
 * One transition slot between clips: where it sits (index, before the first or after the last
 * clip) and what a click on it does.
 */
public interface TransitionItem
        extends ClipTransitionManager.TransitionActions, ClipTransitionManager.ClipStatus {
}
