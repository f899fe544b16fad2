/*
 * Holds one public, mutable listener reference whose nested listener interface declares no
 * methods.
 */
package app.movie.controller;

public class ActionHolder {

    public ActionListener listener;

    public ActionHolder(ActionListener listener) {
        this.listener = listener;
    }

    public interface ActionListener {
    }
}
