/*
 * Drives the editor's audio panel, whose switches, fade toggles and three level sliders govern the
 * video's own sound (track 0), background music (track 2) and sounds (track 4). The panel state is
 * captured as a TrackSettings snapshot and written onto timeline clips. On creation the controls
 * are restored from saved settings or from the project, then the music and sound controls are
 * rebound from clip counts. Picks arrive through pickerCallback, which the host holds while the
 * audio picker dialog is open, and they replace or add clips on the editor's project. Entering the
 * sound or track sub-panel stores an AudioPanelItem with a new Project on the host. Apply then
 * either writes the levels back and closes those panels, or hands the settings to the host.
 */
package app.editor.actioneffect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.mediapicker.AudioPickerDialog;
import com.en.creative.video.editing.widget.InAppPurchaseDialog;

import analytics.EventName;
import analytics.FlurryAgentUtils;
import analytics.ParamName;
import app.music.MediaItemInfo;
import app.audio.clip.SoundClip;
import app.audio.recorder.FileUtils;
import app.dialog.DialogResultCallbacks;
import app.editing.panel.AudioPanelItem;
import app.image.MathUtils;
import app.media.picker.MediaBindings;
import app.media.picker.MediaPickerFragment;
import app.movie.controller.EditorFragment;
import app.res.drawable.DevFlags;
import app.timeline.MusicTrack;
import app.timeline.Project;
import app.timeline.TimelineEditor;
import app.timeline.TimelineUnit;
import app.timeline.Track2;
import app.ui.list.model.AudioItem;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AudioPanelFragment extends EditorFragment {

	private View				rootView;

	private SwitchCompat		originalAudioSwitch;
	private ImageView			bgmSwitch;
	private ImageView			bgmClearButton;
	private ImageView			soundAddButton;
	private ImageView			soundClearButton;
	private TextView			songLabel;
	private View				enterTrackButton;
	private AudioPickerDialog	audioPicker;

	private SwitchRow			fadeInRow;
	private SwitchRow			fadeOutRow;
	private SwitchRow			singleRepeatRow;

	private MixingSlider		videoMixing;
	private MixingSlider		musicMixing;
	private MixingSlider		soundMixing;

	/**
	 * Whether the sound track was changed.
	 */
	private boolean				soundPicked;
	/**
	 * Settings the controls are restored from: the panel item's if it has them, else the host's
	 * initial ones. It is null only when both are null, and then the controls start from the
	 * project instead.
	 */
	private TrackSettings		trackSettings;
	/**
	 * Sub-panel state shared through the host. While it is set, button states are read from its
	 * Project rather than the editor's, and adding a picked clip resets it to null.
	 */
	private AudioPanelItem		panelState;
	/**
	 * Set in onAttach and cleared in onDetach, so callbacks that can run later, such as those in
	 * pickerCallback, check it for null.
	 */
	private AudioPanelHost		host;
	/**
	 * Current music clip, taken from saved settings or set when music is picked onto track 2. The
	 * enter-track button does nothing while it is null.
	 */
	private MusicTrack			audioTrack;

	/**
	 * Label views for up to four track-2 clips, indexed by clip position; updateButtons shows one
	 * per existing clip and hides the rest.
	 */
	private final int[]			songLabelIds	= { R.id.audioPanelSong1, R.id.audioPanelSong2, R.id.audioPanelSong3, R.id.audioPanelSong4 };

	@Override
	public int getTitleRes() {
		return R.string.panel_au_toolbar_title;
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_editor_audio_panel;
	}

	@Override
	public boolean shouldShowToolbar() {
		return false;
	}

	@Override
	public Class<? extends EditorController> getControllerClass() {
		return AudioPanelHost.class;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		rootView = view;
		// Views are bound first because both restore paths and bindPanelItem read and set them.
		bindViews();
		loadPanelState();

		// With settings present the controls follow them; otherwise they are read from the first
		// video clip.
		if (trackSettings != null) {
			audioTrack = trackSettings.track;
			restoreFromSettings();
		} else {
			restoreFromProject();
		}

		// Runs after either restore, so the music switch, single-repeat row and sound controls end
		// up reflecting the clip counts of the project in use rather than the saved flags.
		bindPanelItem(panelState);
		updateRootHeight();
	}

	private void bindSwitchTouch(SwitchCompat s) {
		s.setOnTouchListener(switchTouchListener);
	}

	/**
	 * Takes over every touch on a switch. On ACTION_DOWN it flips the switch itself, plays the
	 * click and runs soundClickListener, and by returning true for every event it keeps the
	 * switch's own click and drag handling from running, so each press toggles once.
	 */
	private View.OnTouchListener switchTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				if (v instanceof SwitchCompat) {
					SwitchCompat s = (SwitchCompat) v;
					s.toggle();
				}
				v.playSoundEffect(SoundEffectConstants.CLICK);
				soundClickListener.onClick(v);
			}
			return true;
		}
	};

	/**
	 * Any switch touch marks the panel changed. Only the original-audio switch has a further
	 * effect: it enables or disables the fade rows and the video slider to match its new state.
	 */
	private View.OnClickListener soundClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			markChanged();
			boolean isOn = false;
			if (v instanceof Checkable) {
				isOn = ((Checkable) v).isChecked();
			}

			if (v.getId() == R.id.audioPanelOriginalAudioSwitch) {
				applyAudioState(isOn);
			}
		}
	};

	/**
	 * Keeps each slider's number in step with its bar. Only user drags mark the panel changed, so
	 * setValue during restore doesn't; the sound bar sets soundPicked on any progress change,
	 * including ones from setValue.
	 */
	private SeekBar.OnSeekBarChangeListener mixingSeekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				markChanged();
			}

			int id = seekBar.getId();
			if (id == R.id.audioPaneMixingVideoSeekBar) {
				videoMixing.getValueText().setText(String.valueOf(progress));
			} else if (id == R.id.audioPanelMixingMusicSeekBar) {
				musicMixing.getValueText().setText(String.valueOf(progress));
			} else if (id == R.id.audioPanelMixingSoundSeekBar) {
				soundMixing.getValueText().setText(String.valueOf(progress));
				soundPicked = true;
			}
		}
	};

	/**
	 * Opens the picker on its sound effects while track 4 holds none, otherwise the sound track panel.
	 */
	private View.OnClickListener	soundAddListener	= new View.OnClickListener() {
															@Override
															public void onClick(View v) {
																// The project checked is the sub-panel's while one
																// is held, else the editor's; with no sounds on
																// track 4 the picker opens on sound effects instead.
																if ((panelState == null ? host.getCanvasSize() : panelState.getProject()).getClipCount(4) == 0) {
																	openPicker(true);
																	return;
																}
																// An existing host item is reused with fresh
																// settings and levels. Otherwise a new item is built
																// around a new Project prepared with
																// TimelineEditor.copyTimeline, with the
																// original-audio levels applied.
																final TrackSettings settings = buildTrackSettings(audioTrack);
																AudioPanelItem panelItem = host.getPanelState();
																if (panelItem == null) {
																	Project project = new Project();
																	Project pj = host.getCanvasSize();
																	pj.isEmpty();
																	// The editor's project is locked with
																	// settings.singleRepeat, which is true while the
																	// single-repeat switch is off.
																	pj.setLocked(settings.singleRepeat);

																	TimelineEditor.copyTimeline(project, pj);
																	settings.applyOriginal(project);

																	panelItem = new AudioPanelItem("SoundPanel");
																	panelItem.setTrackSettings(settings);
																	panelItem.setVisible(ready);
																	panelItem.setProject(project);
																	host.setPanelItem(panelItem);
																} else {
																	panelItem.setTrackSettings(settings);
																	Project project = panelItem.getProject();
																	project.setLocked(settings.singleRepeat);
																	settings.applyOriginal(project);
																	settings.applyBgm(project);
																	settings.applySound(project);
																}

																// Playback restarts from the beginning before the
																// sound panel is shown.
																host.seekToSilently(0, true);
																attachPanel(new SoundPanel());
															}
														};

	private View.OnClickListener	enterTrackListener	= new View.OnClickListener() {
															@Override
															public void onClick(View v) {
																// Entering the track panel turns single repeat off
																// first, telling the user, and counts as a change.
																if (singleRepeatRow.getToggle().isChecked()) {
																	App.showToast(R.string.panel_au_disable_single_repeat);
																	singleRepeatRow.getToggle().setChecked(false);
																	markChanged();
																}
																if (audioTrack == null) {
																	return;
																}
																final TrackSettings settings = buildTrackSettings(audioTrack);
																AudioPanelItem panelItem = host.getPanelState();
																logErrorFormatted("enter AT with mail = %s", panelItem);
																if (panelItem == null) {
																	Project project = new Project();
																	Project pj = host.getCanvasSize();
																	boolean pjEmpty = pj.isEmpty();
																	// Locked unconditionally here, unlike the
																	// sound-panel path, which follows the single-repeat
																	// setting.
																	pj.setLocked(true);
																	TimelineEditor.copyTimeline(project, pj);
																	// When the project's isEmpty() is false, track 2 is
																	// replaced by the unit TrackSettings built from
																	// audioTrack, spanning its whole duration with the
																	// current music level, mute and fades.
																	if (!pjEmpty) {
																		project.clearTrack(2);
																		project.addClip(2, 0, settings.clip);
																	}
																	settings.applyOriginal(project);

																	panelItem = new AudioPanelItem("AudioTrackPanel");
																	panelItem.setTrackSettings(settings);
																	panelItem.setVisible(ready);
																	panelItem.setProject(project);
																	host.setPanelItem(panelItem);
																	settings.applySound(project);
																} else {
																	panelItem.setTrackSettings(settings);
																	Project project = panelItem.getProject();
																	project.setLocked(true);
																	settings.applyOriginal(project);
																	settings.applyBgm(project);
																	settings.applySound(project);
																}

																host.seekToSilently(0, true);
																attachPanel(new AudioTrackPanel());
															}
														};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Acts only when ready, meaning something changed or a visible sub-panel item was bound;
		// otherwise the host shows loading and nothing is applied.
		if (item.getItemId() == R.id.editorMenuApply) {
			if (ready) {
				reportApply();
			}

			// Background music is on and single-repeat is off.
			if (ready) {
				boolean audioTrackName = bgmSwitch.isSelected() && !singleRepeatRow.getToggle().isChecked();
				// In that case the settings, built without a music clip, only replace those on the
				// panel item before the track panel closes; the editor's project is not written
				// here.
				if (audioTrackName && host.isPanelOpen("AudioTrackPanel")) {
					TrackSettings settings = buildTrackSettings(null);
					AudioPanelItem panelState = host.getPanelState();
					if (panelState != null) {
						panelState.setTrackSettings(settings);
					}

					host.closePanel("AudioTrackPanel");
				} else if (soundPicked || host.isPanelOpen("SoundPanel") || host.isPanelOpen("AudioTrackPanel")) {
					TrackSettings settings = buildTrackSettings(null);
					AudioPanelItem panelState = host.getPanelState();
					if (panelState != null) {
						panelState.setTrackSettings(settings);
					}
					// The levels reach the editor's project also after a track panel, and its copy
					// goes with the panel, as on Back.
					Project project = host.getCanvasSize();
					project.setLocked(settings.singleRepeat);
					settings.applyOriginal(project);
					settings.applyBgm(project);
					settings.applySound(project);
					host.setPanelItem(null);

					host.closePanel("SoundPanel");
					if (host.isPanelOpen("AudioTrackPanel")) {
						host.closePanel("AudioTrackPanel");
					}
				} else {
					applyDefaultPanel();
				}
			} else {
				host.showLoading();
			}
			return true;
		}
		return false;
	}

	/**
	 * Hand the user settings to the host.
	 */
	private void applyDefaultPanel() {
		// audioTrack is passed only while music is on, so with music off the host gets settings
		// without a clip.
		MusicTrack track = null;
		if (bgmSwitch.isSelected()) {
			track = audioTrack;
		}
		TrackSettings settings = buildTrackSettings(track);
		host.setTrackSettings(settings);
	}

	/**
	 * Event logged at:
	 * <ul>
	 * <li>Click {@link #onOptionsItemSelected} Apply button</li>
	 * </ul>
	 */
	private void reportApply() {
		String originAudioState = originalAudioSwitch.isChecked() ? "video_on" : "video_off";
		String audioState = bgmSwitch.isSelected() ? "bgm_on" : "bgm_off";
		String fadeInState = fadeInRow.getToggle().isChecked() ? "fade_in_on" : "fade_in_off";
		String fadeOutState = fadeOutRow.getToggle().isChecked() ? "fade_out_on" : "fade_out_off";
		// -1 marks that the host had no project.
		int trackCount = -1;
		boolean isEmpty = false;

		Project project = host.getCanvasSize();
		if (project != null) {
			trackCount = project.getClipCount(2);
			isEmpty = project.isEmpty();
		}

		// Example: a project whose isEmpty() is false with two music clips gives "x_" plus
		// getCountLabel(2); with no project the prefix is "x" and the count -1.
		String trackName = String.format("%s_%s", isEmpty ? "o" : "x", FlurryAgentUtils.getCountLabel(trackCount));
		Map map = new HashMap<>();
		map.put(ParamName.AUDIO_ON_OFF, originAudioState + ", " + audioState);
		map.put(ParamName.FADE, fadeInState + ", " + fadeOutState);
		map.put(ParamName.AUDIO_TRACK_UNIT_COUNT, trackName);
		FlurryAgentUtils.logEvent2(EventName.APPLY_AUDIO_PANEL, map);
	}

	@Override
	public boolean isEditingEnabled() {
		// Has a side effect: each call clears the sub-panel item on the host, and editing is
		// reported as off.
		host.setPanelItem(null);
		return false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The controller is cast to AudioPanelHost, the class getControllerClass returns.
		host = (AudioPanelHost) getController();
	}

	@Override
	public void onDetach() {
		// Kept while only the view goes, under a track panel, so the view made again on its
		// Apply finds the host.
		super.onDetach();
		host = null;
	}

	/**
	 * Content length of the editor's project, or 0 without one; it caps the length of picked
	 * clips.
	 */
	private long getAudioLength() {
		Project project = host.getCanvasSize();
		if (project != null) {
			return project.getContentDuration();
		}
		return 0;
	}

	/**
	 * Mark the panel as changed.
	 */
	private void markChanged() {
		ready = true;
	}

	private void loadPanelState() {
		panelState = host.getPanelState();
		if (panelState != null) {
			trackSettings = panelState.getTrackSettings();
		}

		if (trackSettings == null) {
			trackSettings = host.getInitialSettings();
		}
	}

	/**
	 * The picker shows only the audio tab, and the flag selects sound effects (true) or music.
	 * pickerCallback is registered with the host before the dialog appears and unregistered in
	 * clearPickerState.
	 */
	private void openPicker(boolean soundEffects) {
		Bundle bundle = new Bundle();
		bundle.putIntArray("mediaPicker.fragment.useTabs", new int[] { MediaPickerFragment.TAB_AUDIO });
		bundle.putBoolean("audioPicker.fragment.dz", soundEffects);

		host.onPanelAttached(pickerCallback);
		audioPicker = new AudioPickerDialog();
		audioPicker.setArguments(bundle);
		audioPicker.show(getChildFragmentManager(), "AudioPanelPicker");
	}

	/**
	 * A press on an already selected music switch goes to the track panel instead of a new pick;
	 * otherwise the switch is selected before the picker opens.
	 */
	private void onBgmSwitchClick(View v) {
		markChanged();
		if (v.isSelected()) {
			enterTrackButton.callOnClick();
		} else {
			v.setSelected(true);
			openPicker(false);
		}
	}

	private void onBgmClearClick(View v) {
		// Clear BGM.
		markChanged();
		// Both the editor's project and the sub-panel's copy lose their music and are unlocked.
		setTrackEnabled(false);
		disableTrack(host.getCanvasSize());
		if (panelState != null) {
			disableTrack(panelState.getProject());
		}
		updateButtons();
	}

	private void disableTrack(Project project) {
		if (project != null) {
			project.clearTrack(2);
			project.setLocked(false);
		}
	}

	/**
	 * Disabling also unchecks single repeat and, through enableSlider, resets the music level to
	 * 100.
	 */
	private void setTrackEnabled(boolean enable) {
		bgmSwitch.setSelected(enable);
		singleRepeatRow.enableRow(enable);
		enterTrackButton.setEnabled(enable);
		musicMixing.enableSlider(enable);
		if (!enable) {
			singleRepeatRow.getToggle().setChecked(false);
		}
	}

	/**
	 * Receives results while the picker is open and forwards purchase and dialog events; each pick
	 * closes the picker and unregisters this callback before it changes the timeline.
	 */
	private PickerHost pickerCallback = new PickerHost() {
		@Override
		public void setCallback(InAppPurchaseDialog.PurchaseCallback callback) {
			if (host != null) {
				host.setCallback(callback);
			}
		}

		// A music pick turns music on with single repeat checked, puts the clip alone on track 2
		// and refreshes the song labels.
		@Override
		public void onAudioSelected(MediaItemInfo item, long downTime, long upTime) {
			markChanged();
			clearPickerState();
			setTrackEnabled(true);

			singleRepeatRow.getToggle().setChecked(true);
			addPickedUnit(item, downTime, upTime);
			updateButtons();
		}

		@Override
		public void onProgress(AudioItem item, long beginUs, long endUs) {
			// Dispatch is by item type. Media items become music. Sound clips go to track 4 when
			// the picker was opened for sound effects (isDz), otherwise they replace the music on
			// track 2 like a media pick.
			if (item instanceof MediaItemInfo) {
				onAudioSelected((MediaItemInfo) item, beginUs, endUs);
			} else if (item instanceof SoundClip && audioPicker.getAudioPickerFragment().isDz) {
				markChanged();
				clearPickerState();
				setSoundEnabled(true);
				addSoundItem((SoundClip) item, beginUs, endUs, 4);
			} else if (item instanceof SoundClip) {
				SoundClip clip = (SoundClip) item;
				markChanged();
				clearPickerState();
				setTrackEnabled(true);
				singleRepeatRow.getToggle().setChecked(true);
				addSoundItem(clip, beginUs, endUs, 2);
				updateButtons();
			}
		}

		@Override
		public void onMediaSelected(MediaItemInfo item) {
			MediaBindings.unbind(this, item);
		}

		@Override
		public void onDialogDismissed(int dialogId, int button, Bundle arguments) {
			DialogResultCallbacks.notifyResult(this, dialogId, button, arguments);
		}

		@Override
		public void onDialogResult(int dialogId, int requestCode, int button, Bundle arguments) {
			DialogResultCallbacks.notifyResultDetailed(this, dialogId, requestCode, button, arguments);
		}

		// An unconsumed Back rebinds the controls from panelState and closes the picker, reporting
		// it handled; a consumed one is left alone.
		@Override
		public boolean onBackRequested(boolean consumed) {
			if (!consumed) {
				if (host != null) {
					bindPanelItem(panelState);
				}
				clearPickerState();
				return true;
			} else {
				return false;
			}
		}

		// Dismisses with state loss allowed, so it can run after the fragment's state was saved;
		// the host check covers a detached fragment.
		private void clearPickerState() {
			if (audioPicker != null) {
				audioPicker.dismissAllowingStateLoss();
			}

			if (host != null) {
				host.onPanelAttached(null);
			}
		}

	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 20002:
				if (resultCode == Activity.RESULT_OK) {
					setTrackEnabled(true);

					MediaItemInfo item = data.getParcelableExtra("mediapicker.Picked_Unit");
					// A missing or negative in-time becomes 0 and a missing out-time becomes the
					// item's full size, so no extras give the range 0 to getSize().
					long beginUs = Math.max(0, data.getLongExtra("AUDIO_IN_TIME_US", -1));
					long endUs = data.getLongExtra("AUDIO_OUT_TIME_US", -1);
					if (endUs < 0) {
						endUs = item.getSize();
					}
					addPickedUnit(item, beginUs, endUs);
				} else {
					// Any other result turns music off.
					setTrackEnabled(false);
				}

				updateButtons();
				musicMixing.enableSlider(bgmSwitch.isSelected());
				break;
		}
	}

	/**
	 * Trims the pick to the project's length: picking 0 to 90 s for a 60 s project gives in 0 and
	 * out 60 s. The clip becomes the only unit on track 2, with the music level and mute and no
	 * fades until settings are applied. The panel item is dropped so later reads use the editor's
	 * project.
	 */
	private void addPickedUnit(MediaItemInfo item, long beginUs, long endUs) {
		long duration = Math.min(endUs - beginUs, getAudioLength());

		MusicTrack clip = new MusicTrack(item.getFilePath());
		clip.setInTimeUs(beginUs);
		clip.setOutTimeUs(beginUs + duration);
		clip.setOriginalDurationUs(item.getSize());
		clip.setMimeType(item.getArtist2());
		audioTrack = clip;

		TimelineUnit unit = new TimelineUnit();
		unit.setClip(clip);
		unit.setBeginUs(0);
		unit.setEndUs(clip.getDurationUs());
		unit.setMuted(!bgmSwitch.isSelected());
		unit.setVolume(musicMixing.getSeekBar().getProgress() * 0.01f);
		unit.setFadeInDurationUs(0);
		unit.setFadeOutDurationUs(0);

		host.getCanvasSize().clearTrack(2);
		host.getCanvasSize().addClip(2, 0, unit);
		host.setPanelItem(null);
		panelState = null;
	}

	/**
	 * A sound on track 2 becomes the music, replacing what was there; on track 4 it joins the
	 * sound effects, with the sound row's level.
	 */
	private void addSoundItem(SoundClip item, long beginUs, long endUs, int track) {
		long duration = Math.min(endUs - beginUs, getAudioLength());

		MusicTrack clip = new MusicTrack(item.url);
		clip.setInTimeUs(beginUs);
		clip.setOutTimeUs(beginUs + duration);
		clip.setOriginalDurationUs(item.getDuration());
		if (track == 2) {
			audioTrack = clip;
		}

		TimelineUnit unit = new TimelineUnit();
		unit.setClip(clip);
		unit.setBeginUs(0);
		unit.setEndUs(clip.getDurationUs());
		// Mute follows the target row's control and the level its slider, read as progress times
		// 0.01, so 75 gives 0.75.
		unit.setMuted(track == 2 ? !bgmSwitch.isSelected() : !soundAddButton.isSelected());
		unit.setVolume((track == 2 ? musicMixing : soundMixing).getSeekBar().getProgress() * 0.01f);
		unit.setFadeInDurationUs(0);
		unit.setFadeOutDurationUs(0);

		if (track == 2) {
			host.getCanvasSize().clearTrack(2);
		}
		host.getCanvasSize().addClip(track, -1, unit);
		host.setPanelItem(null);
		panelState = null;
	}

	/**
	 * Counts as a sound change even if the user then leaves the picker, so Apply writes the levels
	 * back to the project.
	 */
	private void onSoundAddClick(View v) {
		markChanged();
		soundPicked = true;
		v.setSelected(true);
		soundAddListener.onClick(v);
	}

	/**
	 * Clears track 4 in both the editor's project and the sub-panel's copy; soundPicked makes
	 * Apply write the levels.
	 */
	private void onSoundClearClick(View v) {
		markChanged();
		soundPicked = true;
		setSoundEnabled(false);
		clearSoundEffects(host.getCanvasSize());
		if (panelState != null) {
			clearSoundEffects(panelState.getProject());
		}
	}

	private void clearSoundEffects(Project project) {
		if (project != null) {
			project.clearTrack(4);
		}
	}

	private void updateRootHeight() {
		// The height comes from the host each time the view is created.
		int height = host.getPanelHeight();
		rootView.getLayoutParams().height = height;
		rootView.requestLayout();
	}

	/**
	 * Bind the panel items using {@link AudioPanelItem} parameters.
	 */
	private void bindPanelItem(AudioPanelItem item) {
		// A visible item counts as a pending change, so Apply acts even if the user touches
		// nothing.
		if (item != null && item.isVisible()) {
			markChanged();
		}

		Project project = item != null ? item.getProject() : host.getCanvasSize();
		// With exactly one music clip, single repeat can be toggled and starts checked when the
		// project's isEmpty() is false. With zero or several clips it is disabled and unchecked,
		// so two clips give a selected music switch with the row disabled.
		int musicCount = project.getClipCount(2);

		bgmSwitch.setSelected(musicCount > 0);
		bgmClearButton.setEnabled(musicCount > 0);
		singleRepeatRow.enableRow(musicCount == 1);

		if (musicCount == 1) {
			boolean projectByNumber = !project.isEmpty();
			singleRepeatRow.getToggle().setChecked(projectByNumber);
		} else {
			singleRepeatRow.getToggle().setChecked(false);
		}
		enterTrackButton.setEnabled(musicCount > 0);

		musicMixing.enableSlider(musicCount > 0);
		setSoundEnabled(project.getClipCount(4) > 0);
	}

	private void updateButtons() {
		// Reads the sub-panel's project while panelState is set, else the editor's.
		Project project = panelState == null ? host.getCanvasSize() : panelState.getProject();

		int songCounts = songLabelIds.length;
		for (int i = 0; i < songCounts; i++) {
			// Every label but the last gets its clip's title; the last is only shown or hidden.
			boolean constant = i != songCounts - 1;
			updateSongLabel(i, constant, project);
		}

		int clipCount = project.getClipCount(2);
		bgmClearButton.setEnabled(clipCount > 0);

		// Exactly one music clip gives the first label its button background; resource 0 removes
		// the background otherwise.
		int bgColor = 0;
		if (clipCount == 1) {
			bgColor = R.drawable.bg_selector_main_panel_button;
		}
		songLabel.setBackgroundResource(bgColor);
	}

	/**
	 * Shows the clip title's file name without extension; the clip must be a Track2 for the cast
	 * to hold.
	 */
	private void updateSongLabel(int i, boolean constant, final Project project) {
		TimelineUnit unit = project.getClip(2, i);
		TextView label = MathUtils.inRangeInt(i, 0, songLabelIds.length) ? (TextView) findViewById2(songLabelIds[i]) : null;
		if (label == null) {
			return;
		}

		if (unit == null) {
			label.setVisibility(View.GONE);
		} else {
			label.setVisibility(View.VISIBLE);
			if (constant) {
				final Track2 track = (Track2) unit.getClip();
				CharSequence name = FileUtils.getFileNameWithoutExtension(new File(track.getTitle()));
				label.setText(name);
			}
		}
	}

	/**
	 * true selects the add button and enables clear and the level; false also resets the level to
	 * 100 through enableSlider.
	 */
	private void setSoundEnabled(boolean noSound) {
		soundAddButton.setSelected(noSound);
		soundClearButton.setEnabled(noSound);
		soundMixing.enableSlider(noSound);
	}

	private void bindViews() {
		originalAudioSwitch = (SwitchCompat) findViewById2(R.id.audioPanelOriginalAudioSwitch);
		bindSwitchTouch(originalAudioSwitch);

		fadeInRow = new SwitchRow(R.id.audioPanelFadeIn, R.id.audioPanelFadeInSwitch);
		fadeOutRow = new SwitchRow(R.id.audioPanelFadeOut, R.id.audioPanelFadeOutSwitch);
		bindSwitchTouch(fadeInRow.getToggle());
		bindSwitchTouch(fadeOutRow.getToggle());

		bgmSwitch = (ImageView) findViewById2(R.id.audioPanelBackgroundMusicSwitch);
		bgmSwitch.setOnClickListener(v -> onBgmSwitchClick(v));

		bgmClearButton = (ImageView) findViewById2(R.id.audioPanelBackgroundMusicClear);
		bgmClearButton.setOnClickListener(v -> onBgmClearClick(v));
		// Both clear buttons are shown only in dev mode.
		bgmClearButton.setVisibility(DevFlags.isDevMode() ? View.VISIBLE : View.GONE);

		soundAddButton = (ImageView) findViewById2(R.id.audioPanelSoundAdd);
		soundAddButton.setOnClickListener(v -> onSoundAddClick(v));

		soundClearButton = (ImageView) findViewById2(R.id.audioPanelSoundClear);
		soundClearButton.setOnClickListener(v -> onSoundClearClick(v));
		soundClearButton.setVisibility(DevFlags.isDevMode() ? View.VISIBLE : View.GONE);

		singleRepeatRow = new SwitchRow(R.id.audioPanelSingleRepeat, R.id.audioPanelSingleRepeatSwitch);
		bindSwitchTouch(singleRepeatRow.getToggle());

		songLabel = (TextView) findViewById2(R.id.audioPanelSong1);
		songLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-picking from the first label works only while single repeat can be toggled.
				if (!singleRepeatRow.getToggle().isEnabled()) {
					return;
				}
				openPicker(false);
			}
		});

		enterTrackButton = findViewById2(R.id.audioPanelEnterAudioTrack);
		enterTrackButton.setOnClickListener(enterTrackListener);
		// Runs before loadPanelState, so it reads the editor's project.
		updateButtons();

		videoMixing = new MixingSlider(R.id.audioPanelMixingVideo, R.id.audioPanelMixingVideoText, R.id.audioPaneMixingVideoSeekBar);
		videoMixing.getSeekBar().setOnSeekBarChangeListener(mixingSeekListener);

		musicMixing = new MixingSlider(R.id.audioPanelMixingMusic, R.id.audioPanelMixingMusicText, R.id.audioPanelMixingMusicSeekBar);
		musicMixing.getSeekBar().setOnSeekBarChangeListener(mixingSeekListener);

		soundMixing = new MixingSlider(R.id.audioPanelMixingSound, R.id.audioPanelMixingSoundText, R.id.audioPanelMixingSoundSeekBar);
		soundMixing.getSeekBar().setOnSeekBarChangeListener(mixingSeekListener);
	}

	private void restoreFromSettings() {
		// Stored flags are the opposite of the controls (see buildTrackSettings), so each is
		// negated back here.
		boolean isOn = trackSettings.originalAudio;
		applyAudioState(!isOn);

		// Fades are restored only when original audio is on, since applyAudioState has just
		// cleared them otherwise.
		if (!isOn) {
			fadeInRow.getToggle().setChecked(trackSettings.fadeIn);
			fadeOutRow.getToggle().setChecked(trackSettings.fadeOut);
		}

		setTrackEnabled(!trackSettings.bgmEnabled);
		updateButtons();

		singleRepeatRow.getToggle().setChecked(!trackSettings.singleRepeat);

		setSoundEnabled(!trackSettings.soundEnabled);

		// Levels are set before enableSlider, so a disabled slider ends at 100 whatever was saved.
		videoMixing.setValue(trackSettings.originalVolume);
		videoMixing.enableSlider(originalAudioSwitch.isChecked());

		musicMixing.setValue(trackSettings.bgmVolume);
		musicMixing.enableSlider(bgmSwitch.isSelected());

		soundMixing.setValue(trackSettings.soundVolume);
		soundMixing.enableSlider(soundAddButton.isSelected());
	}

	/**
	 * With no settings saved, the original-audio controls start from the project's first clip (its
	 * sound on or off, its volume and fades), and the sound-effects level from its first sound's, so
	 * Apply writes back only what the user changed.
	 */
	private void restoreFromProject() {
		Project project = panelState != null ? panelState.getProject() : host.getCanvasSize();
		// The sound level is set before the early return, so it holds even without video clips;
		// with no sounds it is 1, shown as 100.
		soundMixing.setValue(project.getClipCount(4) > 0 ? project.getClip(4, 0).getVolume() : 1);
		TimelineUnit clip = project.getClip(0, 0);
		if (clip == null) {
			return;
		}
		applyAudioState(!clip.isMuted());
		fadeInRow.getToggle().setChecked(!clip.isMuted() && clip.getFadeInDurationUs() > 0);
		fadeOutRow.getToggle().setChecked(!clip.isMuted() && clip.getFadeOutDurationUs() > 0);
		videoMixing.setValue(clip.getVolume());
	}

	/**
	 * Turning original audio off also unchecks both fades and resets the video level to 100.
	 */
	private void applyAudioState(boolean isOn) {
		originalAudioSwitch.setChecked(isOn);
		fadeInRow.enableRow(isOn);
		fadeOutRow.enableRow(isOn);
		videoMixing.enableSlider(isOn);

		if (!isOn) {
			fadeInRow.getToggle().setChecked(false);
			fadeOutRow.getToggle().setChecked(false);
		}
	}

	/**
	 * Build up the tracking item.
	 * 
	 * @param track
	 *            the picked <code>MusicTrack</code>, or null
	 */
	private TrackSettings buildTrackSettings(MusicTrack track) {
		// Each boolean is the negation of its control (switch off gives true), matching how
		// TrackSettings passes them to setMuted. Levels are progress over 100, so 75 becomes 0.75.
		return new TrackSettings(track, !originalAudioSwitch.isChecked(), !bgmSwitch.isSelected(), videoMixing.getSeekBar().getProgress() / 100f,
				musicMixing.getSeekBar().getProgress() / 100f, fadeInRow.getToggle().isChecked(), fadeOutRow.getToggle().isChecked(), !singleRepeatRow.getToggle().isChecked(),
				!soundAddButton.isSelected(), soundMixing.getSeekBar().getProgress() / 100f);
	}

	/**
	 * A mixing volume slider row.
	 */
	private class MixingSlider {
		private ImageView	icon;
		private TextView	valueText;
		private SeekBar		seekBar;

		MixingSlider(@IdRes int iconId, @IdRes int textId, @IdRes int barId) {
			icon = (ImageView) findViewById2(iconId);
			valueText = (TextView) findViewById2(textId);
			seekBar = (SeekBar) findViewById2(barId);
		}

		/**
		 * Rounds to a whole percent, so 0.5 gives 50 and 1 gives 100, and sets text and bar
		 * together.
		 */
		void setValue(float value) {
			int progress = Math.round(value * 100);
			valueText.setText(String.valueOf(progress));
			seekBar.setProgress(progress);
		}

		/**
		 * Disabling resets the level to 100, so a later enable starts from full.
		 */
		void enableSlider(boolean enable) {
			icon.setEnabled(enable);
			valueText.setEnabled(enable);
			seekBar.setEnabled(enable);
			if (!enable) {
				setValue(1);
			}
		}

		TextView getValueText() {
			return valueText;
		}

		SeekBar getSeekBar() {
			return seekBar;
		}

	}

	/**
	 * Build up a switch group.
	 */
	private class SwitchRow {
		private TextView	label;
		private SwitchCompat	toggle;

		SwitchRow(int labelId, int toggleId) {
			label = (TextView) findViewById2(labelId);
			toggle = (SwitchCompat) findViewById2(toggleId);
		}

		/**
		 * Greys both label and switch; the checked state is left to callers.
		 */
		void enableRow(boolean enable) {
			label.setEnabled(enable);
			toggle.setEnabled(enable);
		}

		SwitchCompat getToggle() {
			return toggle;
		}

	}

	/**
	 * Host of the audio panel.
	 */
	public interface AudioPanelHost extends EditorController, PanelCallback, PanelStack, PanelHost {

		/**
		 * @return audio panel layout height.
		 * 
		 * @see AudioPanelFragment#updateRootHeight
		 */
		int getPanelHeight();

		/**
		 * Apply the track settings.
		 * 
		 * @see AudioPanelFragment#applyDefaultPanel
		 */
		void setTrackSettings(TrackSettings settings);

		/**
		 * @return initial track settings.
		 */
		TrackSettings getInitialSettings();
	}

	/**
	 * Sub-panels are addressed by name; this fragment uses "SoundPanel" and "AudioTrackPanel".
	 */
	public interface PanelStack {
		void closePanel(String name);

		boolean isPanelOpen(String name);
	}

	/**
	 * Holds the AudioPanelItem shared between this fragment and the sub-panels; null means none.
	 */
	public interface PanelHost {
		AudioPanelItem getPanelState();

		void setPanelItem(AudioPanelItem item);
	}

	/**
	 * Encapsulates the track settings.
	 * Track 0 holds the video clips, track 2 the background music, track 4 the sounds.
	 */
	public static class TrackSettings {
		/**
		 * The music clip the snapshot was built with, or null; it also seeds clip.
		 */
		public final MusicTrack		track;
		/**
		 * True means the video's sound is muted, as applyOriginal passes it to setMuted.
		 */
		public final boolean		originalAudio;
		public final float			originalVolume;

		/**
		 * Likewise a mute flag for music, used by applyBgm and the prebuilt clip.
		 */
		public final boolean		bgmEnabled;
		public final float			bgmVolume;
		public final boolean		fadeIn;
		/**
		 * 2,000,000 µs, that is 2 s, when the fade is on, else 0.
		 */
		public final long			fadeInUs;
		public final boolean		fadeOut;
		public final long			fadeOutUs;
		/**
		 * True while the single-repeat switch is off; projects are locked with it, and applyBgm
		 * sets fades only when it is false.
		 */
		public final boolean		singleRepeat;

		/**
		 * Mute flag for the sounds on track 4.
		 */
		public final boolean		soundEnabled;
		public final float			soundVolume;

		/**
		 * A ready unit for track, spanning 0 to its duration with the music level, mute and fades;
		 * null without a track.
		 */
		public final TimelineUnit	clip;

		public TrackSettings(MusicTrack track, boolean originalAudio, boolean bgmEnabled, float originalVolume, float bgmVolume, boolean fadeIn, boolean fadeOut,
				boolean singleRepeat,
				boolean soundEnabled, float soundVolume) {
			this.track = track;
			this.originalAudio = originalAudio;
			this.bgmEnabled = bgmEnabled;
			this.soundEnabled = soundEnabled;

			this.originalVolume = originalVolume;
			this.bgmVolume = bgmVolume;
			this.soundVolume = soundVolume;

			this.fadeIn = fadeIn;
			this.fadeOut = fadeOut;

			fadeInUs = fadeIn ? 2000000 : 0;
			fadeOutUs = fadeOut ? 2000000 : 0;

			this.singleRepeat = singleRepeat;

			if (track == null) {
				this.clip = null;
			} else {
				TimelineUnit clip = new TimelineUnit();
				clip.setClip(track);
				clip.setBeginUs(0);
				clip.setEndUs(track.getDurationUs());
				clip.setMuted(bgmEnabled);
				clip.setVolume(bgmVolume);
				clip.setFadeInDurationUs(fadeInUs);
				clip.setFadeOutDurationUs(fadeOutUs);
				this.clip = clip;
			}
		}

		/**
		 * Sets level and mute on every music clip; fades are left as they are while singleRepeat
		 * is true.
		 */
		public void applyBgm(Project project) {
			if (project == null) {
				return;
			}
			int clipCount = project.getClipCount(2);
			for (int i = 0; i < clipCount; i++) {
				TimelineUnit bgm = project.getClip(2, i);
				bgm.setVolume(bgmVolume);
				bgm.setMuted(bgmEnabled);

				if (!singleRepeat) {
					bgm.setFadeInDurationUs(fadeInUs);
					bgm.setFadeOutDurationUs(fadeOutUs);
				}
			}
		}

		/**
		 * Every video clip gets the same level, mute and fades, and the fades are set even when
		 * muted.
		 */
		public void applyOriginal(Project project) {
			if (project == null) {
				return;
			}
			int clipCount = project.getClipCount(0);
			for (int i = 0; i < clipCount; i++) {
				TimelineUnit clip = project.getClip(0, i);
				clip.setVolume(originalVolume);
				clip.setMuted(originalAudio);

				clip.setFadeInDurationUs(fadeInUs);
				clip.setFadeOutDurationUs(fadeOutUs);
			}
		}

		/**
		 * Sounds take only level and mute; their fades are not changed here.
		 */
		public void applySound(Project project) {
			if (project == null) {
				return;
			}
			int clipCount = project.getClipCount(4);
			for (int i = 0; i < clipCount; i++) {
				TimelineUnit clip = project.getClip(4, i);
				clip.setVolume(soundVolume);
				clip.setMuted(soundEnabled);
			}
		}

	}
}
