/*
 * Gives ViewHolderSelector a view to show or hide on selection.
 */
package app.view.overlay;

import android.view.View;

public interface HasView {
    public View getView();
}
