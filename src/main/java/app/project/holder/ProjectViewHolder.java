/*
 * Binds a project list item's child views to the fields inherited from ProjectItemViews by looking
 * each one up under anchorView by id. It fills both the project action views and the drive sync
 * views, so a single holder type serves items that show either. The casts assume the views at
 * those ids are ImageView, TextView or ProgressBar; a view of another type there throws
 * ClassCastException.
 */
package app.project.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.en.creative.video.editing.R;

/**
 * Same lookups as DriveViewHolder, plus maskView, shareButton, playButton and
 * editButton, which DriveViewHolder leaves unset.
 */
public class ProjectViewHolder extends ProjectItemViews {

	public ProjectViewHolder(View anchorView) {
		super(anchorView);
	}

	@Override
	public void findViews() {
		this.thumbnailView = (ImageView) this.anchorView.findViewById(R.id.projectItemThumb);
		this.nameView = (TextView) this.anchorView.findViewById(R.id.projectItemTitle);
		// The mask and the share, play and edit buttons are kept as plain View, so only view-level
		// calls such as visibility and click listeners apply without a cast.
		this.maskView = this.anchorView.findViewById(R.id.projectItemMask);
		this.moreButton = this.anchorView.findViewById(R.id.projectItemMore);
		this.shareButton = this.anchorView.findViewById(R.id.projectItemShare);
		this.playButton = this.anchorView.findViewById(R.id.projectItemPlay);
		this.editButton = this.anchorView.findViewById(R.id.projectItemEdit);
		this.aspectRatioIcon = (ImageView) this.anchorView.findViewById(R.id.projectAspectRatio);
		this.durationView = (TextView) this.anchorView.findViewById(R.id.projectDuration);
		// The drive group repeats DriveViewHolder's lookups under the same ids, so both holders
		// expose the same drive fields.
		this.driveView = this.anchorView.findViewById(R.id.driveView);
		this.progressBar = (ProgressBar) this.anchorView.findViewById(R.id.driveProgressBar);
		this.percentView = (TextView) this.anchorView.findViewById(R.id.drivePercent);
		this.cancelView = (TextView) this.anchorView.findViewById(R.id.driveCancel);
		this.finishView = this.anchorView.findViewById(R.id.driveFinishView);
	}
}
