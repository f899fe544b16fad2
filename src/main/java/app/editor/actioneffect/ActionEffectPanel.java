/*
 * Lets the user put one time shift on a clip and set its trimmed range, speed, repeat count and
 * reverse flags, then hands the edited clip back to the host. onViewCreated takes the host's
 * current track as editSequence, which every edit changes in place, and keeps a copy without time
 * shifts as mediaSource, the reference timeline for trim offsets, playhead fractions and time
 * labels. The trim indicators and the three tabs write straight into the first time shift and into
 * editState, and each committed change pushes an ActionCommand whose apply restores that state
 * through the matching tab or the trim markers. Applying, and seeking while a reversed range has
 * no video yet, first converts each such range through the ConverterClient, reusing cached files,
 * and then runs stabilization if the clip has it before applyTrack. The exporter must be bound in
 * onAttach before any conversion and is unbound and nulled in onDetach.
 */
package app.editor.actioneffect;

import android.app.Activity;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.ClipContainerView;
import com.en.creative.video.editing.widget.ClipThumbView;
import com.en.creative.video.editing.widget.MarkedSeekBar;
import com.en.creative.video.editing.widget.TrimView;
import com.google.android.material.tabs.TabLayout;

import app.res.drawable.StorageDirs;
import analytics.EventName;
import analytics.FlurryAgentUtils;
import analytics.ParamName;
import app.capability.CapabilityDetector;
import app.movie.controller.ControllerUtils;
import app.movie.controller.EditorFragment;
import app.movie.controller.HelpScreen;
import app.movie.controller.PanelController;
import app.movie.controller.PlaybackCallback;
import app.movie.controller.PlaybackUtils;
import app.editing.data.DataForAction;
import app.stabilizer.StabilizeController;
import app.analytics2.Analytics;
import app.timeline.ClipEffect;
import app.timeline.ClipTiming;
import app.timeline.ClipTypes;
import app.timeline.MediaClip;
import app.dialog.AlertDialogs;
import app.dialog.GeneralProgressDialog;
import app.dialog.TrimCallbacks;
import app.dialog.ZoomController;
import app.undo.ActionCommand;
import app.undo.CommandKeeper;
import app.media.cache.CacheEntry;
import app.media.cache.CacheFiles;
import video.converter.client.ConverterClient;
import app.audio.recorder.Callback;
import app.audio.recorder.ProgressTask;
import app.image.WakeLockUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Speed / repeat / reverse panel.
 * Drives a {@link ClipTiming} inside {@link MediaClip#getTimeShifts()}.
 */
public class ActionEffectPanel extends EditorFragment implements PanelCallbacks {

    /**
     * Besides naming the undo keeper, TAG is the tag of trim-marker undo commands; the command's
     * apply compares its tag with this class's simple name to choose the trim-restoring branch.
     */
    private static final String TAG = ActionEffectPanel.class.getSimpleName();

    /**
     * Host controller
     */
    private EditorHost editorHost;
    /**
     * Action/Effect state
     **/
    private DataForAction editState;
    /**
     * Action/Effect state for undo
     **/
    private DataForAction originalState;

    /**
     * Timeshift
     **/
    private boolean timeShiftEnabled;

    /**
     * undo
     **/
    private CommandKeeper undoManager;

    /**
     * Copy of editSequence with its time shifts cleared; its duration and in/out times are the
     * fixed frame that trim offsets, playhead fractions and shift times are measured against.
     */
    private MediaClip mediaSource;
    /**
     * MediaClip copied for edit
     **/
    private MediaClip editSequence;
    /**
     * Panel Ui
     **/
    private TrimView trimView;
    /**
     * currentTimeText and endTimeText show position and duration on the untouched source timeline,
     * while the two changed* labels show position and duration on the time-shifted editSequence.
     */
    private TextView currentTimeText;
    private TextView endTimeText;
    private TextView changedCurrentTimeText;
    private TextView changedEndTimeText;
    /**
     * Created and bound in onAttach, unbound and set to null in onDetach; runReverse returns
     * without doing anything while it is null.
     */
    private ConverterClient exporter;
    /**
     * Held in fields so that code which sets the switches itself can detach them with null and
     * reattach them afterwards, keeping setChecked from re-entering the listeners and recording
     * undo commands.
     */
    private CompoundButton.OnCheckedChangeListener repeatListener;
    private CompoundButton.OnCheckedChangeListener reverseListener;
    private ClipContainerView clipContainer;
    /**
     * Time scaling from screen space to media time
     **/
    private ZoomController timeScaler;
    /**
     * createButton is meant to be enabled only while no time shift exists and deleteButton only
     * while one does; both click handlers flip the pair.
     */
    private Button createButton;
    private Button deleteButton;

    /** Current trim indices**/
    private long trimStartUs;
    /**
     * Offsets in microseconds from the start of mediaSource; isLeftIndicatorAt and
     * isRightIndicatorAt compare the playback position against these, so they must be refreshed
     * after every marker change.
     */
    private long trimEndUs;

    /**
     * number texts for repeat
     **/
    private TextView minusNumberText;
    private TextView playNumberText;
    private TextView addNumberText;

    /**
     * seekbar for speed
     **/
    private MarkedSeekBar speedSeekBar;
    /**
     * spinner for speed
     **/
    private Spinner speedSpinner;
    /**
     * common editor ui
     **/
    private TextView speedText;
    /**
     * Both switches are bound by their tab's bindView, so they stay null until the pager has
     * instantiated the repeat and reverse pages.
     */
    private SwitchCompat reverseSwitch;
    private SwitchCompat repeatSwitch;
    /**
     * sub tab for action effect
     **/
    private EffectTab[] tabs;
    /**
     * The pager has an adapter only while a time shift exists: createTabAdapter sets it and
     * detachTabAdapter removes it.
     */
    private ViewPager actionPager;
    private TabLayout tabLayout;

    /**
     * Acquired on each conversion progress report and released when a conversion succeeds or
     * fails.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Unbinding and nulling the exporter here makes any later runReverse call a no-op instead of
     * using an unbound client.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        exporter.unbind();
        exporter = null;
    }

    /**
     * The base directory chosen here and the "converted" subfolder must match the ones
     * collectClipsToConvert and the cancel handler use to locate reversed files, or cached results
     * would never be found.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // Prepare media exporter
        if (App.useCustomStorage) {
            exporter = new ConverterClient(context, StorageDirs.getFilesBaseDir(), "converted");
        } else {
            exporter = new ConverterClient(context, "Creative Video Editing", "converted");
        }
        exporter.bind();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The cast holds only because getControllerClass declares EditorHost as the controller
        // type this fragment requires.
        editorHost = (EditorHost) getController();
        editState = editorHost.getEditState();
        // A snapshot of the host state taken before any edit; it is the starting state for the
        // first undo command.
        originalState = new DataForAction();
        editState.copyTo(originalState);
        editSequence = editorHost.getCurrentTrackState();
        // Transitions are cleared before the source clip is copied and its time shifts removed.
        editSequence.clearTransitions();
        mediaSource = editSequence.copy();
        mediaSource.clearTimeShifts();
        // Setup order matters: setupClipArea must come before setupTrim, which reads the clip
        // container's padding, and setupButtons must come before the createButton click below.
        editorHost.seekTo(0L, false);
        setupClipArea();
        bindTimeLabels();
        setupTrim();
        setupTabsPager();
        setupButtons();
        setupWakeLock();
        // With no time shift yet, the simulated click adds a full-range one and builds the tabs,
        // but only if the trim view is INVISIBLE at this point, as the click handler requires.
        if (editSequence.getTimeShifts().length == 0) {
            timeShiftEnabled = false;
            createButton.callOnClick();
        } else {
            timeShiftEnabled = editorHost.isTimeShiftActive();
        }
        // Created last, so apply, cancel and pushUndoStateWithLabel all return early during setup
        // and the state writes done while binding views record no commands.
        undoManager = new CommandKeeper(TAG, this);
    }

    /**
     * This returns quietly when getActivity() is null. The checkbox starts from isTimeShiftActive() and
     * writes each change through setShowTipNextTime.
     */
    private void showTimeShiftChangeDialog() {
        if (getActivity() == null) {
            return;
        }

        // Only the positive action applies the edits; nothing else in this builder call reaches
        // applyEdits, so closing the dialog another way leaves the panel open with nothing
        // applied.
        new AlertDialogs.MessageDialogBuilder(
            getActivity(), getString(R.string.panel_ae_dialog_time_shift_change_apply))
            .setPositiveText(getString(R.string.ok))
            .setPositiveAction(new Runnable() {
                @Override
                public void run() {
                    applyEdits();
                }
            })
            .setCheckBox(getString(R.string.show_tip_next_time), editorHost.isTimeShiftActive(), new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    (editorHost).setShowTipNextTime(checked);
                }
            })
            .showOnUiThread();
    }

    /**
     * Returns true on every path. If no user edit has set ready, it only shows the host's loading
     * state and applies nothing. Otherwise a time shift whose speed, plays and reverse flags are
     * all unchanged is removed before the track is handed over, and the track goes to the host at
     * once when no reversed range needs converting, or after conversion succeeds; on failure
     * nothing is applied and the panel stays open.
     */
    private boolean applyEdits() {
        if (!ready) {
            editorHost.showLoading();
            return true;
        } else {
            logEditAnalytics();
            // An untouched time-shift is removed
            if (isUnmodifiedClip()) {
                // The delete handler removes the shift only while the trim view is VISIBLE; when
                // it is not, the untouched shift stays on the track.
                deleteButton.callOnClick();
            }
        }

        // Passing false fills cached reverse paths into the shifts without reseeking the player,
        // since the track is about to be applied anyway.
        ArrayList<ClipTiming> reverseClipTimingList = collectClipsToConvert(false);
        // No transcode required -> emit edited track straight away
        if (reverseClipTimingList.isEmpty()) {
            editorHost.applyTrack(editSequence);
            return true;
        }

        // Convert affected clips to reverse videos
        runConvertDialog(reverseClipTimingList, new Callback<Void, Void>() {
            @Override
            public void onSuccess(Void result) {
                editorHost.applyTrack(editSequence);
            }

            @Override
            public void onFailure(Void result) {
            }
        });
        return true;
    }

    /**
     * Chooses between up to two confirmations before applyEdits. For example, with a title on the
     * clip, speed set to 2x and ready true, the conflict dialog appears first and its positive
     * action leads to the time-shift dialog when timeShiftEnabled is set, or straight to
     * applyEdits when it is not. Without a title conflict, the time-shift dialog alone is shown
     * when enabled, and applyEdits runs directly in every other case.
     */
    private boolean onApplyMenu() {

        // Warn about a conflict with a sticker/title on this clip
        if (editState.hasTitle && !isUnmodifiedClip() && ready) {
            new AlertDialogs.MessageDialogBuilder(getActivity(), getString(R.string.panel_ae_dialog_message_ti_conflict_message_change_title_sticker))
                    .setPositiveAction(new Runnable() {
                        @Override
                        public void run() {
                            if (timeShiftEnabled) {
                                showTimeShiftChangeDialog();
                            } else {
                                applyEdits();
                            }
                        }
                    })
                    .setNegativeText(getString(R.string.cancel))
                    .showOnUiThread();
            return true;
        }
        if (timeShiftEnabled && ready) {
            showTimeShiftChangeDialog();
            return true;
        }

        return applyEdits();
    }

    /**
     * apply() redoes and cancel() undoes. Both do nothing until onViewCreated has set the host and the undo
     * manager.
     */
    @Override
    public void apply() {
        if (editorHost != null && undoManager != null) {
            undoManager.redo();
        }
    }

    @Override
    public void cancel() {
        if (editorHost != null && undoManager != null) {
            undoManager.undo();
        }
    }

    @Override
    public Class<? extends EditorFragment.EditorController> getControllerClass() {
        return EditorHost.class;
    }

    @Override
    public CommandKeeper getCommandKeeper() {
        return undoManager;
    }

    @Override
    public PlaybackCallback getPlaybackListener() {
        return playbackListener;
    }

    @Override
    public PanelController getPanelController() {
        return timelineTouchListener;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the apply item is handled here and reports true; every other item goes to the base
        // class and the method returns false.
        int itemId = item.getItemId();
        if (itemId == R.id.editorMenuApply) {
            // The panel hands its edit over itself (applyTrack, or showLoading when nothing
            // changed) once its questions are answered and any reverse video is made; the base
            // class's save and close would come before that, without the edit.
            return onApplyMenu();
        }
        super.onOptionsItemSelected(item);
        return false;
    }

    @Override
    public int getTitleRes() {
        return R.string.panel_ae_toolbar_title;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_editor_action_effect_panel;
    }

    /** Playback/seek callbacks driven by the EditorHost. */
    private PlaybackCallback playbackListener = new PlaybackCallback() {
        @Override
        public void onProgress(long position, long duration) {
            // Progress reports arrive in the time of whichever track the host is playing;
            // refreshDisplay maps them for the source-side labels.
            refreshDisplay(position);
        }

        @Override
        public void onSeek(long position, long duration) {
            // Update seek result
            refreshDisplay(position);
        }

        // The host asks this before a seek. Returning true lets the seek go ahead when nothing
        // needs converting or the user has made no edit yet. Otherwise conversion starts and false
        // holds the seek back: on success the edited track is re-seeked at the mapped playhead,
        // its labels are refreshed and the host is released, and on failure the panel leaves
        // edited preview and seeks the source track instead.
        @Override
        public boolean isSeekable() {
            // Pending reverse videos are converted before playback goes on
            trimView.resetSelection();
            // Passing true makes a cached reverse file that was just attached to a shift trigger a
            // reseek of the edited track, so the player picks up the new file.
            ArrayList<ClipTiming> reverseClipTimingList = collectClipsToConvert(true);
            if (reverseClipTimingList.isEmpty() || !ready) {
                return true;
            } else {
                runConvertDialog(reverseClipTimingList, new Callback<Void, Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        refreshEditPosition();
                        refreshTimeLabels();
                        commitEdits();
                    }

                    @Override
                    public void onFailure(Void result) {
                        scrubbing = false;
                        seekMediaToPlayhead();
                    }
                });
                return false;
            }

        }

        @Override
        public boolean isPrepared() {
            return true;
        }

        @Override
        public void onBuffer(long position, long duration) {
            // While playback buffers, a selected trim indicator follows the reported position,
            // moving the in or out point with it.
            applyTrimDragAt(position);

            // Update seek with buffering
            refreshDisplay(position);
        }

        @Override
        public void onComplete() {
            // At the end of playback the panel drops back to the source track and rewinds it to
            // zero.
            scrubbing = false;
            (editorHost).seekTrack(mediaSource, 0);
        }

        @Override
        public void onSpeedChanged(int volume) {
            PlaybackUtils.onVolume(this, volume);
        }

        // When scrubbing is true the host is playing editSequence, so the position is mapped back
        // to source time for the playhead and the left label; otherwise the host plays mediaSource
        // and the position is already source time. For example, if mapToSourceTime turns 2,500,000
        // into 5,000,000 on a 10,000,000 µs source, the playhead sits at 0.5.
        private void refreshDisplay(long progress) {
            long convertedProgress = (editSequence).mapToSourceTime(progress);
            if (!scrubbing) {
                convertedProgress = progress;
            }
            clipContainer.setPlayheadPosition(convertedProgress * 1f / mediaSource.getDurationUs());
            currentTimeText.setText(formatMinSecTenth(convertedProgress));
            changedCurrentTimeText.setText(formatMinSecTenth(progress));
            changedEndTimeText.setText(formatMinSecTenth((editSequence).getDurationUs()));
        }
    };
    /**
     * Timeline scrub state
     **/
    private boolean scrubbing = false;
    /**
     * While true, the create button ignores clicks and setupButtons leaves both buttons' enabled
     * states as they were.
     */
    private boolean buttonsLocked = false;
    /**
     * Timeline scrub callbacks
     */
    private PanelController timelineTouchListener = new PanelController() {
        @Override
        public void onStart() {
            // Start and stop are handed to ControllerUtils, which detaches this controller on
            // start and attaches it again on stop.
            ControllerUtils.onDetach(this);
        }

        @Override
        public void onStop() {
            ControllerUtils.onAttach(this);
        }

        @Override
        public void onShow() {
            // Showing switches the preview to editSequence at the playhead's mapped time; hiding
            // switches back to mediaSource at the raw playhead time.
            scrubbing = true;
            refreshEditPosition();
        }

        @Override
        public void onHide() {
            scrubbing = false;
            seekMediaToPlayhead();
        }
    };

    /** Scrubbing by touching the clip area. */
    private View.OnTouchListener clipTouchListener = new View.OnTouchListener() {
        // x is already measured from the padding start, so dividing by the inner width gives the
        // playhead fraction directly.
        private void showPosition(long editedUs, long timelineUs, float x) {
            clipContainer.setPlayheadPosition(x / clipContainer.getInnerWidth());
            currentTimeText.setText(formatMinSecTenth(timelineUs));
            changedCurrentTimeText.setText(formatMinSecTenth(editedUs));
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The touch x becomes source time through the zoom scale. For example, with 10,000 µs
            // per pixel a touch 250 px past the padding is 2,500,000 µs. Positions at or before 0
            // clamp both times to 0, and positions at or past the source end clamp to the source
            // duration and to the full duration of whichever track is playing; in between the
            // edited time is mapped only while previewing editSequence.
            float x = event.getX() - clipContainer.getPaddingStart();
            long timelineUs = (long) (x * timeScaler.getTimePerPixel());
            long editedUs;
            if (timelineUs <= 0) {
                timelineUs = 0;
                editedUs = 0;
            } else if (timelineUs >= mediaSource.getDurationUs()) {
                editedUs = (scrubbing ? editSequence : mediaSource).getDurationUs();
                timelineUs = mediaSource.getDurationUs();
            } else {
                editedUs = scrubbing ? editSequence.mapFromTimeline(timelineUs) : timelineUs;
            }
            // DOWN starts a host scrub, MOVE previews and UP commits the seek; any other action
            // does nothing, and returning true keeps this view receiving the rest of the gesture.
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                (editorHost).beginScrub();
            } else if (action == MotionEvent.ACTION_UP) {
                showPosition(editedUs, timelineUs, x);
                (editorHost).commitSeek(editedUs);
            } else if (action == MotionEvent.ACTION_MOVE) {
                showPosition(editedUs, timelineUs, x);
                (editorHost).previewSeek(editedUs);
            }
            return true;
        }
    };

    /**
     * Seeks the unedited source track to the raw playhead time, used when leaving edited preview.
     */
    private void seekMediaToPlayhead() {
        (editorHost).seekTrack(mediaSource, getPlayheadUs());
    }

    /**
     * Seeks the edited track to the playhead's mapped time. A playhead at 0, or at or beyond the
     * source end, seeks to 0, because only positions strictly inside the source are mapped.
     */
    private void refreshEditPosition() {
        long progress = getPlayheadUs();
        long convertedProgress = 0;
        if (0 < progress && progress < mediaSource.getDurationUs()) {
            convertedProgress = editSequence.mapFromTimeline(progress);
        }
        (editorHost).seekTrack(editSequence, convertedProgress);
    }

    /**
     * Called after any change to the shift's timing, so the edited position and duration labels
     * match the new speed, repeat or reverse settings; a selected trim indicator also gets its
     * bounds recomputed from the playhead.
     */
    private void refreshTimeLabels() {
        final long progress = getPlayheadUs();
        long convertedProgress = editSequence.mapFromTimeline(progress);
        changedCurrentTimeText.setText(formatMinSecTenth(convertedProgress));
        changedEndTimeText.setText(formatMinSecTenth((editSequence).getDurationUs()));
        if (hasTrimSelection()) {
            updateTrimFromTime(progress);
        }
    }

    private void syncTrimViewReferrer() {
        trimView.setReferrer(buildTrimReferrer(editSequence));
    }

    /**
     * Turns the first shift into offsets from the source start. For example, with a source from
     * 2,000,000 to 12,000,000 µs (duration 10,000,000) and a shift from 4,000,000 to 9,000,000,
     * start is 4,000,000 − 2,000,000 = 2,000,000 and end is 9,000,000 − 12,000,000 + 10,000,000 =
     * 7,000,000. Without a shift the range is the whole clip, 0 to the duration; the outer limits
     * are always 0 to the duration.
     */
    private TrimView.TrimRangeInfo buildTrimReferrer(MediaClip clip) {
        ClipTiming[] timeShifts = clip.getTimeShifts();
        ClipTiming timeShift = timeShifts.length > 0 ? timeShifts[0] : null;
        long durationUs = mediaSource.getDurationUs();
        long startUs = timeShift == null ? 0 : timeShift.getInTimeUs() - mediaSource.getInTimeUs();
        long endUs = timeShift == null ? durationUs : timeShift.getOutTimeUs() - mediaSource.getOutTimeUs() + durationUs;
        return new TrimView.TrimRangeInfo(startUs, endUs, 0, durationUs, 0, 0, true, true);
    }

    /**
     * Playhead fraction times inner width gives pixels, and pixels times the zoom scale give
     * microseconds: 0.5 × 1,000 px × 10,000 µs = 5,000,000 µs.
     */
    private long getPlayheadUs() {
        return (long) (clipContainer.getPlayheadPosition() * clipContainer.getInnerWidth() * timeScaler.getTimePerPixel());
    }

    private void setupButtons() {
        createButton = (Button) findViewById2(R.id.btnCreateTimeShift);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A time-shift is created only when none exists yet
                if (buttonsLocked
                        || editSequence.getTimeShifts().length != 0
                        || trimView == null
                        || trimView.getVisibility() != View.INVISIBLE) {
                    return;
                }

                // Update button state
                createButton.setEnabled(false);
                deleteButton.setEnabled(true);

                // The new shift spans the full source in/out range, so trimming starts at 0 to the
                // duration, and isUnmodifiedClip treats it as untouched until speed, plays or a
                // reverse flag changes.
                ClipTiming newTiming = new ClipTiming();
                newTiming.setInTimeUs(mediaSource.getInTimeUs());
                newTiming.setOutTimeUs(mediaSource.getOutTimeUs());
                editSequence.addTimeShift(newTiming);

                // Set new trimStart and trimEnd when re-create new clip
                trimStartUs = 0;
                trimEndUs = mediaSource.getDurationUs();

                // update trim view and create new tab
                updateTrimBounds();
                createTabAdapter();
            }
        });

        deleteButton = (Button) findViewById2(R.id.btnDeleteTimeShift);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while the trim view is visible, hiding it, removing the first shift
                // and detaching the tab pages so the pager no longer shows tabs for a shift that
                // is gone.
                if (trimView != null && trimView.getVisibility() == View.VISIBLE) {
                    createButton.setEnabled(true);
                    deleteButton.setEnabled(false);
                    trimView.setVisibility(View.INVISIBLE);

                    // Update clip
                    if (editSequence.getTimeShifts().length > 0) {
                        editSequence.removeTimeShift(0);
                    }

                    detachTabAdapter();
                }
            }
        });

        // Sets the starting enabled states from whether the clip already carries a time shift.
        if (!buttonsLocked) {
            createButton.setEnabled(editSequence.getTimeShifts().length == 0);
            deleteButton.setEnabled(editSequence.getTimeShifts().length > 0);
        }
    }

    private void setupClipArea() {
        clipContainer = (ClipContainerView) findViewById2(R.id.panelClipArea);
        clipContainer.setOnTouchListener(clipTouchListener);

        ClipThumbView thumbnailView = (ClipThumbView) findViewById2(R.id.thumbnailHostView);
        // The clip's title is used as its media path here and again as the source file when
        // looking up cached reversed videos.
        thumbnailView.setMediaPath(editSequence.getTitle(), editSequence.isPhoto(), editSequence.getOrientation());
        thumbnailView.setInTimeUs(editSequence.getInTimeUs());
        thumbnailView.setOutTimeUs(editSequence.getOutTimeUs());
    }

    private void setupTabsPager() {
        actionPager = (ViewPager) findViewById2(R.id.actionEffectPanelTabPager);
        // A limit of 2 keeps all three tab pages instantiated, so every tab's bindView has run and
        // the seek bar and switches exist when an undo command or another tab's applyState reaches
        // across tabs.
        actionPager.setOffscreenPageLimit(2);

        // With no shift there is nothing to edit, so the pager stays disabled and without pages
        // until the create button adds one.
        if (editSequence.getTimeShifts().length == 0) {
            actionPager.setEnabled(false);
        } else {
            createTabAdapter();
        }

        tabLayout = (TabLayout) findViewById2(R.id.actionEffectPanelTabs);
        tabLayout.setContentDescription("[AID]Action_Tabs");
        tabLayout.setupWithViewPager(actionPager);
        tabLayout.setSelectedTabIndicatorColor(
            androidx.core.content.res.ResourcesCompat.getColor(getResources(), R.color.app_main_blue, null)
        );
    }

    private void bindTimeLabels() {
        currentTimeText = (TextView) findViewById2(R.id.currentTimeTextView);
        endTimeText = (TextView) findViewById2(R.id.endTimeTextView);
        changedCurrentTimeText = (TextView) findViewById2(R.id.changedCurrentTimeTextView);
        changedEndTimeText = (TextView) findViewById2(R.id.changedEndTimeTextView);

        // Both tracks start at 0; the end labels differ once a shift changes the edited duration.
        currentTimeText.setText(formatMinSecTenth(0));
        endTimeText.setText(formatMinSecTenth(mediaSource.getDurationUs()));
        changedCurrentTimeText.setText(formatMinSecTenth(0));
        changedEndTimeText.setText(formatMinSecTenth((editSequence).getDurationUs()));
    }

    private void setupTrim() {
        int padding = clipContainer.getPaddingStart() + clipContainer.getPaddingEnd();
        // The zoom scale is computed from the screen width minus the container's padding, treating
        // that as the inner width. For example, 10,000,000 µs over 1,080 − 80 = 1,000 px gives
        // 10,000 µs per pixel.
        double timePerPixel = mediaSource.getDurationUs() / (double) (EditorFragment.getScreenWidth() - padding);
        timeScaler = new ZoomController(timePerPixel);

        trimView = (TrimView) findViewById2(R.id.trimView);
        trimView.setContentDescription("[AID]EditAction_Track");
        trimView.setLeftOnValueChangeListener(leftTrimListener);
        trimView.setRightOnValueChangeListener(rightTrimListener);
        trimView.setTimeScaler(timeScaler);
        trimView.setTrimBoundaryViewBackground(
                androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.border_trim_action_effect, null)
        );
        // The trim view forwards touches outside its indicators to the clip container, so
        // scrubbing still works over the trim overlay.
        trimView.attachTouchTarget(clipContainer, clipTouchListener);
        if (editSequence.getTimeShifts().length > 0) {
            // Already has a time-shift: restore its trim bounds
            ClipTiming clipTiming = editSequence.getTimeShifts()[0];
            // Restores the stored shift's bounds as offsets from the source start, mapped through
            // editSequence into edited time.
            trimStartUs = editSequence.mapFromTimeline(clipTiming.getInTimeUs() - mediaSource.getInTimeUs());
            trimEndUs = editSequence.mapFromTimeline(
                    mediaSource.getDurationUs() - (mediaSource.getOutTimeUs() - clipTiming.getOutTimeUs())
            );
            updateTrimBounds();
        }
    }

    /**
     * Besides showing the range, this writes the markers into both editState and originalState, so
     * the first trim undo command starts from the range shown here and not from stale values.
     */
    private void updateTrimBounds() {
        TrimView.TrimRangeInfo referrer = buildTrimReferrer(editSequence);
        if (referrer != null) {
            trimView.setReferrer(referrer);
            trimView.setVisibility(View.VISIBLE);
            editState.markInUs = referrer.start;
            editState.markOutUs = referrer.end;
            originalState.markInUs = editState.markInUs;
            originalState.markOutUs = editState.markOutUs;
        } else {
            trimView.setVisibility(View.INVISIBLE);
        }
    }

    private void setupWakeLock() {
        // Keep the device awake while converting reverse videos
        wakeLock = WakeLockUtil.newWakeLock(getContext(), "ActionEffect.Reverse");
    }

    private boolean hasTrimSelection() {
        // True while the user has one of the two indicators selected; playback-driven marker moves
        // and bound recalculations only run then.
        return trimView.getSelectedIndicatorSide().differsFrom(TrimView.IndicatorSide.NONE);
    }

    private boolean isLeftIndicatorAt(long progress) {
        // The left indicator counts as at this position unless the position equals the current
        // end, so a buffering report at the end point never moves the in point.
        return trimView.getSelectedIndicatorSide().matches(TrimView.IndicatorSide.LEFT) && progress != trimEndUs;
    }

    private boolean isRightIndicatorAt(long progress) {
        return trimView.getSelectedIndicatorSide().matches(TrimView.IndicatorSide.RIGHT) && progress != trimStartUs;
    }

    /**
     * The in point may move only while it stays more than 100,000 µs before the out offset: with
     * an end of 7,000,000 it stops below 6,900,000.
     */
    private boolean isBeforeRightLimit(long progress) {
        // Keep the range at least 0.1s long
        return progress < (editSequence.getTimeShifts()[0].getOutTimeUs() - mediaSource.getOutTimeUs() + mediaSource.getDurationUs() - 100000);
    }

    private boolean isAfterLeftLimit(long progress) {
        // The mirror of the left check: the out point must stay more than 100,000 µs after the in
        // offset.
        return progress > (editSequence.getTimeShifts()[0].getInTimeUs() - mediaSource.getInTimeUs() + 100000);
    }

    // Trim change listeners (in/out indicator drag)
    private final TrimView.OnValueChangeListener leftTrimListener = new TrimView.OnValueChangeListener() {
        // The left indicator sets the shift's in point live while dragging, previewing each
        // position; on release it commits the seek, resyncs the trim view and records an undo
        // command.
        @Override
        public void onStateChanged(boolean dragging, int side) {
            TrimCallbacks.onStateChanged(this, dragging, side);
        }

        @Override
        public void onTrackingStarted() {
            pausePlayback();
            (editorHost).beginScrub();
        }

        @Override
        public void onValueChanging(long progress) {
            // Any drag counts as a user edit, so applyEdits will go on to hand over the track
            // instead of only showing the host's loading state.
            ready = true;
            setClipInPointUs(0, progress);
            updateTrimFromTime(progress);

            updatePlayheadPosition(progress);
            (editorHost).previewSeek(progress);
        }

        @Override
        public void onValueCommitted(long progress) {
            setClipInPointUs(0, progress);
            updateTrimFromTime(progress);

            updatePlayheadPosition(progress);
            (editorHost).commitSeek(progress);

            // update trimView indicator from trim values
            syncTrimViewReferrer();

            // Record undo for trim-in
            editState.markInUs = progress;
            // The true flag makes the recorded command restore the in marker, markInUs, when it is
            // undone or redone.
            pushUndoStateWithLabel(TAG, editState, true);
        }
    };

    // Trim change listeners (in/out indicator drag)
    private final TrimView.OnValueChangeListener rightTrimListener = new TrimView.OnValueChangeListener() {
        @Override
        public void onStateChanged(boolean dragging, int side) {
            TrimCallbacks.onStateChanged(this, dragging, side);
        }

        @Override
        public void onTrackingStarted() {
            pausePlayback();
            (editorHost).beginScrub();
        }

        @Override
        public void onValueChanging(long progress) {
            ready = true;
            // The right indicator sets the shift's out point live and, like the left one, previews
            // each position.
            setClipOutPointUs(0, progress);
            // Update trim variables without updateTrimBounds
            updateTrimFromTime(progress);

            updatePlayheadPosition(progress);
            (editorHost).previewSeek(progress);
        }

        @Override
        public void onValueCommitted(long progress) {
            setClipOutPointUs(0, progress);
            // Update trim variables without updateTrimBounds
            updateTrimFromTime(progress);

            updatePlayheadPosition(progress);
            (editorHost).commitSeek(progress);

            // update trimView indicator from trim values
            syncTrimViewReferrer();

            // Record undo for trim-out
            editState.markOutUs = progress;
            // The false flag makes the recorded command restore markOutUs.
            pushUndoStateWithLabel(TAG, editState, false);
        }
    };

    /** Shows the help screen of a tab the first time it is selected. */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        // Indexed by page position, so the three entries must stay in the order createTabAdapter
        // uses: speed, repeat, reverse.
        private final boolean[] helpShown = {false, false, false};
        private final HelpScreen[] helpScreens = {HelpScreen.SPEED, HelpScreen.REPEAT, HelpScreen.REVERSE};

        @Override
        public void onPageSelected(int position) {
            // Each tab's help overlay is shown at most once per listener instance, the first time
            // its page is selected.
            if (!helpShown[position]) {
                helpShown[position] = true;
                (editorHost).setOverlay(helpScreens[position]);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Sets the in point of the given time-shift, relative to the source in time
     */
    private void setClipInPointUs(int timeShiftIndex, long trimStart) {
        // An index beyond the shift array is ignored. The stored in time is the offset plus the
        // source in time: 2,000,000 + 2,000,000 = 4,000,000 µs.
        if (editSequence.getTimeShifts().length > timeShiftIndex) {
            editSequence.getTimeShifts()[timeShiftIndex].setInTimeUs(trimStart + mediaSource.getInTimeUs());
        }
    }

    /**
     * Sets the out point of the given time-shift, relative to the source in time
     */
    private void setClipOutPointUs(int timeShiftIndex, long trimEnd) {
        // The out time is also stored as the offset plus the source in time: 7,000,000 + 2,000,000
        // = 9,000,000 µs.
        if (editSequence.getTimeShifts().length > timeShiftIndex) {
            editSequence.getTimeShifts()[timeShiftIndex].setOutTimeUs(trimEnd + mediaSource.getInTimeUs());
        }
    }

    /**
     * progress is a source-time offset; the playhead fraction is progress over the source
     * duration, and the edited label shows it mapped through editSequence.
     */
    private void updatePlayheadPosition(long progress) {
        clipContainer.setPlayheadPosition(progress * 1f / mediaSource.getDurationUs());
        currentTimeText.setText(formatMinSecTenth(progress));
        changedCurrentTimeText.setText(formatMinSecTenth(editSequence.mapFromTimeline(progress)));
        changedEndTimeText.setText(formatMinSecTenth((editSequence).getDurationUs()));
    }

    /**
     * Runs on buffering reports: the selected marker is moved to the position only when it stays
     * at least 100,000 µs from the other marker; the trim bounds and view are refreshed either
     * way.
     */
    private void applyTrimDragAt(long progress) {
        // Moves the selected trim indicator along with playback
        if (hasTrimSelection()) {
            ready = true;
            if (isLeftIndicatorAt(progress) && isBeforeRightLimit(progress)) {
                setClipInPointUs(0, progress);
            } else if (isRightIndicatorAt(progress) && isAfterLeftLimit(progress)) {
                setClipOutPointUs(0, progress);
            }
            updateTrimFromTime(progress);
            syncTrimViewReferrer();
        }
    }

    /**
     * Recomputes the trim bounds from the first time-shift, moving the selected side to {@code progress}
     */
    private long updateTrimFromTime(long progress) {
        // Rebuilds both offsets from the first shift, then moves the selected side and clamps it
        // 100,000 µs from the other side. For example, with start 2,000,000, end 7,000,000 and the
        // left side selected at 6,950,000, start becomes min(6,950,000, 6,900,000) = 6,900,000.
        // The returned value is the input, unchanged.
        ClipTiming picked = editSequence.getTimeShifts()[0];
        trimStartUs = picked.getInTimeUs() - mediaSource.getInTimeUs();
        trimEndUs = picked.getOutTimeUs() - mediaSource.getOutTimeUs() + mediaSource.getDurationUs();
        if (isLeftIndicatorAt(progress)) {
            trimStartUs = Math.min(progress, trimEndUs - 100000);
        } else if (isRightIndicatorAt(progress)) {
            trimEndUs = Math.max(progress, trimStartUs + 100000);
        }
        return progress;
    }

    /**
     * Same calculation, but the side comes from the flag instead of the trim view's selection, so
     * undo and redo can restore a marker when no indicator is selected.
     */
    private long applyTrimBounds(long progress, boolean left) {
        ClipTiming picked = editSequence.getTimeShifts()[0];
        trimStartUs = picked.getInTimeUs() - mediaSource.getInTimeUs();
        trimEndUs = picked.getOutTimeUs() - mediaSource.getOutTimeUs() + mediaSource.getDurationUs();
        if (left) {
            trimStartUs = Math.min(progress, trimEndUs - 100000);
        } else {
            trimEndUs = Math.max(progress, trimStartUs + 100000);
        }
        return progress;
    }

    /**
     * Creates sub adapter for time-shift
     */
    private void createTabAdapter() {

        // Set tab for action effect
        if (actionPager.getAdapter() == null) {
            // The tab order fixes both the page order and the help-screen index each page gets in
            // pageChangeListener.
            tabs = new EffectTab[]{
                    new SpeedTab(R.layout.view_ae_speed, R.string.panel_ae_tab_speed),
                    new RepeatTab(R.layout.view_ae_replay, R.string.panel_ae_tab_repeat),
                    new ReverseTab(R.layout.view_ae_reverse, R.string.panel_ae_tab_reverse),
            };
            TabPagerAdapter tabAdapter = new TabPagerAdapter(tabs);
            actionPager.setAdapter(tabAdapter);
            actionPager.setEnabled(true);
            // The listener is added after the adapter is set, so page 0's help is triggered
            // through the direct call below.
            actionPager.addOnPageChangeListener(pageChangeListener);
            pageChangeListener.onPageSelected(0);
        }
    }

    /**
     * Detaches the sub tab pager adapter
     */
    private void detachTabAdapter() {
        if (actionPager.getAdapter() != null) {
            // Removing the listener keeps a later createTabAdapter from registering it twice.
            actionPager.setAdapter(null);
            actionPager.removeOnPageChangeListener(pageChangeListener);
        }
    }

    /**
     * Only speed, play count and the two reverse flags count as changes; a shift that differs from
     * the source just in its trimmed range is still treated as unmodified, so applyEdits deletes
     * it.
     */
    private boolean isUnmodifiedClip() {
        ClipTiming[] timeShifts = editSequence.getTimeShifts();
        if (timeShifts.length == 0) {
            return true;
        }

        ClipTiming timeShift = timeShifts[0];
        if (timeShift.isSpeedChanged()
                || 1 != timeShift.getPlays()
                || timeShift.isReplayWithReverse()
                || timeShift.isReverse()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Logs speed, plays and reverse settings of the first shift only; a clip without shifts logs
     * nothing.
     */
    private void logEditAnalytics() {
        ClipTiming[] timeShifts = editSequence.getTimeShifts();
        if (timeShifts.length == 0) {
            return;
        }

        ClipTiming timeShift = timeShifts[0];
        // The repeat value joins plays and this suffix, for example "3_enable_reverse" for three
        // plays with replay-in-reverse.
        final String replayWithReverseSuffix =
                timeShift.isReplayWithReverse() ? "_enable_reverse" : "_disable_reverse";

        Map<FlurryAgentUtils.ParamKey, String> params = new HashMap<>();
        params.put(ParamName.SPEED, String.valueOf(timeShift.getSpeed()));
        params.put(ParamName.REPEAT, String.valueOf(timeShift.getPlays()) + replayWithReverseSuffix);
        params.put(ParamName.REVERSE, String.valueOf(timeShift.isReverse()));
        FlurryAgentUtils.logEvent2(EventName.APPLY_ACTION_PANEL, params);
    }

    /**
     * For each shift that plays reversed in any way, the cache file is looked up from the source
     * file and the shift's in and out times. A missing file puts the shift on the returned list
     * for conversion; a file whose path differs from the shift's stored one is attached to the
     * shift. An empty result means no conversion is needed.
     */
    private ArrayList<ClipTiming> collectClipsToConvert(boolean invokeSeekToPos) {
        // Use cached reverse videos where present and collect the ones still to convert
        String cachedVideoPath;
        File rootDir;
        ClipTiming[] timeShifts = editSequence.getTimeShifts();
        ArrayList<ClipTiming> reverseClipTimingList = new ArrayList<>();
        boolean needToCheckSetInfo = false;
        // Reports a clip or title that is null before new File(path), which throws
        // NullPointerException for a null path.
        logClipError(editSequence);
        String path = editSequence.getTitle();
        File mediaSrc = new File(path);
        for (ClipTiming timeShift : timeShifts) {
            if (timeShift.isReverse() || timeShift.isReplayWithReverse()) {
                if (App.useCustomStorage) {
                    rootDir = CacheFiles.getSizedSubdirFile(StorageDirs.getFilesBaseDir()
                            , "converted", mediaSrc, timeShift.getInTimeUs(), timeShift.getOutTimeUs());
                } else {
                    rootDir = CacheFiles.getSizedCacheFile("Creative Video Editing"
                            , "converted", mediaSrc, timeShift.getInTimeUs(), timeShift.getOutTimeUs());
                }
                // A path is taken only when the cache entry exists and is a regular file; anything
                // else means the shift still needs converting.
                cachedVideoPath = rootDir == null || !rootDir.isFile() || !rootDir.exists() ? null : rootDir.getAbsolutePath();
                if (cachedVideoPath == null) {
                    reverseClipTimingList.add(timeShift);
                } else if (!TextUtils.equals(cachedVideoPath, timeShift.getReverseVideoPath())) {
                    timeShift.setReverseVideoPath(cachedVideoPath);
                    needToCheckSetInfo = true;
                }
            }
        }
        if (invokeSeekToPos && needToCheckSetInfo) {
            refreshEditPosition();
        }
        return reverseClipTimingList;
    }

    /**
     * Clips convert one after another under one dialog whose range is 100 per clip. For example,
     * two clips with the second at 40% show 140 of 200. The dialog stays open through reverse
     * conversion and any stabilization, and is dismissed on completion, failure or cancel.
     */
    private void runConvertDialog(final ArrayList<ClipTiming> reverseClipTimingList, final Callback<Void, Void> callback) {

        // start to export first element of reverse
        final GeneralProgressDialog dialog = new GeneralProgressDialog(getActivity());
        dialog.setTitle(getString(R.string.panel_ae_dialog_reverse_video_title));
        dialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgress(0);
        dialog.setMax(reverseClipTimingList.size() * 100);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Cancelling cancels the callback, deletes the existing cache file of the first clip in
        // the list, dismisses the dialog and stops the exporter's running conversion.
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                callback.cancel();

                ClipTiming clip = reverseClipTimingList.size() > 0 ? reverseClipTimingList.get(0) : null;
                File cacheDir = null;

                if (App.useCustomStorage && clip != null) {
                    cacheDir = CacheFiles.getSizedSubdirFile(StorageDirs.getFilesBaseDir(),
                            "converted", new File(editSequence.getTitle()), clip.getInTimeUs(), clip.getOutTimeUs());
                } else if (clip != null) {
                    cacheDir = CacheFiles.getSizedCacheFile("Creative Video Editing",
                            "converted", new File(editSequence.getTitle()), clip.getInTimeUs(), clip.getOutTimeUs());
                }

                if (cacheDir != null && cacheDir.exists()) {
                    cacheDir.delete();
                }


                dialog.dismiss();
                if (exporter != null) {
                    exporter.cancelConversion();
                }
            }
        });
        dialog.show();
        // progressScale is reset so the conversion's own progress maps one to one onto the dialog.
        progressScale = 1f;
        runReverse(0, reverseClipTimingList, new ProgressTask<Void, Void, Integer>() {
            @Override
            public void onProgress(Integer progress) {
                dialog.setProgress((int) (progress * progressScale));
            }

            // Reverse conversion finished for every clip; the same dialog carries on into
            // stabilization, which finishes or cancels the callback.
            @Override
            public void onSuccess(Void result) {
                // Reverse conversion done -> chain into stabilization before callback
                runStabilize(callback, dialog);
            }

            @Override
            public void onFailure(Void result) {
                dialog.dismiss();
                callback.cancel();
            }
        });
    }

    /**
     * Converts the clip at index and, on success, stores its output path on the shift and recurses
     * with index + 1, calling task.finish once index reaches the list size. Any failure stops the
     * chain, so later clips are not converted.
     */
    private void runReverse(final int index, final ArrayList<ClipTiming> reverseClipTimingList, final ProgressTask<Void, Void, Integer> task) {
        if (exporter == null) {
            return;
        }

        // All clips converted
        if (index >= reverseClipTimingList.size()) {
            task.finish();
            return;
        }
        final ClipTiming arg = reverseClipTimingList.get(index);

        String filePath = App.useCustomStorage ? "" : "Creative Video Editing";
        // The cache entry is keyed by the clip's title path; the export size is passed as its
        // version and the shift's in and out times go in the timestamp and last-access fields.
        CacheEntry entry = new CacheEntry.Builder(filePath, "converted", editSequence.getTitle())
                .setVersion(getExportSize())
                .setTimestamp(arg.getInTimeUs())
                .setLastAccess(arg.getOutTimeUs())
                .build();
        // A failure is shown on the activity the panel was attached to, which outlives the panel
        // if the user leaves it while the conversion runs on.
        final Activity activity = getActivity();
        exporter.convertClip(entry, new ProgressTask<String, Integer, Integer>() {
            @Override
            public void onSuccess(String mediaPath) {
                WakeLockUtil.release(wakeLock);
                arg.setReverseVideoPath(mediaPath);
                runReverse(index + 1, reverseClipTimingList, task);
            }

            @Override
            public void onFailure(Integer resCode) {
                WakeLockUtil.release(wakeLock);

                // This code ends the chain with no message and without cancelling the task.
                if (41218 == resCode) return;

                App.logVerbose(TAG, getString(R.string.reverse_failed_error_code, String.valueOf(resCode)));

                String errorMessage;
                // Two result codes get their own messages; every other code shows the general
                // reverse-failed text.
                if (resCode == 40967) {
                    errorMessage = getString(R.string.reverse_failed_no_license);
                } else if (resCode == 40964) {
                    errorMessage = getString(R.string.reverse_failed_no_space);
                } else {
                    errorMessage = getString(R.string.reverse_failed);
                }

                AlertDialogs.showMessageDialog(activity, errorMessage);
                task.cancel();
            }

            @Override
            public void onProgress(Integer progress) {
                WakeLockUtil.acquire(wakeLock);
                // Per-clip progress is offset by 100 for each earlier clip: the second clip (index
                // 1) at 40 reports 140.
                task.publishProgress((index * 100) + progress);
            }
        });
    }

    private float progressScale = 1.0f;
    private float stabilizeOffset = 0.0f;
    private boolean stabilizing;

    /**
     * Without stabilization the dialog is dismissed and the callback finished at once. Otherwise
     * the dialog is retitled and stays up while StabilizeController works on editSequence, and its
     * outcome finishes or cancels the callback. Progress is shown raw, or offset by
     * stabilizeOffset and scaled by progressScale while stabilizing is set.
     */
    private void runStabilize(final Callback<Void, Void> callback, final GeneralProgressDialog dialog) {
        if (editSequence.getStabilization() != null) {
            // Stabilize video and show progress
            dialog.setTitle(getString(R.string.stabilizing_video));
            final GeneralProgressDialog dialogRef = dialog;
            StabilizeController.getInstance().stabilize(editSequence, false, new Callback<String, Void>() {
                @Override
                public void onSuccess(String result) {
                    dialog.dismiss();
                    callback.finish();
                }

                @Override
                public void onFailure(Void result) {
                    dialog.dismiss();
                    callback.cancel();
                }
            }, new ProgressTask<String, Integer, Integer>() {
                @Override
                public void onProgress(Integer progress) {
                    if (stabilizing) {
                        dialogRef.setProgress((int) (stabilizeOffset + (progress * progressScale)));
                    } else {
                        dialogRef.setProgress(progress);
                    }
                }

                @Override
                public void onSuccess(String result) {
                }

                @Override
                public void onFailure(Integer resCode) {
                }
            });
        } else {
            dialog.dismiss();
            callback.finish();
        }
    }

    /**
     * Resets to one play without replay-in-reverse. The listener is detached first so
     * setChecked(false) does not run repeatListener and record an undo command for a change the
     * panel made itself.
     */
    private void applyRepeatOff() {
        repeatSwitch.setOnCheckedChangeListener(null);
        getOrCreateEditClip().setPlays(1);
        getOrCreateEditClip().setReplayWithReverse(false);
        playNumberText.setText(String.valueOf(1));
        repeatSwitch.setChecked(false);
        repeatSwitch.setEnabled(false);
        refreshTimeLabels();
        editState.repeatCount = 1;
        editState.enableReverseRepeat = false;
        repeatSwitch.setOnCheckedChangeListener(repeatListener);
    }

    /**
     * Turns reverse off with the listener detached, for the same reason as applyRepeatOff.
     */
    private void applyReverseOff() {
        reverseSwitch.setOnCheckedChangeListener(null);
        getOrCreateEditClip().setReverse(false);
        reverseSwitch.setChecked(false);
        refreshTimeLabels();
        editState.enableReverse = false;
        reverseSwitch.setOnCheckedChangeListener(reverseListener);
    }

    /**
     * When CapabilityDetector limits the clip's resolution, the size is 1080, or 720 on devices
     * without high-resolution support; otherwise it is the clip's shorter side, for example 1080
     * for 1920×1080.
     */
    public int getExportSize() {
        if (CapabilityDetector.shouldLimitResolution(editSequence.getWidth(), editSequence.getHeight())) {
            if (!CapabilityDetector.deviceSupportsHighRes()) {
                return 720;
            }
            return 1080;
        }

        return Math.min(editSequence.getWidth(), editSequence.getHeight());
    }

    private void pausePlayback() {
        (editorHost).pausePlayback();
    }

    /**
     * Tells the host to release after a conversion triggered by seeking has finished.
     */
    private void commitEdits() {
        (editorHost).release();
    }

    /**
     * Restores a repeat count with replay-in-reverse on, used when undo or redo brings back a
     * state whose repeat reversed.
     */
    private void setRepeatCount(int repeat) {
        repeatSwitch.setOnCheckedChangeListener(null);
        getOrCreateEditClip().setPlays(repeat);
        getOrCreateEditClip().setReplayWithReverse(true);
        playNumberText.setText(String.valueOf(repeat));
        repeatSwitch.setChecked(true);
        repeatSwitch.setEnabled(true);
        refreshTimeLabels();
        editState.repeatCount = repeat;
        editState.enableReverseRepeat = true;
        repeatSwitch.setOnCheckedChangeListener(repeatListener);
    }

    /**
     * Turns reverse on with the listener detached, so the confirmation dialog in reverseListener
     * does not fire during undo or redo.
     */
    private void enableReverseUi() {
        reverseSwitch.setOnCheckedChangeListener(null);
        getOrCreateEditClip().setReverse(true);
        reverseSwitch.setChecked(true);
        refreshTimeLabels();
        editState.enableReverse = true;
        reverseSwitch.setOnCheckedChangeListener(reverseListener);
    }

    /**
     * Records the current state in the undo manager
     */
    private void recordUndoState(final String tag, final DataForAction oldState) {
        // Save state for undo
        pushUndoStateWithLabel(tag, oldState, false);
    }

    /**
     * Pushes an undo command from the last recorded state to {@code oldState}
     */
    private void pushUndoStateWithLabel(final String tag, final DataForAction oldState, final boolean left) {
        // Does nothing before onViewCreated has set up the host and undo keeper, or for a null
        // state.
        if (editorHost == null || undoManager == null || oldState == null) {
            return;
        }

        // The new command starts from the redo state of the ActionCommand the keeper finds, or
        // from originalState when there is none, so it goes from the last recorded state to the
        // new one.
        ActionCommand command = undoManager.findCommand(ActionCommand.class);
        DataForAction startState = command != null ? command.getRedoAction() : originalState;
        // Only add a command when the state changed
        if (!oldState.equals(startState)) {

            command = new ActionCommand(startState, oldState, tag) {
                @Override
                public void apply(DataForAction actionState, final String tag, boolean isUndo) {
                    // Apply edit for each module
                    if (tabs == null || actionState == null) {
                        return;
                    }

                    String label;
                    for (EffectTab tab : tabs) {
                        if (tab.getTabTag().equals(tag)) {
                            tab.applyState(actionState, isUndo);
                            actionState.copyTo(editState);
                            break;
                        }
                    }
                    // Trim commands restore only the marker named by the captured left flag, then
                    // recompute the bounds and resync the trim view.
                    if (tag.equals(ActionEffectPanel.class.getSimpleName())) {
                        pausePlayback();

                        if (left) {
                            // Restore the left marker position
                            setClipInPointUs(0, actionState.markInUs);
                            applyTrimBounds(actionState.markInUs, true);
                            updatePlayheadPosition(actionState.markInUs);
                        } else {
                            // Restore the right marker position
                            setClipOutPointUs(0, actionState.markOutUs);
                            applyTrimBounds(actionState.markOutUs, false);
                            updatePlayheadPosition(actionState.markOutUs);
                        }

                        syncTrimViewReferrer();

                        actionState.copyTo(editState);
                    }

                    // Repeat-tab commands match none of these tags and return without a hint,
                    // because RepeatTab.applyState shows its own.
                    if (tag.equals(SpeedTab.class.getSimpleName())) {
                        label = getString(R.string.undo_redo_speed);
                    } else if (tag.equals(ReverseTab.class.getSimpleName())) {
                        label = getString(R.string.undo_redo_reverse);
                    } else if (tag.equals(ActionEffectPanel.class.getSimpleName())) {
                        label = getString(R.string.undo_redo_trim_title);
                    } else {
                        return;
                    }
                    if (isUndo) {
                        showHint(getString(R.string.undo_string) + ":" + label);
                    } else {
                        showHint(getString(R.string.redo_string) + ":" + label);
                    }

                }


            };

            // The command goes to the host through onSelectEffect.
            editorHost.onSelectEffect(command);
        }

    }

    /**
     * Only reports: a null clip or a clip with a null title is sent to Analytics as a
     * NullPointerException carrying the clip's type, transitions and times; nothing is thrown
     * here.
     */
    private void logClipError(MediaClip clip) {
        String message = null;
        if (clip == null) {
            message = "clip = null";
        } else if (clip.getTitle() == null) {
            ClipEffect inEffect = clip.getInTransition();
            ClipEffect outEffect = clip.getOutTransition();
            String inName = inEffect != null ? inEffect.effect.getName() : "x";
            String outName = outEffect != null ? outEffect.effect.getName() : "x";
            message = String.format("clip type = %s, mime = %s, is color = %s\n [%s, %s], %s -> %s, %s",
                    clip.getType(), clip.getMimeType(), ClipTypes.isImageLike(clip),
                    inName, outName, formatMillis(clip.getInTimeUs()), formatMillis(clip.getOutTimeUs()), clip.getTitle());
        }

        if (message != null) {
            Analytics.logException(new NullPointerException(message));
        }
    }

    /**
     * Every tab edit goes through this, so it creates a shift if the clip has none. That shift
     * runs from 0 to the source duration, not over the source in/out times the create button uses.
     */
    private ClipTiming getOrCreateEditClip() {
        ClipTiming timing;
        if (editSequence.getTimeShifts().length == 0) {
            timing = new ClipTiming();
            // Set timing as default
            timing.setInTimeUs(0);
            timing.setOutTimeUs(mediaSource.getDurationUs());
            editSequence.addTimeShift(timing);
        } else {
            timing = editSequence.getTimeShifts()[0];
        }
        return timing;
    }

    /**
     * Speed tab
     */
    class SpeedTab extends EffectTab {

        /**
         * Each option is inserted at index 0, so the final order is ascending: 1/8, 1/4, 1/2, 1x,
         * 1.5x, 2x, 4x, 8x. Seek-bar progress is the index into this list, and 1x is index 3.
         */
        private final ArrayList<SpeedOption> speedOptions = new ArrayList<>();
        private final String speedTag = SpeedTab.class.getSimpleName();

        public SpeedTab(int layoutId, int titleId) {
            super(layoutId, titleId);

            speedOptions.add(0, new SpeedOption("8x", 8, 30f));
            speedOptions.add(0, new SpeedOption("4x", 4, 30f));
            speedOptions.add(0, new SpeedOption("2x", 2, 30f));
            speedOptions.add(0, new SpeedOption("1.5x", 1.5, 30f));
            speedOptions.add(0, new SpeedOption("1x", 1, 30f));
            speedOptions.add(0, new SpeedOption("1/2", 2.0 / 4, 30f));
            speedOptions.add(0, new SpeedOption("1/4", 1.0 / 4, 30f));
            speedOptions.add(0, new SpeedOption("1/8", 1.0 / 8, 30f));
        }

        @Override
        public View bindView(View v) {
            speedSeekBar = (MarkedSeekBar) v.findViewById(R.id.actionEffectSpeedSeekBar);
            speedSpinner = (Spinner) v.findViewById(R.id.actionEffectSpeedSpinner);
            speedText = (TextView) v.findViewById(R.id.actionEffectSpeedText);

            // A stored speed with no option within 5% falls back to 1x for the label and the bar.
            SpeedOption currentOption = getSpeedOption(findSpeedIndex(getOrCreateEditClip().getSpeed()));
            if (currentOption != null) {
                speedText.setText(currentOption.label);
            }

            // seek bar for speed
            speedSeekBar.setMax(speedOptions.size() - 1);

            // update progress of speed
            int speedProgress = findSpeedIndex(getOrCreateEditClip().getSpeed());
            // Written to both states so the first speed undo command starts from the speed the tab
            // opened with.
            speedSeekBar.setProgress(speedProgress);
            editState.speedProgress = speedProgress;
            originalState.speedProgress = speedProgress;

            speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // ready is set for any progress change, but only changes made by the user
                    // apply a speed.
                    ready = true;
                    if (fromUser) {
                        setSpeedIndex(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // A command is recorded only when the user releases the bar, not for each
                    // intermediate step.
                    editState.speedProgress = seekBar.getProgress();
                    recordUndoState(speedTag, editState);
                }
            });
            // Marks the 1x position on the segmented bar.
            speedSeekBar.setBaseProgress(findSpeedIndex(1));
            speedSeekBar.setIsDrawSegment(true);
            speedSeekBar.setupProgressDrawable();

            String[] speedMap = getContext().getResources().getStringArray(R.array.action_effect_speeds);
            ArrayAdapter<String> speedAdapter = new ArrayAdapter<String>(getContext(), R.layout.view_spinner_item, speedMap);
            speedAdapter.setDropDownViewResource(R.layout.view_spinner_dropdown_item);
            speedSpinner.setAdapter(speedAdapter);

            // Spinner positions run in the opposite order to speedOptions, so position = size −
            // progress − 1: bar index 3 (1x) is spinner position 4.
            speedSpinner.setSelection(speedOptions.size() - speedProgress - 1);
            speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                private boolean selectionSeen = false;

                // The first call comes from the initial selection, not from the user
                private void markSelection() {
                    if (selectionSeen) {
                        ready = true;
                    } else {
                        selectionSeen = true;
                    }
                }

                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long row) {
                    // For spinner speed changer
                    markSelection();
                    pausePlayback();
                    // Converts the spinner position back into a speedOptions index before applying
                    // it.
                    SpeedOption option = speedOptions.get(speedOptions.size() - position - 1);
                    applySpeedOption(option);

                    // A programmatic setProgress reports fromUser as false, so the bar's listener
                    // does not apply the speed a second time.
                    speedSeekBar.setProgress(speedOptions.size() - position - 1);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });


            // Ease in ease out switch
            SwitchCompat easeSwitch = (SwitchCompat) v.findViewById(R.id.actionEffectSpeedEaseSwitch);
            // The switch shows as on only when both ease-in and ease-out are set, and turning it
            // on or off sets both together.
            easeSwitch.setChecked(getOrCreateEditClip().isEaseIn() && getOrCreateEditClip().isEaseOut());
            easeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    pausePlayback();
                    getOrCreateEditClip().setEaseIn(isChecked);
                    getOrCreateEditClip().setEaseOut(isChecked);
                    refreshTimeLabels();
                }
            });

            // Set speed position at start or end
            Spinner whereSpeedSpinner = (Spinner) v.findViewById(R.id.actionEffectSpeedAt);
            String[] speedAtMap = getContext().getResources().getStringArray(R.array.action_effect_speed_positions);
            ArrayAdapter<String> speedPositionAdapter = new ArrayAdapter<String>(getContext(), R.layout.view_spinner_item, speedAtMap);
            speedPositionAdapter.setDropDownViewResource(R.layout.view_spinner_dropdown_item);
            whereSpeedSpinner.setAdapter(speedPositionAdapter);
            // Position 0 means the speed change applies at the start of the range, and any other
            // position means at the end.
            whereSpeedSpinner.setSelection(getOrCreateEditClip().isSpeedAtLast() ? 1 : 0);
            whereSpeedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                private boolean selectionSeen = false;

                // The first call comes from the initial selection, not from the user
                private void markSelection() {
                    if (selectionSeen) {
                        ready = true;
                    } else {
                        selectionSeen = true;
                    }
                }

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    markSelection();
                    pausePlayback();
                    getOrCreateEditClip().setSpeedAtLast(position != 0);
                    refreshTimeLabels();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            return v;
        }

        @Override
        public String getTabTag() {
            return speedTag;
        }

        @Override
        public void applyState(final DataForAction state, boolean isUndo) {
            // The tab's views may not be bound yet; without them there is nothing to restore.
            if (speedSeekBar == null) {
                return;
            }

            setSpeedIndex(state.speedProgress);
            speedSeekBar.setProgress(state.speedProgress);
        }

        /**
         * An out-of-range index gives a null option, which changes nothing. Setting the spinner
         * may fire its listener, which applies the same option again.
         */
        private void setSpeedIndex(int progress) {
            if (speedText == null || speedSpinner == null) {
                return;
            }

            pausePlayback();

            SpeedOption option = getSpeedOption(progress);
            applySpeedOption(option);
            if (option != null) {
                speedText.setText(option.label);
                speedSpinner.setSelection(speedOptions.size() - findSpeedIndex(option.speed) - 1);
            }
        }

        /**
         * Index of the option within 5% of {@code speed}, else the index of 1x
         */
        private int findSpeedIndex(double speed) {
            // Returns the first option whose relative difference from speed is under 5%, else the
            // 1x index. For example, 1.45 is about 3.4% from 1.5 and gives index 4, while 3
            // matches nothing and gives 3. A speed of 0 makes every ratio infinite, so it also
            // falls back to 1x.
            int speedIndex = 0;
            for (int i = 0; i < speedOptions.size(); i++) {
                SpeedOption option = speedOptions.get(i);
                if (Math.abs(100 * (option.speed - speed) / speed) < 5) {
                    return i;
                } else if (option.speed == 1) {
                    speedIndex = i;
                }
            }
            return speedIndex;
        }

        private SpeedOption getSpeedOption(int progress) {
            // Returns null for any index outside the list.
            return 0 <= progress && progress < speedOptions.size() ? speedOptions.get(progress) : null;
        }

        private void applySpeedOption(final SpeedOption option) {
            if (option == null) {
                return;
            }

            // Set speed
            final ClipTiming speed = getOrCreateEditClip();
            speed.setSpeed(option.speed);
            refreshTimeLabels();
        }


        /**
         * label is shown in the speed text, and speed is the factor written to the time shift.
         */
        class SpeedOption {
            final String label;
            final double speed;
            final double scaledSpeed;

            SpeedOption(String label, double speed, float baseSpeed) {
                this.label = label;
                this.speed = speed;
                this.scaledSpeed = speed * baseSpeed;
            }
        }
    }

    /**
     * Repeat tab
     */
    class RepeatTab extends EffectTab {
        private final String repeatTag = RepeatTab.class.getSimpleName();

        public RepeatTab(int layoutId, int titleId) {
            super(layoutId, titleId);
        }

        @Override
        public View bindView(View v) {
            minusNumberText = (TextView) v.findViewById(R.id.actionEffectMinusNumber);
            playNumberText = (TextView) v.findViewById(R.id.actionEffectPlayNumber);
            addNumberText = (TextView) v.findViewById(R.id.actionEffectAddNumber);
            repeatSwitch = (SwitchCompat) v.findViewById(R.id.actionEffectReplayWithReverseSwitch);

            Integer spinList[] = {1, 2, 3, 4, 5, 6};
            ArrayAdapter<Integer> spinnerAdapter = new ArrayAdapter<Integer>(getContext(), R.layout.view_spinner_item, spinList);
            spinnerAdapter.setDropDownViewResource(R.layout.view_spinner_dropdown_item);
            // Replay-in-reverse can be switched only while the clip plays more than once.
            repeatSwitch.setEnabled(getOrCreateEditClip().getPlays() > 1);

            playNumberText.setText(String.valueOf(getOrCreateEditClip().getPlays()));
            // Written to both states so the first repeat undo command starts from the count the
            // tab opened with.
            editState.repeatCount = getOrCreateEditClip().getPlays();
            originalState.repeatCount = editState.repeatCount;

            // Each tap moves plays by one. With more than one play the change goes through
            // disableRepeatWithConfirm, which may ask about reverse before recording; a single
            // play records at once.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pausePlayback();
                    if (v.getId() == minusNumberText.getId()) {
                        decreaseRepeatCount();
                    } else if (v.getId() == addNumberText.getId()) {
                        increaseRepeatCount();
                    }

                    if (getOrCreateEditClip().getPlays() > 1) {
                        disableRepeatWithConfirm();
                    } else {
                        editState.repeatCount = getOrCreateEditClip().getPlays();
                        recordUndoState(repeatTag, editState);
                    }
                }
            };

            minusNumberText.setOnClickListener(onClickListener);
            addNumberText.setOnClickListener(onClickListener);


            repeatSwitch.setChecked(getOrCreateEditClip().isReplayWithReverse());
            editState.enableReverseRepeat = getOrCreateEditClip().isReplayWithReverse();
            originalState.enableReverseRepeat = editState.enableReverseRepeat;

            // Turning replay-in-reverse on may conflict with reverse, so it goes through the
            // confirmation; turning it off records a command directly.
            repeatListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // replay reverse on repeat
                    setRepeatReverse(isChecked);
                    if (isChecked) {
                        disableRepeatWithConfirm();
                    } else {
                        recordUndoState(repeatTag, editState);
                    }
                }
            };
            repeatSwitch.setOnCheckedChangeListener(repeatListener);

            return v;
        }

        @Override
        public String getTabTag() {
            return repeatTag;
        }

        /**
         * Moves plays at most one step toward the state's count per call, which covers the
         * single-step changes the +/− buttons record. It then restores the reverse flag and
         * replay-in-reverse with the listener detached. The hint names the repeat count when the
         * count moved and replay-in-reverse otherwise.
         */
        @Override
        public void applyState(final DataForAction state, boolean isUndo) {
            String label;
            Boolean isRepeat = false;
            pausePlayback();
            repeatSwitch.setOnCheckedChangeListener(null);
            if (state.repeatCount < getOrCreateEditClip().getPlays()) {
                decreaseRepeatCount();
                isRepeat = true;
            } else if (state.repeatCount > getOrCreateEditClip().getPlays()) {
                increaseRepeatCount();
                isRepeat = true;
            }
            if (state.enableReverse) {
                enableReverseUi();
            } else {
                applyReverseOff();
            }
            setRepeatReverse(state.enableReverseRepeat);
            repeatSwitch.setChecked(state.enableReverseRepeat);
            repeatSwitch.setOnCheckedChangeListener(repeatListener);

            if (isRepeat) {
                label = getString(R.string.undo_redo_repeat_times);
            } else {
                label = getString(R.string.undo_redo_repeat_with_revserse);
            }

            if (isUndo) {
                showHint(getString(R.string.undo_string) + ":" + label);
            } else {
                showHint(getString(R.string.redo_string) + ":" + label);
            }

        }

        private void increaseRepeatCount() {
            // The play count is capped at 6.
            if (getOrCreateEditClip().getPlays() < 6) {
                ready = true;
                getOrCreateEditClip().setPlays(getOrCreateEditClip().getPlays() + 1);
                repeatSwitch.setEnabled(getOrCreateEditClip().getPlays() > 1);
                refreshTimeLabels();

                playNumberText.setText(String.valueOf(getOrCreateEditClip().getPlays()));
                editState.repeatCount = getOrCreateEditClip().getPlays();

            }
        }

        /**
         * Dropping to one play also turns replay-in-reverse off, with the listener detached so no
         * command is recorded for that change.
         */
        private void decreaseRepeatCount() {
            if (getOrCreateEditClip().getPlays() > 1) {
                ready = true;
                getOrCreateEditClip().setPlays(getOrCreateEditClip().getPlays() - 1);
                repeatSwitch.setEnabled(getOrCreateEditClip().getPlays() > 1);
                if (getOrCreateEditClip().getPlays() == 1) {
                    repeatSwitch.setOnCheckedChangeListener(null);
                    repeatSwitch.setChecked(false);
                    repeatSwitch.setOnCheckedChangeListener(repeatListener);
                    getOrCreateEditClip().setReplayWithReverse(false);
                }
                refreshTimeLabels();

                playNumberText.setText(String.valueOf(getOrCreateEditClip().getPlays()));

                editState.enableReverseRepeat = getOrCreateEditClip().isReplayWithReverse();
                editState.repeatCount = getOrCreateEditClip().getPlays();
            }
        }

        private void setRepeatReverse(boolean isChecked) {
            ready = true;
            pausePlayback();
            getOrCreateEditClip().setReplayWithReverse(isChecked);
            refreshTimeLabels();
            editState.enableReverseRepeat = isChecked;
        }

        // If the clip is reversed, ask before turning reverse off for the repeat
        private void disableRepeatWithConfirm() {
            if (getOrCreateEditClip().isReverse()) {
                new AlertDialogs.MessageDialogBuilder(getActivity(), getString(R.string.panel_ae_dialog_message_repeat))
                        .setPositiveAction(new Runnable() {
                            @Override
                            public void run() {
                                applyReverseOff();
                                recordUndoState(repeatTag, editState);
                            }
                        })
                        .setNegativeText(getString(R.string.cancel))
                        .setNegativeAction(new Runnable() {
                            @Override
                            public void run() {
                                applyRepeatOff();
                            }
                        })
                        .setCancelable(false)
                        .showOnUiThread();
            } else {
                editState.repeatCount = getOrCreateEditClip().getPlays();
                recordUndoState(repeatTag, editState);
            }
        }
    }

    /**
     * player pager adapter
     */
    class TabPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        /**
         * Each page's object is the view its tab's bindView returns, which isViewFromObject
         * matches by identity.
         */
        private final EffectTab[] actionEffectTabs;

        public TabPagerAdapter(EffectTab[] tabs) {
            actionEffectTabs = tabs;
        }

        @Override
        public int getCount() {
            return actionEffectTabs.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object item) {
            return view == item;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            EffectTab tab = actionEffectTabs[position];
            return tab == null ? null : getString(tab.titleRes);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            EffectTab tab = actionEffectTabs[position];
            if (tab == null) {
                return null;
            }

            // The page is inflated without attaching to the container and added explicitly, so it
            // joins the container only once.
            View view = getActivity().getLayoutInflater().
                    inflate(tab.layoutRes, container, false);

            container.addView(view);
            return tab.bindView(view);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object item) {
            // Only page views are removed; a null item from a missing tab is ignored.
            if (item instanceof View) {
                container.removeView((View) item);
            }
        }
    }


    /**
     * base for sub tabs
     */
    abstract class EffectTab {
        /**
         * Layout and title resources the adapter uses to inflate and label the page.
         */
        protected final int layoutRes;
        protected final int titleRes;

        public EffectTab(int layoutRes, int titleRes) {
            this.layoutRes = layoutRes;
            this.titleRes = titleRes;
        }

        public abstract View bindView(View v);

        public abstract String getTabTag();

        public abstract void applyState(final DataForAction state, boolean isRedo);
    }

    /**
     * Reverse tab
     */
    class ReverseTab extends EffectTab {
        private final String reverseTag = ReverseTab.class.getSimpleName();

        public ReverseTab(int layoutId, int titleId) {
            super(layoutId, titleId);
        }

        @Override
        public View bindView(View v) {
            // Opens from the first shift's reverse flag and copies it into both states as the undo
            // starting point.
            reverseSwitch = (SwitchCompat) v.findViewById(R.id.actionEffectReverseSwitch);

            reverseSwitch.setChecked(getOrCreateEditClip().isReverse());
            editState.enableReverse = getOrCreateEditClip().isReverse();
            originalState.enableReverse = editState.enableReverse;

            // Turning reverse on goes through confirmReverseOff, which asks first if the clip also
            // repeats; turning it off records a command directly.
            reverseListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Reverse on/off
                    setReverseEnabled(isChecked);
                    if (isChecked) {
                        confirmReverseOff();
                    } else {
                        recordUndoState(reverseTag, editState);
                    }
                }
            };
            reverseSwitch.setOnCheckedChangeListener(reverseListener);

            return v;
        }

        @Override
        public String getTabTag() {
            return reverseTag;
        }

        /**
         * Restores reverse and then the repeat settings from the same state, turning repeat off or
         * restoring its count with replay-in-reverse, with this tab's listener detached.
         */
        @Override
        public void applyState(final DataForAction state, boolean isUndo) {
            pausePlayback();
            reverseSwitch.setOnCheckedChangeListener(null);
            setReverseEnabled(state.enableReverse);
            reverseSwitch.setChecked(state.enableReverse);
            if (!state.enableReverseRepeat) {
                applyRepeatOff();
            } else {
                setRepeatCount(state.repeatCount);
            }
            reverseSwitch.setOnCheckedChangeListener(reverseListener);
        }

        /**
         * Writes the flag to the shift, refreshes the edited labels and keeps editState in step
         * for the next command.
         */
        private void setReverseEnabled(boolean isChecked) {
            ready = true;
            pausePlayback();
            getOrCreateEditClip().setReverse(isChecked);
            refreshTimeLabels();
            editState.enableReverse = isChecked;
        }

        // If the clip repeats, ask before turning the repeat off for the reverse
        private void confirmReverseOff() {
            // With more than one play the user must choose in a dialog that cannot be cancelled:
            // the positive action turns the repeat off and records the reverse change, while the
            // negative action turns reverse back off and records nothing.
            if (getOrCreateEditClip().getPlays() > 1) {
                new AlertDialogs.MessageDialogBuilder(getActivity(), getString(R.string.panel_ae_dialog_message_reverse))
                        .setPositiveAction(new Runnable() {
                            @Override
                            public void run() {
                                applyRepeatOff();
                                recordUndoState(reverseTag, editState);
                            }
                        })
                        .setNegativeText(getString(R.string.cancel))
                        .setNegativeAction(new Runnable() {
                            @Override
                            public void run() {
                                applyReverseOff();
                            }
                        })
                        .setCancelable(false)
                        .showOnUiThread();
            } else {
                recordUndoState(reverseTag, editState);
            }

        }
    }

    /**
     * The host owns the shared edit state object the panel reads and writes, stores the show-tip
     * choice, and reports whether the time-shift confirmation should appear before applying.
     */
    public interface EditorHost extends EditorFragment.EditorController {

        DataForAction getEditState();

        void setShowTipNextTime(boolean show);

        boolean isTimeShiftActive();
    }
}
