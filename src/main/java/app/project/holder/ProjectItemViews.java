/*
 * Holds the widgets of one project row for holders and the adapter to fill and toggle. Only
 * anchorView is set at construction, from the host view; the rest stay null until assigned, which
 * is why callers null-check them.
 */
package app.project.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProjectItemViews {
    public View anchorView;
    public View moreButton;
    public View driveView;
    public View playButton;
    public ProgressBar progressBar;
    public ImageView thumbnailView;
    public ImageView aspectRatioIcon;
    public TextView durationView;
    public TextView cancelView;
    public TextView nameView;
    public TextView percentView;
    public View finishView;
    public View maskView;
    public View shareButton;
    public View editButton;

    public ProjectItemViews(View host) {
        anchorView = host;
    }

    public void findViews() {
        throw null;
    }
}
