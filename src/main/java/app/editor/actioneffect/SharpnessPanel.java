/*
 * Lets the user tune one sharpness parameter on the host's current clip and preview the result
 * live. On view creation the panel copies any stored effect into its own holder and attaches that
 * holder to the clip. It then binds a delete button, a hold-to-compare button, one snapping slider
 * and a movie seek bar. Slider moves write the parameter and ask the host to re-render through
 * notifySession, and holding the compare button zeroes the parameter until release. The host is
 * cast in onAttach and cleared in onDetach, and it applies or removes the effect through
 * applyTrack.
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

import com.en.creative.video.editing.App;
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

public class SharpnessPanel extends EditorFragment {

	/**
	 * Cast in onAttach and set to null in onDetach; every listener and bind method here
	 * dereferences it, so they must only run while the panel is attached.
	 */
	public SharpnessPanelHost host;
	public MediaClip session;
	public SeekBarProgress seekHelper;
	public View deleteButton;

	/**
	 * Holder the panel edits; it starts as a default Sharpness effect and becomes the clip's
	 * holder in onViewCreated, so slider writes land on the effect the preview renders.
	 */
	public EffectHolder params = new EffectHolder(EffectManager.getEffect("private_", "Sharpness"));
	/**
	 * One slot, for the degree slider filled by bindSliders; setSlidersEnabled walks every entry,
	 * so the slot must be filled before the compare button is pressed.
	 */
	public SliderBinding[] sliders = new SliderBinding[1];

	public ImageView compareButton;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		host = (SharpnessPanelHost) getController();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		session = host.getCurrentTrack();
		session.clearTransitions();
		EffectHolder stored = session.getSharpness();

		// With no stored effect, params keeps the default holder from its field initializer;
		// otherwise its effect is replaced with what stored.effect.copy() returns, while the
		// holder object stays the panel's own.
		if (stored == null) {
			new EffectHolder(EffectManager.getEffect("private_", "Sharpness"));
		} else {
			params.effect = stored.effect.copy();
		}

		// ready is cleared before the holder is attached; the snap listener sets it back to true
		// once a slider change falls outside its snap zone.
		ready = false;
		// From here the clip renders from params, and prepareSession and seekTrack(session, -1)
		// run against it.
		session.setSharpness(params);
		host.prepareSession();
		host.seekTrack(session, -1);

		// The sliders read params.effect, so they are bound after the copied effect is in place.
		bindDeleteButton();
		setCompareVisible(true);
		bindSliders();
		bindMovieControls();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The compare button is a host view, so it is hidden with its touch listener removed while
		// paused, and shown again on resume.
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
	public Class<? extends EditorFragment.EditorController> getControllerClass() {
		return SharpnessPanelHost.class;
	}

	@Override
	public PlaybackCallback getPlaybackListener() {
		return seekHelper;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the apply item is consumed; applyTrack hands the clip back to the host with params
		// still attached.
		super.onOptionsItemSelected(item);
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
		return R.layout.fragment_editor_sharpness_panel;
	}

	@Override
	public int getTitleRes() {
		return R.string.panel_sharpness_toolbar_title;
	}

	@Override
	public int getPanelIndex() {
		return R.layout.editor_sharpness_subpanel;
	}

	/** Binds one parameter slider and its value label. */
	public class SliderBinding {
		public final EffectParam parameter;
		public final SeekBar mSeekBar;
		public final TextView valueLabel;

		/**
		 * Visual range and value read from the parameter; the seek bar works in offsets from
		 * minValue, so progress p stands for value minValue + p.
		 */
		public int minValue;
		public int maxValue;
		public int currentValue;

		public SliderBinding(SeekBar seekBar, TextView valueLabel, EffectParam parameter) {
			this.mSeekBar = seekBar;
			this.parameter = parameter;
			this.valueLabel = valueLabel;

			loadRange();
		}

		/**
		 * Reads the range from either numeric type, then shows it on the bar as 0..max-min: min 0,
		 * max 100, value 30 gives max 100 and progress 30. Any other type only logs and leaves the
		 * fields as they were, 0 on the first call.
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

			valueLabel.setText(String.valueOf(currentValue));
			mSeekBar.setMax(maxValue - minValue);
			// Progress is set before the listener is attached, so this initial position does not
			// reach onValueChanged.
			mSeekBar.setProgress(currentValue - minValue);

			SeekBar.OnSeekBarChangeListener defaultSnapListener = new SliderSnapListener();
			// The sharpness slider snaps at progress 40; any other slider would use the default
			// centre of 80, and both use a range of 5.
			SeekBar.OnSeekBarChangeListener snapListener = R.id.sharpnessPanelSharpnessSeekBar == mSeekBar.getId() 
					? new SliderSnapListener(40, 5) : defaultSnapListener;

			mSeekBar.setOnSeekBarChangeListener(snapListener);
		}

		/**
		 * Snaps the progress to a center value when it comes within range.
		 */
		public class SliderSnapListener implements SeekBar.OnSeekBarChangeListener {
			
			public final int snapCenter;
			public final int snapRange;

			public SliderSnapListener() {
				this(80, 5);
			}

			public SliderSnapListener(int snapCenter, int snapRange) {
				this.snapCenter = snapCenter;
				this.snapRange = snapRange;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
				// The test is strict: centre 40, range 5 snaps progress 36..44 and writes minValue
				// + 40, while 35 or 45 write their own value. A snapped value is written even for
				// programmatic changes; outside the zone only user changes are written, and ready
				// becomes true.
				if (Math.abs(progress - snapCenter) < snapRange) {
					if (byUser) {
						seekBar.setProgress(snapCenter);
					}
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
		 * Writes the value to the bound parameter, casting anything that is not an IntParam to
		 * FloatParam, updates the label and asks the host to re-render the clip.
		 */
		public final void onValueChanged(int percentage) {

			if (parameter instanceof IntParam) {
				((IntParam) parameter).setVisualValue(percentage);
			} else {
				((FloatParam) parameter).setVisualValue(percentage);
			}

			valueLabel.setText(String.valueOf(percentage));
			host.notifySession(session);
		}
	}

	/** Toggle to compare original and effect frames. */
	public View.OnTouchListener compareTouchListener = new View.OnTouchListener() {

		// Degree value saved when the compare button is pressed and written back on release.
		public int savedDegree;

		@Override
		public boolean onTouch(View v, android.view.MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					// With no sharpness on the clip, for example after delete, the press does
					// nothing, though onTouch still returns true and so consumes the event.
					if (session.getSharpness() == null) break;
					// Points params at the clip's holder so capture and restore act on the effect
					// the preview uses.
					params = session.getSharpness();
					captureDegree();
					host.notifySession(session);
					// Apply and the slider stay disabled while the button is held, so the zeroed
					// degree cannot be applied or overwritten.
					host.setApplyEnabled(false);
					setSlidersEnabled(false);
					v.setPressed(true);
					break;
				}
				case MotionEvent.ACTION_UP: {
					// Restores the saved degree before the holder is re-attached and the host
					// re-renders.
					restoreDegree();
					session.setSharpness(params);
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
		/** Save sliders' status */
		public final void captureDegree() {
			// Zeroing the degree in the holder itself means the next notifySession renders the
			// clip with degree 0.
			savedDegree = readParam("IDS_Vi_Param_Degree_Name");
			// reset to zero
			writeParam(0, "IDS_Vi_Param_Degree_Name");
		}
		/** Restore sliders' status */
		public final void restoreDegree() {
			writeParam(savedDegree, "IDS_Vi_Param_Degree_Name");
		}
		/** Read current slider param's value */
		public final int readParam(String key) {
			// A null result from getParameter, or a type other than the two numeric ones, reads as
			// 0.
			EffectParam ep = params.effect.getParameter(key);
			if (ep instanceof FloatParam) {
				FloatParam param = (FloatParam) ep;
				return param.getVisualValue();
			} else if (ep instanceof IntParam) {
				IntParam param = (IntParam) ep;
				return param.getVisualValue();
			}
			return 0;
		}
		/** Write value to the holder's parameter */
		public final void writeParam(int value, String key) {
			// Parameters that are neither FloatParam nor IntParam are left unchanged.
			EffectParam ep = params.effect.getParameter(key);
			if (ep instanceof FloatParam) {
				FloatParam param = (FloatParam) ep;
				param.setVisualValue(value);
			} else if (ep instanceof IntParam) {
				IntParam param = (IntParam) ep;
				param.setVisualValue(value);
			}
		}
		/** Control whether sliders could be sliding */
		public final void setSlidersEnabled(boolean enabled) {
			for (int i = 0; i < sliders.length; i++) {
				sliders[i].mSeekBar.setEnabled(enabled);
			}
		}
	};

	public final void setCompareVisible(boolean visible) {
		// The view is fetched from the host on every call and must be an ImageView; hiding it also
		// clears its image and touch listener, so a hidden button cannot fire.
		compareButton = (ImageView) host.getPanelView();
		compareButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		compareButton.setImageResource(visible ? R.drawable.btn_compare : 0);
		compareButton.setOnTouchListener(visible ? compareTouchListener : null);
	}

	public final void bindSliders() {

		int index = 0;

		// Binds the degree parameter of the current params.effect; the constructor immediately
		// pushes its range and value onto the seek bar.
		sliders[index] = new SliderBinding((SeekBar) findViewById2(R.id.sharpnessPanelSharpnessSeekBar),
				(TextView) findViewById2(R.id.sharpnessPanelSharpnessValue),
				params.effect.getParameter("IDS_Vi_Param_Degree_Name"));
	}

	public final void bindMovieControls() {
		SeekBar movieSeekBar = (SeekBar) findViewById2(R.id.sharpnessPanelMovieSeekBar);
		TextView tvPosition = (TextView) findViewById2(R.id.sharpnessPanelMoviePosition);
		TextView tvDuration = (TextView) findViewById2(R.id.sharpnessPanelMovieDuration);

		// Bar max and progress are the host values divided by 1000 and truncated, so a duration of
		// 65432 gives max 65, while the labels format the raw values.
		long position = host.getPosition();
		long duration = host.getDuration();

		movieSeekBar.setMax((int) (duration / 1000L));
		movieSeekBar.setProgress((int) (position / 1000L));

		tvPosition.setText(formatMinSecTenth(position));
		tvDuration.setText(formatMinSecTenth(duration));

		// getPlaybackListener returns seekHelper, so it is null until this method runs.
		seekHelper = new SeekBarProgress(movieSeekBar);

		movieSeekBar.setOnSeekBarChangeListener(new ProgressSeekListener(host, duration) {
			@Override
			public void onProgressChanged(SeekBar seekBar, int newProgress, boolean byUser) {
				super.onProgressChanged(seekBar, newProgress, byUser);
				// The label is formatted from the progress field inherited from
				// ProgressSeekListener, read after the super call, not from newProgress.
				tvPosition.setText(formatMinSecTenth(progress));
			};
		});
	}

	public final void bindDeleteButton() {

		deleteButton = host.getViewSource().findViewById(R.id.sharpnessPanelDelete);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Delete clears ready, detaches the effect from the clip and applies the clip at
				// once, without the apply menu item.
				ready = false;
				session.setSharpness(null);
				App.showShortToastRes(R.string.completed);
				host.applyTrack(session);
			}
		});
	}
	
	/**
	 * Calls the panel needs from its controller beyond EditorController: prepareSession once
	 * during setup, notifySession after each parameter change, and setApplyEnabled around compare
	 * presses.
	 */
	public interface SharpnessPanelHost extends EditorController {

		void prepareSession();
		void notifySession(MediaClip session);
		void setApplyEnabled(boolean enabled);
	}

}
