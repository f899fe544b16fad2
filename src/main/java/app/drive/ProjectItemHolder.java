package app.drive;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.en.creative.video.editing.R;

/**
 * ProjectItemHolder looks up the views that represent a single project item
 * in the list of Drive projects, such as thumbnail, title and download state.
 */
public class ProjectItemHolder extends ProjectViewHolder {

    public ProjectItemHolder(View itemView) {
        super(itemView);
    }

    /**
     * ProjectViewHolder2's constructor calls this before any field is read.
     */
    @Override
    public void findViews() {
        thumbnail = (ImageView) itemView.findViewById(R.id.projectItemThumb);
        title = (TextView) itemView.findViewById(R.id.projectItemTitle);
        container = itemView.findViewById(R.id.projectCardView);
        overlay = itemView.findViewById(R.id.projectItemMask);
        icon = (ImageView) itemView.findViewById(R.id.projectItemCloud);
        downloadIcon = (ImageView) itemView.findViewById(R.id.projectDownload);
        aspectRatioIcon = (ImageView) itemView.findViewById(R.id.projectAspectRatio);
        subtitle = (TextView) itemView.findViewById(R.id.projectDuration);
        driveView = itemView.findViewById(R.id.driveView);
        progress = (ProgressBar) itemView.findViewById(R.id.driveProgressBar);
        percentView = (TextView) itemView.findViewById(R.id.drivePercent);
        cancelView = (TextView) itemView.findViewById(R.id.driveCancel);
        finishView = itemView.findViewById(R.id.driveFinishView);
    }
}
