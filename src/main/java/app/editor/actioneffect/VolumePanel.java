/*
 * Edits the mute, volume and fade flags of the host's current clip, and previews each change live
 * through a TimelineUnit from host.getClipEditor. onViewCreated binds the switches and slider,
 * loads a VolumeState once and shows it, clears the transitions of the current MediaClip, prepares
 * editing and builds the preview scrubber. Switch touches and slider drags mark the panel ready,
 * write to the clip editor, and call host.seekTrack(currentSettings, -1). The apply menu item
 * builds a VolumeState from the controls for host.saveState, or calls host.showLoading when ready
 * is false.
 */
package app.editor.actioneffect;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.en.creative.video.editing.R;

import app.timeline.MediaClip;
import app.timeline.Project;
import app.timeline.TimelineUnit;
import app.movie.controller.EditorFragment;
import app.movie.controller.PlaybackCallback;
import app.movie.controller.SeekBarProgress;
import ui.editor.playback.ProgressSeekListener;

public class VolumePanel extends EditorFragment {
    /**
     * Contract cast from getController(); getClipEditor supplies the TimelineUnit that live edits
     * change, and loadVolumeState supplies the state shown when the view opens.
     */
    public interface VolumeHost extends EditorController, PanelCallback {
        /**
         * Returns the current clip editor.
         * @return The clip editor
         */
        TimelineUnit getClipEditor();

        /**
         * Returns the initial state used for the current track.
         * @return The saved state
         */
        VolumeState loadVolumeState();

        /** Prepares the current editing session. */
        void prepareEditing();

        /**
         * Saves the specified volume state.
         * @param state The state
         */
        void saveState(VolumeState state);
    }

    /**
     * Immutable result of the panel: the flags, the volume, fade durations derived from the flags,
     * and a standalone TimelineUnit built from the MediaClip.
     */
    public static class VolumeState {
        public final boolean muted;
        public final float volume;
        public final boolean fadeIn;
        public final boolean fadeOut;

        public final long fadeInDuration;
        public final long fadeOutDuration;

        public final MediaClip settings;
        public final TimelineUnit clip;

        public VolumeState(MediaClip settings, boolean muted, float volume, boolean fadeIn,
            boolean fadeOut) {
            this.settings = settings;

            this.muted = muted;
            this.volume = volume;
            this.fadeIn = fadeIn;
            this.fadeOut = fadeOut;

            // Each enabled fade gets the fixed 2000000L duration, the same value applyFadeIn and
            // applyFadeOut write during live editing; a disabled fade stores 0.
            this.fadeInDuration = fadeIn ? 2000000L : 0;
            this.fadeOutDuration = fadeOut ? 2000000L : 0L;

            // A null MediaClip leaves clip null; otherwise clip spans the whole media, from 0 to
            // settings.getDurationUs(), and carries the same mute, volume and fade values.
            if (settings == null) {
                clip = null;
            } else {
                clip = new TimelineUnit();
                clip.setClip(settings);
                clip.setBeginUs(0);
                clip.setEndUs(settings.getDurationUs());
                clip.setMuted(muted);
                clip.setVolume(volume);
                clip.setFadeInDurationUs(fadeInDuration);
                clip.setFadeOutDurationUs(fadeOutDuration);
            }
        }

        public void applyTo(Project project, int position) {
            if (project == null) {
                return;
            }

            // Edits the clip at position on track 0 in place, so that position must exist on the
            // track. A null project makes this a no-op.
            final TimelineUnit clip = project.getClip(0, position);
            clip.setVolume(volume);
            clip.setMuted(muted);
            clip.setFadeInDurationUs(fadeInDuration);
            clip.setFadeOutDurationUs(fadeOutDuration);
        }
    }

    /**
     * Label and switch of one fade row; disabling greys out both but leaves the checked state to
     * the caller.
     */
    private class FadeControl {
        TextView label;
        SwitchCompat toggle;

        FadeControl(int labelId, int switchId) {
            this.label = (TextView) findViewById2(labelId);
            this.toggle = (SwitchCompat) findViewById2(switchId);
        }

