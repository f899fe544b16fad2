/*
 * Lets the user set the current clip's length with a seek bar in tenths of a second, from 0.5 s to
 * 10 s. The bar is first set from the clip's own length. Each bar move writes a new out time into
 * the clip and reports the length to the host's addDuration. Apply writes the out time once more
 * and calls applyDuration.
 */
package app.editor.actioneffect;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.en.creative.video.editing.R;

import app.image.MathUtils;
import app.movie.controller.EditorFragment;
import app.timeline.MediaClip;

/**
 * Bind path: session.clearTransitions() →
 *            host.refreshPreview() → host.seekTrack()
 */
public class DurationPanel
		extends EditorFragment
		implements EditorPanelMarker {

	public interface DurationPanelHost extends EditorFragment.EditorController {
		void applyDuration(long durationMicros);
		void addDuration(long durationMicros);
		void refreshPreview();
	}

	private DurationPanelHost host;
	private MediaClip    session;

	private TextView durationText;
	private SeekBar  durationBar;

	@Override public int getLayoutId()   { return R.layout.fragment_editor_colorboard_duration_panel; }
	@Override public int getTitleRes()    { return R.string.panel_duration; }

	@Override public Class<? extends EditorFragment.EditorController> getControllerClass() { return DurationPanelHost.class; }

	@Override public void onAttach(Activity a) {
		super.onAttach(a);
		host = (DurationPanelHost) getController();
	}

	@Override public void onDestroyView() {
		super.onDestroyView();
	}

	@Override public void onDetach() {
		super.onDetach();
		host = null;
	}

	public void markEdited() { ready = true; }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		session = host.getCurrentTrack();
		session.clearTransitions();
		host.refreshPreview();
		host.seekTrack(session, -1L);

		durationText = this.findViewById2(R.id.CBDurationPanelDuration);
		durationBar  = this.findViewById2(R.id.CBDurationPanelDurBar);
		// One step per 0.1 s; the low end is clamped to 5 when progress is converted.
		durationBar.setMax(100);
		// The bar shows the clip's duration before it listens, so opening the panel changes nothing.
		syncFromSession();

		durationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
				markEdited();
				durationText.setText(formatDuration(progress));
				applyDurationChange();
			}
			@Override public void onStartTrackingTouch(SeekBar sb) {}
			@Override public void onStopTrackingTouch(SeekBar sb) {}
		});
	}

	private String formatDuration(int progress) {
		// Shows the clamped steps divided by ten: progress 3 becomes 5 and shows 0.5, and progress
		// 42 shows 4.2.
		return Float.toString(this.toDurationSteps(progress) / 10.0f);
	}

	private int toDurationSteps(int progress) {
		return MathUtils.clampInt(progress, 5, 100);
	}

	// --- auto-apply on change ---

	private long getDurationMicros() {
		// Each step is 100,000 µs, so progress 42 gives 4,200,000 µs.
		return this.toDurationSteps(this.durationBar.getProgress()) * 100000L;
	}

	private void syncFromSession() {
		// Converts the clip length to 0.1 s steps. A value of 5 or less becomes 0, which still
		// reads as 0.5 once clamped. Lengths over 10 s are capped by the bar's max of 100.
		int dur = (int) (session.getDurationUs() / 100000);
		if (dur <= 5) {
			dur = 0;
		}
		durationBar.setProgress(dur);
		durationText.setText(formatDuration(durationBar.getProgress()));
	}

	private void applyDurationChange() {
		long value = getDurationMicros();
		// The out point moves while the in point stays, so the clip keeps its start and grows or
		// shrinks at the end.
		session.setOutTimeUs(session.getInTimeUs() + value);
		// Runs on every progress change, drags included, so the host receives each in-between
		// length.
		host.addDuration(value);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		final int id = item.getItemId();
		if (id == R.id.editorMenuApply) {
			// The clip takes the bar's duration, also where the bar was not moved (a board longer
			// than the bar's 10 s); applyDuration gives it that place.
			session.setOutTimeUs(session.getInTimeUs() + getDurationMicros());
			host.applyDuration(this.getDurationMicros());
			return true;
		}
		return false;
	}
}
