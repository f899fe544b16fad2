/*
 * Shows three volume sliders (video, music and sound) above a preview scrubber, and writes their
 * values into the host's Project. onViewCreated binds the views, loads a MixerState from the host
 * once and copies it onto the sliders. When a user drag ends, buildState snapshots all three
 * sliders, only the dragged track is written to the project, and host.updateTimeline is called.
 * The apply menu item passes a fresh MixerState to host.saveState, or calls host.showLoading when
 * ready is false. Music and sound are stored at twice their slider fraction through
 * XS_VOLUME_SCALING.
 */
package app.editor.actioneffect;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.en.creative.video.editing.R;

import app.timeline.Project;
import app.movie.controller.EditorFragment;
import app.movie.controller.PlaybackCallback;
import app.movie.controller.SeekBarProgress;
import ui.editor.playback.ProgressSeekListener;

public class AudioMixerPanel extends EditorFragment {
    /**
     * Factor between a music or sound slider fraction and its stored scaled volume: slider 75
     * gives 0.75 * 2.0 = 1.5 in buildState, and setScaledVolume maps 1.5 back to 150 / 2 = 75.
     */
    private static final float XS_VOLUME_SCALING = 2.0f;

    /**
     * Contract the controller must satisfy: getControllerClass returns this type, and onAttach and
     * onViewCreated cast getController() to it, so a controller of another type fails with a
     * ClassCastException.
     */
    public interface MixerHost extends EditorController, PanelCallback {

        /**
         * Prepares the current editing session.
         */
        void prepareEditing();

        /**
         * Updates the project being displayed on the timeline.
         * @param project The project
         */
        void updateTimeline(Project project);

        /**
         * Returns the initial state used for the tracks.
         * @return The saved state
         */
        MixerState loadState();

        /**
         * Saves the specified mixer state.
         * @param state The state
         */
        void saveState(MixerState state);
    }

    /**
     * Immutable snapshot of the mixer; buildState copies the mute and enabled flags from
     * initialState, so between the loaded and the saved state only the volumes and scaled volumes
     * change.
     */
    public static class MixerState {
        public final boolean videoMuted;
        public final boolean musicMuted;
        public final boolean soundMuted;

        public final float videoVolume;
        public final float musicVolume;
        public final float soundVolume;

        public final boolean musicEnabled;
        public final boolean soundEnabled;

        /**
         * Volumes written to the music and sound clips; buildState sets them to twice musicVolume
         * and soundVolume.
         */
        public final float musicScaledVolume;
        public final float soundScaledVolume;

        public MixerState(boolean videoMuted, float videoVolume, boolean musicMuted, float musicVolume,
            boolean musicEnabled, boolean soundMuted, float soundVolume, boolean soundEnabled,
            float musicScaledVolume, float soundScaledVolume) {
            this.videoMuted = videoMuted;
            this.musicMuted = musicMuted;
            this.soundMuted = soundMuted;

            this.videoVolume = videoVolume;
            this.musicVolume = musicVolume;
            this.soundVolume = soundVolume;

            this.musicEnabled = musicEnabled;
            this.soundEnabled = soundEnabled;

            this.musicScaledVolume = musicScaledVolume;
            this.soundScaledVolume = soundScaledVolume;
        }

        public void applyVideoVolume(Project project) {
            if (project == null) {
                return;
            }
            // Sets track index 0 to the unscaled videoVolume; a null project leaves everything
            // unchanged.
            project.setTrackVolume(0, videoVolume);
        }

        public void applyMusicVolume(Project project) {
            if (project == null) {
                return;
            }

            // Writes musicScaledVolume, not musicVolume, to each clip on track index 2; with zero
            // clips the loop does nothing.
            final int count = project.getClipCount(2);
            for (int i = 0; i < count; i++) {
                project.getClip(2, i).setVolume(musicScaledVolume);
            }
        }

        public void applySoundVolume(Project project) {
            if (project == null) {
                return;
            }

            // Same as applyMusicVolume, but for each clip on track index 4, using
            // soundScaledVolume.
            final int count = project.getClipCount(4);
            for (int i = 0; i < count; i++) {
                project.getClip(4, i).setVolume(soundScaledVolume);
            }
        }
    }

    /**
     * Groups the icon, value label and slider of one mixer row, looked up with findViewById2, so
     * the view must already exist when a row is built.
     */
    private class MixerTrack {
        ImageView icon;
        TextView label;
        SeekBar slider;

        MixerTrack(int imageViewId, int textViewId, int seekBarId) {
            icon = (ImageView) findViewById2(imageViewId);
            label = (TextView) findViewById2(textViewId);
            slider = (SeekBar) findViewById2(seekBarId);
        }

