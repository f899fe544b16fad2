/*
 * Lets the user adjust two skin-smoothing parameters on the host's current clip, with a live
 * preview. Setup copies any stored effect into the panel's holder and attaches that holder to the
 * clip. It then binds a delete button, a hold-to-compare button, two snapping sliders and a movie
 * seek bar. The first slider reaches the colour strength parameter through a piecewise linear
 * scale, while the second writes smooth strength directly. Holding compare zeroes both strengths
 * until release, and the host re-renders through notifySession and commits or removes the effect
 * through applyTrack.
 */
package app.editor.actioneffect;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.en.creative.video.editing.R;

import app.effect.loader.EffectManager;
import app.effect2.EffectParam;
import app.effect2.FloatParam;
import app.effect2.IntParam;
import app.movie.controller.EditorFragment;
import app.movie.controller.PlaybackCallback;
import app.movie.controller.SeekBarProgress;
import ui.editor.playback.ProgressSeekListener;
import app.timeline.EffectHolder;
import app.timeline.MediaClip;

public class SkinSmoothPanel extends EditorFragment {

	public SkinSmoothPanelHost host;
	public MediaClip session;
	public SeekBarProgress seekHelper;
	public View deleteButton;

	/**
	 * Default Face/SkinSmooth holder; after onViewCreated it is the clip's holder, so parameter
	 * writes reach the preview.
	 */
	public EffectHolder params = new EffectHolder(EffectManager.getEffect("Face", "SkinSmooth"));
	/**
	 * Slot 0 is bound to colour strength and slot 1 to smooth strength, in the order bindSliders
	 * fills them.
	 */
	public SkinSmoothSliderBinding[] sliders = new SkinSmoothSliderBinding[2];

	public ImageView compareButton;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		host = (SkinSmoothPanelHost) getController();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		session = host.getCurrentTrack();
		session.clearTransitions();
		EffectHolder stored = session.getSkinSmooth();

		// Only a stored effect replaces the default; what its copy() returns becomes
		// params.effect, while the holder object stays the panel's own.
		if (stored != null) {
			params.effect = stored.effect.copy();
		}

		// ready starts true only when the clip had no stored effect; the snap listener also sets
		// it true after any change outside the snap zone.
		ready = stored == null;
		session.setSkinSmooth(params);

		host.resetPreview();
		host.seekTrack(session, -1);

		bindDeleteButton();
		setCompareVisible(true);
		bindSliders();
		bindMovieControls();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The compare button is a host view, so it is hidden with no listener while paused and
		// shown again on resume.
		setCompareVisible(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		setCompareVisible(true);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		host = null;
	}

	@Override
	public Class<? extends EditorController> getControllerClass() {
		return SkinSmoothPanelHost.class;
	}

