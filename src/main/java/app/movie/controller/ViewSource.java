/*
 * Supplies a View; EditorController extends it, so a panel's controller hands out this view.
 */
package app.movie.controller;

import android.view.View;

public interface ViewSource {

    View getViewSource();

}