        private void setControlsEnabled(boolean enabled) {
            icon.setEnabled(enabled);
            label.setEnabled(enabled);
            slider.setEnabled(enabled);
            
            // A disabled row is reset to 1.0, which shows 100 on the label and slider, so a level
            // set before disabling is lost.
            if (!enabled) {
                setVolumeLevel(1.0f);
            }
        }

        private void setScaledVolume(float scaledVolume) {
            // Inverse of the scaling in buildState: 1.5 becomes round(150) / 2 = 75. The integer
            // division drops half steps, so 1.01 gives 101 / 2 = 50 and reads back as 1.0.
            final int progress = Math.round(scaledVolume * 100.0f) / (int) XS_VOLUME_SCALING;

            label.setText(String.valueOf(progress));
            slider.setProgress(progress);
        }

        private void setVolumeLevel(float volume) {
            // Unscaled mapping, so 0.8 becomes 80; setProgress also fires seekListener with
            // fromUser false, which refreshes the label without marking the panel ready.
            final int progress = Math.round(volume * 100.0f);

            label.setText(String.valueOf(progress));
            slider.setProgress(progress);
        }
    }

    
    /**
     * Set in onAttach and again in onViewCreated, and cleared in onDestroyView, so listener
     * callbacks rely on the view being alive.
     */
    private MixerHost host;

    /**
     * Returned by getPlaybackListener so that playback callbacks move the preview bar; it stays
     * null until setupPreview runs.
     */
    private SeekBarProgress seekHelper;
    private SeekBar previewSeekBar;
    private TextView previewNowTime;
    private TextView previewTotalTime;

    private MixerTrack videoTrack;
    private MixerTrack musicTrack;
    private MixerTrack soundTrack;

    private ProgressSeekListener previewController;
    /**
     * Loaded from the host only while null, so the same state survives a recreated view and
     * buildState keeps copying its flags.
     */
    private MixerState initialState;

    private OnSeekBarChangeListener seekListener = new OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags mark the panel ready; the setProgress calls in applyStateToTracks
            // report fromUser false.
            if (fromUser) {
                setDirty();
            }

