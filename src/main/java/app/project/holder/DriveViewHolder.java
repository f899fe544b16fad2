package app.project.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.en.creative.video.editing.R;

/**
 * Holder for drive items. findViews() fills the inherited view fields from anchorView by id.
 */
public class DriveViewHolder extends ProjectItemViews {

	public DriveViewHolder(View anchorView) {
		super(anchorView);
	}

	@Override
	public void findViews() {
		// Any id missing from the layout leaves its field null.
		this.thumbnailView = (ImageView) this.anchorView.findViewById(R.id.projectItemThumb);
		this.nameView = (TextView) this.anchorView.findViewById(R.id.projectItemTitle);
		this.moreButton = this.anchorView.findViewById(R.id.projectItemMore);
		this.aspectRatioIcon = (ImageView) this.anchorView.findViewById(R.id.projectAspectRatio);
		this.durationView = (TextView) this.anchorView.findViewById(R.id.projectDuration);
		this.driveView = this.anchorView.findViewById(R.id.driveView);
		this.progressBar = (ProgressBar) this.anchorView.findViewById(R.id.driveProgressBar);
		this.percentView = (TextView) this.anchorView.findViewById(R.id.drivePercent);
		this.cancelView = (TextView) this.anchorView.findViewById(R.id.driveCancel);
		this.finishView = this.anchorView.findViewById(R.id.driveFinishView);
	}
}