        private void setControlsEnabled(boolean enabled) {
            label.setEnabled(enabled);
            toggle.setEnabled(enabled);
        }
    }

    /**
     * Icon, label and slider of the single volume row, looked up with findViewById2 once the view
     * exists.
     */
    private class VolumeTrack {
        ImageView icon;
        TextView label;
        SeekBar slider;

        VolumeTrack(int imageViewId, int textViewId, int seekBarId) {
            icon = (ImageView) findViewById2(imageViewId);
            label = (TextView) findViewById2(textViewId);
            slider = (SeekBar) findViewById2(seekBarId);
        }

        private void setControlsEnabled(boolean enabled) {
            icon.setEnabled(enabled);
            label.setEnabled(enabled);
            slider.setEnabled(enabled);
        }

        private void setVolumeLevel(float userVolume) {
            // 0.65 becomes 65; setProgress triggers seekListener with fromUser false, so the label
            // updates without marking the panel ready.
            final int progress = Math.round(userVolume * 100.0f);

            label.setText(String.valueOf(progress));
            slider.setProgress(progress);
        }
    }

    
    /**
     * Cleared in onDestroyView and fetched again in onViewCreated, so listeners reach the host
     * only while the view is alive.
     */
    private VolumeHost host;

    /**
     * Returned by getPlaybackListener; null until setupPreview runs.
     */
    private SeekBarProgress previewHelper;
    private SeekBar previewSeekBar;
    private TextView previewNowTime;
    private TextView previewTotalTime;

    private SwitchCompat muteSwitch;

    private FadeControl fadeInControl;
    private FadeControl fadeOutControl;

    private VolumeTrack volumeTrack;

    private ProgressSeekListener previewController;
    /**
     * The host's current track, with its transitions cleared in onViewCreated; every live edit
     * re-seeks it, and buildState wraps it into the saved VolumeState.
     */
    private MediaClip currentSettings;
    /**
     * Loaded only while null, so a recreated view shows the same state without asking the host
     * again.
     */
    private VolumeState initialState;
    /**
     * Obtained last in onViewCreated, so it is still null while applyInitialState runs; every live
     * write checks it for null.
     */
    private TimelineUnit clipEditor;

