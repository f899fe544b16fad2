/*
 * Holds references to the views of one Drive project row: icons, thumbnail, texts, progress bar
 * and overlays. The constructor stores only the row's root view in itemView; the other fields
 * start null until assigned.
 */
package app.drive;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProjectViewHolder {

    public View container;
    public View driveView;
    public View itemView;
    public View overlay;

    public ImageView icon;
    public ImageView thumbnail;

    public TextView title;
    public TextView subtitle;
    public TextView percentView;
    public TextView cancelView;

    public View finishView;

    public ProgressBar progress;
    public ImageView aspectRatioIcon;

    public ImageView downloadIcon;

    public ProjectViewHolder(View v) {
        this.itemView = v;
    }

    public void findViews() {
        throw null;
    }
}
