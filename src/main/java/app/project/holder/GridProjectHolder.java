/*
 * A grid-layout project row that pairs a ProjectViewHolder view set with the base holder's click
 * wiring.
 */
package app.project.holder;

import android.app.Activity;
import android.view.View;

public final class GridProjectHolder extends ProjectViewHolder2 {
    public GridProjectHolder(Activity activity, View rootView, ProjectHost host) {
        super(activity, rootView, host, new ProjectViewHolder(rootView));
    }

    public void bindClicks() {
        super.bindClicks();
    }
}
