/*
 * Implemented by an activity to learn each panel's index, which EditorFragment.onCreateView
 * reports before inflating the panel.
 */
package app.movie.controller;

public interface IndexListener {

    void onPanelIndex(int position);

}
