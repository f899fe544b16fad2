/*
 * Lets the user pick a clip's background fill (none, blur, color or pattern) and how much of the
 * output frame the clip covers, from fit to fill. onAttach takes the host. onViewCreated binds
 * views, reads the clip's background and disables the touch controls. A resize progress of exactly
 * 1.0 runs applyEditorState, which prepares a type 2 ROI and sets edited, the flag every ROI
 * callback checks first. Drags, the ROI seek bar and the fit and fill buttons write the ROI and
 * call host.applyUnit, and user changes are recorded as InstaFillCommand steps through
 * host.onSelectEffect.
 */
package app.editor.actioneffect;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.InAppPurchaseDialog;
import com.en.creative.video.editing.widget.InAppPurchaseLiteDialog;
import com.en.creative.video.editing.widget.InstaFillPlayPauseSwitcherView;

import analytics.EventName;
import analytics.FlurryAgentUtils;
import analytics.ParamName;
import app.dialog.SeekBarTooltip;
import app.core.PremiumFeatures;
import app.core.PurchaseManager;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import app.timeline.EffectBase;
import app.timeline.EffectHolder;
import app.timeline.MediaClip;
import app.timeline.Project;
import app.timeline.RoiEffect;
import app.timeline.RoiEffect.NormalizedRect;
import app.sticker.library.CategoryAdapter;
import app.sticker.library.EffectAdapter;
import app.movie.controller.EditorFragment;
import app.movie.controller.PanelController;
import app.movie.controller.PlaybackCallback;
import app.movie.controller.SeekBarProgress;
import app.movie.controller.SeekListener;
import ui.editor.playback.ProgressSeekListener;
import app.undo.CommandKeeper;
import app.undo.InstaFillCommand;
import app.effect.loader.EffectManager;
import app.effect2.FloatParam;
import app.zoom.ZoomTouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class InstaFillPanel extends EditorFragment implements PanelCallbacks, EffectAdapter.EffectHost {
    public static final String TAG = InstaFillPanel.class.getName();
    // fill mode for image
    public enum FillMode {
        FILL_MATCH_WIDTH, FILL_MATCH_HEIGHT, FILL_MATCH_BOTH, FILL_MATCH_UNDEFINE
    }
    /**
     * False only while simulateTouchEvents feeds its synthetic gesture, so a pan reported during
     * that gesture records no start rect and no undo step.
     */
    private boolean roiPending;
    /**
     * Host rotation read once in onViewCreated; getFrameRect swaps width and height again for the
     * values 90, 270, 92 and 272.
     */
    private int rotation;
    private EditorHost host;
    private boolean enabled = true;
    /**
     * Set at the end of applyEditorState; until then the zoom callback and the ROI seek bar
     * listener ignore every event, and initializeRoi passes seek delay 0 instead of -1.
     */
    private boolean edited;
    private TextView timeText;
    private TextView premiumUsedView;
    /**
     * Host duration cached by updateTimeDisplay; the screen seek bar scale and the time text both
     * use it.
     */
    private long totalDuration;
    /**
     * While true, applyRoiRect writes savedStartRoi and savedEndRoi instead of the rect it was
     * given, and onPanEnd does not mark the panel ready. It starts true and simulateTouchEvents
     * sets it to the caller's choice for its gesture, then clears it.
     */
    private boolean useSavedRoi = true;
    /**
     * Begin and end rects of a type 2 ROI that already existed when initializeRoi ran; they stay
     * null for new or converted ROIs, and applyRoiRect ignores them unless both are set.
     */
    private RoiEffect.NormalizedRect savedStartRoi;
    private RoiEffect.NormalizedRect savedEndRoi;
    /**
     * Playback callback built on the screen seek bar in setupProgressListener and handed to the
     * host through getPlaybackListener; its onSpeedChanged(100) re-enables the controls.
     */
    private SeekBarProgress fillProgressTracker;
    private InstaFillPlayPauseSwitcherView playPauseSwitcher;
    private ImageView fitButton;
    private ImageView fillButton;
    private RecyclerView instaFillList;
    private RecyclerView categoryList;
    private SeekBar roiSeekBar;
    private SeekBar screenSeekBar;

    /**
     * Lowest max the screen seek bar gets, so a short clip still has 1000 steps.
     */
    private final int maxProgress = 1000;
    /**
     * Duration units per screen seek bar step for long clips; see updateTimeDisplay.
     */
    private final long progressDivisor = 100000L;

    /**
     * Unit rect used when the clip has no ROI or applyRoiRect receives null; every use below
     * copies it into a new RectF.
     */
    private final RectF defaultRoi = ZoomTouchListener.UNIT_RECT;
    private CategoryAdapter categoryAdapter;
    private EffectAdapter itemAdapter;
    private View centerView;
    /**
     * Screen rect of the center marker view, refreshed on each scroll of the item list.
     */
    private RectF currentRoi;
    /**
     * Last viewport rect written to the clip; initializeRoi zooms the timeline to it.
     */
    private RectF lastRoi = new RectF(defaultRoi);
    /**
     * True after updateAutoPlayState(false) took its pause branch; the next
     * updateAutoPlayState(true) resumes and clears it.
     */
    private boolean autoPaused = false;
    /**
     * Undo keeper created at the end of onViewCreated; apply and cancel call redo and undo on it,
     * and every push method skips recording while it is null.
     */
    private CommandKeeper tracker;
    /**
     * Tooltip over the ROI seek bar, shown during a drag with the progress or the fit and fill
     * labels.
     */
    private SeekBarTooltip textBoxHelper;
    /**
     * Clip being edited, taken from host.getCurrentTrack in onViewCreated; every ROI and
     * background change is written into it.
     */
    private MediaClip unit;
    /**
     * Set by a category tap until the item list goes idle, so the scroll listener does not
     * overwrite the tapped category while the list scrolls to it.
     */
    private boolean scrolling = false;
    /**
     * Set from onFillChanged when the user picked an item; it also blocks the scroll listener's
     * category highlight until the list is idle.
     */
    private boolean userScrolling = false;
    /**
     * Adapter position of the last selected item, used by trackApplyAnalytics to look up the
     * pattern name.
     */
    private int selectedIndex;
    /**
     * Panel controller with empty show and hide handlers, returned by getPanelController.
     */
    private PanelController playbackListener = new PanelController() {
        @Override
        public void onShow() {
        }

        @Override
        public void onHide() {
        }
    };

    /**
     * Static and volatile, so the double click window is shared by every instance of the panel.
     */
    private static volatile long lastClickTime = 0L;
    /**
     * Views toggled by setControlsEnabledState: the two seek bars and the fit and fill buttons,
     * added in bindViews.
     */
    private ArrayList<View> touchViews = new ArrayList<>();
    /**
     * Posts the delayed control restore from getResizeListener onto the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Background kind flags: onViewCreated and bindViews derive them from the clip, onFillChanged
     * sets one for categories 0 to 3, and trackApplyAnalytics reads them when applying.
     */
    private boolean hasNoBackground;
    private boolean hasImageBackground;
    private boolean hasBlurBackground;
    private boolean hasColorBackground;

    /**
     * Rejects a call less than 700 ms from the last accepted one, either way in time. Only
     * accepted calls move lastClickTime, so taps at 0, 500 and 900 ms are accepted, rejected and
     * accepted.
     */
    public static boolean isDoubleClick() {
        long current = System.currentTimeMillis();
        long timeD = current - lastClickTime;
        if (Math.abs(timeD) < 700L) {
            return true;
        } else {
            lastClickTime = current;
            return false;
        }
    }

    /**
     * Maps a value on a 0 to 10 scale onto the parameter: value / 10 * range + offset, so 5 with
     * range 2 and offset -1 gives 0, the middle of -1 to 1.
     */
    private float computeParamValue(FloatParam param, float value) {
        return value / 10 * param.getRange() + param.getOffset();
    }

    /**
     * Synthetic event whose down time and event time are both now, with meta state 0.
     */
    private MotionEvent obtainTouchEvent(int event, int x, int y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), event, x, y, 0);
    }

    /**
     * Returns early when the state is unchanged or the panel is detached, so a call after
     * onDestroyView leaves enabled as it was.
     */
    private void setControlsEnabledState(boolean state) {
        if (enabled == state || host == null) {
            return;
        }
        enabled = state;
        playPauseSwitcher.setEnabled(state);
        for (View view : touchViews) {
            view.setEnabled(state);
        }
        instaFillList.setEnabled(state);
    }

    /**
     * The ROI must be set up before syncRoiProgress and syncScaleFromRoi read it. edited is set
     * last, so on the first run the zoom callback ignores the synthetic tap that initializeRoi
     * sends.
     */
    private void applyEditorState() {
        initializeRoi();
        updateTimeDisplay();
        syncRoiProgress();
        syncScaleFromRoi();
        edited = true;
    }

    /**
     * Frame size of the clip after its own rotation and the panel rotation
     */
    private RectF getFrameRect(MediaClip unit) {
        // A 1920x1080 clip with orientation 90 becomes 1080x1920, and a panel rotation of 90 swaps
        // it back to 1920x1080; any value not listed leaves the size as is.
        float width = unit.getWidth();
        float height = unit.getHeight();
        int clipRotation = unit.getOrientation();
        if (clipRotation == 90 || clipRotation == 270) {
            float swap = height;
            height = width;
            width = swap;
        }
        if (rotation == 90 || rotation == 270 || rotation == 92 || rotation == 272) {
            float swap = height;
            height = width;
            width = swap;
        }
        return new RectF(0, 0, width, height);
    }

    /**
     * Which side of the output the clip frame has to match to fill it
     */
    private FillMode getFillMode(MediaClip unit) {
        if (unit == null) {
            return FillMode.FILL_MATCH_UNDEFINE;
        }
        RectF frameRect = getFrameRect(unit);
        float unitWidth = frameRect.width();
        float unitHeight = frameRect.height();
        Project project = host.getVideoSize();
        if (project == null) {
            return FillMode.FILL_MATCH_UNDEFINE;
        }
        // Compares width to height ratios: a 1920x1080 frame (1.78) in a 1080x1920 output (0.5625)
        // is wider than the output, so it must match the height; equal ratios match both.
        float unitRatio = unitWidth / unitHeight;
        float outputRatio = (float) project.getOutputWidth() / project.getOutputHeight();
        if (unitRatio > outputRatio) {
            return FillMode.FILL_MATCH_HEIGHT;
        }
        if (unitRatio < outputRatio) {
            return FillMode.FILL_MATCH_WIDTH;
        }
        return FillMode.FILL_MATCH_BOTH;
    }

    private RectF computeFitRectForUnit(MediaClip unit) {
        // An empty rect when there is no clip or project; callers pass it to computeFitScale as
        // is.
        if (unit == null) {
            return new RectF(0, 0, 0, 0);
        }
        RectF frameRect = getFrameRect(unit);
        float unitWidth = frameRect.width();
        float unitHeight = frameRect.height();
        Project project = host.getVideoSize();
        if (project == null) {
            return new RectF(0, 0, 0, 0);
        }
        float outputWidth = project.getOutputWidth();
        float outputHeight = project.getOutputHeight();
        float unitRatio = unitWidth / unitHeight;
        float outputRatio = outputWidth / outputHeight;
        // The result is centered on 0.5 with side scale. A 2000x1000 frame in a 1000x1000 output
        // has ratio 2 > 1, so scale = 1000 / 1000 * 1000 / 2000 = 0.5 and the rect is (0.25, 0.25,
        // 0.75, 0.75). Equal ratios keep scale 1 and return the unit rect, the same rect the fit
        // button uses.
        float scale = 1;
        if (unitRatio > outputRatio) {
            scale = unitHeight / outputHeight * outputWidth / unitWidth;
        } else if (unitRatio < outputRatio) {
            scale = unitWidth / outputWidth * outputHeight / unitHeight;
        }
        float half = 0.5f * scale;
        return new RectF(0.5f - half, 0.5f - half, 0.5f + half, 0.5f + half);
    }

    private void initializeRoi() {
        if (unit == null || host == null) {
            return;
        }
        ensureUnitDefaults(unit);
        RoiEffect effect = unit.getRoi();
        // Delay 0 on the first run, -1 once edited is set.
        long seekDelay = edited ? -1 : 0;
        // Brings the clip to a type 2 ROI in one of three ways: creates one from the unit rect,
        // converts another type keeping its rects, or keeps an existing one.
        if (effect == null) {
            RectF rect = new RectF(defaultRoi);
            RoiEffect roiEffect = new RoiEffect(2, new RoiEffect.NormalizedRect(rect), new RoiEffect.NormalizedRect(rect));
            unit.setRoi(roiEffect);
            applyUnitChange(seekDelay);
            lastRoi = rect;
        } else if (effect.getType() != 2) {
            // switch the roi to type 2, keeping its begin and end rects
            unit.setRoi(new RoiEffect(2, effect.getBeginRoi(), effect.getEndRoi()));
            applyUnitChange(seekDelay);
            lastRoi = effect.getBeginRoi().toRectF();
        } else {
            applyUnitChange(seekDelay);
            // Only this branch fills the saved rects, so the synthetic tap below can write an
            // existing ROI back, including distinct begin and end rects.
            savedStartRoi = effect.getBeginRoi();
            savedEndRoi = effect.getEndRoi();
            lastRoi = effect.getBeginRoi().toRectF();
        }
        // snap feature
        float snapThreshold = App.getAppResources().getDisplayMetrics().density * 4;
        // Four density-independent pixels, for example 11 px at density 2.75.
        host.getTimeline().setSnapThreshold(snapThreshold);
        host.getTimeline().zoomToRect(lastRoi);
        // The tap runs with useSavedRoi true, so once edited is set a viewport report writes the
        // saved rects back rather than the zoomed view.
        simulateTouchEvents(true);
    }

    /**
     * Gives the clip a default InstaFill effect only when it has none; an existing one stays
     * untouched.
     */
    private void ensureUnitDefaults(MediaClip unit) {
        if (unit != null && unit.getInstaFill() == null) {
            EffectHolder defaultUnit = createInstaFillUnit();
            unit.setInstaFill(defaultUnit);
        }
    }

    private EffectHolder createInstaFillUnit() {
        // Loads the InstaFill effect and sets its degree parameter to the middle of its range
        // through computeParamValue(param, 5).
        EffectHolder unit = new EffectHolder(EffectManager.getEffect("private_", "InstaFill"));
        FloatParam param = (FloatParam) unit.effect.getParameter("IDS_Vi_Param_Degree_Name");
        param.setValue(computeParamValue(param, 5));
        return unit;
    }

    /**
     * Writes one rect to both begin and end so the ROI stays fixed over the clip, then pushes the
     * clip to the host; a null rect falls back to the unit rect.
     */
    private void applyRoiRect(RectF sourceRect) {
        if (sourceRect == null) {
            sourceRect = new RectF(defaultRoi);
        }
        RoiEffect.NormalizedRect normalized = new RoiEffect.NormalizedRect(sourceRect);
        RoiEffect effect = unit.getRoi();
        effect.setBeginRoi(normalized);
        effect.setEndRoi(normalized);
        // restore the saved start and end roi when requested and present
        if (useSavedRoi && savedStartRoi != null && savedEndRoi != null) {
            // Because this runs after the plain write, the saved rects win whenever useSavedRoi is
            // true and both are present.
            effect.setBeginRoi(savedStartRoi);
            effect.setEndRoi(savedEndRoi);
        }
        host.applyUnit(unit);
    }

    // set the blur enabled for insta fill
    @Override
    public void setBlurTransition(boolean enabled) {
        // Each of the three background setters turns on one of blur, color and pattern, clears the
        // other two, and then re-applies the clip with delay -1.
        unit.setInstaFillEnabled(enabled);
        unit.setInstaFillBackgroundColor(null);
        unit.setInstaFillBackgroundPattern(null);
        applyUnitChange(-1);
    }

    /**
     * Set color to background instead of blur
     * @param effect effect with color data
     */
    @Override
    public void onFillSelected(EffectBase effect) {
        // reset blur
        unit.setInstaFillEnabled(false);
        unit.setInstaFillBackgroundColor(effect);
        // clear pattern layer data
        unit.setInstaFillBackgroundPattern(null);
        applyUnitChange(-1);
    }

    @Override
    public void setPatternPath(String path) {
        // reset blur
        unit.setInstaFillEnabled(false);
        unit.setInstaFillBackgroundColor(null);
        unit.setInstaFillBackgroundPattern(path);
        applyUnitChange(-1);
    }

    /**
     * Does nothing while controls are disabled or the host or player is missing. A true call
     * resumes only when autoPaused shows this method paused before; a false call sets autoPaused
     * when it takes the pause branch.
     */
    private void updateAutoPlayState(boolean state) {
        if (!enabled || host == null || host.getPlayerControls() == null) {
            return;
        }
        boolean isPausing = !host.getPlayerControls().isPlaying();
        if (state && autoPaused) {
            resumePlaybackIfPaused();
            autoPaused = false;
        } else if (!state && isPausing) {
            pausePlaybackIfPlaying();
            autoPaused = true;
        }
    }

    private void pausePlaybackIfPlaying() {
        if (playPauseSwitcher == null || host == null || host.getPlayerControls() == null || host.getPlayerControls().isPlaying()) {
            return;
        }
        playPauseSwitcher.pausePlayback();
    }

    /**
     * Resume playback if it is paused for roi editing
     */
    private void resumePlaybackIfPaused() {
        if (playPauseSwitcher == null || host == null || host.getPlayerControls() == null || !host.getPlayerControls().isPlaying()) {
            return;
        }
        playPauseSwitcher.playPlayback();
    }

    /**
     * Unlike applyRoiRect, this ignores useSavedRoi, also zooms the timeline to the rect and asks
     * for a pause; a null rect or a clip without ROI leaves everything, including the zoom, as it
     * was.
     */
    private void applyRoi(RoiEffect.NormalizedRect normalized) {
        RoiEffect effect = unit.getRoi();
        if (normalized != null && effect != null) {
            // copy rectangle to prevent the value from overriding by reference
            effect.setBeginRoi(new RoiEffect.NormalizedRect(normalized.toRectF()));
            effect.setEndRoi(new RoiEffect.NormalizedRect(normalized.toRectF()));
            host.getTimeline().zoomToRect(normalized.toRectF());
            updateAutoPlayState(false);
            host.applyUnit(unit);
        }
    }

    /**
     * Re-apply the clip to the player, disabling the controls until it is ready
     */
    public void applyUnitChange(long delay) {
        if (unit == null || host == null) {
            return;
        }
        // Must come before the controls are disabled, because updateAutoPlayState returns early
        // once enabled is false.
        updateAutoPlayState(false);
        // Controls stay disabled until onSpeedChanged reports 100 or the delayed restore in
        // getResizeListener runs.
        setControlsEnabledState(false);
        host.seekTrack(unit, delay);
    }

    @Override
    public Project getVideoPlayer() {
        // Null once onDestroyView has cleared the host.
        return host == null ? null : host.getVideoSize();
    }

    @Override
    public int getPosition() {
        // -1 when the panel is detached.
        return host == null ? -1 : host.getSelectedIndex();
    }

    @Override
    public PlaybackCallback getPlaybackListener() {
        // Null until bindViews has run setupProgressListener.
        return fillProgressTracker;
    }

    @Override
    public PanelController getPanelController() {
        return playbackListener;
    }

    @Override
    public CommandKeeper getCommandKeeper() {
        return tracker;
    }

    /**
     * Whether the premium content badge is shown for a user without subscription
     */
    private boolean isFeatureAvailable() {
        return !PurchaseManager.isSubscribed() && PremiumFeatures.isAnyFlagSet();
    }

    /**
     * Whether the premium trial dialog is shown before applying
     * @return true if the dialog should be shown
     */
    private boolean canShowIapLite() {
        boolean isSubscribed = PurchaseManager.isSubscribed();
        // Asks PremiumFeatures about the project and the selected clip index; for a subscriber the
        // result is always false.
        return !isSubscribed && PremiumFeatures.toggleGettyClipIndex(host.getVideoSize(), host.getSelectedIndex());
    }

    /**
     * Show or hide the premium content badge
     */
    @Override
    public void refreshPreview() {
        // GONE here, while the purchase callbacks use INVISIBLE, which keeps the badge's layout
        // space after a purchase.
        premiumUsedView.setVisibility(isFeatureAvailable() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getTitleRes() {
        return R.string.panel_instafill_toolbar_title;
    }

    @Override
    public void showMessage(int resId) {
        host.showToast(getString(resId));
    }

    @Override
    public SeekListener getResizeListener() {
        return new SeekListener() {

            // Acts only if nothing re-enabled the controls in the meantime. Enabling comes first
            // so that updateAutoPlayState passes its enabled check.
            private void restoreControlsIfDisabled() {
                if (!enabled) {
                    setControlsEnabledState(true);
                    updateAutoPlayState(true);
                }
            }

            @Override
            public void onProgressChanged(float progress, boolean seek, boolean identify) {
                // Only a report of exactly 1.0 sets up the editor; each such report runs
                // applyEditorState again and schedules a restore one second later.
                if (progress == 1.0f) {
                    applyEditorState();
                    mainHandler.postDelayed(() -> restoreControlsIfDisabled(), 1000);
                }
            }
        };
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the host cleared, the host null checks in the callbacks below skip their work after
        // the view is gone.
        host = null;
    }

    @Override
    public void apply() {
        if (host != null && tracker != null) {
            // apply and cancel do nothing before onViewCreated has created the keeper or after the
            // view is destroyed.
            tracker.redo();
        }
    }

    @Override
    public void cancel() {
        if (host != null && tracker != null) {
            tracker.undo();
        }
    }

    private void updateTimeDisplay() {
        totalDuration = host.getDuration();
        long currentLevel = host.getPosition();
        String duration = formatTime(currentLevel);
        String totalDuration = formatTime(this.totalDuration);
        timeText.setText(duration + "/" + totalDuration);
        // A new listener is made on each call so it carries the current totalDuration.
        screenSeekBar.setOnSeekBarChangeListener(createProgressListener());
        // Steps are duration / 100000 but at least 1000: a duration of 300,000,000 gives 3000
        // steps and a position of 150,000,000 puts the thumb at 1500, while 60,000,000 gives 600,
        // raised to 1000.
        long totalLevels = this.totalDuration / progressDivisor;
        totalLevels = Math.max(totalLevels, maxProgress);
        screenSeekBar.setMax((int) totalLevels);
        screenSeekBar.setProgress(Math.round(currentLevel * 1.f / this.totalDuration * totalLevels));
    }

    /**
     * Feed a tap to the zoom listener so it reports the current viewport
     * @param beginRoi whether the saved start and end roi are applied
     */
    private void simulateTouchEvents(boolean beginRoi) {
        // Sends down, move and up at the container's top-left screen point straight into the zoom
        // listener with a null view. roiPending is false and useSavedRoi holds the caller's choice
        // only for these three calls; both flags are reset right after, so only callbacks made
        // during the calls see them.
        ZoomTouchListener timeline = host.getTimeline();
        View container = host.getContainer();
        int[] coords = new int[2];
        container.getLocationOnScreen(coords);
        MotionEvent start = obtainTouchEvent(MotionEvent.ACTION_DOWN, coords[0], coords[1]);
        MotionEvent move = obtainTouchEvent(MotionEvent.ACTION_MOVE, coords[0], coords[1]);
        MotionEvent end = obtainTouchEvent(MotionEvent.ACTION_UP, coords[0], coords[1]);
        useSavedRoi = beginRoi;
        roiPending = false;
        timeline.setSnapEnabled(false);
        timeline.onTouch(null, start);
        timeline.onTouch(null, move);
        timeline.onTouch(null, end);
        roiPending = true;
        useSavedRoi = false;
    }

    /**
     * Update the seek bar value from the current ROI
     */
    private void syncRoiProgress() {
        ZoomTouchListener timeline = host.getTimeline();
        if (timeline == null || roiSeekBar == null || unit == null || unit.getRoi() == null) {
            return;
        }
        float start = timeline.computeFitScale(unit.getRoi().getBeginRoi().toRectF());
        // 0% fit and 100% fill
        float begin = timeline.computeFitScale(new RoiEffect.NormalizedRect(0, 0, 1, 1).toRectF());
        float end = timeline.computeFitScale(new RoiEffect.NormalizedRect(computeFitRectForUnit(unit)).toRectF());
        // Maps the current scale between the unit rect scale (progress 0) and the fill rect scale
        // (progress 100): begin 1, end 3 and start 2 give 50. Rounding to two decimals and then
        // casting truncates, so 49.996 shows 50 but 49.5 shows 49. When begin, end and start are
        // all equal, 0 / 0 gives NaN, which Math.round turns into 0.
        double ratio = mapScaleToProgress(start, 100, 0, end, begin);
        double roiProgress = Math.round(ratio * 100.) / 100.;
        roiSeekBar.setProgress((int) roiProgress);
    }

    /**
     * Size the zoom content to the clip frame and set the fill scale
     */
    private void syncScaleFromRoi() {
        ZoomTouchListener timeline = host.getTimeline();
        if (timeline == null || unit == null) {
            return;
        }
        float fillScale = timeline.computeFitScale(new RoiEffect.NormalizedRect(computeFitRectForUnit(unit)).toRectF());
        FillMode fillMode = getFillMode(unit);
        int viewWidth = timeline.getViewWidth();
        int viewHeight = timeline.getViewHeight();
        int frameWidth = (int) getFrameRect(unit).width();
        int frameHeight = (int) getFrameRect(unit).height();
        float contentWidth;
        float contentHeight;
        // A 1000x2000 frame in a square output must match the width: a 900x900 view gives content
        // 900 wide and 2000 * 0.9 = 1800 high. FILL_MATCH_BOTH and FILL_MATCH_UNDEFINE use the
        // view size as is.
        if (fillMode == FillMode.FILL_MATCH_WIDTH) {
            contentWidth = viewWidth;
            contentHeight = frameHeight * (contentWidth / frameWidth);
        } else if (fillMode == FillMode.FILL_MATCH_HEIGHT) {
            contentHeight = viewHeight;
            contentWidth = frameWidth * (contentHeight / frameHeight);
        } else {
            contentHeight = viewHeight;
            contentWidth = viewWidth;
        }
        timeline.setBaseWidthRatio(contentWidth);
        timeline.setBaseHeightRatio(contentHeight);
        // The base scale is the fill rect scale, and setZoom(baseScale) starts the view at that
        // zoom.
        timeline.setBaseScale(fillScale);
        timeline.setZoom(timeline.baseScale);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the controller is not an EditorHost; getControllerClass
        // names the expected type.
        host = (EditorHost) getController();
        // Completing the purchase logs the page, hides the premium badge and refreshes the item
        // list if the adapter already exists.
        host.showPurchaseDialog(new InAppPurchaseDialog.PurchaseCallback() {
            @Override
            public void onComplete() {
                FlurryAgentUtils.logIapPurchasePage(24);
                premiumUsedView.setVisibility(View.INVISIBLE);
                if (itemAdapter == null) {
                    return;
                }
                // refresh the item list
                itemAdapter.refreshView();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        host.getTimeline().setMode(1);
        // From here viewport and pan reports go to roiTouchListener; isEditingEnabled removes it
        // again.
        host.setZoomCallback(roiTouchListener);
        bindViews(view);
        rotation = host.getRotation();
        // Starts from the wide default zoom range of 0.5 to 20.
        resetRoiScaleValues();
        unit = host.getCurrentTrack();
        unit.clearTransitions();
        // determine which background type is selected
        hasImageBackground = unit.getInstaFillBackgroundPattern() != null;
        hasColorBackground = unit.getInstaFillBackgroundColor() != null;
        hasBlurBackground = unit.isInstaFillEnabled() && !hasImageBackground && !hasColorBackground;
        hasNoBackground = !hasImageBackground && !hasBlurBackground && !hasColorBackground;
        if (hasNoBackground) {
            // allow applying without further changes
            ready = true;
        }
        // Blur and no background both end with blur on, which matches the position 1 selection
        // bindViews makes in the adapter for both cases.
        if (hasBlurBackground || hasNoBackground) {
            unit.setInstaFillEnabled(true);
        } else if (hasImageBackground || hasColorBackground) {
            // disable the blur layer
            unit.setInstaFillEnabled(false);
        }
        // Created last; until then the push methods, apply and cancel skip their work.
        tracker = new CommandKeeper(TAG, this);
    }

    private void bindViews(View view) {
        centerView = findViewById2(com.en.creative.video.editing.R.id.centerVertical);
        premiumUsedView = (TextView) findViewById2(R.id.premiumContentUsedView);
        // setup ROI range complete seekBar
        roiSeekBar = view.findViewById(R.id.roiSeekBar);
        roiSeekBar.setOnSeekBarChangeListener(roiSeekListener);
        touchViews.add(roiSeekBar);
        // setup simple seekBar
        screenSeekBar = view.findViewById(R.id.screenSimpleSeekbar);
        // The screen seek bar reports playback through fillProgressTracker; its change listener is
        // set later in updateTimeDisplay.
        setupProgressListener(screenSeekBar);
        touchViews.add(screenSeekBar);
        fitButton = view.findViewById(R.id.fitBtn);
        fillButton = view.findViewById(R.id.fillBtn);
        fitButton.setOnClickListener(fitFillClickListener);
        fillButton.setOnClickListener(fitFillClickListener);
        touchViews.add(fitButton);
        touchViews.add(fillButton);
        // seek text
        timeText = view.findViewById(R.id.screenSimpleTimeText);
        playPauseSwitcher = (InstaFillPlayPauseSwitcherView) findViewById2(com.en.creative.video.editing.R.id.editorPlayPauseSwitcherInstaFill);
        playPauseSwitcher.setPlayUnit(host.getPlayerControls());
        playPauseSwitcher.setViewROI(host.getTimeline());
        host.resetPlayer();
        playPauseSwitcher.setVisibility(View.VISIBLE);
        playPauseSwitcher.getPlayView().setVisibility(View.VISIBLE);
        // setup seek tooltip
        textBoxHelper = new SeekBarTooltip();
        textBoxHelper.attach(findViewById2(com.en.creative.video.editing.R.id.adjustTextBox));
        textBoxHelper.setSeekBar(roiSeekBar);
        // setup item and category lists
        instaFillList = view.findViewById(R.id.instaFillItems);
        categoryList = view.findViewById(R.id.categories);
        LinearLayoutManager categoryLayoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false);
        categoryAdapter = new CategoryAdapter(categoryClickListener);
        categoryList.setLayoutManager(categoryLayoutManager);
        categoryList.setAdapter(categoryAdapter);
        categoryAdapter.populateCategories();
        itemAdapter = new EffectAdapter(this);
        // setup item list in horizontal linear layout
        LinearLayoutManager linearLayout = new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false);
        // Reads the clip from the host because unit is not yet assigned when onViewCreated calls
        // bindViews.
        MediaClip selectedTrack = host.getCurrentTrack();
        hasImageBackground = selectedTrack.getInstaFillBackgroundPattern() != null;
        hasColorBackground = selectedTrack.getInstaFillBackgroundColor() != null;
        hasBlurBackground = selectedTrack.isInstaFillEnabled() && !hasImageBackground && !hasColorBackground;
        hasNoBackground = !hasImageBackground && !hasBlurBackground && !hasColorBackground;
        // Position 1 is preselected for blur and for no background; a pattern or a color is
        // selected by its value instead.
        if (hasBlurBackground || hasNoBackground) {
            itemAdapter.setSelectedPosition(1);
        } else if (hasImageBackground) {
            // initialize the insta fill unit to selected image
            itemAdapter.setSelectedPatternPath(selectedTrack.getInstaFillBackgroundPattern());
        } else if (hasColorBackground) {
            // initialize the insta fill unit to selected color
            itemAdapter.setFillType(selectedTrack.getInstaFillBackgroundColor());
        }
        instaFillList.addOnScrollListener(scrollListener);
        instaFillList.setLayoutManager(linearLayout);
        instaFillList.setAdapter(itemAdapter);
        itemAdapter.setChangeListener(itemClickListener);
        itemAdapter.loadFxItems();
        itemAdapter.loadFillItems();
        itemAdapter.loadPatternItems();
        // enabled starts true, so this call does disable the controls. onSpeedChanged or the
        // delayed restore in getResizeListener enables them again.
        setControlsEnabledState(false);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_editor_instafill_panel;
    }

    @Override
    public int getPanelIndex() {
        return com.en.creative.video.editing.R.layout.editor_kenburns_subpanel;
    }

    @Override
    public boolean isEditingEnabled() {
        // Detaches the panel: stops adapter tasks, clears snapping, the controls and the zoom
        // callback, hides the play and pause view, and always returns false.
        itemAdapter.shutdownTasks();
        host.getTimeline().setSnapEnabled(false);
        host.getTimeline().setSnapThreshold(-1f);
        host.setControls(null);
        host.setZoomCallback(null);
        playPauseSwitcher.setVisibility(View.GONE);
        return false;
    }

    @Override
    public Class<? extends EditorFragment.EditorController> getControllerClass() {
        // onAttach casts the controller to this type.
        return EditorHost.class;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();
        if (id == R.id.editorMenuApply) {
            // A second apply tap within 700 ms is consumed without applying the clip again.
            if (isDoubleClick()) {
                return true;
            }
            trackApplyAnalytics();
            // The lite dialog appears only when the remote flag is on and canShowIapLite agrees;
            // its listener then applies the clip whether the user buys or declines.
            if (RemoteConfig.getBoolean(RemoteConfigKey.SHOW_IAPLITE_PAGE) && canShowIapLite()) {
                InAppPurchaseLiteDialog dialog = new InAppPurchaseLiteDialog();
                Bundle arguments = new Bundle();
                arguments.putString("EXTRA_CONTENT", getResources().getString(R.string.try_premium_fit_fill));
                arguments.putBoolean("HIDE_FEATURE_VIEW", true);
                arguments.putInt("EXTRA_LAUNCH_IAP_REASON", 24);
                dialog.setArguments(arguments);
                dialog.setPurchaseFlow(host);
                dialog.setListener(purchaseListener);
                dialog.show(getFragmentManager(), "InAppPurchaseLiteDialog");
            } else {
                // ready is set by a user pick, a fit or fill tap, a pan ending outside a saved-ROI
                // tap, or a clip with no background; without it the tap only shows loading.
                if (ready) {
                    host.applyTrack(unit);
                } else {
                    host.showLoading();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Setup the callback after iap
     */
    private InAppPurchaseLiteDialog.RejectListener purchaseListener = new InAppPurchaseLiteDialog.RejectListener() {
        @Override
        public void onRejected() {
            // Declining shows the badge again and still applies the clip; completing logs the
            // purchase page and hides the badge.
            premiumUsedView.setVisibility(View.VISIBLE);
            if (host != null && unit != null) {
                host.applyTrack(unit);
            }
        }

        @Override
        public void onComplete() {
            FlurryAgentUtils.logIapPurchasePage(24);
            premiumUsedView.setVisibility(View.INVISIBLE);
            if (host != null && unit != null) {
                host.applyTrack(unit);
            }
        }
    };

    /**
     * Setup insta fill panel receiver when ROI is changed
     */
    private ZoomTouchListener.ZoomCallback roiTouchListener = new ZoomTouchListener.ZoomCallback() {

        // Player state captured at pan start and read again at pan end.
        private boolean pausedOnStart = false;
        // First viewport of the current gesture, kept until onPanEnd records the undo step and
        // clears it.
        private RectF startRoi = null;

        // Only the first call of a gesture stores a rect.
        private void rememberStartRoi(RectF roi) {
            if (startRoi == null) {
                startRoi = roi;
            }
        }

        private void clearStartRoi() {
            startRoi = null;
        }

        @Override
        public void onViewportChanged(RectF visibleRect) {
            // Each viewport report sets lastRoi and writes it to the clip, with snapping turned
            // back on after a synthetic tap turned it off.
            if (!edited) {
                return;
            }
            lastRoi = visibleRect;
            host.getTimeline().setSnapEnabled(true);
            applyRoiRect(visibleRect);
        }

        @Override
        public boolean isZoomEnabled() {
            return false;
        }

        @Override
        public void onPanStart(RectF visibleRect) {
            if (!edited) {
                return;
            }
            pausedOnStart = !host.getPlayerControls().isPlaying();
            if (pausedOnStart && enabled) {
                pausePlaybackIfPlaying();
            }
            // Skipped during simulateTouchEvents, so a synthetic pan stores no start rect.
            if (roiPending) {
                rememberStartRoi(visibleRect);
            }
        }

        @Override
        public void onPanEnd(RectF visibleRect) {
            if (!edited) {
                return;
            }
            // A synthetic tap that writes back saved rects does not count as a user edit.
            if (!useSavedRoi) {
                ready = true;
            }
            lastRoi = visibleRect;
            host.getTimeline().setSnapEnabled(true);
            applyRoiRect(visibleRect);
            if (pausedOnStart && enabled) {
                resumePlaybackIfPaused();
            }
            // Undo step from the gesture's first viewport to this one; skipped for synthetic pans,
            // where roiPending is false.
            if (roiPending) {
                pushRoiChangeUndoAction(startRoi, visibleRect);
                clearStartRoi();
            }
        }
    };

    /**
     * Setup the fit and fill button click receiver
     */
    private View.OnClickListener fitFillClickListener = new View.OnClickListener() {

        // 0 when the seek bar is missing.
        private int readProgress() {
            return roiSeekBar == null ? 0 : roiSeekBar.getProgress();
        }

        private void writeProgress(int progress) {
            if (roiSeekBar != null) {
                roiSeekBar.setProgress(progress);
            }
        }

        @Override
        public void onClick(View v) {
            // Either button marks the panel ready to apply.
            ready = true;
            int vid = v.getId();
            if (vid == R.id.fitBtn) {
                // Fit is the unit rect and maps to progress 0; fill uses computeFitRectForUnit and
                // maps to 100, the same ends syncRoiProgress uses.
                RoiEffect.NormalizedRect fit = new RoiEffect.NormalizedRect(0, 0, 1, 1);
                RoiEffect roi = unit.getRoi();
                // The begin roi is copied before applyRoi overwrites it, and the progress is read
                // before writeProgress, so the undo step holds the old values. Without a roi, no
                // undo step is recorded.
                RoiEffect.NormalizedRect undoRoi = roi != null ? roi.getBeginRoi().copy() : null;
                applyRoi(fit);
                pushRoiUndoAction(undoRoi, fit, readProgress(), 0);
                writeProgress(0);
            } else {
                RoiEffect.NormalizedRect fillRect = new RoiEffect.NormalizedRect(computeFitRectForUnit(unit));
                RoiEffect roi = unit.getRoi();
                RoiEffect.NormalizedRect undoRoi = roi != null ? roi.getBeginRoi().copy() : null;
                applyRoi(fillRect);
                pushRoiUndoAction(undoRoi, fillRect, readProgress(), 100);
                writeProgress(100);
            }
        }
    };

    /**
     * Setup the roi seek bar progress change receiver
     */
    private SeekBar.OnSeekBarChangeListener roiSeekListener = new SeekBar.OnSeekBarChangeListener() {

        // Seek bar progress at touch start, the undo level of the step pushed when the drag ends.
        private int startProgress;
        private boolean pausedOnTouch = false;
        // Begin rect taken at touch start and restored by undo; null when the clip has no ROI.
        private RoiEffect.NormalizedRect unitStartRoi;

        // provide the normal and pressed thumb resource
        private Drawable NORMAL_THUMB;
        // Both thumbs are loaded on the first touch and reused after that.
        private Drawable PRESSED_THUMB;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!edited) {
                return;
            }
            if (fromUser) {
                ZoomTouchListener timeline = host.getTimeline();
                float minZoom = host.getTimeline().getMinZoom();
                float maxZoom = host.getTimeline().getMaxZoom();
                float scale;
                // Progress 0 maps to minZoom, the fit scale, and 100 to maxZoom, the fill scale,
                // from the range onStartTrackingTouch set; progress 50 with zooms 1 and 3 gives 2.
                scale = mapProgressToScaleValue(progress, 100, 0, maxZoom, minZoom);
                timeline.setZoom(scale);
                timeline.setSnapEnabled(false);
                // The synthetic tap runs with useSavedRoi false, so a viewport report writes the
                // zoomed rect instead of the saved ones.
                simulateTouchEvents(false);
                if (textBoxHelper != null && getActivity() != null) {
                    String message;
                    // 0 and 100 show the fit and fill labels; other values show the number.
                    if (progress == 0) {
                        message = getActivity().getString(R.string.panel_instafill_fit);
                    } else if (progress == 100) {
                        message = getActivity().getString(R.string.panel_instafill_fill);
                    } else {
                        message = String.valueOf(progress);
                    }
                    textBoxHelper.postTooltip(message);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (!edited) {
                return;
            }
            // unitStartRoi becomes null when the clip has no ROI.
            unitStartRoi = unit.getRoi() == null ? null : unit.getRoi().getBeginRoi().copy();
            // start roi corresponds to output fit state
            RoiEffect.NormalizedRect startRect = new RoiEffect.NormalizedRect(0, 0, 1, 1);
            // end roi corresponds to output fill state
            RoiEffect.NormalizedRect endRect = new RoiEffect.NormalizedRect(computeFitRectForUnit(unit));
            ZoomTouchListener timeline = host.getTimeline();
            if (timeline != null) {
                // Narrows the zoom range to the fit and fill scales for the drag, so 0 to 100 on
                // the seek bar spans fit to fill; onStopTrackingTouch widens it again.
                float minZoom = timeline.computeFitScale(startRect.toRectF());
                float maxZoom = timeline.computeFitScale(endRect.toRectF());
                timeline.setMinZoom(minZoom);
                timeline.setMaxZoom(maxZoom);
                startProgress = seekBar.getProgress();
            }
            if (textBoxHelper != null) {
                textBoxHelper.show();
            }
            if (PRESSED_THUMB == null) {
                NORMAL_THUMB = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_seekbar_white_thumb_n, null);
                PRESSED_THUMB = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_seekbar_white_thumb_p, null);
            }
            if (PRESSED_THUMB != null) {
                seekBar.setThumb(PRESSED_THUMB);
            }
            pausedOnTouch = !host.getPlayerControls().isPlaying();
            if (pausedOnTouch && enabled) {
                pausePlaybackIfPlaying();
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (!edited) {
                return;
            }
            // seek bar fit scale corresponds maximum zoom out
            float minZoom = host.getTimeline().getMinZoom();
            // seek bar fill scale corresponds maximum zoom in
            float maxZoom = host.getTimeline().getMaxZoom();
            // newScale must be computed before resetRoiScaleValues: afterwards the range is 0.5 to
            // 20 again, and progress 50 would map to 10.25 instead of a scale between fit and
            // fill.
            float newScale = mapProgressToScaleValue(seekBar.getProgress(), 100, 0, maxZoom, minZoom);
            resetRoiScaleValues();
            if (textBoxHelper != null) {
                textBoxHelper.hide();
            }
            if (NORMAL_THUMB != null) {
                seekBar.setThumb(NORMAL_THUMB);
            }
            if (pausedOnTouch && enabled) {
                resumePlaybackIfPaused();
            }
            // One undo step per drag, from the start rect and progress to the final scale and
            // progress.
            pushScaleUndoAction(unitStartRoi, newScale, startProgress, seekBar.getProgress());
        }
    };

    /**
     * Limit the zoom range to the fit and fill scales of the clip
     */
    private void resetRoiToFullRect() {
        RoiEffect.NormalizedRect startRect = new RoiEffect.NormalizedRect(0, 0, 1, 1);
        RoiEffect.NormalizedRect endRect = new RoiEffect.NormalizedRect(computeFitRectForUnit(unit));
        ZoomTouchListener timeline = host.getTimeline();
        // Redo calls this before applying its stored scale and resets the range right after.
        if (timeline != null) {
            float minZoom = timeline.computeFitScale(startRect.toRectF());
            float maxZoom = timeline.computeFitScale(endRect.toRectF());
            timeline.setMinZoom(minZoom);
            timeline.setMaxZoom(maxZoom);
        }
    }

    /**
     * Reset the min and max zoom range to default values
     */
    private void resetRoiScaleValues() {
        ZoomTouchListener timeline = host.getTimeline();
        if (timeline == null) {
            return;
        }
        // Wide default range used outside seek bar drags.
        timeline.setMinZoom(0.5f);
        timeline.setMaxZoom(20f);
    }

    /**
     * Map a seek bar progress to a zoom scale
     */
    private float mapProgressToScaleValue(float progress, float maxValue, float minValue, float maxScale, float minScale) {
        // Linear map; with values 0 to 100 and scales 1 to 3, progress 25 gives 1.5.
        return (progress - minValue) / (maxValue - minValue) * (maxScale - minScale) + minScale;
    }

    /**
     * Map a zoom scale back to a seek bar progress
     */
    private float mapScaleToProgress(float scale, float maxValue, float minValue, float maxScale, float minScale) {
        // Inverse of mapProgressToScaleValue: scale 1.5 on 1 to 3 gives 25.
        return (scale - minScale) / (maxScale - minScale) * (maxValue - minValue) + minValue;
    }

    /**
     * Setup CategoryAdapter item click receiver to scroll to item
     */
    private CategoryAdapter.CategoryListener categoryClickListener = new CategoryAdapter.CategoryListener() {

        @Override
        public void onCategorySelected(int category, String name, int position) {
            // Blocks the scroll listener's highlighting until this scroll settles.
            scrolling = true;
            int index = itemAdapter.findPositionById(position);
            itemAdapter.scrollToIndex(index);
        }
    };

    /**
     * Track the selected background and record undo steps
     */
    private EffectAdapter.FillChangeListener itemClickListener = new EffectAdapter.FillChangeListener() {

        @Override
        public void onFillChanged(int previous, int current, int category, boolean byUser) {
            // Blocks category highlighting while the list settles after a user pick.
            userScrolling = byUser;
            hasImageBackground = false;
            hasColorBackground = false;
            hasBlurBackground = false;
            hasNoBackground = false;
            selectedIndex = current;
            if (byUser) {
                ready = true;
            }
            // Categories 0 to 3 map to none, blur, color and pattern; any other value leaves all
            // four flags false.
            switch (category) {
                case 0:
                    hasNoBackground = true;
                    break;
                case 1:
                    hasBlurBackground = true;
                    break;
                case 2:
                    hasColorBackground = true;
                    break;
                case 3:
                    hasImageBackground = true;
                    break;
            }
            categoryAdapter.selectCategory(category);
            // Programmatic changes and re-picks of the same item record no undo step.
            if (previous != current && byUser) {
                pushFitFillUndo(previous, current);
            }
        }
    };

    /**
     * Highlight the category of the item under the center marker while scrolling
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(final RecyclerView rv, int dx, int dy) {
            super.onScrolled(rv, dx, dy);
            // Scrolls started by a category tap or a user pick leave the category selection alone.
            if (scrolling || userScrolling) {
                return;
            }
            currentRoi = toScreenRect(centerView);
            LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
            int begin = layoutManager.findFirstVisibleItemPosition();
            int end = layoutManager.findLastVisibleItemPosition();
            // Each visible item whose screen rect fully contains the center marker's rect selects
            // its category; with several matches the last one wins.
            for (int i = begin; i <= end; i++) {
                RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(i);
                RectF visibleRect = toScreenRect(holder.itemView);
                if (visibleRect.contains(currentRoi)) {
                    int position = itemAdapter.getFillIdAt(i);
                    categoryAdapter.selectCategory(position);
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (scrolling && newState == RecyclerView.SCROLL_STATE_IDLE) {
                scrolling = false;
            }
            if (userScrolling && newState == RecyclerView.SCROLL_STATE_IDLE) {
                userScrolling = false;
            }
        }

        // Screen rect from the view's on-screen origin and its hit rect size; an empty rect for a
        // null view.
        private RectF toScreenRect(View view) {
            if (view == null) {
                return new RectF();
            }
            Rect hit = new Rect();
            int[] coords = new int[2];
            view.getHitRect(hit);
            view.getLocationOnScreen(coords);
            return new RectF(coords[0], coords[1], coords[0] + hit.width(), coords[1] + hit.height());
        }
    };

    /**
     * Track playback progress on the given seek bar
     */
    private void setupProgressListener(final SeekBar seekBar) {
        // Every override passes through to the base class except onSpeedChanged and onComplete.
        fillProgressTracker = new SeekBarProgress(seekBar) {

            @Override
            public void onProgress(long progress, long total) {
                super.onProgress(progress, total);
            }

            @Override
            public void onSeek(long position, long duration) {
                super.onSeek(position, duration);
            }

            @Override
            public void onBuffer(long position, long duration) {
                super.onBuffer(position, duration);
            }

            @Override
            public void onSpeedChanged(int speed) {
                super.onSpeedChanged(speed);
                // Speed 100 re-enables the controls and then resumes if this panel paused;
                // enabling first lets updateAutoPlayState pass its enabled check.
                if (speed == 100) {
                    setControlsEnabledState(true);
                    updateAutoPlayState(true);
                }
            }

            @Override
            public void onComplete() {
                // Does not call the base method; it only refreshes the play and pause switcher.
                if (playPauseSwitcher == null) {
                    return;
                }
                playPauseSwitcher.refreshState();
            }
        };
    }

    private ProgressSeekListener createProgressListener() {
        // Built with the duration cached when it is created; updateTimeDisplay makes a new one
        // each time it reads the duration.
        return new ProgressSeekListener(host, totalDuration) {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                super.onProgressChanged(seekBar, progress, fromUser);
                if (timeText != null) {
                    // this.progress is the listener's own field inherited from
                    // ProgressSeekListener, while the total comes from the panel's totalDuration.
                    timeText.setText(formatTime(this.progress) + "/" + formatTime(InstaFillPanel.this.totalDuration));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                super.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                super.onStopTrackingTouch(seekBar);
            }
        };
    }

    /**
     * Host of the insta fill panel
     */
    public interface EditorHost extends EditorController, ActionListener {
        /**
         * Called by applyRoiRect and applyRoi after each ROI write.
         */
        void applyUnit(MediaClip unit);
        /**
         * Read once in onViewCreated for getFrameRect.
         */
        int getRotation();
    }

    /**
     * Record an undo step for a fit or fill button change
     */
    private void pushRoiUndoAction(NormalizedRect previousRoi, NormalizedRect currentRoi, int undoLevel, int redoLevel) {
        // Skips recording when detached, before the keeper exists, or when either rect is null, as
        // for a clip without ROI.
        if (host == null || tracker == null || previousRoi == null || currentRoi == null) {
            return;
        }
        InstaFillCommand command = new InstaFillCommand(previousRoi, currentRoi, undoLevel, redoLevel) {
            @Override
            public void undo() {
                // Undo and redo go through applyRoi, which zooms the timeline and re-applies the
                // clip, then set the matching seek bar level.
                applyRoi(previousRoi);
                if (roiSeekBar != null) {
                    roiSeekBar.setProgress(undoLevel);
                }
                String undoText = getString(R.string.undo_string);
                String roiText = getString(R.string.undo_redo_change_roi);
                showHint(undoText + ": " + roiText);
            }

            @Override
            public void redo() {
                applyRoi(currentRoi);
                if (roiSeekBar != null) {
                    roiSeekBar.setProgress(redoLevel);
                }
                String redoText = getString(R.string.redo_string);
                String roiText = getString(R.string.undo_redo_change_roi);
                showHint(redoText + ": " + roiText);
            }
        };
        // Recorded through host.onSelectEffect, like every undo step below.
        host.onSelectEffect(command);
    }

    /**
     * Record an undo step for a background item change
     */
    private void pushFitFillUndo(int previous, int current) {
        if (host == null || tracker == null) {
            return;
        }
        InstaFillCommand command = new InstaFillCommand(previous, current) {

            private void clickUndoPosition(int position) {
                clickItemAt(position);
            }

            private void clickRedoPosition(int position) {
                clickItemAt(position);
            }

            private void clickItemAt(int position) {
                RecyclerView.ViewHolder holder = instaFillList.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    // The by-user tag is FALSE only for the duration of this click and set back to
                    // TRUE afterwards; onFillChanged records undo steps only for byUser picks.
                    holder.itemView.setTag(R.id.instaFill_click_unit_by_user, Boolean.FALSE);
                    holder.itemView.performClick();
                    holder.itemView.setTag(R.id.instaFill_click_unit_by_user, Boolean.TRUE);
                }
            }

            @Override
            public void undo() {
                // An item that is not laid out has no holder, so it is scrolled to the center
                // first and the click is posted to run after the list has handled the scroll; if
                // no holder exists by then, nothing is clicked.
                if (instaFillList.findViewHolderForAdapterPosition(previous) == null) {
                    itemAdapter.scrollToCenter(previous, false);
                    instaFillList.post(() -> clickUndoPosition(previous));
                } else {
                    clickItemAt(previous);
                }
                String undoText = getString(R.string.undo_string);
                String roiText = getString(R.string.undo_redo_change_fit_fill);
                showHint(undoText + ": " + roiText);
            }

            @Override
            public void redo() {
                if (instaFillList.findViewHolderForAdapterPosition(current) == null) {
                    itemAdapter.scrollToCenter(current, false);
                    instaFillList.post(() -> clickRedoPosition(current));
                } else {
                    clickItemAt(current);
                }
                String redoText = getString(R.string.redo_string);
                String roiText = getString(R.string.undo_redo_change_fit_fill);
                showHint(redoText + ": " + roiText);
            }
        };
        host.onSelectEffect(command);
    }

    /**
     * Record an undo step for a roi seek bar change
     */
    private void pushScaleUndoAction(NormalizedRect previousRoi, float targetScale, int undoLevel, int redoLevel) {
        if (host == null || tracker == null) {
            return;
        }
        InstaFillCommand command = new InstaFillCommand(previousRoi, targetScale, undoLevel, redoLevel) {

            @Override
            public void undo() {
                // Undo restores the start rect and progress, then sends a synthetic tap with
                // useSavedRoi false.
                applyRoi(previousRoi);
                if (roiSeekBar != null) {
                    roiSeekBar.setProgress(undoLevel);
                }
                simulateTouchEvents(false);
                String undoText = getString(R.string.undo_string);
                String roiText = getString(R.string.undo_redo_change_roi);
                showHint(undoText + ": " + roiText);
            }

            @Override
            public void redo() {
                // Redo narrows the zoom range, sets the stored scale, sends a synthetic tap, sets
                // the redo level and then restores the default range.
                resetRoiToFullRect();
                applyScale(targetScale, redoLevel);
                resetRoiScaleValues();
                String redoText = getString(R.string.redo_string);
                String roiText = getString(R.string.undo_redo_change_roi);
                showHint(redoText + ": " + roiText);
            }

            private void applyScale(float scale, int level) {
                ZoomTouchListener timeline = host.getTimeline();
                timeline.setZoom(scale);
                timeline.setSnapEnabled(false);
                simulateTouchEvents(false);
                if (roiSeekBar != null) {
                    roiSeekBar.setProgress(level);
                }
            }
        };
        host.onSelectEffect(command);
    }

    /**
     * Record an undo step for a dragged roi
     */
    private void pushRoiChangeUndoAction(RectF beforeChange, RectF afterChange) {
        if (host == null || tracker == null) {
            return;
        }
        InstaFillCommand command = new InstaFillCommand(beforeChange, afterChange) {

            private boolean pausedOnChange = false;

            @Override
            public void undo() {
                applyRoiChange(beforeChange, true);
            }

            @Override
            public void redo() {
                applyRoiChange(afterChange, false);
            }

            private void applyRoiChange(RectF rect, boolean undo) {
                // Player state is sampled on each replay, not when the step was recorded.
                pausedOnChange = !host.getPlayerControls().isPlaying();
                if (pausedOnChange && enabled) {
                    pausePlaybackIfPlaying();
                }
                ZoomTouchListener timeline = host.getTimeline();
                if (timeline != null) {
                    timeline.setSnapEnabled(false);
                    // The view is zoomed to the rect and the rect is written to the clip;
                    // applyRoiRect still writes the saved rects instead if useSavedRoi is set.
                    timeline.zoomToRect(rect);
                }
                applyRoiRect(rect);
                String actionText = getString(undo ? R.string.undo_string : R.string.redo_string);
                String roiText = getString(R.string.undo_redo_change_roi);
                showHint(actionText + ": " + roiText);
                if (pausedOnChange) {
                    resumePlaybackIfPaused();
                }
            }
        };
        host.onSelectEffect(command);
    }

    /**
     * Log the selected background when applying
     */
    private void trackApplyAnalytics() {
        boolean isInstaFillEnabled = unit.isInstaFillEnabled();
        // Values come out as disable_none, enable_blur, enable_color, or enable_ followed by the
        // pattern name; if several flags are set, pattern wins over color and color over blur.
        String prefix = hasNoBackground ? "disable_none" : "";
        String enablePrefix = hasNoBackground ? "" : "enable_";
        String background = hasBlurBackground ? "blur" : "";
        background = hasColorBackground ? "color" : background;
        background = hasImageBackground ? itemAdapter.getPatternNameAt(selectedIndex) : background;
        Map param = new HashMap<>();
        param.put(ParamName.INSTA_FILL_BACKGROUND, prefix + enablePrefix + background);
        FlurryAgentUtils.logEvent2(EventName.APPLY_INSTA_FILL_PANEL, param);
    }
}
