package app.project.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.en.creative.video.editing.R;

/**
 * Same lookups as DriveViewHolder, plus checkView, selectedOverlay, progressContainer and
 * badgeView, which DriveViewHolder leaves unset.
 */
public class ProjectViewHolder extends ProjectItemViews {

	public ProjectViewHolder(View paramView) {
		super(paramView);
	}

	@Override
	public void release() {
		// The project item layout must contain both the project ids and the drive ids. A missing
		// id leaves its field null, and a view of another type makes the cast throw.
		this.thumbnailView = (ImageView) this.anchorView.findViewById(R.id.projectItemThumb);
		this.nameView = (TextView) this.anchorView.findViewById(R.id.projectItemTitle);
		this.checkView = this.anchorView.findViewById(R.id.projectItemMask);
		this.itemRoot = this.anchorView.findViewById(R.id.projectItemMore);
		this.selectedOverlay = this.anchorView.findViewById(R.id.projectItemShare);
		this.progressContainer = this.anchorView.findViewById(R.id.projectItemPlay);
		this.badgeView = this.anchorView.findViewById(R.id.projectItemEdit);
		this.actionIcon = (ImageView) this.anchorView.findViewById(R.id.projectAspectRatio);
		this.actionLabel = (TextView) this.anchorView.findViewById(R.id.projectDuration);
		this.primaryControls = this.anchorView.findViewById(R.id.driveView);
		this.progressBar = (ProgressBar) this.anchorView.findViewById(R.id.driveProgressBar);
		this.dateView = (TextView) this.anchorView.findViewById(R.id.drivePercent);
		this.menuView = (TextView) this.anchorView.findViewById(R.id.driveCancel);
		this.tipView = this.anchorView.findViewById(R.id.driveFinishView);
	}
}
