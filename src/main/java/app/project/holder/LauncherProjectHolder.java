/*
 * A project row for the launcher screen. Its anchor click does not open the editor; it reports to
 * a pick listener supplied at construction.
 */
package app.project.holder;

import android.app.Activity;
import android.view.View;

import com.en.creative.video.editing.page.launcher.LauncherActivity;

public class LauncherProjectHolder extends EditorProjectHolder {
    public LauncherActivity.ProjectPickListener launchCallback;

    public LauncherProjectHolder(Activity context, View clickableSelf, ProjectHost delegate, LauncherActivity.ProjectPickListener callback) {
        super(context, clickableSelf, delegate);
        this.launchCallback = callback;
    }

    public void bindStorageClick() {
        if (this.views.anchorView == null) {
            return;
        }
        this.views.anchorView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ProjectViewHolder2.ClickThrottle.isRapidClick(3)) {
                    return;
                }
                // A null callback makes the click a no-op, and the throttle check runs before it,
                // so a rapid click is dropped even when a listener exists.
                if (launchCallback == null) {
                    return;
                }

                launchCallback.onReady();
            }
        });
    }

}
