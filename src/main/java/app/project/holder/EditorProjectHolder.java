/*
 * A project row whose anchor click opens the editor screen for its project, plus a toggle between
 * two sets of controls. setControlsVisible shows the drive view while hiding the aspect-ratio
 * icon, duration and more button, or does the reverse, always on the UI thread. Before starting
 * EditorActivity for a result, the click passes gates in order: view type 0, the click throttle,
 * the isProjectLocked check, and a visible finish overlay.
 */
package app.project.holder;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.page.editor.EditorActivity;

public class EditorProjectHolder extends ProjectViewHolder2 {
    public EditorProjectHolder(Activity context, View clickableSelf, ProjectHost delegate) {
        // The view set is always a DriveViewHolder built on the same root view.
        super(context, clickableSelf, delegate, new DriveViewHolder(clickableSelf));
    }

    /**
     * Always false here, so checks on it never block this row.
     */
    public boolean isOtherProjectOpen() {
        return false;
    }

    public void setActionsVisible(boolean visible) {
    }

    private void setControlsVisibility(int primaryVisibility, int menuVisibility) {
        this.views.driveView.setVisibility(primaryVisibility);
        this.views.aspectRatioIcon.setVisibility(menuVisibility);
        this.views.durationView.setVisibility(menuVisibility);
        this.views.moreButton.setVisibility(menuVisibility);
    }

    public void setControlsVisible(final boolean controlsVisible) {
        // All four views must exist; a layout missing any of them turns the call into a no-op.
        if (this.views.driveView != null
                && this.views.aspectRatioIcon != null
                && this.views.durationView != null
                && this.views.moreButton != null) {
            // The two values are always opposite: true gives the drive view VISIBLE and the menu
            // controls GONE, and false gives the reverse.
            final int primaryVisibility = controlsVisible ? View.VISIBLE : View.GONE;
            final int menuVisibility = controlsVisible ? View.GONE : View.VISIBLE;
            App.runOnUiThread(() -> setControlsVisibility(primaryVisibility, menuVisibility));
        }
    }

    public void bindStorageClick() {
        if (views.anchorView == null) {
            return;
        }
        views.anchorView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!(getItemViewType() == 0)) {
                    return;
                }

                if (ClickThrottle.isRapidClick(3)) {
                    return;
                }

                // Projects with a transfer in progress cannot be opened.
                if (actions.isProjectLocked(projectInfo.file)) {
                    return;
                }

                // A click while the finish overlay is visible only hides it; the next click opens
                // the editor.
                if (views.finishView.getVisibility() == View.VISIBLE) {
                    views.finishView.setVisibility(View.GONE);
                    return;
                }

                Intent intent = new Intent(activity, EditorActivity.class);
                // The summary travels as an extra under this key, and the result returns to the
                // hosting activity with request code 60004.
                intent.putExtra("intent.project_info", projectInfo);
                activity.startActivityForResult(intent, 60004);
            }
        });
    }
}
