package app.project.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * View references for one project row. anchorView is set to the host at construction; the rest
 * stay null until assigned.
 */
public class ProjectItemViews {
    public View anchorView;
    public View itemRoot;
    public View primaryControls;
    public View progressContainer;
    public ProgressBar progressBar;
    public ImageView thumbnailView;
    public ImageView actionIcon;
    public TextView actionLabel;
    public TextView menuView;
    public TextView nameView;
    public TextView dateView;
    public View tipView;
    public View checkView;
    public View selectedOverlay;
    public View badgeView;

    public ProjectItemViews(View host) {
        anchorView = host;
    }

    public void release() {
        throw null;
    }
}