            // The label follows the slider on every change, while the project is touched only when
            // the drag ends.
            switch (seekBar.getId()) {
                case R.id.audio_mixer_panel_video_seek_bar:
                    videoTrack.label.setText(String.valueOf(progress));
                    break;
                case R.id.seek_bar_sound_volume:
                    soundTrack.label.setText(String.valueOf(progress));
                    break;
                case R.id.seek_bar_music_volume:
                    musicTrack.label.setText(String.valueOf(progress));
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Nothing to do
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The Project comes from host.getVideoSize(); with no project, the end of the drag
            // changes nothing and the timeline is not updated.
            final Project project = host.getVideoSize();
            if (project == null) {
                return;
            }

            // Snapshot of all three sliders, although only the branch for the dragged slider
            // writes to the project.
            final MixerState state = buildState();

            switch (seekBar.getId()) {
                case R.id.audio_mixer_panel_video_seek_bar:
                    // Video uses the raw slider fraction, so 80 becomes 0.8, the same value
                    // buildState stores as videoVolume.
                    project.setTrackVolume(0, seekBar.getProgress() / 100.0f);
                    break;
                case R.id.seek_bar_sound_volume:
                    state.applySoundVolume(project);
                    break;
                case R.id.seek_bar_music_volume:
                    state.applyMusicVolume(project);
                    break;
            }

            host.updateTimeline(project);
        }
    };

    @Override
    public int getTitleRes() {
        return R.string.panel_mi_toolbar_title;
    }

    @Override
    public Class<? extends EditorController> getControllerClass() {
        return MixerHost.class;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_editor_audio_mixer_panel;
    }

    @Override
    public PlaybackCallback getPlaybackListener() {
        return seekHelper;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        host = (MixerHost) getController();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        host = null;
    }

    private void setupPreview() {
        previewSeekBar = (SeekBar) findViewById2(R.id.audio_mixer_panel_preview_seek_bar);
        previewNowTime = (TextView) findViewById2(R.id.audio_mixer_panel_preview_now_time);
        previewTotalTime = (TextView) findViewById2(R.id.audio_mixer_panel_preview_total_time);

        final long current = host.getPosition();
        final long total = host.getDuration();

        // The cast applies before the division, so the bar counts in thousandths of the host
        // values: a total of 65000 gives a max of 65.
        previewSeekBar.setMax((int) total / 1000);
        previewSeekBar.setProgress((int) current / 1000);
        previewNowTime.setText(formatTime(current));
        previewTotalTime.setText(formatTime(total));

        seekHelper = new SeekBarProgress(previewSeekBar);

        // Lets ProgressSeekListener seek using the total duration, then shows its stored progress
        // field in the current-time label.
        previewController = new ProgressSeekListener(host, total) {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                super.onProgressChanged(seekBar, progress, fromUser);
                previewNowTime.setText(formatTime(this.progress));
            }
        };
        previewSeekBar.setOnSeekBarChangeListener(previewController);
    }

    private void setupTracks() {
        videoTrack = new MixerTrack(R.id.audio_mixer_panel_video_volume_img,
            R.id.audio_mixer_panel_txv_volume, R.id.audio_mixer_panel_video_seek_bar);
        // All three rows share seekListener, which tells them apart by slider id.
        videoTrack.slider.setOnSeekBarChangeListener(seekListener);

        musicTrack = new MixerTrack(R.id.img_music_volume, R.id.txv_music_volume,
            R.id.seek_bar_music_volume);
        musicTrack.slider.setOnSeekBarChangeListener(seekListener);

        soundTrack = new MixerTrack(R.id.img_sound_volume, R.id.txv_sound_volume,
            R.id.seek_bar_sound_volume);
        soundTrack.slider.setOnSeekBarChangeListener(seekListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fetched again because onDestroyView clears host while the fragment can stay attached and
        // receive a new view.
        host = (MixerHost) getController();

        // Rows must exist, with their listener set, before applyStateToTracks writes to them, so
        // those writes also refresh the labels.
        setupTracks();

        if (initialState == null) {
            initialState = host.loadState();
        }

        if (initialState != null) {
            applyStateToTracks();
        }

        // setupPreview reads the host position and duration after prepareEditing has run.
        host.prepareEditing();
        setupPreview();
    }

    private void saveChanges() {
        final MixerState state = buildState();
        host.saveState(state);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored; apply always reports the item as handled, and other
        // items as not handled.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.editorMenuApply:
                // ready is set by setDirty on the first user drag; without it nothing is saved and
                // the host only shows loading.
                if (ready) {
                    saveChanges();
                } else {
                    host.showLoading();
                }
                return true;

            default:
                return false;
        }
    }

    private MixerState buildState() {
        // Slider positions become fractions of 100, so 60 gives musicVolume 0.6 and
        // musicScaledVolume 1.2; initialState is dereferenced, so a loaded state is required.
        return new MixerState(
            initialState.videoMuted,
            videoTrack.slider.getProgress() / 100.0f,
            initialState.musicMuted,
            musicTrack.slider.getProgress() / 100.0f,
            initialState.musicEnabled,
            initialState.soundMuted,
            soundTrack.slider.getProgress() / 100.0f,
            initialState.soundEnabled,
            // 2 times the music volume
            musicTrack.slider.getProgress() / 100.0f * XS_VOLUME_SCALING,
            // 2 times the sound volume
            soundTrack.slider.getProgress() / 100.0f * XS_VOLUME_SCALING);
    }

    private void setVideoEnabled(boolean enabled) {
        videoTrack.setControlsEnabled(enabled);
    }

    private void setMusicEnabled(boolean enabled) {
        musicTrack.setControlsEnabled(enabled);
    }

    private void setSoundEnabled(boolean enabled) {
        soundTrack.setControlsEnabled(enabled);
    }

    /**
     * Applies the state to the tracks.
     */
    private void applyStateToTracks() {
        // Each row is first enabled from its muted flag, and disabling resets its slider to 100.
        setVideoEnabled(!initialState.videoMuted);
        setMusicEnabled(!initialState.musicMuted);
        setSoundEnabled(!initialState.soundMuted);

        // Set after the enable step, so a muted video row still shows its saved level rather than
        // the reset value.
        videoTrack.setVolumeLevel(initialState.videoVolume);

        // The scaled value is shown first and the enabled flag applied last, so musicEnabled
        // decides the final enabled state and, when false, replaces the shown level with 100.
        musicTrack.setScaledVolume(initialState.musicScaledVolume);
        musicTrack.setControlsEnabled(initialState.musicEnabled);

        soundTrack.setScaledVolume(initialState.soundScaledVolume);
        // Same order as for music: soundEnabled overrides the mute-based enable state and resets
        // the slider when false.
        soundTrack.setControlsEnabled(initialState.soundEnabled);
    }

    private void setDirty() {
        // ready is inherited from EditorFragment and gates saving in onOptionsItemSelected.
        ready = true;
    }
}
