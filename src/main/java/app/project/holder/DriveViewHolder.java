package app.project.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.en.creative.video.editing.R;

/**
 * Holder for drive items. release() fills the inherited view fields from anchorView by id.
 */
public class DriveViewHolder extends ProjectItemViews {

	public DriveViewHolder(View paramView) {
		super(paramView);
	}

	@Override
	public void release() {
		// Several fields take ids with other names, such as dateView from drivePercent and
		// menuView from driveCancel. Any id missing from the layout leaves its field null.
		this.thumbnailView = (ImageView) this.anchorView.findViewById(R.id.projectItemThumb);
		this.nameView = (TextView) this.anchorView.findViewById(R.id.projectItemTitle);
		this.itemRoot = this.anchorView.findViewById(R.id.projectItemMore);
		this.actionIcon = (ImageView) this.anchorView.findViewById(R.id.projectAspectRatio);
		this.actionLabel = (TextView) this.anchorView.findViewById(R.id.projectDuration);
		this.primaryControls = this.anchorView.findViewById(R.id.driveView);
		this.progressBar = (ProgressBar) this.anchorView.findViewById(R.id.driveProgressBar);
		this.dateView = (TextView) this.anchorView.findViewById(R.id.drivePercent);
		this.menuView = (TextView) this.anchorView.findViewById(R.id.driveCancel);
		this.tipView = this.anchorView.findViewById(R.id.driveFinishView);
	}
}
