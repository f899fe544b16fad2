/*
 * Wraps an optional label that fades in when shown and fades out when hidden. Every method does
 * nothing when the label is null.
 */
package ui.editor.playback;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.en.creative.video.editing.R;

public class FadingLabel {
	public TextView label;
	
	public boolean enabled;
	
	public FadingLabel(TextView label) {
		this.label = label;
		this.enabled = label != null;
	}
	
	public void clear() {
		if (!isEnabled())
			return;

		label.setText("");
	}
	
	public void hide() {
		if (!isEnabled())
			return;

		// Animates only while the label is visible, so repeated hide calls do not replay the
		// fade-out.
		if (label.getVisibility() == View.VISIBLE) {
			label.setVisibility(View.GONE);
			label.startAnimation(AnimationUtils.loadAnimation(label.getContext(), R.anim.fadeout));
		}
		
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void show(String text) {
		if (!isEnabled())
			return;

		// The fade-in runs only on the change from hidden to visible, while the text is replaced
		// on every call.
		if (label.getVisibility() != View.VISIBLE) {
			label.clearAnimation();
			label.setVisibility(View.VISIBLE);
			label.startAnimation(AnimationUtils.loadAnimation(label.getContext(), R.anim.fadein));
		}
		
		label.setText(text);
	}
}
