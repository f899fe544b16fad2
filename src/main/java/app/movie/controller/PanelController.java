/*
 * Panel callbacks. The default onStart and onStop only call ControllerUtils' empty hooks, so
 * implementers must supply onShow and onHide.
 */
package app.movie.controller;

public interface PanelController {

    default void onStart() {
        ControllerUtils.onDetach(this);
    }

    default void onStop() {
        ControllerUtils.onAttach(this);
    }

    void onShow();

    void onHide();

}
