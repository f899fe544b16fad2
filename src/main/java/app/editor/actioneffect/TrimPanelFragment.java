/*
 * Runs the editor's trim panel for one clip. The user can move in and out points on a thumbnail
 * strip, set a photo's duration, split at the playhead, and rotate, flip or crop the frame, and
 * Apply writes the result back to the clip. onViewCreated takes the clip from the host, strips its
 * transitions and time shifts, and previews it over its whole original length, so panel times
 * count in microseconds from the clip's own start up to durationUs. Strip touches, handle drags
 * and player callbacks all go through setPlayheadPosition, the in/out setters and refreshAll,
 * which repaint labels, buttons and the trim range. Handle commits, photo duration changes and
 * frame edits become TrimEditCommands whose before-state comes from the active history: the base
 * one, or a fresh crop history while a video is in crop mode. commitEdit runs only after the
 * conflict dialogs are confirmed.
 */
package app.editor.actioneffect;

import android.app.Activity;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.ClipContainerView;
import com.en.creative.video.editing.widget.ClipThumbView;
import com.en.creative.video.editing.widget.TrimView;

import app.res.drawable.DevFlags;
import analytics.DurationBucket;
import analytics.EventName;
import analytics.FlurryAgentUtils;
import analytics.ParamName;
import app.dialog.TrimCallbacks;
import app.dialog.ZoomController;
import app.dialog.AlertDialogs.MessageDialogBuilder;
import app.movie.controller.ControllerUtils;
import app.movie.controller.EditorFragment;
import app.movie.controller.HelpScreen;
import app.movie.controller.PanelController;
import app.movie.controller.PlaybackCallback;
import app.movie.controller.PlaybackUtils;
import app.movie.controller.SeekListener;
import app.editing.data.DataForTrim;
import ui.editor.playback.SwitcherControl;
import app.view.overlay.AutoHideBase;
import app.timeline.ClipTiming;
import app.timeline.MediaClip;
import app.timeline.Project;
import app.timeline.RoiEffect;
import app.timeline.TimelineUnit;
import app.undo.CommandKeeper;
import app.undo.TrimEditCommand;
import app.image.MathUtils;
import app.zoom.ZoomCallbackHelper;
import app.zoom.ZoomTouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TrimPanelFragment extends EditorFragment implements PanelCallbacks {

    public static final String TAG = TrimPanelFragment.class.getSimpleName();

    /**
     * Microseconds per millisecond; toMillis and the photo seek bar's 100 ms steps divide by it.
     */
    private final long millisecondUs = 1000L;

    /**
     * One second in microseconds: the upper bound of minDurationUs and the divisor for the photo
     * duration label.
     */
    private final long oneSecondUs = 1000000L;

    private final long defaultDurationUs = 1000000L;

    private TextView markInText;

    private TextView markOutText;

    private TextView trimmedDurationText;

    private TextView indicatorText;

    private View headTextArea;

    private TrimPanelHost host;

    /**
     * Built on the first layout by refreshTimeScalerLocal and null until then, which
     * refreshWhenReady uses to defer trim-range updates.
     */
    private ZoomController timeScaler;

    private AutoHideViews autoHideHelper;

    private View photoArea;

    private TextView photoDurationText;

    private SeekBar photoDurationSeekBar;

    private CheckBox debugIndicatorBox;

    /**
     * True until the minimum-duration toast has been shown; showMinDurationToast clears it, so the
     * toast appears at most once for the life of this fragment.
     */
    private boolean minDurationToastShown = true;

    /**
     * Shortest allowed gap between in and out: one second, or the whole clip when it is shorter.
     * For a 600 ms clip it is 600 ms, so neither handle can move inward.
     */
    private long minDurationUs;

    /**
     * Playhead in the clip's own time, mirrored into editState.indicatorUs by setPlayheadPosition.
     */
    private long playheadUs;

    /**
     * In and out points in microseconds of the clip's own time, within 0 to durationUs; they reach
     * the clip in commitEdit.
     */
    private long inPointUs;

    private long outPointUs;

    /**
     * Length the strip maps onto its full width: the original duration for video, a fixed 10 s for
     * photos.
     */
    private long durationUs;

    /**
     * Pixel width of the clip strip's content area, set on its first layout and 1 until then; it
     * converts time fractions to pixels.
     */
    private int zoom = 1;

    private MediaClip clip;

    /**
     * Work that needs the strip's measured width; the layout listener runs and empties it on the
     * first width change.
     */
    private List<Runnable> pendingLayoutTasks = new ArrayList<>();

    /**
     * Whether the playhead indicator shows on the trim strip; every TrimRangeInfo built by
     * createRangeInfo carries it.
     */
    private boolean indicatorVisible = true;

    /**
     * Lets the layout listener know it may drain pendingLayoutTasks.
     */
    private boolean layoutReady;

    /**
     * True once the in or out point was changed or a split confirmed. It makes the conflict
     * dialogs appear, and tells commitEdit to leave the original time shifts off the clip.
     */
    private boolean rangeDirty = false;

    /**
     * Set by split while its confirmation dialogs are pending, so they apply before the range is
     * marked dirty. Cleared when Apply starts its own confirmation.
     */
    private boolean splitPending = false;

    /**
     * Toggled by the debug check box. While on, playhead times are clamped to [in, out] and range
     * changes reach the host's playback range.
     */
    private boolean snapEnabled = true;

    /**
     * Live edit state: ROI, rotation degree, in point in lengthUs, out point in offsetUs, playhead
     * and the saved time shifts. Undo and redo write their states into it.
     */
    private DataForTrim editState;

    /**
     * Copy taken when the panel opens; it is the before-state of the first command on the base
     * history.
     */
    private DataForTrim originalEditState;

    /**
     * True only while a video is being cropped; photos get the crop gestures without entering this
     * mode.
     */
    private boolean cropMode = false;

    /**
     * Snapshots taken when a video enters crop mode: the ROI to put back if crop is left without
     * Apply, the before-state of the first crop command, and the ready flag to restore on leaving.
     */
    private RoiEffect savedTransform;
    private DataForTrim cropEditState;
    private boolean savedEdited;

    /**
     * Two undo histories and the one in use: baseController for the panel, cropController for one
     * crop session. getCommandKeeper, apply and cancel all work on activeController.
     */
    private CommandKeeper baseController;
    private CommandKeeper cropController;
    private CommandKeeper activeController;

    private TrimView trimView;
    private ClipContainerView clipContainer;
    private View markInButton;
    private View markOutButton;
    private View resetMarkButton;
    private View flipButton;
    private View splitButton;
    private View rotateButton;
    private View cropButton;
    private ViewSwitcher playPauseSwitcher;
    private SwitcherControl cropRange;

    private View bottomSpace;

    /**
     * Runs the action after up to two confirmations: first the time-shift conflict, then the title
     * conflict in runAfterTitleConfirmLocal. A dialog appears only when its flag is set, ready is
     * on and the range was changed or a split is pending. Cancelling either dialog drops the
     * action.
     */
    private void confirmAeConflictThenRun(final Runnable action) {
        // Example: a clip with time shifts whose range was dragged shows this dialog first; if
        // only rotation changed, the range is not dirty and the title check runs at once.
        if (editState.hasTimeShifts && ready && (rangeDirty || splitPending)) {
            MessageDialogBuilder builder = new MessageDialogBuilder(getActivity(),
                    getString(R.string.panel_tr_dialog_message_ae_conflict_message));

            builder.setPositiveAction(new Runnable() {
                @Override
                public void run() {
                    runAfterTitleConfirmLocal(action);
                }
            }).setNegativeText(getString(R.string.cancel)).showOnUiThread();
        } else {
            runAfterTitleConfirmLocal(action);
        }
    }

    private void runAfterTitleConfirmLocal(final Runnable action) {
        // Photos and videos get different wording; the positive button runs the action directly.
        if (editState.hasTitle && ready && (rangeDirty || splitPending)) {
            String message = getString(clip.isPhoto()
                    ? R.string.panel_tr_dialog_message_ti_conflict_message_general_change_title_sticker
                    : R.string.panel_tr_dialog_message_ti_conflict_message_change_title_sticker);

            MessageDialogBuilder builder = new MessageDialogBuilder(getActivity(), message);

            builder.setPositiveAction(action)
                    .setNegativeText(getString(R.string.cancel))
                    .showOnUiThread();
        } else {
            action.run();
        }
    }

    private void commitEdit() {
        // host is null after onDetach; nothing is written then.
        if (host == null) return;
        if (ready) {
            // Writes the panel's in and out points onto the clip.
            clip.setInTimeUs(inPointUs);
            clip.setOutTimeUs(outPointUs);

            // An unchanged range gets the clip's original time shifts back; a changed range or a
            // split leaves them off.
            if (!rangeDirty) {
                restoreTimeShifts();
            }

            clip.setRoi(editState.roiEffect);

            // Hands the finished clip to the host, then logs the trim event with the values just
            // applied.
            host.applyTrack(clip);
            logTrimApplied();
        } else {
            // Nothing to apply: the clip plays as it did before the panel opened.
            restoreTimeShifts();
            host.showLoading();
        }
    }

    /** Puts back on the clip the time shifts that onViewCreated took off it for the preview. */
    private void restoreTimeShifts() {
        // Clearing first makes repeated calls leave exactly one copy of each saved shift.
        clip.clearTimeShifts();
        for (ClipTiming timeShift : editState.timeShifts) {
            clip.addTimeShift(timeShift);
        }
    }

    /**
     * Creates a copy of the current clip with trim points and ROI applied.
     * Used for split operations.
     */
    private MediaClip createClipCopy() {
        // Example: in 2 s, out 9 s gives a copy trimmed 2–9 s carrying the panel's ROI;
        // splitAtPlayhead then moves its start to the playhead.
        MediaClip copy = clip.copy();
        copy.setInTimeUs(inPointUs);
        copy.setOutTimeUs(outPointUs);
        copy.setRoi(editState.roiEffect);
        return copy;
    }

    /**
     * Queued by initTrimView and run on the first layout, so the time scaler is built from the
     * measured strip width.
     */
    final Runnable layoutTask = new Runnable() {
        @Override
        public void run() {
            refreshTimeScalerLocal();
        }
    };

    /**
     * Order matters: updateButtonEnabled must run before updateSplitEnabled, which reads the mark
     * buttons' enabled state.
     */
    private void refreshAll() {
        updateTimeLabels();
        updateButtonEnabled();
        refreshWhenReady();
        updateSplitEnabled();
    }

    /**
     * Reapplies the ROI zoom on every progress report so the preview keeps showing the crop.
     */
    private SeekListener playbackListener = new SeekListener() {
        @Override
        public void onProgressChanged(float position, boolean fromUser, boolean contentChanged) {
            applyRoiOverlay();
        }
    };

    /**
     * Crop gesture handler for the preview: each pan viewport becomes the clip's ROI, and the end
     * of a pan records one ROI command.
     */
    final ZoomTouchListener.ZoomCallback roiListener = new ZoomTouchListener.ZoomCallback() {
        @Override
        public void onViewportChanged(RectF rect) {
            applyRect(rect);
        }

        @Override
        public boolean isZoomEnabled() {
            // Reports zoom as disabled to the gesture listener.
            return false;
        }

        @Override
        public void onPanStart(RectF viewport) {
            ZoomCallbackHelper.notifyViewport(this, viewport);
        }

        @Override
        public void onPanEnd(RectF rect) {
            applyRect(rect);
            // Records the pan as a single ROI command rather than one per viewport change.
            pushEditCommandLocal(TrimEditCommand.TrimEditType.ROI, editState);
        }

        private void applyRect(RectF rectF) {
            // A null viewport stands for the whole frame.
            if (rectF == null) {
                rectF = new RectF(ZoomTouchListener.UNIT_RECT);
            }
            RoiEffect.NormalizedRect normalizedRect = new RoiEffect.NormalizedRect(rectF);
            RoiEffect roiEffect = clip.getRoi();
            // A clip with no ROI gets one here; begin and end use the same rect, so the crop does
            // not change across the clip.
            if (roiEffect == null) {
                roiEffect = new RoiEffect(2, normalizedRect, normalizedRect);
                clip.setRoi(roiEffect);
            }
            roiEffect.setBeginRoi(normalizedRect);
            roiEffect.setEndRoi(normalizedRect);
            // Pushes the changed clip to the player so the preview reflects the new crop.
            host.setPlayback(clip);
            // Stores a copy of the clip's ROI in editState and marks the panel changed so Apply
            // commits it.
            editState.roiEffect = roiEffect.copy();
            ready = true;
        }
    };

    /**
     * Deferred trim-range refresh, queued by refreshWhenReady until the time scaler exists.
     */
    private Runnable widthTask = new Runnable() {
        @Override
        public void run() {
            refreshTrimReferrer();
        }
    };

    /**
     * Scrub handler shared by the clip strip and the trim view's touch target: every event moves
     * the playhead, and the action decides how the host seeks.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Converts the touch x, measured from the padding start, to microseconds with the time
            // scaler's factor; timeScaler is created on the first layout.
            long us = (long) ((event.getX() - v.getPaddingStart()) * timeScaler.getZoom());
            if (snapEnabled) {
                // Example: in 2 s, out 9 s, a touch at 9.5 s lands on 9 s.
                us = snapTimeLocal(inPointUs, us, outPointUs);
            }
            setPlayheadPosition(us);
            refreshAll();

            // Down starts a host scrub, move previews, and up or cancel commit the seek and start
            // the hide timer for the playhead label. In crop mode the crop callback is detached on
            // down and reattached on up or cancel, so scrubbing does not pan the ROI.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (cropMode) {
                        host.setZoomCallback(roiListener);
                    }
                    autoHideHelper.show().scheduleHide();
                    host.commitSeek(us);
                    break;
                case MotionEvent.ACTION_DOWN:
                    if (cropMode) {
                        host.setZoomCallback(null);
                    }
                    autoHideHelper.show();
                    host.beginScrub();
                    break;
                case MotionEvent.ACTION_MOVE:
                    host.previewSeek(us);
                    break;
                default:
                    break;
            }
            // Consumes every event so the view keeps receiving the rest of the gesture.
            return true;
        }
    };

    /**
     * Example: 2.5 s of a 10 s source puts the playhead at 0.25 of the strip.
     * editState.indicatorUs follows so recorded states carry the playhead.
     */
    private void setPlayheadPosition(long us) {
        playheadUs = us;
        editState.indicatorUs = us;
        clipContainer.setPlayheadPosition(us * 1f / durationUs);
        updatePlayheadLabel();
    }

    /**
     * Snapping here is a clamp: values outside [minUs, maxUs] move to the nearer bound.
     */
    private long snapTimeLocal(long minUs, long us, long maxUs) {
        return MathUtils.clampLong(us, minUs, maxUs);
    }

    /**
     * Left handle: while dragging, the in point is clamped and previewed; on release it is stored
     * in editState.lengthUs and recorded as TRIM_IN.
     */
    final TrimView.OnValueChangeListener leftTrimListener = new TrimView.OnValueChangeListener() {

        @Override
        public void onValueChanging(long us) {
            us = clampLeft(us);
            markInText.setTranslationX(computeIndicatorX(us, TrimView.IndicatorSide.LEFT));
            markInText.bringToFront();
        }

        @Override
        public void onValueCommitted(long us) {
            autoHideHelper.show().scheduleHide();
            us = clampLeft(us);
            host.commitSeek(us);
            editState.lengthUs = us;
            pushEditCommandLocal(TrimEditCommand.TrimEditType.TRIM_IN, editState);
        }

        @Override
        public void onTrackingStarted() {
            autoHideHelper.show();
            host.beginScrub();
        }

        // Example: out 8 s and a 1 s minimum cap the in point at 7 s, and landing exactly on 7 s
        // triggers the one-time toast. The playhead and preview follow the new in point and the
        // range is marked dirty.
        private long clampLeft(long us) {
            us = Math.min(us, (outPointUs - minDurationUs));
            showMinDurationToast(us == (outPointUs - minDurationUs));
            setPlayheadPosition(us);
            setInPointAndDirty(us);
            host.previewSeek(us);
            refreshAll();
            return us;
        }

        @Override
        public void onStateChanged(boolean dragging, int side) {
            TrimCallbacks.onStateChanged(this, dragging, side);
        }
    };

    /**
     * Right handle mirrors the left: the out point stays at least minDurationUs after the in point
     * and is stored in editState.offsetUs as TRIM_OUT.
     */
    final TrimView.OnValueChangeListener rightTrimListener = new TrimView.OnValueChangeListener() {
        @Override
        public void onValueChanging(long us) {
            us = clampRight(us);
            markOutText.setTranslationX(computeIndicatorX(us, TrimView.IndicatorSide.RIGHT));
            markOutText.bringToFront();
        }

        @Override
        public void onValueCommitted(long us) {
            autoHideHelper.show().scheduleHide();
            us = clampRight(us);
            host.commitSeek(us);
            editState.offsetUs = us;
            pushEditCommandLocal(TrimEditCommand.TrimEditType.TRIM_OUT, editState);
        }

        @Override
        public void onTrackingStarted() {
            autoHideHelper.show();
            host.beginScrub();
        }

        private long clampRight(long us) {
            // Example: in 3 s with a 1 s minimum lifts any out point under 4 s to 4 s.
            us = Math.max(us, (inPointUs + minDurationUs));
            showMinDurationToast(us == (inPointUs + minDurationUs));
            setPlayheadPosition(us);
            setOutPointAndDirty(us);
            host.previewSeek(us);
            refreshAll();
            return us;
        }

        @Override
        public void onStateChanged(boolean dragging, int side) {
            TrimCallbacks.onStateChanged(this, dragging, side);
        }
    };

    /**
     * Applies a player-reported time to the handle the trim view has selected, first limiting the
     * host's playback range to where that handle may go. Within the limit the unclamped originUs
     * is used, so the handle can follow the player outside the current range. Neither dirty flag
     * is set here.
     */
    private long adjustForIndicator(long us, long originUs) {
        if (trimView.getSelectedIndicatorSide().is(TrimView.IndicatorSide.LEFT) && outPointUs != us) {
            host.setPlaybackRange(0L, (outPointUs - minDurationUs));
            // Example: out 8 s, minimum 1 s; a player time of 7.5 s sets the in point to 7 s and
            // shows the toast, and 5 s sets it to 5 s.
            if (us > (outPointUs - minDurationUs)) {
                us = (outPointUs - minDurationUs);
                showMinDurationToast(true);
            } else {
                us = originUs;
            }
            inPointUs = us;
        } else if (trimView.getSelectedIndicatorSide().is(TrimView.IndicatorSide.RIGHT) && inPointUs != us) {
            host.setPlaybackRange(inPointUs + minDurationUs, durationUs);
            if (us < (inPointUs + minDurationUs)) {
                us = (inPointUs + minDurationUs);
                showMinDurationToast(true);
            } else {
                us = originUs;
            }
            outPointUs = us;
        } else {
            // No handle selected, or the time equals the opposite point: only the normal range is
            // pushed.
            applyRangeToHost();
        }
        return us;
    }

    /**
     * Converts a time to the label's x offset so its center sits over the handle. Left:
     * zoom·us/durationUs pixels plus padding, minus half the label width; zoom 1000 px with 2.5 s
     * of 10 s gives 250 px before padding. Right measures back from the strip's end.
     */
    private float computeIndicatorX(long us, TrimView.IndicatorSide indicatorSide) {
        float x = 0f;
        switch (indicatorSide) {
            case LEFT:
                x = zoom * 1f * us / durationUs + (clipContainer.getPaddingStart() - 0.5f * markInText
                        .getWidth() - ((View) markInText.getParent())
                        .getPaddingStart());
                break;
            case RIGHT:
                x = zoom * 1f * (1f * us / durationUs - 1) - ((clipContainer.getPaddingEnd() - 0.5f * markOutText
                        .getWidth() - ((View) markOutText.getParent())
                        .getPaddingEnd()));
                break;
            default:
                break;
        }
        return x;
    }

    /**
     * Player callbacks: progress, seek and buffer reports all move the playhead, but only buffer
     * reports pass true and can move a selected handle.
     */
    final PlaybackCallback seekListener = new PlaybackCallback() {
        @Override
        public void onProgress(long us, long totalUs) {
            handleSeek(us, false);
        }

        @Override
        public void onSeek(long us, long totalUs) {
            handleSeek(us, false);
        }

        @Override
        public void onBuffer(long us, long totalUs) {
            handleSeek(us, true);
        }

        private void handleSeek(long us, boolean fromUser) {
            long origin = us;
            // Clamps the reported time into [in, out] while snapping is on; origin keeps the
            // unclamped value for adjustForIndicator.
            if (snapEnabled) {
                us = snapTimeLocal(inPointUs, us, outPointUs);
            }
            // Photos skip the show and hide cycle of the playhead label.
            if (clip.isVideo()) {
                autoHideHelper.show().scheduleHide();
            }
            updatePlayheadLabel();

            TrimView.IndicatorSide indicatorSide = trimView.getSelectedIndicatorSide();
            if (indicatorSide.isNot(TrimView.IndicatorSide.NONE) && fromUser) {
                us = adjustForIndicator(us, origin);
                // A handle moved, so Apply has something to commit.
                ready = true;
                switch (indicatorSide) {
                    case LEFT:
                        markInText.setTranslationX(computeIndicatorX(us, indicatorSide));
                        markInText.bringToFront();
                        break;
                    case RIGHT:
                        markOutText.setTranslationX(computeIndicatorX(us, indicatorSide));
                        markOutText.bringToFront();
                        break;
                    default:
                        break;
                }
            } else {
                applyRangeToHost();
            }
            setPlayheadPosition(us);
            refreshAll();
        }

        @Override
        public boolean isSeekable() {
            return PlaybackUtils.isPlaying(this);
        }

        @Override
        public void onSpeedChanged(int speed) {
            PlaybackUtils.onVolume(this, speed);
        }

        @Override
        public boolean isPrepared() {
            return PlaybackUtils.isReady(this);
        }

        @Override
        public void onComplete() {
            PlaybackUtils.onAttach(this);
        }
    };


    /**
     * Integer division truncates: 1,999 us gives 1 ms.
     */
    private long toMillis(long microseconds) {
        return microseconds / millisecondUs;
    }

    /**
     * Log trim applied event.
     */
    private void logTrimApplied() {
        Map<FlurryAgentUtils.ParamKey, String> params = new HashMap<>();

        long duration = toMillis(outPointUs - inPointUs);
        String crop = "N/A";
        // Rotation is logged as the edit state's degree. Crop is logged as the ROI's area fraction
        // with two decimals, for example 0.8 by 0.5 gives "0.40", or as "1" when there is no ROI.
        String rotate = editState == null ? "N/A" : "" + editState.degree;
        if (editState != null) {
            RoiEffect roi = editState.roiEffect;
            if (roi == null) {
                crop = "1";
            } else {
                RoiEffect.NormalizedRect nr = roi.getBeginRoi();
                crop = String.format(Locale.US, "%.2f", nr.getWidth() * nr.getHeight());
            }
        }

        // The trim length is logged as a duration bucket of its millisecond value, not as the raw
        // number.
        params.put(ParamName.TRIM_DURATION, DurationBucket.format(duration));
        params.put(ParamName.USER_ROTATE, rotate);
        params.put(ParamName.CROP_AREA_PERCENTAGE, crop);

        FlurryAgentUtils.logEvent2(EventName.APPLY_TRIM_PANEL, params);
    }

    private void updatePlayheadLabel() {
        // Centers the playhead label over the container's playhead x, using the label's measured
        // width.
        indicatorText.setTranslationX(clipContainer.getPlayheadCenterX() - 0.5f * indicatorText.getWidth());
    }

    private void showMinDurationToast(boolean show) {
        // Only the first hit of the minimum shows the toast; later hits stay silent.
        if (show && minDurationToastShown) {
            minDurationToastShown = false;
            host.showToast(String.format(getString(R.string.panel_tr_toast_message_min_duration), "1"));
        }
    }

    /**
     * Creates a time scaler that maps the trim view width to the clip duration.
     */
    private void refreshTimeScalerLocal() {
        // Microseconds per pixel: a 10 s source on a 1000 px strip gives 10,000.
        double unit = durationUs * 1d / zoom;
        timeScaler = new ZoomController(unit);
        trimView.setTimeScaler(timeScaler);
    }

    /**
     * Before the first layout there is no time scaler, so the referrer update is queued. Each such
     * call queues another copy of the same task, and all run in order once the width is known.
     */
    private void refreshWhenReady() {
        if (timeScaler == null) {
            layoutReady = true;
            pendingLayoutTasks.add(widthTask);
        } else {
            refreshTrimReferrer();
        }
    }

    private void refreshTrimReferrer() {
        trimView.setReferrer(createRangeInfo(inPointUs, outPointUs));
    }

    private TrimView.TrimRangeInfo createRangeInfo(long startTime, long endTime) {
        return new TrimView.TrimRangeInfo(startTime, endTime, 0L, durationUs, 0L, 0L, true,
                indicatorVisible);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reads the clip's current trim before anything else changes the clip.
        clip = host.getCurrentTrack();
        inPointUs = clip.getInTimeUs();
        outPointUs = clip.getOutTimeUs();
        long duration;
        if (clip.isPhoto()) {
            // photos use a fixed 10 s range
            duration = 10000000L;
        } else {
            duration = clip.getOriginalDurationUs();
        }
        durationUs = duration;
        // Example: a 600 ms video gets a 600 ms minimum; a clip of one second or longer gets one
        // second.
        minDurationUs = Math.min(duration, oneSecondUs);
        editState = host.loadEditState(clip);
        // Kept as the undo baseline before any edit touches editState.
        originalEditState = editState.copy();
        // Transitions and time shifts are taken off so the preview plays the clip alone; the
        // shifts survive in editState.timeShifts for restoreTimeShifts.
        clip.clearTransitions();
        clip.clearTimeShifts();
        playheadUs = editState.indicatorUs;
        // Playback is limited to the current trim, while the preview below spans the whole clip.
        host.setPlaybackRange(inPointUs, outPointUs);
        // The panel counts in the clip's own time, so the preview shows the clip alone over its
        // whole length; the clip itself keeps its trim until commitEdit.
        MediaClip whole = clip.copy();
        whole.setInTimeUs(0L);
        whole.setOutTimeUs(durationUs);
        host.seekTrack(whole, playheadUs);
        host.getZoomTouchListener().setMode(0);
        applyRoiOverlay();
        // Init order matters: head views must exist before setPlayheadPosition moves the playhead
        // label, and tool buttons before updateButtonVisibility, which may click the crop button.
        initDebugCheckBox();
        initHeadViews();
        initTrimView();
        initPhotoArea();
        initMarkButtons();
        initToolButtons();
        updateButtonVisibility();
        setPlayheadPosition(playheadUs);
        refreshAll();
        updateDebugVisibility();
        // Created last, so nothing during setup is recorded; pushEditCommandLocal ignores calls
        // until this exists.
        activeController = baseController = new CommandKeeper(TAG, this);
        host.setOverlay(clip.isPhoto() ? HelpScreen.TRIM_PHOTO : HelpScreen.TRIM);
    }

    private void initTrimView() {

        clipContainer = (ClipContainerView) findViewById2(R.id.trimPanelClipArea);
        clipContainer.setOnTouchListener(touchListener);

        trimView = (TrimView) findViewById2(R.id.trimPanelTrimRange);
        // The trim view forwards its touches to the same scrub listener.
        trimView.attachTouchTarget(clipContainer, touchListener);
        trimView.setLeftOnValueChangeListener(leftTrimListener);
        trimView.setRightOnValueChangeListener(rightTrimListener);

        clipContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only the first real width counts: an unchanged nonzero width returns at once,
                // and zoom is set from the content width when the width first becomes nonzero.
                int oldW = oldRight - oldLeft;
                int w = right - left;
                if (oldW == w && oldW > 0) {
                    return;
                }
                if (oldW == 0 && w > 0) {
                    if (zoom != w) {
                        zoom = w - v.getPaddingStart() - v.getPaddingEnd();
                    }
                }
                // Runs queued tasks in insertion order. layoutTask, which builds the time scaler,
                // is queued before any widthTask, so the scaler exists when the trim range
                // refreshes.
                if (layoutReady && pendingLayoutTasks.size() > 0) {
                    for (Runnable task : pendingLayoutTasks) {
                        if (task != null) {
                            task.run();
                        }
                    }
                    pendingLayoutTasks.clear();
                }
            }
        });
        // Set before queueing so the next layout change drains the list.
        layoutReady = true;
        pendingLayoutTasks.add(layoutTask);

        ClipThumbView track = (ClipThumbView) findViewById2(R.id.trimPanelTrack);
        track.setContentDescription("[AID]TrimPanel_Track");
        track.setMediaPath(clip.getTitle(), clip.isPhoto(), clip.getOrientation());
        // The thumbnail track shows the whole source, matching the panel's time axis from 0 to
        // durationUs.
        track.setInTimeUs(0L);
        track.setOutTimeUs(durationUs);
    }

    /**
     * Debug control for snapping; checking it turns clamping and range pushes back on and pushes
     * the current range to the host.
     */
    private void initDebugCheckBox() {
        debugIndicatorBox = (CheckBox) findViewById2(R.id.trimPanel_debug_indicator_bound);
        debugIndicatorBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                snapEnabled = isChecked;
                if (isChecked) {
                    host.setPlaybackRange(inPointUs, outPointUs);
                } else {
                    host.onFinish();
                }
            }
        });
    }

    private void initHeadViews() {
        headTextArea = findViewById2(R.id.trimPanelHeadTextArea);
        markInText = (TextView) findViewById2(R.id.trimPanelMarkInPositionText);
        markOutText = (TextView) findViewById2(R.id.trimPanelMarkOutPositionText);
        trimmedDurationText = (TextView) findViewById2(R.id.trimPanelTrimmedDurationText);
        indicatorText = (TextView) findViewById2(R.id.trimPanelIndicatorPositionText);

        // Only the playhead label auto-hides.
        autoHideHelper = new AutoHideViews(indicatorText);
    }

    private void initMarkButtons() {
        markInButton = findViewById2(R.id.trimPanelMarkInButton);
        markOutButton = findViewById2(R.id.trimPanelMarkOutButton);
        resetMarkButton = findViewById2(R.id.trimPanelResetMarkButton);

        // Mark buttons copy the playhead into the in or out point; updateButtonEnabled keeps them
        // disabled unless the result leaves at least minDurationUs between the points. They record
        // no undo command.
        markInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setInPointAndDirty(playheadUs);
                refreshAll();
            }
        });

        markOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOutPointAndDirty(playheadUs);
                refreshAll();
            }
        });

        // Reset restores the full range from 0 to durationUs.
        resetMarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setInPointAndDirty(0L);
                setOutPointAndDirty(durationUs);
                refreshAll();
            }
        });
    }

    /**
     * Every in/out change through these setters marks the panel changed and the range dirty, then
     * pushes the range to the host.
     */
    private void setInPointAndDirty(long us) {
        inPointUs = us;
        ready = true;
        rangeDirty = true;
        applyRangeToHost();
    }

    private void setOutPointAndDirty(long us) {
        outPointUs = us;
        ready = true;
        rangeDirty = true;
        applyRangeToHost();
    }

    private void initPhotoArea() {
        photoArea = findViewById2(R.id.trimPanelPhotoArea);
        bottomSpace = findViewById2(R.id.trimPanelBottomSpace);

        photoDurationText = (TextView) findViewById2(R.id.trimPanelPhotoDurationText);
        photoDurationSeekBar = (SeekBar) findViewById2(R.id.trimPanelPhotoDurationSeekBar);

        // Each seek bar step is 100 ms; progress 0 stands for 0.1 s.
        setPhotoDuration(outPointUs);
        long maxTimeUs = clip.getOriginalDurationUs();
        if (clip.isPhoto() && maxTimeUs > 0) {
            // At least 99, which is 10 s; a 25 s source gives 249.
            int max = Math.max(99, (int) (maxTimeUs / (100 * millisecondUs) - 1));
            photoDurationSeekBar.setMax(max);
        }
        // Example: a 3 s photo starts at progress 29.
        photoDurationSeekBar.setProgress((int) (outPointUs / (100 * millisecondUs) - 1));

        photoDurationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ready = true;
                // Progress p maps to (p+1)·100 ms: 0 is 0.1 s and 49 is 5.0 s. The change is
                // recorded only when the touch ends.
                long targetDuration = (progress + 1) * 100 * millisecondUs;
                setPhotoDuration(targetDuration);
                editState.offsetUs = targetDuration;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                pushEditCommandLocal(TrimEditCommand.TrimEditType.TRIM_OUT, editState);
            }
        });
    }

    /**
     * Sets the out point and shows out minus in as seconds; the local durationUs is the shown
     * length, not the field.
     */
    private void setPhotoDuration(long us) {
        outPointUs = us;
        long durationUs = us - inPointUs;
        // shown in seconds with one decimal
        photoDurationText.setText(String.format(Locale.US, "%.1f", (durationUs * 1.0 / oneSecondUs)));
    }

    private void initToolButtons() {
        // The tool buttons are found in the host's view, not in this fragment's layout.
        View rootView = host.getViewSource();

        playPauseSwitcher = (ViewSwitcher) rootView.findViewById(R.id.trimPlayPauseSwitcher);

        flipButton = rootView.findViewById(R.id.trimPanelFlipButton);
        flipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flip and rotate each pause playback, let the host change the edit state, refresh
                // the ROI zoom and record one command.
                host.getPlayerControls().pause();
                host.setEditStateFromTrim(editState);
                applyRoiOverlay();
                ready = true;
                pushEditCommandLocal(TrimEditCommand.TrimEditType.FLIP, editState);
            }
        });
        splitButton = rootView.findViewById(R.id.trimPanelSplitButton);
        splitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Split makes the conflict dialogs apply, and once confirmed marks the range dirty
                // so commitEdit drops the original time shifts.
                host.getPlayerControls().pause();
                ready = true;
                splitPending = true;
                confirmAeConflictThenRun(new Runnable() {
                    @Override
                    public void run() {
                        // The dialogs can finish after onDetach has cleared host.
                        if (host == null) return;
                        rangeDirty = true;
                        splitAtPlayhead();
                        commitEdit();
                    }
                });
            }
        });

        rotateButton = rootView.findViewById(R.id.trimPanelRotateButton);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.getPlayerControls().pause();
                host.setCropState(editState);
                applyRoiOverlay();
                ready = true;
                pushEditCommandLocal(TrimEditCommand.TrimEditType.ROTATE, editState);
            }
        });

        cropButton = rootView.findViewById(R.id.trimPanelCropButton);
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Crop starts with ready cleared and the previous value saved, so leaving crop
                // without Apply restores it.
                savedEdited = ready;
                ready = false;
                // A clip without a ROI is not cropped: the crop starts from the whole frame, the
                // ROI that reset gives, for the crop gestures to move.
                if (clip.getRoi() == null) {
                    RoiEffect.NormalizedRect whole = new RoiEffect.NormalizedRect(ZoomTouchListener.UNIT_RECT);
                    clip.setRoi(new RoiEffect(2, whole, whole));
                }
                applyRoiOverlay();
                host.setZoomCallback(roiListener);
                cropRange = new SwitcherControl(playPauseSwitcher, host.getPlayerControls(),
                        0, 1);
                host.setControls(cropRange);
                // Only videos enter crop mode and snapshot their ROI and edit state; for photos
                // the crop gestures are simply attached.
                if (clip.isVideo()) {
                    setCropMode(true);
                    savedTransform = clip.getRoi().copy();
                    cropEditState = editState.copy();
                    host.setOverlay(HelpScreen.CROP_VIDEO);
                }
            }
        });
    }

    /**
     * Entering always starts a fresh crop history, and leaving clears it. activeController decides
     * which history apply and cancel act on.
     */
    private void setCropMode(boolean cropMode) {
        this.cropMode = cropMode;
        if (cropMode) {
            if (cropController != null) {
                cropController.clear();
            }
            cropController = new CommandKeeper(TAG + ":Crop", this);
        } else {
            if (cropController != null) {
                cropController.clear();
            }
        }
        activeController = cropMode ? cropController : baseController;
        // Toolbar, playhead indicator, crop reset button, title and tool row all follow the mode.
        host.hideToolbar();
        setIndicatorEnabled(!cropMode);
        setCropButtonState(cropMode);
        setToolsVisible(cropMode);
    }

    /**
     * Photos click the crop button at once so the crop gestures are live. Crop and split are made
     * invisible rather than gone for photos, so they keep their space.
     */
    private void updateButtonVisibility() {
        boolean isImage = clip.isPhoto();

        int videoVisibility = isImage ? View.GONE : View.VISIBLE;
        int photoVisibility = isImage ? View.VISIBLE : View.GONE;
        int videoToolVisibility = isImage ? View.INVISIBLE : View.VISIBLE;
        if (isImage) {
            cropButton.callOnClick();
        }
        photoArea.setVisibility(photoVisibility);
        clipContainer.setVisibility(videoVisibility);
        trimmedDurationText.setVisibility(videoVisibility);
        cropButton.setVisibility(videoToolVisibility);
        playPauseSwitcher.setVisibility(View.GONE);
        splitButton.setVisibility(videoToolVisibility);
    }

    private void setToolsVisible(boolean cropMode) {
        if (cropMode) {
            flipButton.setVisibility(View.GONE);
            cropButton.setVisibility(View.GONE);
            playPauseSwitcher.setVisibility(View.GONE);
            splitButton.setVisibility(View.GONE);
            rotateButton.setVisibility(View.GONE);
        } else {
            flipButton.setVisibility(View.VISIBLE);
            cropButton.setVisibility(View.VISIBLE);
            playPauseSwitcher.setVisibility(View.GONE);
            splitButton.setVisibility(View.VISIBLE);
            rotateButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateTimeLabels() {
        markInText.setText(formatTime(inPointUs));
        markOutText.setText(formatTime(outPointUs));
        trimmedDurationText.setText(formatTime(outPointUs - inPointUs));
        indicatorText.setText(formatTime(playheadUs));
    }

    /**
     * Example: in 0, out 10 s, minimum 1 s: mark-in is enabled for playheads up to 9 s and
     * mark-out from 1 s.
     */
    private void updateButtonEnabled() {
        boolean canMarkIn = playheadUs <= outPointUs - minDurationUs && inPointUs <= outPointUs;
        boolean canMarkOut = playheadUs >= inPointUs + minDurationUs && inPointUs <= outPointUs;
        markInButton.setEnabled(canMarkIn);
        markOutButton.setEnabled(canMarkOut);
        resetMarkButton.setEnabled(true);
    }

    /**
     * Split needs both, so the playhead must be at least minDurationUs from each end: 1 s to 9 s
     * in the example above. This holds even while the mark buttons are hidden.
     */
    private void updateSplitEnabled() {
        if (markInButton.isEnabled() && markOutButton.isEnabled()) {
            splitButton.setEnabled(true);
        } else {
            splitButton.setEnabled(false);
        }
    }

    /**
     * Shows the clip over its whole original length with the given ROI; commitEdit later writes
     * the panel's in and out points onto the clip.
     */
    private void applyEditState(RoiEffect savedTransform) {
        clip.setInTimeUs(0L);
        clip.setOutTimeUs(clip.getOriginalDurationUs());
        clip.setRoi(savedTransform);
        host.seekTrack(clip, playheadUs);
    }

    /**
     * The debug area and mark buttons show only for internal users, and never for photos.
     */
    private void updateDebugVisibility() {
        boolean isInternalUser = DevFlags.isInternalUser();
        boolean isPhoto = clip.isPhoto();

        int flag = isInternalUser ? View.VISIBLE : View.GONE;
        flag = isPhoto ? View.GONE : flag;
        ViewGroup layoutGroup = (ViewGroup) getView()
                .findViewById(R.id.trimPanel_debug_area);
        layoutGroup.setVisibility(flag);

        debugIndicatorBox.setVisibility(flag);
        markInButton.setVisibility(flag);
        markOutButton.setVisibility(flag);
        resetMarkButton.setVisibility(flag);
    }

    /**
     * Crop reset: a full-frame ROI replaces the current one, the gestures reset, and the change is
     * recorded as ROI.
     */
    final View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ready = true;
            RectF unitRect = ZoomTouchListener.UNIT_RECT;
            RoiEffect roiEffect = new RoiEffect(2,
                    new RoiEffect.NormalizedRect(unitRect),
                    new RoiEffect.NormalizedRect(unitRect));
            editState.roiEffect = roiEffect;
            host.getZoomTouchListener().reset();
            applyEditState(roiEffect);
            showHint(getString(R.string.panel_tr_reset_mark));
            pushEditCommandLocal(TrimEditCommand.TrimEditType.ROI, editState);
        }
    };

    /**
     * Push a new effect and allow to use undo function within current panel.
     */
    private void pushEditCommandLocal(TrimEditCommand.TrimEditType extra, DataForTrim editState) {
        // No history exists until onViewCreated finishes.
        if (activeController == null) {
            return;
        }

        // The before-state is the redo state of the latest command in the active history, or the
        // matching baseline when there is none: originalEditState normally, cropEditState in crop
        // mode.
        final DataForTrim baseline = cropMode ? cropEditState : originalEditState;
        TrimEditCommand undo = activeController.findCommand(TrimEditCommand.class);
        host.onSelectEffect(new TrimEditCommand(undo == null ?
                baseline : undo.getRedoTrim(), editState, extra, extra) {
            @Override
            public void apply(DataForTrim data, TrimEditType type, boolean isUndo) {
                if (host == null) return;
                host.getPlayerControls().pause();
                Project project = host.getVideoSize();
                if (project == null) return;
                boolean trimInApplied = false;
                // Works on the unit at (0, 0) of the project the host returns, and stops if either
                // is missing.
                TimelineUnit unit = project.getClip(0, 0);
                if (unit == null) return;
                boolean isPhoto = unit.getClip() instanceof MediaClip &&
                        ((MediaClip) unit.getClip()).isPhoto();
                switch (type) {
                    case ROTATE:
                    case FLIP:
                    case ROI:
                        unit.setRotation(data.degree);
                        clip.setRoi(data.roiEffect);
                        if (data.roiEffect != null)
                            host.getZoomTouchListener().zoomToRect(data.roiEffect.getBeginRoi().toRectF());
                        break;
                    // TRIM_IN moves the playhead to the in point, then falls through to set both
                    // points; TRIM_OUT alone puts the playhead on the out point.
                    case TRIM_IN:
                        setPlayheadPosition(data.lengthUs);
                        trimInApplied = true;
                        // fall through
                    case TRIM_OUT:
                        // Photos restore the duration and the seek bar; the progress inverts the
                        // bar's (p+1)·100 ms mapping.
                        if (isPhoto) {
                            setPhotoDuration(data.offsetUs);
                            int progress = (int) (data.offsetUs / (100 * millisecondUs) - 1);
                            photoDurationSeekBar.setProgress(progress);
                        } else {
                            inPointUs = data.lengthUs;
                            outPointUs = data.offsetUs;
                            if (!trimInApplied)
                                setPlayheadPosition(data.offsetUs);

                            // Goes through the dirty setters, so undoing a trim still marks the
                            // range dirty.
                            setInPointAndDirty(data.lengthUs);
                            setOutPointAndDirty(data.offsetUs);
                            refreshAll();
                        }
                        break;
                    default:
                        break;
                }

                // Hint title: photo trims read as duration, video trims as trim.
                String title;

                if (type == TrimEditCommand.TrimEditType.ROTATE) {
                    title = getString(R.string.panel_tr_rotate);
                } else if (type == TrimEditCommand.TrimEditType.ROI) {
                    title = getString(R.string.editor_menu_crop);
                } else if (type == TrimEditCommand.TrimEditType.FLIP) {
                    title = getString(R.string.panel_tr_flip);
                } else if (isPhoto && (type == TrimEditCommand.TrimEditType.TRIM_IN ||
                        type == TrimEditCommand.TrimEditType.TRIM_OUT)) {
                    title = getString(R.string.duration);
                } else if (type != TrimEditCommand.TrimEditType.TRIM_IN && type != TrimEditCommand.TrimEditType.TRIM_OUT) {
                    title = "";
                } else {
                    title = getString(R.string.panel_main_btn_trim);
                }
                if (!cropMode) {
                    setIndicatorEnabled(true);
                }
                // Copies into the existing editState object rather than replacing it.
                data.copyTo(TrimPanelFragment.this.editState);
                host.refresh();

                if (isUndo) {
                    showHint(getString(R.string.undo_string) + ":" + title);
                } else {
                    showHint(getString(R.string.redo_string) + ":" + title);
                }
            }
        });
    }

    /**
     * Divide the track into two independent tracks at indicator time position.
     */
    private void splitAtPlayhead() {
        // Example: in 0, out 10 s, playhead 4 s: the host gets a 4–10 s clip, and this clip keeps
        // 0–4 s once commitEdit writes outPointUs.
        MediaClip copy = createClipCopy();
        copy.setInTimeUs(playheadUs);
        host.saveClip(copy);
        outPointUs = playheadUs;
    }

    /**
     * Shows the current ROI on the player and listens for crop gestures.
     */
    private void applyRoiOverlay() {
        // No ROI means the whole frame.
        RoiEffect roi = editState.roiEffect;
        RectF rect = roi == null ? ZoomTouchListener.UNIT_RECT : roi.getBeginRoi().toRectF();
        host.getZoomTouchListener().zoomToRect(rect);
        host.setZoomCallback(roiListener);
    }

    /**
     * While snapping is off the host range is left as it is.
     */
    private void applyRangeToHost() {
        if (snapEnabled) {
            host.setPlaybackRange(inPointUs, outPointUs);
        }
    }

    /**
     * Detaches this panel's controls and crop callback from the host.
     */
    private void clearPanelState() {
        host.setControls(null);
        host.setZoomCallback(null);
    }

    /**
     * Fades the given views in on show and out on hide or after a delay; handler, hideRunnable,
     * the listeners and visibility come from AutoHideBase.
     */
    class AutoHideViews extends AutoHideBase {
        private final int hideDelayMs = 3000;
        private final View[] views;
        private boolean enabled;
        private final ShowListener[] fadeListeners;
        private final HideListener[] fadeEndActions;

        AutoHideViews(View... views) {
            this.views = views;
            // Constructed with a null array it stays disabled, and show and hide do nothing.
            this.enabled = views != null;
            if (views == null) {
                fadeListeners = null;
                fadeEndActions = null;
            } else {
                int size = views.length;
                fadeListeners = new ShowListener[size];
                fadeEndActions = new HideListener[size];
                for (int i = 0; i < size; i++) {
                    fadeListeners[i] = new ShowListener(views[i]);
                    fadeEndActions[i] = new HideListener(views[i]);
                }
            }
        }

        @Override
        public void hide() {
            if (!isEnabled()) return;
            // Cancels a pending timed hide and posts the fade to the handler.
            handler.removeCallbacks(hideRunnable);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (views == null || fadeEndActions == null) return;
                    for (int i = 0, size = views.length; i < size; i++) {
                        views[i].animate()
                                .setInterpolator(accelerateInterpolator)
                                .setListener(fadeEndActions[i])
                                .alpha(0f)
                                .start();
                    }
                }
            });
        }

        final boolean isEnabled() {
            return enabled;
        }

        void scheduleHide() {
            handler.removeCallbacks(hideRunnable);
            // Restarts the 3000 ms timer on each call, so the views hide 3 s after the last
            // interaction.
            handler.postDelayed(hideRunnable, hideDelayMs);
        }

        AutoHideViews show() {
            if (!isEnabled() || fadeListeners == null) return this;
            handler.removeCallbacks(hideRunnable);
            for (int i = 0, size = views.length; i < size; i++) {
                // Cancels any running fade and drops its listener so a finishing fade cannot hide
                // the views again.
                views[i].animate().setListener(null).cancel();
                views[i].setAlpha(1f);
                views[i].setVisibility(View.VISIBLE);
            }
            visibility = Visibility.VISIBLE;
            return this;
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.editor_menu_edit;
    }

    @Override
    public int getPanelIndex() {
        return R.layout.editor_trim_subpanel;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_editor_trim_panel;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Every host call in this class goes through this controller; onDetach sets it to null,
        // which the dialog callbacks check.
        host = (TrimPanelHost) getController();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public PanelController getPanelController() {
        return playbackStateListener;
    }

    /**
     * Panel shown: handle selection is cleared and the indicator disabled; panel hidden: the
     * indicator is enabled again.
     */
    final PanelController playbackStateListener = new PanelController() {
        @Override
        public void onShow() {
            trimView.resetSelection();
            setIndicatorEnabled(false);
        }

        @Override
        public void onHide() {
            setIndicatorEnabled(true);
        }

        @Override
        public void onStart() {
            ControllerUtils.onDetach(this);
        }

        @Override
        public void onStop() {
            ControllerUtils.onAttach(this);
        }
    };

    @Override
    public PlaybackCallback getPlaybackListener() {
        return seekListener;
    }

    @Override
    public SeekListener getResizeListener() {
        return playbackListener;
    }

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The value is also stored for createRangeInfo. Disabled, the trim boundary gets the
     * playing-movie border and the indicator can neither show nor move.
     */
    public void setIndicatorEnabled(boolean enabled) {
        this.indicatorVisible = enabled;
        if (enabled) {
            trimView.resetTrimBoundaryViewBackground();
        } else {
            Drawable drawable = App.getContext()
                    .getDrawable(R.drawable.border_trim_view_playing_movie);
            trimView.setTrimBoundaryViewBackground(drawable);
        }
        trimView.setIndicatorVisible(enabled);
        trimView.setIndicatorMovable(enabled);
    }

    /**
     * Callbacks the panel needs from its controller on top of the base editor ones.
     */
    public interface TrimPanelHost extends EditorFragment.EditorController, EditorFragment.PlaybackListener,
            EditorFragment.ActionListener {

        /**
         * The clip's saved edit state; the panel keeps a copy as undo baseline.
         */
        DataForTrim loadEditState(MediaClip clip);

        /**
         * Called when the panel is left without Apply.
         */
        void finishEdit();

        /**
         * Called by the flip button with the live edit state.
         */
        void setEditStateFromTrim(DataForTrim editState);

        /**
         * Receives the second half of a split.
         */
        void saveClip(MediaClip track);

        /**
         * Called by the rotate button with the live edit state.
         */
        void setCropState(DataForTrim editState);

        /** Limits playback of the clip being trimmed to [startUs, endUs]. */
        void setPlaybackRange(long startUs, long endUs);

        /** The pan and zoom gestures on the preview, used for cropping. */
        ZoomTouchListener getZoomTouchListener();

        /**
         * Receives the crop or edit title as crop mode changes.
         */
        void setTitleRes(int resId);

    }

    /**
     * The host's panel view serves as the crop reset button: shown with the reset icon and
     * resetClickListener in crop mode, hidden otherwise.
     */
    private void setCropButtonState(boolean cropMode) {
        ImageView imageView = (ImageView) host.getPanelView();
        imageView.setVisibility(cropMode ? View.VISIBLE : View.GONE);
        imageView.setImageResource(cropMode ? R.drawable.btn_reset : 0);
        imageView.setOnClickListener(cropMode ? resetClickListener : null);
        host.setTitleRes(cropMode ? R.string.editor_menu_crop : R.string.editor_menu_edit);
    }

    @Override
    public Class<TrimPanelHost> getControllerClass() {
        return TrimPanelHost.class;
    }

    @Override
    public CommandKeeper getCommandKeeper() {
        return activeController;
    }

    /**
     * Apply redoes on the active history.
     */
    @Override
    public void apply() {
        if (host != null && activeController != null) {
            activeController.redo();
        }
    }

    /**
     * Cancel undoes on the active history.
     */
    @Override
    public void cancel() {
        if (host != null && activeController != null) {
            activeController.undo();
        }
    }

    @Override
    public boolean isEditingEnabled() {
        // In crop mode this restores the snapshot taken on entry and keeps the panel open,
        // returning true; otherwise it puts the time shifts back, releases host controls and
        // closes the panel, returning false.
        if (cropMode) {
            ready = savedEdited;
            exitCropMode();
            applyEditState(savedTransform);
            editState.roiEffect = savedTransform;
            return true;
        }
        // Left without Apply: the clip plays as it did before the panel opened.
        restoreTimeShifts();
        clearPanelState();
        host.onFinish();
        host.finishEdit();
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In crop mode Apply only leaves crop mode and the panel stays open, so the superclass,
        // which saves and closes the panel on Apply, sees the item only outside crop mode.
        if (!cropMode) {
            super.onOptionsItemSelected(item);
        }

        // Only the apply item is handled here.
        if (item.getItemId() != R.id.editorMenuApply) {
            return false;
        }
        // Crop Apply records the whole crop session as one ROI command on the base history, with
        // that history's latest redo state or originalEditState as before-state, then shows the
        // clip with the new ROI and leaves crop mode.
        if (cropMode) {
            ready = true;
            TrimEditCommand undo = baseController.findCommand(TrimEditCommand.class);
            host.onEffectChanged(new TrimEditCommand(undo == null ?
                    originalEditState : undo.getRedoTrim(),
                    editState, TrimEditCommand.TrimEditType.ROI, TrimEditCommand.TrimEditType.ROI) {

                @Override
                public void apply(DataForTrim data, TrimEditType type, boolean isUndo) {
                    if (host == null) return;
                    Project project = host.getVideoSize();
                    if (project == null) return;
                    TimelineUnit unit = project.getClip(0, 0);
                    if (unit == null) return;
                    switch (type) {
                        case ROTATE:
                        case FLIP:
                        case ROI:
                            unit.setRotation(data.degree);
                            clip.setRoi(data.roiEffect);
                            break;
                        default:
                            break;
                    }

                    String title;

                    if (type == TrimEditCommand.TrimEditType.ROTATE) {
                        title = getString(R.string.panel_tr_rotate);
                    } else if (type == TrimEditCommand.TrimEditType.ROI) {
                        title = getString(R.string.editor_menu_crop);
                    } else if (type == TrimEditCommand.TrimEditType.FLIP) {
                        title = getString(R.string.panel_tr_flip);
                    } else {
                        title = "";
                    }
                    if (!cropMode) {
                        setIndicatorEnabled(true);
                    }
                    // Replaces editState with a copy of the restored state.
                    editState = data.copy();
                    host.refresh();
                    if (isUndo) {
                        showHint(getString(R.string.undo_string) + ":" + title);
                    } else {
                        showHint(getString(R.string.redo_string) + ":" + title);
                    }
                }
            }, baseController);

            applyEditState(editState.roiEffect);
            exitCropMode();
        } else {
            // Outside crop mode the dialogs now depend only on rangeDirty.
            splitPending = false;
            confirmAeConflictThenRun(new Runnable() {
                @Override
                public void run() {
                    commitEdit();
                }
            });
        }
        return true;
    }

    /**
     * Leaving crop clears the crop history, restores the normal tools and detaches the crop
     * callback and controls.
     */
    private void exitCropMode() {
        setCropMode(false);
        playPauseSwitcher.setVisibility(View.GONE);
        clearPanelState();
    }
}