	@Override
	public PlaybackCallback getPlaybackListener() {
		return seekHelper;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Only apply is handled; the clip goes back to the host with params still attached.
		switch (item.getItemId()) {
			case R.id.editorMenuApply:
				host.applyTrack(session);
				return true;
			default:
				return false;
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_editor_skin_smooth_panel;
	}

	@Override
	public int getTitleRes() {
		return R.string.panel_main_btn_skin_smooth_adjust;
	}

	@Override
	public int getPanelIndex() {
		return R.layout.editor_skin_smooth_subpanel;
	}

	public class SkinSmoothSliderBinding {
		public final EffectParam parameter;
		public final SeekBar seekBar;
		public final TextView valueLabel;

		public int minValue;
		public int maxValue;
		public int currentValue;

		public SkinSmoothSliderBinding(SeekBar seekBar, TextView valueLabel, EffectParam parameter) {
			this.seekBar = seekBar;
			this.parameter = parameter;
			this.valueLabel = valueLabel;

			loadRange();
		}

		/**
		 * Reads the visual range from either numeric type and sets the bar max to max - min; other
		 * types only log. The colour strength slider is then positioned differently from the
		 * others.
		 */
		public final void loadRange() {
			if (parameter instanceof IntParam) {
				IntParam param = (IntParam) this.parameter;

				minValue = param.getVisualMin();
				maxValue = param.getVisualMax();
				currentValue = param.getVisualValue();
			} else if (parameter instanceof FloatParam) {
				FloatParam param = (FloatParam) this.parameter;

				minValue = param.getVisualMin();
				maxValue = param.getVisualMax();
				currentValue = param.getVisualValue();
			} else {
				logError("Unexpected argument: " + parameter);
			}

			seekBar.setMax(maxValue - minValue);

			SeekBar.OnSeekBarChangeListener snapListener = new SkinSmoothSnapListener();

			// The seek bar id picks the mapping: the colour strength bar snaps at 0 and uses
			// scaled progress, while every other bar snaps at the default 80 with progress offset
			// by minValue.
			boolean isBrightnessSlider = R.id.skinSmoothPanelBrightnessSeekBar == seekBar.getId();
			if (isBrightnessSlider) {
				snapListener = new SkinSmoothSnapListener(0, 5);

				// Positive values map to progress as (value - 40) * 5 / 3.
				int progress = currentValue;
				// Zero or negative values become progress unchanged, and positive ones are scaled
				// with the product truncated by the int cast. This branch does not subtract
				// minValue, and its label shows the progress rather than the stored value.
				if (currentValue > 0) {
					progress = (int) ((currentValue - 40) * 1.6666666F);
				}
				valueLabel.setText(String.valueOf(progress));
				seekBar.setProgress(progress);
			} else {
				valueLabel.setText(String.valueOf(currentValue));
				seekBar.setProgress(currentValue - minValue);
			}
			// The listener is attached after setProgress, so the initial position does not write
			// back to the parameter.
			seekBar.setOnSeekBarChangeListener(snapListener);
		}

		/** Snaps the progress to a center value when it comes within range. */
		public class SkinSmoothSnapListener implements SeekBar.OnSeekBarChangeListener {
			/** Progress that the slider snaps to. */
			public final int snapCenter;
			/** Distance within which the progress snaps to {@link #snapCenter}. */
			public final int snapRange;

			public SkinSmoothSnapListener() {
				this(80, 5);
			}

			public SkinSmoothSnapListener(int snapCenter, int snapRange) {
				this.snapCenter = snapCenter;
				this.snapRange = snapRange;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
				// The test is strict: centre 0 with range 5 snaps progress -4..4 to 0, and centre
				// 80 snaps 76..84. A snapped value is written even for programmatic changes;
				// outside the zone only user changes are written, and ready becomes true.
				if (Math.abs(progress - snapCenter) < snapRange) {
					if (byUser) {
						seekBar.setProgress(snapCenter);
					}
					// The value passed on is minValue plus progress; for the colour strength bar
					// onValueChanged then rescales it.
					onValueChanged(minValue + snapCenter);
				} else {
					if (byUser) {
						onValueChanged(minValue + progress);
					}
					ready = true;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

		};

		/**
		 * Writes a visual value with setVisualValue and asks the host to re-render;
		 * anything that is not an IntParam is cast to FloatParam.
		 */
		public final void onValueChanged(int percentage) {

			// Inverse of the loadRange scale for positive input: percentage 50 becomes 50 * 0.6 +
			// 40 = 70, so any positive progress is stored above 40, while zero and negative values
			// pass through unchanged.
			if (R.id.skinSmoothPanelBrightnessSeekBar == seekBar.getId()) {
				if (parameter instanceof IntParam) {
					int value = percentage > 0 ? Math.round(percentage * 0.6F + 40.0F) : percentage;
					((IntParam) parameter).setVisualValue(value);
				} else {
					float value = percentage;
					float scaled = percentage > 0 ? value * 0.6F + 40.0F : value;
					((FloatParam) parameter).setVisualValue(Math.round(scaled));
				}
			} else {
				if (parameter instanceof IntParam) {
					((IntParam) parameter).setVisualValue(percentage);
				} else {
					((FloatParam) parameter).setVisualValue(percentage);
				}
			}

			// The label shows the percentage before rescaling, not the value stored in the
			// parameter.
			valueLabel.setText(String.valueOf(percentage));
			host.notifySession(session);
		}
	}

	/** Toggle to compare original and effect frames. */
	public View.OnTouchListener compareTouchListener = new View.OnTouchListener() {

		// Strengths saved when the compare button is pressed and written back on release.
		public int savedColorStrength;
		public int savedSmoothStrength;

		@Override
		public boolean onTouch(View v, android.view.MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					// With no effect on the clip, the press does nothing except consume the event.
					if (session.getSkinSmooth() == null) break;
					// Points params at the clip's holder so capture, restore and the later
					// setSkinSmooth act on the rendered effect.
					params = session.getSkinSmooth();
					captureValues();
					host.notifySession(session);
					// Apply and both sliders stay disabled until release, so the zeroed strengths
					// cannot be applied or overwritten.
					host.setApplyEnabled(false);
					setSlidersEnabled(false);
					v.setPressed(true);
					break;
				}
				case MotionEvent.ACTION_UP: {
					// Values are restored before the holder is re-attached and the host
					// re-renders.
					restoreValues();
					session.setSkinSmooth(params);
					host.notifySession(session);
					host.setApplyEnabled(true);
					setSlidersEnabled(true);
					v.setPressed(false);
					break;
				}
				default:
					break;
			}
			return true;
		}
		/**
		 * Save sliders' status 
		 * */
		public final void captureValues() {
			savedColorStrength = readParam("IDS_Vi_Param_ColorStrength_Name");
			savedSmoothStrength = readParam("IDS_Vi_Param_SmoothStrength_Name");
			// reset to zero
			writeParam(0, "IDS_Vi_Param_ColorStrength_Name");
			writeParam(0, "IDS_Vi_Param_SmoothStrength_Name");
		}
		/**
		 * Restore sliders' status 
		 * */
		public final void restoreValues() {
			writeParam(savedColorStrength, "IDS_Vi_Param_ColorStrength_Name");
			writeParam(savedSmoothStrength, "IDS_Vi_Param_SmoothStrength_Name");
		}
		/**
		 * Read current slider param's value
		 * */
		public final int readParam(String key) {
			// Only a FloatParam is read; an IntParam or null parameter reads as 0. writeParam
			// likewise skips non-float parameters, so such a parameter is neither saved nor
			// zeroed.
			EffectParam ep = params.effect.getParameter(key);
			if (ep instanceof FloatParam) {
				FloatParam param = (FloatParam) ep;
				return param.getVisualValue();
			}
			return 0;
		}
		/**
		 * Write value to the holder's parameter
		 * */
		public final void writeParam(int value, String key) {
			EffectParam ep = params.effect.getParameter(key);
			if (ep instanceof FloatParam) {
				FloatParam param = (FloatParam) ep;
				param.setVisualValue(value);
			}
		}
		/**
		 * Control whether sliders could be sliding
		 * */
		public final void setSlidersEnabled(boolean enabled) {
			// Walks both slots, so bindSliders must have filled them before the compare button is
			// pressed.
			for (int i = 0; i < sliders.length; i++) {
				sliders[i].seekBar.setEnabled(enabled);
			}
		}
	};

	public final void setCompareVisible(boolean visible) {
		// The host's panel view is fetched on every call and must be an ImageView; hiding it also
		// clears its image and touch listener.
		compareButton = (ImageView) host.getPanelView();
		compareButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		compareButton.setImageResource(visible ? R.drawable.btn_compare : 0);
		compareButton.setOnTouchListener(visible ? compareTouchListener : null);
	}

	public final void bindSliders() {

		int index = 0;

		// index++ fills slot 0 and then slot 1; the brightness seek bar drives colour strength and
		// the contrast seek bar drives smooth strength, and the binding's id checks match the
		// brightness id.
		sliders[index++] = new SkinSmoothSliderBinding((SeekBar) findViewById2(R.id.skinSmoothPanelBrightnessSeekBar),
				(TextView) findViewById2(R.id.skinSmoothPanelBrightnessValue),
				params.effect.getParameter("IDS_Vi_Param_ColorStrength_Name"));
		sliders[index++] = new SkinSmoothSliderBinding((SeekBar) findViewById2(R.id.skinSmoothPanelContrastSeekBar),
				(TextView) findViewById2(R.id.skinSmoothPanelContrastValue),
				params.effect.getParameter("IDS_Vi_Param_SmoothStrength_Name"));
	}

	public final void bindMovieControls() {
		SeekBar movieSeekBar = (SeekBar) findViewById2(R.id.skinSmoothPanelMovieSeekBar);
		TextView tvPosition = (TextView) findViewById2(R.id.skinSmoothPanelMoviePosition);
		TextView tvDuration = (TextView) findViewById2(R.id.skinSmoothPanelMovieDuration);

		long position = host.getPosition();
		long duration = host.getDuration();

		// Bar max and progress are the host values divided by 1000 and truncated, so a position of
		// 12999 gives progress 12, while the labels format the raw values.
		movieSeekBar.setMax((int) (duration / 1000L));
		movieSeekBar.setProgress((int) (position / 1000L));

		tvPosition.setText(formatMinSecTenth(position));
		tvDuration.setText(formatMinSecTenth(duration));

		// getPlaybackListener returns this field, so it is null until this method runs.
		seekHelper = new SeekBarProgress(movieSeekBar);

		movieSeekBar.setOnSeekBarChangeListener(new ProgressSeekListener(host, duration) {
			@Override
			public void onProgressChanged(SeekBar seekBar, int newProgress, boolean byUser) {
				super.onProgressChanged(seekBar, newProgress, byUser);
				// Formatted from the inherited progress field after the super call runs, not from
				// newProgress.
				tvPosition.setText(formatMinSecTenth(progress));
			};
		});
	}

	public final void bindDeleteButton() {

		deleteButton = host.getViewSource().findViewById(R.id.skinSmoothPanelDelete);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Delete clears ready, removes the effect from the clip, shows a toast through the
				// host and applies the clip at once.
				ready = false;
				session.setSkinSmooth(null);
				host.showToast(getString(R.string.completed));
				host.applyTrack(session);
			}
		});
	}

	/**
	 * Controller calls beyond EditorController: resetPreview during setup, notifySession after
	 * each change, and setApplyEnabled around compare presses.
	 */
	public interface SkinSmoothPanelHost extends EditorController {

		void resetPreview();

		void notifySession(MediaClip session);

		void setApplyEnabled(boolean enabled);

	}

}
