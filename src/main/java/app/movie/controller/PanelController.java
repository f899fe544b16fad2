package app.movie.controller;

/**
 * Installed on the controller by EditorFragment through setPanelController. Passing null removes
 * it.
 */
public interface PanelController {

    void onStart();

    void onStop();

    void onShow();

    void onHide();

}
