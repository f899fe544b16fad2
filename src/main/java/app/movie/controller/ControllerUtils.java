/*
 * Static hooks that PanelController's default onStart and onStop call; both bodies are empty.
 */
package app.movie.controller;

public final class ControllerUtils {

    public static void onAttach(PanelController controller) {
    }

    public static void onDetach(PanelController controller) {
    }

}