    private OnSeekBarChangeListener seekListener = new OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                setDirty();
            }
            // The label follows each step, while the clip editor's volume is written only at the
            // start and end of a drag.
            volumeTrack.label.setText(String.valueOf(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (clipEditor != null) {
                // Progress 65 becomes a volume of 0.65 on the clip editor before the host re-seeks
                // the current track.
                clipEditor.setVolume(seekBar.getProgress() / 100.0f);
            }
            host.seekTrack(currentSettings, -1);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (clipEditor != null) {
                // Same write at the end of the drag, so the released position is the one left on
                // the clip editor.
                clipEditor.setVolume(seekBar.getProgress() / 100.0f);
            }
            host.seekTrack(currentSettings, -1);
        }
    };

    /** Click manager for the switches of the volume panel. */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stays false for a view that is not Checkable, which would switch off whichever
            // feature its id matches.
            boolean checked = false;
            // Any switch touch marks the panel ready, even when the id matches none of the cases.
            setDirty();

            if (v instanceof Checkable) {
                checked = ((Checkable) v).isChecked();
            }

            // touchListener has already toggled the switch, so checked is the new state passed on.
            switch (v.getId()) {
                case R.id.volumePanelMuteSwitch:
                    applyMute(checked);
                    break;

                case R.id.volumePanelFadeInSwitch:
                    applyFadeIn(checked);
                    break;

                case R.id.volumePanelFadeOutSwitch:
                    applyFadeOut(checked);
                    break;

                default:
            }
        }
    };

    /** Touch manager for the switches of the volume panel. */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Acts only on the down event: it toggles the switch itself, plays the click sound and
            // calls clickListener directly.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (v instanceof SwitchCompat) {
                    ((SwitchCompat)v).toggle();
                }
                
                v.playSoundEffect(SoundEffectConstants.CLICK);
                clickListener.onClick(v);
            }
            
            // Returning true for every event consumes the whole gesture, so the switch's own touch
            // handling never toggles it a second time.
            return true;
        }
    };

    @Override
    public int getTitleRes() {
        return R.string.panel_vo_toolbar_title;
    }

    @Override
    public Class<? extends EditorController> getControllerClass() {
        return VolumeHost.class;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_editor_audio_volume_panel;
    }

    @Override
    public PlaybackCallback getPlaybackListener() {
        return previewHelper;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        host = (VolumeHost) getController();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        host = null;
    }

    private void setupPreview() {
        previewSeekBar = (SeekBar) findViewById2(R.id.volume_panel_seek_bar_video);
        previewNowTime = (TextView) findViewById2(R.id.volume_panel_preview_now_time);
        previewTotalTime = (TextView) findViewById2(R.id.volume_panel_preview_total_time);

        final long current = host.getPosition();
        final long total = host.getDuration();

        // The cast applies before the division: a total of 65000 gives a max of 65, so the bar
        // counts in thousandths of the host values.
        previewSeekBar.setMax((int) total / 1000);
        previewSeekBar.setProgress((int) current / 1000);
        previewNowTime.setText(formatTime(current));
        previewTotalTime.setText(formatTime(total));

        previewHelper = new SeekBarProgress(previewSeekBar);

        // Lets ProgressSeekListener seek using the total duration, then shows its stored progress
        // in the current-time label.
        previewController = new ProgressSeekListener(host, total) {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                super.onProgressChanged(seekBar, progress, fromUser);
                previewNowTime.setText(formatTime(this.progress));
            }
        };
        previewSeekBar.setOnSeekBarChangeListener(previewController);
    }

    /**
     * Attaches a touch listener to the switch.
     * @param mSwitch The switch
     */
    private void attachTouchListener(SwitchCompat mSwitch) {
        // For each switch passed here, touch handling replaces the normal click handling.
        mSwitch.setOnTouchListener(touchListener);
    }

    private void setupControls() {
        muteSwitch = (SwitchCompat) findViewById2(R.id.volumePanelMuteSwitch);

        attachTouchListener(muteSwitch);

        fadeInControl = new FadeControl(
            R.id.txv_fade_in,
            R.id.volumePanelFadeInSwitch);

        fadeOutControl = new FadeControl(
            R.id.txv_fade_out,
            R.id.volumePanelFadeOutSwitch);

        attachTouchListener(fadeInControl.toggle);
        attachTouchListener(fadeOutControl.toggle);

        volumeTrack = new VolumeTrack(
            R.id.img_volume,
            R.id.txv_volume,
            R.id.seek_bar_volume);

        // The slider gets seekListener before applyInitialState sets its level, so that call also
        // fills the label.
        volumeTrack.slider.setOnSeekBarChangeListener(seekListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fetched again because onDestroyView clears host while the fragment can receive a new
        // view.
        host = (VolumeHost) getController();

        // Controls must exist before applyInitialState writes to them.
        setupControls();

        if (initialState == null) {
            initialState = host.loadVolumeState();
        }

        if (initialState != null) {
            applyInitialState();
        }

        currentSettings = host.getCurrentTrack();
        // Transitions are cleared on the MediaClip that every later seekTrack call and buildState
        // use.
        currentSettings.clearTransitions();

        host.prepareEditing();
        // The first seek with -1 comes after prepareEditing; each later edit repeats the same
        // call.
        host.seekTrack(currentSettings, -1);
        setupPreview();

        // Fetched after applyInitialState, so the initial state updates only the controls, not the
        // clip editor.
        clipEditor = host.getClipEditor();
    }

    private void commitChanges() {
        // The saved state wraps currentSettings with the present switch and slider values; fade
        // durations come from the switch flags.
        final VolumeState state = buildState(currentSettings);
        host.saveState(state);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.editorMenuApply:
                // ready is set by setDirty on the first user change; otherwise nothing is saved
                // and the host only shows loading.
                if (ready) {
                    commitChanges();
                } else {
                    host.showLoading();
                }
                return true;

            default:
                return false;
        }
    }

    private VolumeState buildState(MediaClip mediaClip) {
        // Slider 65 gives a volume of 0.65, and a checked fade switch becomes a 2000000L duration
        // inside VolumeState.
        return new VolumeState(
            mediaClip,
            muteSwitch.isChecked(),
            volumeTrack.slider.getProgress() / 100.0f,
            fadeInControl.toggle.isChecked(),
            fadeOutControl.toggle.isChecked());
    }

    /**
     * Applies the initial state to the track when the panel is opened.
     */
    private void applyInitialState() {
        applyInitialMute(initialState.muted);

        volumeTrack.setVolumeLevel(initialState.volume);
        // Relies on applyInitialMute having already set muteSwitch from initialState.muted.
        volumeTrack.setControlsEnabled(!muteSwitch.isChecked()); // If checked, disable controls
    }

    /**
     * Applies the mute settings to the mute switch and the fade controls of the panel.
     * @param muted true to mute all sound in the selected clip;
     *              false to allow its original sound volume
     */
    private void applyInitialMute(boolean muted) {
        // Disable fade-in and fade-out

        muteSwitch.setChecked(muted);

        // Unlike applyMute, this leaves the volume row and the clip editor alone and, when not
        // muted, restores the saved fade flags.
        fadeInControl.setControlsEnabled(!muted);
        fadeOutControl.setControlsEnabled(!muted);

        // A muted clip never shows a checked fade.
        if (muted) {
            fadeInControl.toggle.setChecked(false);
            fadeOutControl.toggle.setChecked(false);
        } else {
            fadeInControl.toggle.setChecked(initialState.fadeIn);
            fadeOutControl.toggle.setChecked(initialState.fadeOut);
        }
    }

    /**
     * Applies mute effect.
     * @param muted true to mute all sound in the selected clip;
     *              false to allow its original sound volume
     */
    private void applyMute(boolean muted) {
        // Disable volume, fade-in and fade-out

        muteSwitch.setChecked(muted);

        fadeInControl.setControlsEnabled(!muted);
        fadeOutControl.setControlsEnabled(!muted);

        // Muting also disables the volume slider; unmuting re-enables every control but leaves
        // both fades unchecked.
        volumeTrack.setControlsEnabled(!muted);

        if (muted) {
            fadeInControl.toggle.setChecked(false);
            fadeOutControl.toggle.setChecked(false);

            // Fade durations are zeroed on the clip editor to match the unchecked switches, and
            // unmuting does not restore them.
            if (clipEditor != null) {
                clipEditor.setFadeInDurationUs(0);
                clipEditor.setFadeOutDurationUs(0);
            }
        }

        if (clipEditor != null) {
            clipEditor.setMuted(muted);
        }
        // Each live change ends with the same seekTrack call on the current track.
        host.seekTrack(currentSettings, -1);
    }

    /**
     * Applies fade-in effect.
     * @param fadeIn true to add a fade-in effect to the track; false otherwise
     */
    private void applyFadeIn(boolean fadeIn) {
        fadeInControl.toggle.setChecked(fadeIn);

        // Toggling writes the fixed 2000000L fade or 0 to the clip editor, matching what
        // VolumeState derives on apply.
        if (clipEditor != null) {
            if (fadeIn) {
                clipEditor.setFadeInDurationUs(2000000L);
            } else {
                clipEditor.setFadeInDurationUs(0);
            }
        }
        host.seekTrack(currentSettings, -1);
    }

    /**
     * Applies fade-out effect.
     * @param fadeOut true to add a fade-out effect to the track; false otherwise
     */
    private void applyFadeOut(boolean fadeOut) {
        fadeOutControl.toggle.setChecked(fadeOut);

        // Mirrors applyFadeIn for the fade-out duration.
        if (clipEditor != null) {
            if (fadeOut) {
                clipEditor.setFadeOutDurationUs(2000000L);
            } else {
                clipEditor.setFadeOutDurationUs(0);
            }
        }
        host.seekTrack(currentSettings, -1);
    }

    private void setDirty() {
        // ready is inherited from EditorFragment and gates commitChanges in onOptionsItemSelected.
        ready = true;
    }
}
