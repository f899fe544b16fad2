/*
 * Project row for the Drive picker; tapping its overlay clears the adapter's current selection.
 */
package app.drive;

import android.app.Activity;
import android.view.View;

public final class DriveProjectViewHolder extends ProjectViewHolder2 {

    public DriveProjectViewHolder(Activity activity, View v, ProjectListener listener) {
        super(activity, v, listener, new ProjectItemHolder(v));
    }

    @Override
    public void onInit() {
        super.onInit();
        views.overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing -1 clears the selection and refreshes the previously selected row unless
                // it is downloading.
                listener.onOpen(-1);
            }
        });
    }

}
