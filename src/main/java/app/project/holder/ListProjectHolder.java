/*
 * A list-layout project row that pairs a ProjectViewHolder view set with the base holder.
 */
package app.project.holder;

import android.app.Activity;
import android.view.View;

public final class ListProjectHolder extends ProjectViewHolder2 {
    public ListProjectHolder(Activity activity, View rootView, ProjectHost host) {
        super(activity, rootView, host, new ProjectViewHolder(rootView));
    }
}
