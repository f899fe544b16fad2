/*
 * Runs the title editing panel of the video editor. It shows the main clips as thumbnails and the
 * title clips as movable views on a scrolling strip, and it lets the user add, select, drag, trim,
 * restyle, move, rotate and delete titles in the preview. Touch and playback callbacks change the
 * TimelineUnit objects of the host's Project and then resize or reposition the matching clip
 * views. Most edits become TitleCommand objects passed to host.onSelectEffect, and their undo and
 * redo re-run the same panel methods. The anonymous listeners reach the shared fields through the
 * static forwarders at the end, which take the panel as their first argument.
 */
package com.en.creative.video.editing.page.editor.panel;

import android.content.DialogInterface;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.PopupWindow;
import android.widget.ViewSwitcher;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.ResizerView;
import com.en.creative.video.editing.widget.TimelineClipView;
import com.en.creative.video.editing.widget.TimelineTrackContainerView;
import com.en.creative.video.editing.widget.TrimView;

import app.res.drawable.DevFlags;
import app.timeline.EditorProject;
import app.timeline.TextStyle;
import app.timeline.TimelineUnit;
import studio.common.app.project.ProjectFlags;
import app.movie.controller.EditorFragment;
import app.movie.controller.TextOverlayPresenter;
import studio.common.app.ui.editor.list.TitleListController;
import app.editing.data.DataForOptions;
import app.editor.actioneffect.EditorPanelMarker;
import app.editor.actioneffect.PanelCallbacks;
import app.editor.actioneffect.ResizerProvider;
import app.editor.actioneffect.TrackAccessors;
import app.editor.actioneffect.TrackSource;
import app.sticker.library.TitleLibraryAdapter;
import app.undo.CommandKeeper;
import app.undo.TitleCommand;
import app.dialog.ZoomController;
import app.image.PopupHost;
import app.recycler.RecyclerBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import app.core.PremiumFeatures;
import android.graphics.Point;
import android.graphics.Typeface;
import app.error.MissingClipException;
import com.en.creative.video.editing.widget.TextStyleDialogFragment;
import android.content.Intent;
import android.graphics.PointF;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.en.creative.video.editing.page.webstore.WebStoreActivity;
import app.image.LayoutUtils;
import app.image.MathUtils;
import app.image.ThreadUtils;
import app.cache.MotionGraphicTitleUnit2;
import app.movie.controller.PlaybackCallback;
import app.movie.controller.PlaybackUtils;
import ui.editor.playback.SwitcherControl;
import app.store.web.WebStoreUrlHolder;
import app.core.FontCache;
import app.core.TaskCallback;
import app.dialog.AlertDialogs;
import app.dialog.TimelineClipCallbacks;
import app.dialog.TimelineScaleCallbacks;
import app.sticker.StickerTemplate;
import java.io.File;
import android.os.SystemClock;
import android.text.TextUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.en.creative.video.editing.widget.ClipThumbView;
import app.editor.actioneffect.TitleTextEditor;
import app.timeline.ClipCastHolder;
import app.timeline.MediaClip;
import app.timeline.Project;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import com.en.creative.video.editing.widget.InAppPurchaseLiteDialog;
import com.en.creative.video.editing.widget.TextInputDialogFragment;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import app.effect.model.EffectCatalog;
import app.effect.model.VideoEffect;
import app.timeline.TimelineEditor;
import android.app.Activity;
import analytics.EventName;
import analytics.FlurryAgentUtils;
import analytics.ParamName;
import app.core.PurchaseManager;
import app.movie.controller.EditorState;
import app.movie.controller.HelpScreen;
import app.movie.controller.SeekListener;
import app.timeline.Background;
import app.timeline.Clip;
import java.util.HashMap;
import java.util.Map;
import android.util.Log;
import android.widget.ImageView;
import app.cache.MotionGraphicsCache;
import app.dialog.InAppPurchaseCallbacks;
import com.en.creative.video.editing.widget.InAppPurchaseDialog;
import android.util.Pair;
import app.image.PopupUtils;

/**
 * Editor fragment for titles. host comes from onAttach and is cleared in onDetach, and most
 * handlers return early or skip their work while it is null. The TrackSource overrides pass this
 * panel to TrackAccessors, and inflatePopup passes it to PopupUtils.
 */
public class TitlePanel extends EditorFragment implements EditorPanelMarker, TrackSource, EditorFragment.Marker, PopupHost, PanelCallbacks {

    /**
     * Contract the hosting controller must meet: onAttach casts getController() to this type, and
     * getControllerClass returns this class for that check.
     */
    public interface EditorHost extends EditorFragment.EditorController, ResizerProvider {
        /**
         * The two preview handlers in this class, onItemPlay and onPlayTitle, call this with a
         * freshly built unit that starts at 0 and an index of 1.
         */
        void moveClip(TimelineUnit timelineUnit, int index);

        /**
         * Read once at the start of onViewCreated into selectedPanel; its hasTitle, label,
         * repeatCount and reverse flags decide which title, if any, is preselected on opening.
         */
        DataForOptions getSelectedTrack();

        /** A short buzz when a rotating title snaps to a right angle. */
        default void performSnapFeedback() {
            getContainer().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    /**
     * Used as the CommandKeeper name and as the log tag in the undo and redo handlers of the style
     * commands.
     */
    public static final String TAG = TitlePanel.class.getSimpleName();
    /**
     * Shared by every panel instance and read and written by isClickTooSoon; code that fires a
     * click itself right after an accepted tap resets it to 0 so the busy check lets that click
     * through.
     */
    public static volatile long lastClickTime = 0L;
    public View bottomBar;
    public View bottomShield;
    /**
     * Bound to R.id.playhead; getHandleView returns it, and drag and trim code moves it to follow
     * the clip edge.
     */
    public View editorPanelView;
    public ViewSwitcher viewSwitcher;
    public View firstActionButton;
    public View overlayView;
    /**
     * Strip of main-track clips rebuilt by populateThumbnails, one ClipThumbView per unit.
     */
    public ViewGroup mainTrackContainer;
    /**
     * Strip of title clip views, rebuilt by rebuildTrackViews; a child's index is the unit index
     * that the undo commands and getUnitIndex use.
     */
    public ViewGroup titleTrackContainer;
    /**
     * Scaler from trackContainer, set by syncScaler; it converts between time and pixels for clip
     * widths, positions and auto-scroll steps.
     */
    public ZoomController clipEditor;
    public TrimView trimView;
    public TextView titleLabel;
    /**
     * The clip view now selected, or null; selectAndFocus is the only place that changes it
     * besides updateTitleClip and editTouchListener.
     */
    public TimelineClipView selectedClipView;
    public TitleListController titleListController;
    public ResizerView resizerView;
    public TextView styleLabel;
    public View previewView;
    /**
     * Draws the selected text title inside the resizer and reports its computed frame to
     * transformListener.
     */
    public TextOverlayPresenter editorHost;
    /**
     * Holds the intro title unit found by refreshTitleClipRefs; getIntroClip returns it, and its
     * duration is the earliest start allowed to other title clips.
     */
    public TimelineUnit draggedClip;
    /**
     * Credits title unit, or null; new outros are placed at its start, and createClipView uses its
     * start as the latest end of other titles.
     */
    public TimelineUnit creditsTitle;
    /**
     * Outro title unit, or null; when there is no credits title its start bounds the other titles'
     * ends.
     */
    public TimelineUnit outroTitle;
    /**
     * Not read or written anywhere in this class.
     */
    public TimelineClipView cachedClipView;
    /**
     * The scroll view holding both strips; scrollToTime keeps the clip under the centre playhead
     * in line with the player.
     */
    public TimelineTrackContainerView trackContainer;
    public FrameLayout overlayLayout;
    public View anchorView;
    public View editorContainer;
    public TextView durationText;
    public View emptyView;
    public long seekPosition;
    /**
     * Library list of titles; its adapter is the same object kept in currentSegment.
     */
    public RecyclerBinder<TitleLibraryAdapter> clipStore;
    /**
     * Released in isEditingEnabled when the panel's editing is torn down.
     */
    public TitleLibraryAdapter currentSegment;
    /**
     * Set to true in refreshResizer when a multi-text layer is selected; the next seek callback
     * replaces it with the result of isClipMovable, which also shows the resizer.
     */
    public boolean isDragging;
    /**
     * Set by applyClipName; while true, transformListener draws clipPath into the resizer after
     * placing its frame.
     */
    public boolean isResizing;
    /**
     * Set on the first clip click made while a reverse option is active, so only that click gets
     * the forced seek to the clip start.
     */
    public boolean isAnimating;
    public DataForOptions selectedPanel;
    /**
     * Created at the end of onViewCreated; every record method returns without recording while it
     * is null.
     */
    public CommandKeeper undoManager;
    /**
     * Elevation of the clip view before the long press raised it, put back in onDragFinish.
     */
    public float dragOffset;
    /**
     * Stamp of the last accepted delete click.
     */
    public long dragStartTime;
    /**
     * Start of the dragged clip's range, captured at long press.
     */
    public long dragOriginTime;
    /**
     * End of the dragged clip's range at long press; with dragOriginTime it gives the offset and
     * duration fields of the undo items, which hold the clip's range before the move.
     */
    public long dragEndTime;
    /**
     * Child index in the title strip of the clip being dragged; resolveOverlap skips this index
     * when it looks for overlaps.
     */
    public int dragIndex;
    /**
     * Set when a long press has to scroll the track first to bring the clip into view;
     * onTrackRelease then finishes making that clip movable.
     */
    public boolean scrolling;
    /**
     * The long-pressed clip that waits for that scroll to end; getTrimClip and getDragClip both
     * return this field.
     */
    public TimelineClipView trimClipView;
    public EditorHost host;
    public View rootView;
    public View applyButton;
    public View cancelButton;
    /**
     * Path of the selected text block of a multi-text layer, taken by isClipMovable and drawn
     * while isResizing is set.
     */
    public Path clipPath;
    public View cursorView;
    /**
     * Internal users get the touch seek pane; updateTouchSeekPane reads this flag once the views
     * exist.
     */
    public boolean featureEnabled = DevFlags.isInternalUser();
    /**
     * Nothing in this class sets it to true, so selectAndFocus calls setClipSelected on the old
     * and the new view each time.
     */
    public boolean initialized = false;
    /**
     * Screen width taken when the panel is built; autoScroll treats its outer eighths as the
     * scroll zones.
     */
    public int defaultMode = EditorFragment.getScreenWidth();
    /**
     * Index of the text block chosen inside a multi-text layer, -1 when none; hit tests and the
     * corner buttons set it, and style changes for layers apply to it.
     */
    public int selectedIndex = -1;
    /**
     * Intro, outro or credits title that was under the playhead when the panel opened, found by
     * rebuildTrackViews(true); while set, deletion asks for confirmation, styling uses the inline
     * TitleTextEditor and onResume hides the controls.
     */
    public TimelineClipView activeTitleClip;
    /**
     * Play switcher from setupViewSwitchGesture; the preview handlers click its pause button
     * before they play a template.
     */
    public SwitcherControl clipProvider;
    /**
     * Text inside the resizer; getStyleLabel returns it, and its width during a resize scales the
     * font size.
     */
    public TextView endTimeText;
    /**
     * Action area bound to R.id.titleActionArea; updateButtons shows it only to internal users.
     */
    public View playheadView;
    /**
     * Set by setClipSelected: true when the last view it handled held a multi-text layer, false
     * for a text title.
     */
    public boolean fromTitleLayer;
    /**
     * Set when a typeface change selects a block of a layer; the next seek, or a speed change to
     * 100, clears it and redraws that block's path.
     */
    public boolean isTrimming;
    /**
     * Set by editTouchListener before it clicks a clip itself, so the click listener keeps the
     * block index the hit test chose instead of resetting it to 0.
     */
    public boolean isSnapping;
    /**
     * Its methods are looked up by name through reflection in textStyleCallback, and undo and redo
     * invoke them, so renaming or changing the signature of a setter breaks the recording of that
     * change.
     */
    public TextStyleModifier styleChanger = new TextStyleModifier();
    /** Angle returned by the last rotate step, to tell when the snap target changes. */
    public float snapAngle;
    /**
     * Trim handle listeners, one per side; updateTrimFromTime drives them from playback too.
     */
    public final EdgeTrimListener leftTrimListener = new EdgeTrimListener(true);
    public final EdgeTrimListener rightTrimListener = new EdgeTrimListener(false);

    /**
     * Handles a title clip being dragged along the strip after a long press made it movable: it
     * moves the unit, scrolls near the edges, and on release resolves overlaps and records the
     * move for undo.
     */
    public TimelineClipView.DragListener clipDragListener = new TimelineClipView.DragListener() {
        // Runs when the user confirms the overwrite prompt: it records the dragged clip's move as
        // a TRIM item and each overlapped clip's trim or deletion as further items, and hands them
        // all to applyTrackEdits as one undoable command.
        private void applyOverwrite(AtomicBoolean overwritten, TimelineClipView clipView, List<TimelineUnit> overlapProjects) {
            if (TitlePanel.getEditorHost(TitlePanel.this) == null) {
                return;
            }
            // Set before any edit so the dismiss listener, which runs after the positive action
            // too, does not put the dragged clip back.
            overwritten.set(true);
            List<TitleCommand.TitleItem> undoList = new ArrayList<>();
            TitleCommand.TitleItem originCommand = new TitleCommand.TitleItem();
            TimelineUnit project = TitlePanel.getUnitFromView(clipView);
            if (project != null) {
                originCommand.startTime = project.getBeginUs();
                originCommand.endTime = project.getEndUs();
                // offset and duration hold the range at long press, startTime and endTime the
                // range after the drop, which is what applyTrackEdits expects.
                originCommand.offset = TitlePanel.getDragStartTime(TitlePanel.this);
                originCommand.duration = TitlePanel.getDragEndTime(TitlePanel.this);
                originCommand.operation = TitleCommand.TitleOperation.TRIM;
                undoList.add(originCommand);
            }
            for (TimelineUnit p : overlapProjects) {
                TitlePanel panel = TitlePanel.this;
                // Finds the view of the overlapped unit, skipping the dragged view's index in case
                // both share one range, and trims or removes it with mergeClip.
                TitleCommand.TitleItem commandItem = mergeClip(TitlePanel.findClipForUnitStatic(panel, p, TitlePanel.getClipContainer(panel).indexOfChild(clipView)), clipView);
                if (commandItem != null) {
                    undoList.add(commandItem);
                }
            }
            // One command for the whole overwrite, so a single undo restores the dragged clip and
            // every clip it cut.
            TitlePanel.setTextStylesStatic(TitlePanel.this, undoList);
            TitlePanel.finishDragStatic(TitlePanel.this);
            // Marks the project as changed in content and layout, as the overwrite can remove
            // clips.
            ProjectFlags.setContentChanged(TitlePanel.getEditorHost(TitlePanel.this).getVideoSize(), true);
            ProjectFlags.setLayoutChanged(TitlePanel.getEditorHost(TitlePanel.this).getVideoSize(), true);
            if (TitlePanel.getDurationLabel(TitlePanel.this) == null) {
                return;
            }
            // The premium notice stays visible only while hasOverlap reports premium content in
            // use without a subscription.
            TitlePanel.getDurationLabel(TitlePanel.this).setVisibility(TitlePanel.hasOverlapStatic(TitlePanel.this) ? View.VISIBLE : View.INVISIBLE);
        }

        // Runs when the prompt closes; if the overwrite was not confirmed, the dragged clip goes
        // back to its long-press range and the host is refreshed.
        private void restoreOnCancel(AtomicBoolean overwritten, TimelineClipView selectedView, DialogInterface dialog) {
            if (!overwritten.get()) {
                TitlePanel panel = TitlePanel.this;
                TitlePanel.updateClipRangeStatic(panel, selectedView, TitlePanel.getDragStartTime(panel), TitlePanel.getDragEndTime(TitlePanel.this), true);
            }
        }

        // A new drag ends any wait for the long-press scroll, so onTrackRelease does not act on
        // the clip again.
        @Override
        public void onDragStart() {
            TitlePanel.setScrolling(TitlePanel.this, false);
        }

        // dx is the time shift in microseconds for the unit, dy a pixel shift checked against the
        // clip's screen position, and edge the touch x that decides auto-scrolling.
        @Override
        public void onDragMove(TimelineClipView timelineClipView, long dx, long dy, int edge) {
            TitlePanel.this.markPending();
            TimelineUnit unit = TitlePanel.getUnitFromView(timelineClipView);
            if (unit == null) {
                return;
            }
            int[] screenCoor = new int[2];
            timelineClipView.getLocationOnScreen(screenCoor);
            // The clip moves only while its left edge, shifted by dy, stays at or right of half
            // the playhead's width; beyond that it stops at the screen's left side.
            if ((screenCoor[0] + dy) - ((long) (TitlePanel.getHandleView(TitlePanel.this).getWidth() / 2)) >= 0) {
                // Shifting begin and end by the same amount keeps the duration, which the
                // following width update relies on.
                unit.setBeginUs(unit.getBeginUs() + dx);
                unit.setEndUs(unit.getEndUs() + dx);
                long originalDur = unit.getDurationUs();
                TitlePanel.moveClipStatic(TitlePanel.this, timelineClipView, unit.getBeginUs());
                TitlePanel.setClipDurationStatic(TitlePanel.this, timelineClipView, originalDur);
            }
            // Auto-scroll runs even when the move was refused, so a clip pressed against the edge
            // still scrolls the track.
            autoScroll(timelineClipView, edge);
            timelineClipView.getLocationOnScreen(screenCoor);
            // The playhead follows the clip's left edge and its label shows the new start time.
            TitlePanel.getHandleView(TitlePanel.this).setX((float) (screenCoor[0] - (TitlePanel.getHandleView(TitlePanel.this).getWidth() / 2)));
            TitlePanel.getTitleLabel(TitlePanel.this).setText(TitlePanel.this.formatTime(unit.getBeginUs()));
        }

        // Puts up the touch-blocking shields for the length of the drag.
        @Override
        public void onDragBegin(TimelineClipView timelineClipView) {
            TitlePanel.setLoadingState(TitlePanel.this, true);
        }

        // Ends a drag: the playhead returns to the screen centre, the clip's elevation comes back,
        // overlaps are resolved, the track scrolls to the clip's new start and the clip stops
        // being movable.
        @Override
        public void onDragFinish(TimelineClipView clipView) {
            TitlePanel.getEmptyView(TitlePanel.this).setVisibility(View.INVISIBLE);
            TitlePanel.getHandleView(TitlePanel.this).setX((float) ((EditorFragment.getScreenWidth() - TitlePanel.getHandleView(TitlePanel.this).getWidth()) / 2));
            clipView.setElevation(TitlePanel.getDragOffset(TitlePanel.this));
            // When this returns true an overwrite prompt is open, and its actions do the recording
            // instead of this method.
            boolean resolved = resolveOverlap(clipView);
            TimelineUnit pt = TitlePanel.getUnitFromView(clipView);
            TitlePanel.getTrackView(TitlePanel.this).scrollToTime(pt.getBeginUs());
            TitlePanel.finishDragStatic(TitlePanel.this);
            clipView.setCanMove(false);
            TitlePanel.setLoadingState(TitlePanel.this, false);
            // With no overlap the move becomes a single TRIM item from the long-press range to the
            // dropped range.
            if (!resolved) {
                TitleCommand.TitleItem undoItem = new TitleCommand.TitleItem();
                undoItem.startTime = pt.getBeginUs();
                undoItem.endTime = pt.getEndUs();
                undoItem.offset = TitlePanel.getDragStartTime(TitlePanel.this);
                undoItem.duration = TitlePanel.getDragEndTime(TitlePanel.this);
                undoItem.operation = TitleCommand.TitleOperation.TRIM;
                TitlePanel.setTextStylesStatic(TitlePanel.this, Collections.singletonList(undoItem));
            }
        }

        // The AtomicBoolean is shared by the positive action and the dismiss listener, so the
        // listener can tell a confirmed overwrite from a cancel. Without an activity no prompt is
        // shown and nothing is restored.
        public final void promptOverwrite(List<TimelineUnit> overlapProjects, TimelineClipView clipView) {
            if (TitlePanel.this.getActivity() == null) {
                return;
            }
            AtomicBoolean overwritten = new AtomicBoolean(false);
            new AlertDialogs.MessageDialogBuilder(TitlePanel.this.getActivity(), "")
                    .setTitle(TitlePanel.this.getString(R.string.overwrite_clip))
                    .setPositiveText(TitlePanel.this.getString(R.string.overwrite))
                    .setNegativeText(TitlePanel.this.getString(R.string.cancel))
                    .setPositiveAction(() -> applyOverwrite(overwritten, clipView, overlapProjects))
                    .setDismissListener(dialog -> restoreOnCancel(overwritten, clipView, dialog)).showOnUiThread();
        }

        // Collects every other title whose range overlaps the dragged one and asks about
        // overwriting them. Example: dragged 2 s to 5 s and another at 4 s to 6 s overlap, while a
        // dragged clip ending at 4 s only touches the other and is accepted.
        public final boolean resolveOverlap(TimelineClipView clipView) {
            TimelineUnit dragged = TitlePanel.getUnitFromView(clipView);
            if (dragged == null || TitlePanel.this.getActivity() == null) {
                return false;
            }
            int childCount = TitlePanel.getClipContainer(TitlePanel.this).getChildCount();
            List<TimelineUnit> overlapProjects = new ArrayList<>();
            for (int i = 0; i < childCount; i++) {
                if (i != TitlePanel.getDragIndex(TitlePanel.this)) {
                    TimelineUnit other = TitlePanel.getUnitFromView((TimelineClipView) TitlePanel.getClipContainer(TitlePanel.this).getChildAt(i));
                    if (other != null) {
                        // Ranges that merely touch at an end count as apart, as both tests use
                        // non-strict comparisons.
                        boolean before = dragged.getBeginUs() >= other.getEndUs();
                        boolean after = dragged.getEndUs() <= other.getBeginUs();
                        if (!after && !before) {
                            overlapProjects.add(other);
                        }
                    }
                }
            }
            // Returns true only when a prompt was opened; false means the caller records the move
            // itself.
            if (overlapProjects.size() > 0) {
                promptOverwrite(overlapProjects, clipView);
                return true;
            }
            return false;
        }

        // Scrolls the track while a dragged clip is held near either edge of the screen.
        public final void autoScroll(TimelineClipView clipView, int dx) {
            // edge is a screen x. With a 1080 px default width the eighth is 135: an edge of 100
            // scrolls left, 1000 scrolls right, and 500 scrolls right only if the clip's right end
            // is within 20 px of the screen's right side, or left if the time label sits within 20
            // px of the left side.
            if (TitlePanel.getTitleLabel(TitlePanel.this) != null && clipView != null && TitlePanel.getTrackView(TitlePanel.this) != null
                    && TitlePanel.getTimelineController(TitlePanel.this) != null) {
                boolean scrollRight = true;
                boolean scrollLeft;
                long adjust;
                // A true result means the touch is outside the right eighth; the else branch keeps
                // scrollRight true and so scrolls right.
                if (TitlePanel.getDefaultMode(TitlePanel.this) - dx >= (TitlePanel.getDefaultMode(TitlePanel.this) / 8)) {
                    if (dx >= (TitlePanel.getDefaultMode(TitlePanel.this) / 8)) {
                        int[] clipPos = new int[2];
                        clipView.getLocationOnScreen(clipPos);
                        int[] leftButtonPos = new int[2];
                        TitlePanel.getTitleLabel(TitlePanel.this).getLocationOnScreen(leftButtonPos);
                        int rightGap = TitlePanel.getDefaultMode(TitlePanel.this) - (clipPos[0] + clipView.getWidth());
                        int startx = clipPos[0];
                        // A right gap from 0 to 19 px keeps the default rightward scroll.
                        if (rightGap >= 0 && rightGap < 20) {
                            scrollLeft = false;
                        } else if (leftButtonPos[0] < 0 || leftButtonPos[0] >= 20) {
                            scrollLeft = false;
                            scrollRight = false;
                        } else {
                            scrollLeft = true;
                            scrollRight = false;
                        }
                    } else {
                        scrollLeft = true;
                        scrollRight = false;
                    }
                } else {
                    scrollLeft = false;
                }
                if (scrollRight) {
                    // Converts the 20 px scroll into a time shift with the controller's zoom, so
                    // the clip's times move together with the strip and stay under the finger.
                    adjust = Math.round(TitlePanel.getTimelineController(TitlePanel.this).getZoom() * 20.0);
                    TitlePanel.getTrackView(TitlePanel.this).scrollBy(20, 0);
                } else if (scrollLeft) {
                    adjust = Math.round(TitlePanel.getTimelineController(TitlePanel.this).getZoom() * -20.0);
                    TitlePanel.getTrackView(TitlePanel.this).scrollBy(-20, 0);
                } else {
                    adjust = 0L;
                }
                TimelineUnit p = TitlePanel.getUnitFromView(clipView);
                // The clip follows the scroll only if its whole range stays within the limits that
                // createClipView gave the view; otherwise only the strip scrolls.
                if (p != null && adjust != 0 && p.getBeginUs() + adjust >= clipView.getLimitStart() && p.getEndUs() + adjust <= clipView.getLimitEnd()) {
                    p.setBeginUs(p.getBeginUs() + adjust);
                    p.setEndUs(p.getEndUs() + adjust);
                    long duration = p.getDurationUs();
                    TitlePanel.moveClipStatic(TitlePanel.this, clipView, p.getBeginUs());
                    TitlePanel.setClipDurationStatic(TitlePanel.this, clipView, duration);
                }
            }
        }

        // Trims or deletes the overlapped clip srcClip against the dragged clip dstClip and
        // returns the matching undo item, or null without a host or units. Example: source 0 s to
        // 3 s, dragged 2 s to 5 s: only bottomClip holds and 2 s stay uncovered, so the source end
        // becomes 2 s; with the dragged start at 0.05 s the source is deleted.
        public final TitleCommand.TitleItem mergeClip(TimelineClipView srcClip, TimelineClipView dstClip) {
            TimelineUnit aP = TitlePanel.getUnitFromView(srcClip);
            TimelineUnit bP = TitlePanel.getUnitFromView(dstClip);
            if (TitlePanel.getEditorHost(TitlePanel.this) != null && aP != null && bP != null) {
                boolean deleteClip = false;
                // topClip: the dragged clip covers the source's start; bottomClip: it covers the
                // source's end; middleClip: it covers the whole source; fullyOverlapped: it lies
                // inside the source. The last two both delete the source.
                boolean topClip = bP.getBeginUs() <= aP.getBeginUs() && bP.getEndUs() > aP.getBeginUs();
                boolean bottomClip = bP.getBeginUs() < aP.getEndUs() && bP.getEndUs() >= aP.getEndUs();
                boolean middleClip = bP.getBeginUs() <= aP.getBeginUs() && bP.getEndUs() >= aP.getEndUs();
                boolean fullyOverlapped = bP.getBeginUs() >= aP.getBeginUs() && bP.getEndUs() <= aP.getEndUs();
                long startTime = aP.getBeginUs();
                long endTime = aP.getEndUs();
                // A partly covered clip is trimmed only if at least 100000 of it stays uncovered; otherwise it is removed.
                if (!middleClip && !fullyOverlapped) {
                    // The kept part runs from the dragged clip's end to the source's end, so the
                    // view moves and narrows.
                    if (topClip && aP.getEndUs() - bP.getEndUs() >= 100000L) {
                        aP.setBeginUs(bP.getEndUs());
                        TitlePanel.moveClipStatic(TitlePanel.this, srcClip, aP.getBeginUs());
                        TitlePanel.setClipDurationStatic(TitlePanel.this, srcClip, aP.getDurationUs());
                    } else if (bottomClip && bP.getBeginUs() - aP.getBeginUs() >= 100000L) {
                        aP.setEndUs(bP.getBeginUs());
                        TitlePanel.setClipDurationStatic(TitlePanel.this, srcClip, aP.getDurationUs());
                    } else {
                        TitlePanel.removeClipStatic(TitlePanel.this, srcClip);
                        TitlePanel.getClipContainer(TitlePanel.this).removeView(srcClip);
                        deleteClip = true;
                    }
                } else {
                    TitlePanel.removeClipStatic(TitlePanel.this, srcClip);
                    TitlePanel.getClipContainer(TitlePanel.this).removeView(srcClip);
                    deleteClip = true;
                }
                // offset and duration keep the source's range before the change; unit lets undo
                // put a deleted clip back through the library listeners.
                TitleCommand.TitleItem commandItem = new TitleCommand.TitleItem();
                commandItem.startTime = aP.getBeginUs();
                commandItem.endTime = aP.getEndUs();
                commandItem.offset = startTime;
                commandItem.duration = endTime;
                commandItem.unit = aP;
                commandItem.operation = deleteClip ? TitleCommand.TitleOperation.DELETE : TitleCommand.TitleOperation.TRIM;
                return commandItem;
            }
            return null;
        }
    };

    /**
     * Prepares a drag on long press: it raises the clip, remembers its range and index, and either
     * makes it movable at once or first scrolls it into view. Text titles that are not main titles
     * cannot be dragged. Every path returns false.
     */
    public final View.OnLongClickListener clipLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // isBusy stamps the click time when it accepts, so this also starts the 700 ms window
            // for later taps.
            if (TitlePanel.isBusyStatic(TitlePanel.this)) {
                return false;
            }
            TimelineUnit unit = TitlePanel.getUnitFromView(view);
            TextStyle textUnit = TitlePanel.getTextUnitStatic(TitlePanel.this, view);
            if (unit != null && TitlePanel.getTrackView(TitlePanel.this) != null && TitlePanel.getHandleView(TitlePanel.this) != null
                    && TitlePanel.getEmptyView(TitlePanel.this) != null && TitlePanel.getTitleLabel(TitlePanel.this) != null) {
                if (TitlePanel.getTrimView(TitlePanel.this) == null) {
                    return false;
                }
                // Only a main text title or a clip that is not a text title (textUnit null) goes
                // on.
                if (!(textUnit == null || textUnit.isMainTitle())) {
                    return false;
                }
                TitlePanel.setLoadingState(TitlePanel.this, true);
                // Keeps the current elevation for onDragFinish and lifts the clip above its
                // neighbours while dragged.
                TitlePanel.setDragOffset(TitlePanel.this, view.getElevation());
                view.setElevation(App.getAppResources().getDimension(R.dimen.t10dp));
                // The drag index is found by matching the range; the loop has no break, so with
                // equal ranges the last match wins.
                final int clipCount = TitlePanel.getClipContainer(TitlePanel.this).getChildCount();
                for (int i = 0; i < clipCount; i++) {
                    TimelineUnit temp = TitlePanel.getUnitFromView((TimelineClipView) TitlePanel.getClipContainer(TitlePanel.this).getChildAt(i));
                    if (temp.getBeginUs() == unit.getBeginUs() && temp.getEndUs() == unit.getEndUs()) {
                        TitlePanel.setDragIndex(TitlePanel.this, i);
                    }
                }
                // These stored times become the undo range for the drag, and restoreOnCancel
                // returns the clip to them.
                TitlePanel.setDragStartTime(TitlePanel.this, unit.getBeginUs());
                TitlePanel.setDragEndTime(TitlePanel.this, unit.getEndUs());
                int[] clipPos = new int[2];
                view.getLocationOnScreen(clipPos);
                // A clip whose left edge is off screen, or closer to it than half the playhead
                // width, cannot be moved yet.
                if (clipPos[0] < 0 || clipPos[0] < (TitlePanel.getHandleView(TitlePanel.this).getWidth() / 2)) {
                    // Turns pixels into time with the rounded zoom and adds a 30 px margin.
                    // Example: zoom 1000, clip x -200, handle 40 px: target = now - 200000 - 20000
                    // - 30000, that is now minus 250000.
                    long targetMillis = (TitlePanel.getCurrentTime(TitlePanel.this) + (((long) clipPos[0]) * Math.round(TitlePanel.getTimelineController(TitlePanel.this).getZoom())))
                            - ((((long) TitlePanel.getHandleView(TitlePanel.this).getWidth()) / 2) * Math.round(TitlePanel.getTimelineController(TitlePanel.this).getZoom()))
                            - Math.round(TitlePanel.getTimelineController(TitlePanel.this).getZoom()) * 30L;
                    TitlePanel.setScrolling(TitlePanel.this, true);
                    TitlePanel.getTrackView(TitlePanel.this).scrollToTime(targetMillis);
                    view.getLocationOnScreen(clipPos);
                    TitlePanel.setTrimClip(TitlePanel.this, (TimelineClipView) view);
                } else {
                    ((TimelineClipView) view).setCanMove(true);
                    // For a visible clip the playhead jumps to its left edge and the time box
                    // appears.
                    TitlePanel.getHandleView(TitlePanel.this).setX((float) (clipPos[0] - (TitlePanel.getHandleView(TitlePanel.this).getWidth() / 2)));
                    TitlePanel.getEmptyView(TitlePanel.this).setVisibility(View.VISIBLE);
                }
                TitlePanel.getTitleLabel(TitlePanel.this).setText(TitlePanel.this.formatTime(TitlePanel.getDragStartTime(TitlePanel.this)));
                TitlePanel.getTrimView(TitlePanel.this).setVisibility(View.INVISIBLE);
            }
            // The listener never reports the long click as consumed.
            return false;
        }
    };

    public boolean blockedOnce = false;

    /**
     * Selects a clicked title clip, or deselects it when it was already selected, and moves the
     * playhead into it when it lies outside. Example for a clip from 1 s to 4 s: playhead at 0.5 s
     * seeks to 1.16 s, at 5 s to 3.92 s, at 2 s no seek and the text editor opens.
     */
    public final View.OnClickListener clipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The busy check both filters double taps and stamps the click time.
            if (TitlePanel.getEditorHost(TitlePanel.this) != null && !TitlePanel.isBusyStatic(TitlePanel.this)) {
                TimelineUnit intersectedProject = TitlePanel.getUnitFromView(view);
                long currentTime = TitlePanel.getCurrentTime(TitlePanel.this);
                // 160000 after the start is where a seek into the clip lands, so the title is
                // already showing.
                long minSeekTime = intersectedProject.getBeginUs() + 160000L;
                boolean clickedClipOutside = true;
                boolean playheadOutside = currentTime < minSeekTime || intersectedProject.getEndUs() < currentTime;
                long seekTime = currentTime < intersectedProject.getBeginUs() + 160000L
                        ? intersectedProject.getBeginUs() + 160000L
                        : intersectedProject.getEndUs() - 80000L;
                // On the first click while a reverse option is active the clip is always treated
                // as outside and the seek goes to its start plus 160000.
                if (TitlePanel.getTimelineState(TitlePanel.this) != null && !TitlePanel.isAnimating(TitlePanel.this)
                        && (TitlePanel.getTimelineState(TitlePanel.this).enableReverse || TitlePanel.getTimelineState(TitlePanel.this).enableReverseRepeat)) {
                    TitlePanel.setAnimating(TitlePanel.this, true);
                    seekTime = intersectedProject.getBeginUs() + 160000L;
                } else {
                    // Otherwise the click counts as outside when the playhead is before start plus
                    // 160000 or after the end.
                    clickedClipOutside = playheadOutside;
                }
                // A second click on the selected clip deselects it; commitChanges passes a null
                // view, so openEditor finds no unit and returns.
                if (view.isSelected()) {
                    TitlePanel.commitChangesStatic(TitlePanel.this);
                } else {
                    EditorProject attr = TitlePanel.getClipAttrFromView(TitlePanel.this, view);
                    // A plain click selects the first block of a multi-text layer; after
                    // editTouchListener's hit test isSnapping keeps that index instead.
                    if (!TitlePanel.isSnapping(TitlePanel.this) && attr != null) {
                        TitlePanel.setSelectedIndex(TitlePanel.this, 0);
                        attr.setSelectedIndex(TitlePanel.getSelectedIndex(TitlePanel.this));
                    }
                    TitlePanel.setSnapping(TitlePanel.this, false);
                    // The text editor opens only when the playhead was already inside the clip.
                    TitlePanel.selectAndFocusStatic(TitlePanel.this, (TimelineClipView) view, !clickedClipOutside);
                }
                if (clickedClipOutside) {
                    TitlePanel.seekToStatic(TitlePanel.this, seekTime);
                }
            }
        }
    };

    /**
     * Consumes every touch on the shields while setLoading shows them.
     */
    public View.OnTouchListener blockTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    public ArrayList<SubLayerSelectionView> subLayerViews = new ArrayList<>();

    /**
     * Receives the frame the presenter or isClipMovable computed and places the resizer on it; the
     * block path is drawn only while isResizing is set and a path exists.
     */
    public TextOverlayPresenter.BoundsListener transformListener = new TextOverlayPresenter.BoundsListener() {
        @Override
        public void onBoundsComputed(float x, float y, float width, float height, float rotation) {
            if (TitlePanel.getResizerView(TitlePanel.this) != null) {
                TitlePanel.getResizerView(TitlePanel.this).setBounds(x, y, width, height, rotation);
            }
            if (TitlePanel.isResizing(TitlePanel.this)) {
                TitlePanel.getResizerView(TitlePanel.this).clearSelection();
                if (TitlePanel.getClipPath(TitlePanel.this) != null) {
                    TitlePanel.getResizerView(TitlePanel.this).setPath(TitlePanel.getClipPath(TitlePanel.this));
                }
            } else {
                TitlePanel.getResizerView(TitlePanel.this).clearSelection();
            }
        }
    };

    /**
     * Turns resizer drags into font size and frame changes. onResizeBegin keeps the start state,
     * onResizeUpdate scales the font live, and onResizeEnd applies the final frame and records one
     * undo entry.
     */
    public ResizerView.ResizeListener resizeListener = new ResizerView.ResizeListener() {
        public Rect startLabelBounds;
        public ResizerView.Bounds currentHandle;
        public float startFontSize;

        // The label's hit rect at the start is the base every later width is divided by.
        @Override
        public void onResizeBegin(ResizerView.Bounds baseHandle) {
            startLabelBounds = new Rect();
            TitlePanel.getStyleLabel(TitlePanel.this).getHitRect(startLabelBounds);
            currentHandle = baseHandle;
            TextStyle textUnit = TitlePanel.getTextUnitStatic(TitlePanel.this, TitlePanel.getSelectedClip(TitlePanel.this));
            startFontSize = textUnit != null ? textUnit.getNormFontSize() : 0f;
        }

        // For a text title the font grows with the label's width; a multi-text layer only marks
        // the panel pending here and is changed at the end.
        @Override
        public void onResizeUpdate(ResizerView.Bounds activeHandle) {
            Rect currentLabelBounds = new Rect();
            TitlePanel.getStyleLabel(TitlePanel.this).getHitRect(currentLabelBounds);
            TitlePanel panel = TitlePanel.this;
            TextStyle textUnit = TitlePanel.getTextUnitStatic(panel, TitlePanel.getSelectedClip(panel));
            if (textUnit != null) {
                TitlePanel.this.markPending();
                // The size at resize start, not the one the last move set: the label's width is
                // already measured against the start, so scaling the current size again would
                // make the title grow with every move.
                float baseFontSize = startFontSize;
                // Example: start width 200 px at size 0.1 and current width 300 px give 300 * 0.1
                // / 200 = 0.15.
                float resizedFontSize = currentLabelBounds.width() * baseFontSize / startLabelBounds.width();
                textUnit.setNormFontSize(resizedFontSize);
                TitlePanel.updateTextUnitStatic(TitlePanel.this, textUnit);
                // A null handle ends the update after the font change.
                if (activeHandle == null) {
                    return;
                }
            }
            if (TitlePanel.getClipAttrFromView(panel, TitlePanel.getSelectedClip(panel)) != null && activeHandle != null) {
                TitlePanel.this.markPending();
            }
        }

        // Order matters: the frame is applied before recording, so recordResize reads the final
        // font size as the redo value.
        @Override
        public ResizerView.Bounds onResizeEnd(ResizerView.Bounds activeHandle) {
            applyTextResize(activeHandle);
            applyClipResize(activeHandle);
            recordResize(activeHandle);
            return activeHandle;
        }

        // One undo entry per gesture, from the bounds at resize start to the final ones.
        private void recordResize(ResizerView.Bounds activeHandle) {
            TitlePanel panel = TitlePanel.this;
            if (activeHandle == null) {
                return;
            }
            TextStyle textUnit = TitlePanel.getTextUnitStatic(panel, TitlePanel.getSelectedClip(panel));
            if (textUnit != null) {
                // Undo brings back startFontSize and redo the final size, together with the two
                // frames.
                TitlePanel.resizeWithHandlesStatic(panel, currentHandle, activeHandle, startFontSize, textUnit.getNormFontSize(), TitlePanel.getSelectedClip(panel));
            }
            if (TitlePanel.getClipAttrFromView(panel, TitlePanel.getSelectedClip(panel)) != null) {
                // For a layer -1 is passed as both font sizes; applyPreviewPosition sets a font
                // size only on text titles.
                TitlePanel.resizeWithHandlesStatic(panel, currentHandle, activeHandle, -1.0F, -1.0F, TitlePanel.getSelectedClip(panel));
            }
        }

        // Stores the frame in the layer relative to the preview, refreshes the host and redraws
        // the selected block's path.
        public final void applyClipResize(ResizerView.Bounds activeHandle) {
            TitlePanel panel = TitlePanel.this;
            EditorProject clip = TitlePanel.getClipAttrFromView(panel, TitlePanel.getSelectedClip(panel));
            if (clip != null) {
                TitlePanel.this.markPending();
                TitlePanel.resizeClipStatic(TitlePanel.this, clip, activeHandle);
                TitlePanel.applyClipTimesStatic(TitlePanel.this, clip);
                TitlePanel.applyEffectAt(panel, clip, TitlePanel.getSelectedIndex(panel));
            }
        }

        // Stores the frame in the title's coordinates and refreshes it without a new layout pass.
        public final void applyTextResize(ResizerView.Bounds activeHandle) {
            TitlePanel panel = TitlePanel.this;
            TextStyle textUnit = TitlePanel.getTextUnitStatic(panel, TitlePanel.getSelectedClip(panel));
            if (textUnit != null) {
                TitlePanel.this.markPending();
                TitlePanel.resizeTextStatic(TitlePanel.this, textUnit, activeHandle);
                TitlePanel.setUnitLockedStatic(TitlePanel.this, textUnit, false);
            }
        }
    };

    public float scrollOffset = 0.0F;

    /**
     * Shows the angle while rotating and snaps it to a right angle within 5 degrees. Example: 183
     * gives 180, 268 gives 270, 357 gives 360, wrapped to 0.
     */
    public ResizerView.RotateListener rotateListener = new ResizerView.RotateListener() {
        // Shows the overlay timer when a rotation begins, if there is a host.
        @Override
        public void onRotateStart() {
            if (getHost(TitlePanel.this) != null) {
                getHost(TitlePanel.this).getTextOverlay().timer.show();
            }
        }

        @Override
        public float onRotate(float degree) {
            // angle is the count of whole quarter turns and left the remainder, both from the raw
            // degree.
            float anchor = 90;
            int angle = (int) degree / (int) anchor;
            float left = degree % anchor;
            // Snap to the nearest right angle when within 5 degrees of it
            boolean isLeft = 0 <= left && left <= 5;
            // For a negative degree the remainder is negative, so neither test holds and the raw
            // angle is used.
            boolean isRight = anchor - 5 <= left && left <= anchor;
            float newAngle;
            if (isLeft || isRight) {
                // Rounds up to the next quarter turn when the remainder is in the upper band, down
                // otherwise.
                newAngle = (angle + (isRight ? 1 : 0)) * anchor;
                if (newAngle >= anchor * 4) newAngle -= anchor * 4;
                if (getHost(TitlePanel.this) != null) {
                    getHost(TitlePanel.this).getTextOverlay().showText(Math.round(newAngle) + "°");
                    // Feedback only when the snapped angle differs from the last returned one, so
                    // holding at 90 buzzes once.
                    if (getZoomLevel(TitlePanel.this) != newAngle) {
                        getHost(TitlePanel.this).performSnapFeedback();
                    }
                }
            } else {
                // Between snap bands the angle passes through unchanged and the label shows it
                // rounded.
                newAngle = degree;
                if (getHost(TitlePanel.this) != null) {
                    getHost(TitlePanel.this).getTextOverlay().showText(Math.round(newAngle) + "°");
                }
            }
            setZoomLevel(TitlePanel.this, newAngle);
            return newAngle;
        }
    };

    /**
     * Maps the resizer's corner buttons and body to panel buttons: top-left deletes, top-right
     * styles, bottom-left edits text, and a tap on the body picks the text block under the touch.
     */
    public ResizerView.ClickListener cornerClickListener = new ResizerView.ClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Top-left clicks the delete button, then updates premium flags 1 and 16 with true and
            // sets the premium notice by hasOverlap.
            if (id == R.id.rz_control_corner_left_top) {
                getPreviewView(TitlePanel.this).callOnClick();
                PremiumFeatures.updateFlag1(getHost(TitlePanel.this).getVideoSize(), true);
                PremiumFeatures.updateFlag16(getHost(TitlePanel.this).getVideoSize(), true);
                getDurationLabel(TitlePanel.this).setVisibility(hasOverlapStatic(TitlePanel.this) ? View.VISIBLE : View.INVISIBLE);
            } else if (id == R.id.rz_control_corner_right_top) {
                getApplyButton(TitlePanel.this).callOnClick();

            } else if (id == R.id.rz_control_corner_left_bottom) {
                // Bottom-left clicks the text edit button, then for a multi-text layer opens the
                // text dialog of the selected block.
                getCancelButton(TitlePanel.this).callOnClick();
                if (getSelectedClip(TitlePanel.this) != null
                        && getClipAttrFromView(TitlePanel.this, getSelectedClip(TitlePanel.this)) != null) {
                    applyClipStyleStatic(TitlePanel.this, getSelectedIndex(TitlePanel.this),
                            getClipAttrFromView(TitlePanel.this, getSelectedClip(TitlePanel.this)));
                }
            } else if (id == R.id.rz_content) {
                getCancelButton(TitlePanel.this).callOnClick();
                if (getSelectedClip(TitlePanel.this) != null) {
                    EditorProject attr = getClipAttrFromView(TitlePanel.this, getSelectedClip(TitlePanel.this));
                    if (attr != null) {
                        int selected = getSelectedIndex(TitlePanel.this);
                        // The hit test gives -1 when the touch misses every block.
                        setSelectedIndex(TitlePanel.this,
                                getResizerView(TitlePanel.this).hitTestTextIndex(getResizerView(TitlePanel.this).getLastTouchPoint(),
                                        attr, getResizerView(TitlePanel.this).getWidth(), getResizerView(TitlePanel.this).getHeight()));
                        if (getSelectedIndex(TitlePanel.this) >= 0) {
                            applyClipStyleStatic(TitlePanel.this, getSelectedIndex(TitlePanel.this),
                                    getClipAttrFromView(TitlePanel.this, getSelectedClip(TitlePanel.this)));
                        }
                        // Touching outside any text block keeps the current selection
                        setSelectedIndex(TitlePanel.this, getSelectedIndex(TitlePanel.this) == -1 ? selected : getSelectedIndex(TitlePanel.this));
                        // A block change is stored in the layer and the clip is selected again
                        // with the editor opened.
                        if (getSelectedIndex(TitlePanel.this) != selected) {
                            attr.setSelectedIndex(getSelectedIndex(TitlePanel.this));
                            selectAndFocusStatic(TitlePanel.this, getSelectedClip(TitlePanel.this), true);
                        }
                    } else {
                        setSelectedIndex(TitlePanel.this, -1);
                    }
                }
            }
        }
    };

    /**
     * Applies style dialog changes to the selected title and records them. Each change takes a
     * snapshot before and after with buildTextStyleInfo or buildStyleInfo, stores the reflective
     * TextStyleModifier method that can re-apply it, and hands both to the undo recorder.
     */
    public TextStyleDialogFragment.TextStyleCallback textStyleCallback = new TextStyleDialogFragment.TextStyleCallback() {
        // Readiness flags set by the dialog's panels; while one is false, a change from the other
        // group marks the panel pending.
        public boolean colorReady = false;
        public boolean fontReady = false;
        // Set when a toggle has just turned border, face or shadow on; the next colour change then
        // writes its values into that command's redo style instead of recording a new command.
        public boolean borderToggled = false;
        public boolean faceToggled = false;
        public boolean shadowToggled = false;
        // Snapshots kept between the start, move and end events of a slider drag.
        public TitleCommand.TitleDetailStyle undoStyle;
        public TitleCommand.TitleDetailStyle redoStyle;

        // Only stores whether the colour panel is ready.
        @Override
        public void onColorPanelChanged(boolean ready) {
            this.colorReady = ready;
        }

        @Override
        public void onFontPanelChanged(boolean ready) {
            this.fontReady = ready;
        }

        // Centres the title horizontally and records the move with equal font sizes.
        @Override
        public void onHorizontalAlign() {
            ensureColorReady();
            try {
                TextStyle clip = requireTimelineClip();
                Point touchPt = TitlePanel.getTouchPoint(TitlePanel.this);
                ResizerView.Bounds origin = TitlePanel.this.editorHost.computeBounds();
                ResizerView.Bounds target = TitlePanel.this.editorHost.computeBounds();
                // getTouchPoint returns the preview's size, so half its width is the centre, for
                // example 540 in a 1080 px wide preview.
                target.centerX = touchPt.x * 0.5f;
                TitlePanel.resizeTextStatic(TitlePanel.this, clip, target);
                TitlePanel.updateTextUnitStatic(TitlePanel.this, clip);
                // The same font size goes in both size arguments, so the recorded move keeps the
                // text's size.
                TitlePanel.resizeWithHandlesStatic(TitlePanel.this, origin, target, clip.getNormFontSize(), clip.getNormFontSize(),
                        TitlePanel.getSelectedClip(TitlePanel.this));
            } catch (MissingClipException ignored) {}
        }

        @Override
        public void onVerticalAlign() {
            ensureColorReady();
            try {
                TextStyle clip = requireTimelineClip();
                Point touchPt = TitlePanel.getTouchPoint(TitlePanel.this);
                ResizerView.Bounds origin = TitlePanel.this.editorHost.computeBounds();
                ResizerView.Bounds target = TitlePanel.this.editorHost.computeBounds();
                target.centerY = touchPt.y * 0.5f;
                TitlePanel.resizeTextStatic(TitlePanel.this, clip, target);
                TitlePanel.updateTextUnitStatic(TitlePanel.this, clip);
                TitlePanel.resizeWithHandlesStatic(TitlePanel.this, origin, target, clip.getNormFontSize(), clip.getNormFontSize(),
                        TitlePanel.getSelectedClip(TitlePanel.this));
            } catch (MissingClipException ignored) {}
        }

        // Slider events: the before snapshot is taken on start and on each move, the after
        // snapshot on start and end, and a command is recorded on start and end.
        @Override
        public void onShadowChanged(int shadowColor, float shadowRadius, boolean isStart, boolean isMove, boolean isEnd) {
            ensureFontReady();
            try {
                TextStyle clip = requireTimelineClip();
                // The reflected method is the overload taking a TitleDetailStyle, which undo calls
                // with the stored snapshot.
                if (isStart || isMove) {
                    undoStyle = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                    undoStyle.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTextShadowColor", TextStyle.class, TitleCommand.TitleDetailStyle.class, boolean.class);
                }
                TitlePanel.getStyleModifier(TitlePanel.this).setTextShadowColor(clip, shadowColor, shadowRadius);
                // A NoSuchMethodException from these lookups ends the handler with nothing
                // recorded.
                if (isStart || isEnd) {
                    redoStyle = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                    redoStyle.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTextShadowColor", TextStyle.class, TitleCommand.TitleDetailStyle.class, boolean.class);
                }
                boolean handled = false;
                // After a toggle turned the shadow on, the first colour change updates that
                // toggle's command instead of adding one, so one undo covers both.
                if (shadowToggled && TitlePanel.getCommandKeeper(TitlePanel.this) != null) {
                    shadowToggled = false;
                    handled = true;
                    TitleCommand titleCmd = TitlePanel.getCommandKeeper(TitlePanel.this).findCommand(TitleCommand.class);
                    TitleCommand.TitleDetailStyle clipAttr = titleCmd != null ? titleCmd.getRedoStyle() : null;
                    if (clipAttr != null) {
                        clipAttr.shadowColor = shadowColor;
                        clipAttr.shadowOpacity = shadowRadius;
                    }
                }
                // Without that merge, a command is recorded on start and end of the slider.
                if (!handled && (isStart || isEnd)) {
                    TitlePanel.updateClipStylesStatic(TitlePanel.this, TitlePanel.getUnitIndexStatic(TitlePanel.this,
                            TitlePanel.getUnitFromView(TitlePanel.getSelectedClip(TitlePanel.this))), undoStyle, redoStyle);
                }
            } catch (MissingClipException | NoSuchMethodException ignored) {}
        }

        // Records the toggle as its own command and sets shadowToggled only for an off-to-on
        // change.
        @Override
        public void onShadowToggled(boolean enabled) {
            ensureFontReady();
            try {
                TextStyle clip = requireTimelineClip();
                TitleCommand.TitleDetailStyle timelineClipAttr = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                timelineClipAttr.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTextShadowEnabled", TextStyle.class,
                        TitleCommand.TitleDetailStyle.class, boolean.class);
                TitlePanel.getStyleModifier(TitlePanel.this).setTextShadowEnabled(clip, enabled);
                TitleCommand.TitleDetailStyle editedAttr = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                editedAttr.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTextShadowEnabled", TextStyle.class,
                        TitleCommand.TitleDetailStyle.class, boolean.class);
                // True only when the shadow was off before and is on now.
                shadowToggled = !timelineClipAttr.enableShadow && editedAttr.enableShadow;
                TitlePanel.updateClipStylesStatic(TitlePanel.this, TitlePanel.getUnitIndexStatic(TitlePanel.this,
                        TitlePanel.getUnitFromView(TitlePanel.getSelectedClip(TitlePanel.this))), timelineClipAttr, editedAttr);
            } catch (MissingClipException | NoSuchMethodException ignored) {}
        }

        @Override
        public void onAlign(int alignment) {
            ensureColorReady();
            try {
                TextStyle clip = requireTimelineClip();
                TitleCommand.TitleDetailStyle timelineClipAttr = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                timelineClipAttr.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTextAlignment", TextStyle.class,
                        TitleCommand.TitleDetailStyle.class, boolean.class);
                TitlePanel.getStyleModifier(TitlePanel.this).setTextAlignment(clip, alignment);
                TitleCommand.TitleDetailStyle editedAttr = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                editedAttr.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTextAlignment", TextStyle.class,
                        TitleCommand.TitleDetailStyle.class, boolean.class);
                TitlePanel.updateClipStylesStatic(TitlePanel.this, TitlePanel.getUnitIndexStatic(TitlePanel.this,
                        TitlePanel.getUnitFromView(TitlePanel.getSelectedClip(TitlePanel.this))), timelineClipAttr, editedAttr);
            } catch (MissingClipException | NoSuchMethodException ignored) {}
        }

        // Applies the face colour to a text title and, for a multi-text layer, to its selected
        // block; each kind records its own command.
        @Override
        public void onTextColorChanged(int faceColor, float faceRadius, boolean isStart, boolean isMove, boolean isEnd) {
            ensureFontReady();
            TextStyle timeline = TitlePanel.getTextUnitStatic(TitlePanel.this, TitlePanel.getSelectedClip(TitlePanel.this));
            if (timeline != null) {
                try {
                    if (isStart || isMove) {
                        undoStyle = TitlePanel.getTextInfoStatic(TitlePanel.this, timeline);
                        undoStyle.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTextFaceColor", TextStyle.class,
                                TitleCommand.TitleDetailStyle.class, boolean.class);
                    }
                    TitlePanel.getStyleModifier(TitlePanel.this).setTextFaceColor(timeline, faceColor, faceRadius);
                    if (isStart || isEnd) {
                        redoStyle = TitlePanel.getTextInfoStatic(TitlePanel.this, timeline);
                        redoStyle.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTextFaceColor", TextStyle.class,
                                TitleCommand.TitleDetailStyle.class, boolean.class);
                    }
                } catch (NoSuchMethodException ignored) {}
                boolean handled = false;
                if (faceToggled && TitlePanel.getCommandKeeper(TitlePanel.this) != null) {
                    faceToggled = false;
                    handled = true;
                    TitleCommand titleCmd = TitlePanel.getCommandKeeper(TitlePanel.this).findCommand(TitleCommand.class);
                    TitleCommand.TitleDetailStyle clipAttr = titleCmd != null ? titleCmd.getRedoStyle() : null;
                    if (clipAttr != null) {
                        clipAttr.faceColor = faceColor;
                        clipAttr.faceOpacity = faceRadius;
                    }
                }
                if (!handled && (isStart || isEnd)) {
                    TitlePanel.updateClipStylesStatic(TitlePanel.this, TitlePanel.getUnitIndexStatic(TitlePanel.this,
                            TitlePanel.getUnitFromView(TitlePanel.getSelectedClip(TitlePanel.this))), undoStyle, redoStyle);
                }
            }
            // For a layer the colour goes to the selected block and faceRadius is not used.
            EditorProject timelineObj = TitlePanel.getClipAttrFromView(TitlePanel.this, TitlePanel.getSelectedClip(TitlePanel.this));
            if (timelineObj != null) {
                try {
                    if (isStart || isMove) {
                        undoStyle = TitlePanel.getClipInfoStatic(TitlePanel.this, timelineObj, TitlePanel.getSelectedIndex(TitlePanel.this));
                        undoStyle.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTextFaceColor", EditorProject.class,
                                TitleCommand.TitleDetailStyle.class, boolean.class);
                    }
                    TitlePanel.getStyleModifier(TitlePanel.this).setTextFaceColor(timelineObj, TitlePanel.getSelectedIndex(TitlePanel.this), faceColor, true);
                    if (isStart || isEnd) {
                        redoStyle = TitlePanel.getClipInfoStatic(TitlePanel.this, timelineObj, TitlePanel.getSelectedIndex(TitlePanel.this));
                        redoStyle.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTextFaceColor", EditorProject.class,
                                TitleCommand.TitleDetailStyle.class, boolean.class);
                    }
                    // Recorded with the block index so undo re-selects the same block.
                    if (isStart || isEnd) {
                        TitlePanel.updateClipStylesPairStatic(TitlePanel.this, TitlePanel.getUnitIndexStatic(TitlePanel.this,
                                TitlePanel.getUnitFromView(TitlePanel.getSelectedClip(TitlePanel.this))),
                                TitlePanel.getSelectedIndex(TitlePanel.this), undoStyle, redoStyle);
                    }
                } catch (NoSuchMethodException ignored) {}
            }
        }

        // isSerial marks a one-shot change, which takes both snapshots and records at once, unlike
        // the start and end of a drag.
        @Override
        public void onLightColorChanged(int lightColor, boolean isSerial, boolean isStart, boolean isEnd) {
            ensureFontReady();
            TextStyle clip = TitlePanel.getTextUnitStatic(TitlePanel.this, TitlePanel.getSelectedClip(TitlePanel.this));
            if (clip != null) {
                try {
                    if (isSerial || isStart) {
                        undoStyle = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                        undoStyle.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTitleEffectLightColor", TextStyle.class,
                                TitleCommand.TitleDetailStyle.class, boolean.class);
                    }
                    TitlePanel.getStyleModifier(TitlePanel.this).setTitleEffectLightColor(clip, lightColor);
                    if (isSerial || isEnd) {
                        redoStyle = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                        redoStyle.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTitleEffectLightColor", TextStyle.class,
                                TitleCommand.TitleDetailStyle.class, boolean.class);
                    }
                } catch (NoSuchMethodException ignored) {}
                // Recording happens only on a one-shot change or at the end of a drag.
                if (isSerial || isEnd) {
                    TitlePanel.updateClipStylesStatic(TitlePanel.this, TitlePanel.getUnitIndexStatic(TitlePanel.this,
                            TitlePanel.getUnitFromView(TitlePanel.getSelectedClip(TitlePanel.this))), undoStyle, redoStyle);
                }
            }
        }

        @Override
        public void onColor1Changed(int lightColor1, boolean isSerial, boolean isStart, boolean isEnd) {
            ensureFontReady();
            TextStyle clip = TitlePanel.getTextUnitStatic(TitlePanel.this, TitlePanel.getSelectedClip(TitlePanel.this));
            if (clip != null) {
                try {
                    if (isSerial || isStart) {
                        undoStyle = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                        undoStyle.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTitleEffectLightColor1", TextStyle.class,
                                TitleCommand.TitleDetailStyle.class, boolean.class);
                    }
                    TitlePanel.getStyleModifier(TitlePanel.this).setTitleEffectLightColor1(clip, lightColor1);
                    if (isSerial || isEnd) {
                        redoStyle = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                        redoStyle.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTitleEffectLightColor1", TextStyle.class,
                                TitleCommand.TitleDetailStyle.class, boolean.class);
                    }
                } catch (NoSuchMethodException ignored) {}
                if (isSerial || isEnd) {
                    TitlePanel.updateClipStylesStatic(TitlePanel.this, TitlePanel.getUnitIndexStatic(TitlePanel.this,
                            TitlePanel.getUnitFromView(TitlePanel.getSelectedClip(TitlePanel.this))), undoStyle, redoStyle);
                }
            }
        }

        @Override
        public void onColor2Changed(int lightColor2, boolean isSerial, boolean isStart, boolean isEnd) {
            ensureFontReady();
            TextStyle clip = TitlePanel.getTextUnitStatic(TitlePanel.this, TitlePanel.getSelectedClip(TitlePanel.this));
            if (clip != null) {
                try {
                    if (isSerial || isStart) {
                        undoStyle = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                        undoStyle.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTitleEffectLightColor2", TextStyle.class,
                                TitleCommand.TitleDetailStyle.class, boolean.class);
                    }
                    TitlePanel.getStyleModifier(TitlePanel.this).setTitleEffectLightColor2(clip, lightColor2);
                    if (isSerial || isEnd) {
                        redoStyle = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                        redoStyle.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTitleEffectLightColor2", TextStyle.class,
                                TitleCommand.TitleDetailStyle.class, boolean.class);
                    }
                } catch (NoSuchMethodException ignored) {}
                if (isSerial || isEnd) {
                    TitlePanel.updateClipStylesStatic(TitlePanel.this, TitlePanel.getUnitIndexStatic(TitlePanel.this,
                            TitlePanel.getUnitFromView(TitlePanel.getSelectedClip(TitlePanel.this))), undoStyle, redoStyle);
                }
            }
        }

        @Override
        public void onFaceColorChanged(int faceColor, boolean isSerial, boolean isStart, boolean isEnd) {
            ensureFontReady();
            TextStyle clip = TitlePanel.getTextUnitStatic(TitlePanel.this, TitlePanel.getSelectedClip(TitlePanel.this));
            if (clip != null) {
                try {
                    if (isSerial || isStart) {
                        undoStyle = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                        undoStyle.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTitleEffectFaceColor", TextStyle.class,
                                TitleCommand.TitleDetailStyle.class, boolean.class);
                    }
                    TitlePanel.getStyleModifier(TitlePanel.this).setTitleEffectFaceColor(clip, faceColor);
                    if (isSerial || isEnd) {
                        redoStyle = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                        redoStyle.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTitleEffectFaceColor", TextStyle.class,
                                TitleCommand.TitleDetailStyle.class, boolean.class);
                    }
                } catch (NoSuchMethodException ignored) {}
                if (isSerial || isEnd) {
                    TitlePanel.updateClipStylesStatic(TitlePanel.this, TitlePanel.getUnitIndexStatic(TitlePanel.this,
                            TitlePanel.getUnitFromView(TitlePanel.getSelectedClip(TitlePanel.this))), undoStyle, redoStyle);
                }
            }
        }

        @Override
        public void onGlowColorChanged(int gradColor, float gradOpacity, boolean isSerial, boolean isStart, boolean isEnd) {
            ensureFontReady();
            TextStyle clip = TitlePanel.getTextUnitStatic(TitlePanel.this, TitlePanel.getSelectedClip(TitlePanel.this));
            if (clip != null) {
                try {
                    if (isSerial || isStart) {
                        undoStyle = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                        undoStyle.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTextGradientColor", TextStyle.class,
                                TitleCommand.TitleDetailStyle.class, boolean.class);
                    }
                    TitlePanel.getStyleModifier(TitlePanel.this).setTextGradientColor(clip, gradColor, gradOpacity);
                    if (isSerial || isEnd) {
                        redoStyle = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                        redoStyle.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTextGradientColor", TextStyle.class,
                                TitleCommand.TitleDetailStyle.class, boolean.class);
                    }
                } catch (NoSuchMethodException ignored) {}
                if (isSerial || isEnd) {
                    TitlePanel.updateClipStylesStatic(TitlePanel.this, TitlePanel.getUnitIndexStatic(TitlePanel.this,
                            TitlePanel.getUnitFromView(TitlePanel.getSelectedClip(TitlePanel.this))), undoStyle, redoStyle);
                }
            }
        }

        // Records the face toggle like the other toggles and sets faceToggled only when the face
        // was turned on.
        @Override
        public void onFaceToggled(boolean enabled) {
            ensureFontReady();
            TextStyle clip = TitlePanel.getTextUnitStatic(TitlePanel.this, TitlePanel.getSelectedClip(TitlePanel.this));
            if (clip == null) return;
            try {
                TitleCommand.TitleDetailStyle timelineClipAttr = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                timelineClipAttr.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTextFaceEnabled", TextStyle.class,
                        TitleCommand.TitleDetailStyle.class, boolean.class);
                TitlePanel.getStyleModifier(TitlePanel.this).setTextFaceEnabled(clip, enabled);
                TitleCommand.TitleDetailStyle editedAttr = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                editedAttr.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTextFaceEnabled", TextStyle.class,
                        TitleCommand.TitleDetailStyle.class, boolean.class);
                // Read by the next onTextColorChanged to merge its colour into this command.
                faceToggled = !timelineClipAttr.enableFace && editedAttr.enableFace;
                TitlePanel.updateClipStylesStatic(TitlePanel.this, TitlePanel.getUnitIndexStatic(TitlePanel.this,
                        TitlePanel.getUnitFromView(TitlePanel.getSelectedClip(TitlePanel.this))), timelineClipAttr, editedAttr);
            } catch (NoSuchMethodException ignored) {}
        }

        @Override
        public void onBorderColorChanged(int borderColor, float borderSize, boolean isStart, boolean isMove, boolean isEnd) {
            ensureFontReady();
            try {
                TextStyle clip = requireTimelineClip();
                if (isStart || isMove) {
                    undoStyle = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                    undoStyle.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTextBorderColor", TextStyle.class,
                            TitleCommand.TitleDetailStyle.class, boolean.class);
                }
                TitlePanel.getStyleModifier(TitlePanel.this).setTextBorderColor(clip, borderColor, borderSize);
                if (isStart || isEnd) {
                    redoStyle = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                    redoStyle.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTextBorderColor", TextStyle.class,
                            TitleCommand.TitleDetailStyle.class, boolean.class);
                }
                boolean handled = false;
                if (borderToggled && TitlePanel.getCommandKeeper(TitlePanel.this) != null) {
                    borderToggled = false;
                    handled = true;
                    TitleCommand titleCmd = TitlePanel.getCommandKeeper(TitlePanel.this).findCommand(TitleCommand.class);
                    TitleCommand.TitleDetailStyle clipAttr = titleCmd != null ? titleCmd.getRedoStyle() : null;
                    if (clipAttr != null) {
                        clipAttr.borderColor = borderColor;
                        clipAttr.borderOpacity = borderSize;
                    }
                }
                if (!handled && (isStart || isEnd)) {
                    TitlePanel.updateClipStylesStatic(TitlePanel.this, TitlePanel.getUnitIndexStatic(TitlePanel.this,
                            TitlePanel.getUnitFromView(TitlePanel.getSelectedClip(TitlePanel.this))), undoStyle, redoStyle);
                }
            } catch (MissingClipException | NoSuchMethodException ignored) {}
        }

        @Override
        public void onBorderToggled(boolean enabled) {
            ensureFontReady();
            try {
                TextStyle clip = requireTimelineClip();
                TitleCommand.TitleDetailStyle timelineClipAttr = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                timelineClipAttr.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTextBorderEnabled", TextStyle.class,
                        TitleCommand.TitleDetailStyle.class, boolean.class);
                TitlePanel.getStyleModifier(TitlePanel.this).setTextBorderEnabled(clip, enabled);
                TitleCommand.TitleDetailStyle editedAttr = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                editedAttr.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTextBorderEnabled", TextStyle.class,
                        TitleCommand.TitleDetailStyle.class, boolean.class);
                borderToggled = !timelineClipAttr.enableBorder && editedAttr.enableBorder;
                TitlePanel.updateClipStylesStatic(TitlePanel.this, TitlePanel.getUnitIndexStatic(TitlePanel.this,
                        TitlePanel.getUnitFromView(TitlePanel.getSelectedClip(TitlePanel.this))), timelineClipAttr, editedAttr);
            } catch (MissingClipException | NoSuchMethodException ignored) {}
        }

        // Changes the font of a text title, or of the selected block of a layer. A text title that
        // already uses this family and file ends the method, so the layer branch is skipped too.
        @Override
        public void onTypefaceChanged(Typeface typeface, String familyName, String fileName) {
            ensureColorReady();
            TextStyle clip = TitlePanel.getTextUnitStatic(TitlePanel.this, TitlePanel.getSelectedClip(TitlePanel.this));
            if (clip != null) {
                if (clip.getFontName().equals(familyName) && clip.getFontPath().equals(fileName)) return;
                try {
                    TitleCommand.TitleDetailStyle timelineClipAttr = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                    timelineClipAttr.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTypeface", TextStyle.class,
                            TitleCommand.TitleDetailStyle.class, boolean.class);
                    TitlePanel.getStyleModifier(TitlePanel.this).setTypeface(clip, typeface, familyName, fileName);
                    TitleCommand.TitleDetailStyle editedAttr = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                    editedAttr.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTypeface", TextStyle.class,
                            TitleCommand.TitleDetailStyle.class, boolean.class);
                    TitlePanel.updateClipStylesStatic(TitlePanel.this, TitlePanel.getUnitIndexStatic(TitlePanel.this,
                            TitlePanel.getUnitFromView(TitlePanel.getSelectedClip(TitlePanel.this))), timelineClipAttr, editedAttr);
                } catch (NoSuchMethodException ignored) {}
            }
            // Layers store the typeface and path per block, and the change argument makes the
            // modifier select that block.
            EditorProject timelineObj = TitlePanel.getClipAttrFromView(TitlePanel.this, TitlePanel.getSelectedClip(TitlePanel.this));
            if (timelineObj != null) {
                try {
                    TitleCommand.TitleDetailStyle timelineClipAttr = TitlePanel.getClipInfoStatic(TitlePanel.this, timelineObj, TitlePanel.getSelectedIndex(TitlePanel.this));
                    timelineClipAttr.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTypeface", EditorProject.class,
                            TitleCommand.TitleDetailStyle.class, boolean.class);
                    TitlePanel.getStyleModifier(TitlePanel.this).setTypeface(timelineObj, TitlePanel.getSelectedIndex(TitlePanel.this), typeface, fileName, true);
                    TitleCommand.TitleDetailStyle editedAttr = TitlePanel.getClipInfoStatic(TitlePanel.this, timelineObj, TitlePanel.getSelectedIndex(TitlePanel.this));
                    editedAttr.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTypeface", EditorProject.class,
                            TitleCommand.TitleDetailStyle.class, boolean.class);
                    TitlePanel.updateClipStylesPairStatic(TitlePanel.this, TitlePanel.getUnitIndexStatic(TitlePanel.this,
                            TitlePanel.getUnitFromView(TitlePanel.getSelectedClip(TitlePanel.this))),
                            TitlePanel.getSelectedIndex(TitlePanel.this), timelineClipAttr, editedAttr);
                } catch (NoSuchMethodException ignored) {}
            }
        }

        // Changes bold or italic style through setFontStyle and records it.
        @Override
        public void onStyleChanged(int textStyle) {
            ensureColorReady();
            try {
                TextStyle clip = requireTimelineClip();
                TitleCommand.TitleDetailStyle timelineClipAttr = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                timelineClipAttr.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setFontStyle", TextStyle.class,
                        TitleCommand.TitleDetailStyle.class, boolean.class);
                TitlePanel.getStyleModifier(TitlePanel.this).setFontStyle(clip, textStyle);
                TitleCommand.TitleDetailStyle editedAttr = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                editedAttr.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setFontStyle", TextStyle.class,
                        TitleCommand.TitleDetailStyle.class, boolean.class);
                TitlePanel.updateClipStylesStatic(TitlePanel.this, TitlePanel.getUnitIndexStatic(TitlePanel.this,
                        TitlePanel.getUnitFromView(TitlePanel.getSelectedClip(TitlePanel.this))), timelineClipAttr, editedAttr);
            } catch (MissingClipException | NoSuchMethodException ignored) {}
        }

        // Marks the panel pending unless the font panel reported ready.
        public final void ensureFontReady() {
            if (!fontReady) TitlePanel.this.markPending();
        }

        public final void ensureColorReady() {
            if (!colorReady) TitlePanel.this.markPending();
        }

        // Throws when no text title is selected, which ends the calling handler in its catch block
        // with no change.
        public final TextStyle requireTimelineClip() throws MissingClipException {
            TextStyle timeline = TitlePanel.getTextUnitStatic(TitlePanel.this, TitlePanel.getSelectedClip(TitlePanel.this));
            if (timeline == null) {
                throw new MissingClipException("TimelineTitleClip is null");
            }
            return timeline;
        }
    };

    /**
     * Reacts to playback: it keeps the track under the playhead, lets the trim handle follow
     * buffering, and re-places the resizer of a selected layer after a seek.
     */
    public PlaybackCallback timelineCallback = new PlaybackCallback() {

        // Only acts while dragging or trimming with a multi-text layer selected; otherwise it
        // returns at once.
        @Override
        public void onSeek(long position, long duration) {
            EditorProject targetProject = null;
            if (isDragging(TitlePanel.this)
                    || isTrimming(TitlePanel.this)) {
                targetProject = getClipAttrFromView(TitlePanel.this,
                        getSelectedClip(TitlePanel.this));
            }
            if (targetProject == null) {
                return;
            }
            // isClipMovable also places and shows the resizer; it returns false once the layer has
            // bounds.
            if (isDragging(TitlePanel.this)) {
                setDragging(TitlePanel.this, isClipMovableStatic(TitlePanel.this,
                        targetProject));
            }
            // Trimming is cleared after one redraw of the selected block's path.
            if (isTrimming(TitlePanel.this)) {
                setTrimming(TitlePanel.this, false);
                applyEffectAt(TitlePanel.this,
                        targetProject, getSelectedIndex(TitlePanel.this));
            }
        }

        // Keeps the track scrolled to the playing position.
        @Override
        public void onProgress(long position, long duration) {
            getTrackView(TitlePanel.this).scrollToTime(position);
        }

        // Besides scrolling, the selected trim handle follows the buffered position.
        @Override
        public void onBuffer(long position, long duration) {
            getTrackView(TitlePanel.this).scrollToTime(position);
            updateTrimFromTime(position);
        }

        // Only a speed of 100 redraws the selected block's path after a typeface change.
        @Override
        public void onSpeedChanged(int speed) {
            if (speed == 100) {
                EditorProject targetProject = null;
                if (isTrimming(TitlePanel.this)) {
                    targetProject = getClipAttrFromView(TitlePanel.this,
                            getSelectedClip(TitlePanel.this));
                }
                if (targetProject == null) {
                    return;
                }
                if (isTrimming(TitlePanel.this)) {
                    setTrimming(TitlePanel.this, false);
                    applyEffectAt(TitlePanel.this,
                            targetProject, getSelectedIndex(TitlePanel.this));
                }
            }
        }

        // These three delegate to PlaybackUtils with this callback.
        @Override
        public boolean isSeekable() {
            return PlaybackUtils.isPlaying(this);
        }

        @Override
        public boolean isPrepared() {
            return PlaybackUtils.isReady(this);
        }

        @Override
        public void onComplete() {
            PlaybackUtils.onAttach(this);
        }

        // Moves the selected trim handle to the playback position. Example: left handle, clip 2 s
        // to 5 s, lower limit 1 s: at 1.5 s the begin becomes 1.5 s, at 0.5 s the clip is
        // deselected.
        public final void updateTrimFromTime(long position) {
            TrimView.IndicatorSide boundary = getTrimView(TitlePanel.this).getSelectedIndicatorSide();

            EdgeTrimListener activeProvider = null;

            TimelineClipView currentSelectedClip = getSelectedClip(TitlePanel.this);
            if (currentSelectedClip != null) {
                TrimView.TrimRangeInfo activeClipInfo = getTrimInfoStatic(TitlePanel.this, getSelectedClip(TitlePanel.this));
                if (activeClipInfo != null) {
                    boolean isWithinSelectedClip = false;

                    // The left handle moves between the lower limit and the clip end,
                    // the right handle between the clip start and the upper limit.
                    if (boundary == TrimView.IndicatorSide.LEFT) {
                        isWithinSelectedClip = MathUtils.inRangeLong(position, activeClipInfo.lowerLimit, activeClipInfo.end);
                        activeProvider = getLeftTrimListener(TitlePanel.this);
                    } else if (boundary == TrimView.IndicatorSide.RIGHT) {
                        isWithinSelectedClip = MathUtils.inRangeLong(position, activeClipInfo.start, activeClipInfo.upperLimit);
                        activeProvider = getRightTrimListener(TitlePanel.this);
                    }

                    // A position outside the handle's range, or no handle side selected, deselects
                    // the clip instead of trimming it.
                    if (!isWithinSelectedClip) {
                        commitChangesStatic(TitlePanel.this);
                        activeProvider = null;
                    }
                }
            }

            // dragging is cleared for the call so onValueChanging skips its preview seek, then set
            // to true.
            if (activeProvider != null) {
                EdgeTrimListener.setDragging(activeProvider, false);
                activeProvider.onValueChanging(position);
                EdgeTrimListener.setDragging(activeProvider, true);
            }
        }
    };

    /**
     * Library actions for motion-graphic titles, which are EditorProject clips: adding one at the
     * playhead, re-adding one for undo and redo, and previewing one.
     */
    public TitleLibraryAdapter.ItemListener effectLibraryListener = new TitleLibraryAdapter.ItemListener() {

        // Ignored on a busy tap, a null item or no host; otherwise the title goes in at the
        // current time.
        @Override
        public void onItemAdd(MotionGraphicTitleUnit2 mgtFitem, int visibility) {

            if (isBusyStatic(TitlePanel.this) || mgtFitem == null || getHost(TitlePanel.this) == null) {
                return;
            }

            long currentPosition = getCurrentTime(TitlePanel.this);

            addTitleAt(currentPosition, mgtFitem, visibility);
        }

        // Adds a motion-graphic title at position. Example: at 3 s with the next title at 7 s the
        // title lasts 4 s; with no next title and a 30 s timeline it gets 27 s, capped at 10 s.
        public final void addTitleAt(long position, MotionGraphicTitleUnit2 mgtFitem, int visibility) {

            // Only one title may cover a time, so a toast names the item and nothing is added.
            if (findClipByTimeStatic(TitlePanel.this, position) != null) {
                getHost(TitlePanel.this).showToast(String.format(TitlePanel.this.getString(R.string.panel_ti_title_effect_unavailable_position)
                        , mgtFitem.getCaption()));
                return;
            }

            TitlePanel.this.markPending();

            StickerTemplate project = mgtFitem.getProject();
            String xmlPath = project.getXmlFilePath();
            String cltPath = project.getCltFilePath();

            EditorProject editorProject = new EditorProject();
            editorProject.setCmsTitle(mgtFitem.isHidden());
            editorProject.setPremium(mgtFitem.isLocked());
            editorProject.setCenterX(getResizerView(TitlePanel.this).getWidth());
            editorProject.setCenterY(getResizerView(TitlePanel.this).getHeight());

            editorProject.setScriptPath(xmlPath, cltPath);

            File xmlDir = (new File(xmlPath)).getParentFile();
            // A result of 0 or less stops the add; only -1 also shows the server connection error.
            int rtnCode = editorProject.checkProjectFile(xmlDir);
            if (rtnCode <= 0) {
                if (rtnCode == -1) {
                    (new AlertDialogs.MessageDialogBuilder(TitlePanel.this.getActivity()
                            , TitlePanel.this.getString(R.string.network_connect_to_server_fail))
                            .setPositiveText(TitlePanel.this.getActivity().getString(R.string.ok))
                            .setPositiveAction(new Runnable() {
                                @Override
                                public void run() {

                                }
                            }))
                            .showOnUiThread();
                }
                return;
            }

            long defaultEndUs = 10 * 1000 * 1000L;
            // snapToGridStatic returns freeSpaceAfter, so this value is a duration, which
            // createClipStatic takes as its third argument.
            long nEndTime = Math.min(snapToGridStatic(TitlePanel.this, position), defaultEndUs);

            // A locked item updates premium flag 1 with false and shows the premium notice.
            if (mgtFitem.isLocked()) {
                PremiumFeatures.updateFlag1(getHost(TitlePanel.this).getVideoSize(), false);
                getDurationLabel(TitlePanel.this).setVisibility(View.VISIBLE);
            }

            createClipStatic(TitlePanel.this, editorProject, position, nEndTime);

            TimelineClipView clipView = findClipByTimeStatic(TitlePanel.this, position);
            // Type 7 is recorded for motion-graphic titles, and undo removes the unit again.
            setClipAtStatic(TitlePanel.this, 7, clipView);
        }

        // Called by undo and redo to put a removed layer back with its former start and length.
        @Override
        public void onPackChosen(TimelineUnit unit) {
            if (getHost(TitlePanel.this) != null && unit != null && unit.getClip() instanceof EditorProject) {
                createClipStatic(TitlePanel.this, (EditorProject) unit.getClip(), unit.getBeginUs(),
                        unit.getEndUs() - unit.getBeginUs());
            }
        }

        // Previews a template: playback pauses and a 10 s unit starting at 0 goes to the host.
        @Override
        public void onItemPlay(MotionGraphicTitleUnit2 mgtFitem) {
            if (isBusyStatic(TitlePanel.this) || getHost(TitlePanel.this) == null) {
                return;
            }
            getClipProvider(TitlePanel.this).getPauseButton().callOnClick();

            StickerTemplate project = mgtFitem.getProject();
            String xmlPath = project.getXmlFilePath();
            String cltPath = project.getCltFilePath();

            EditorProject editorProject = new EditorProject();

            editorProject.setScriptPath(xmlPath, cltPath);

            File xmlDir = (new File(xmlPath)).getParentFile();
            int rtnCode = editorProject.checkProjectFile(xmlDir);
            if (rtnCode <= 0) {
                if (rtnCode == -1) {
                    (new AlertDialogs.MessageDialogBuilder(TitlePanel.this.getActivity()
                            , TitlePanel.this.getString(R.string.network_connect_to_server_fail))
                            .setPositiveText(TitlePanel.this.getActivity().getString(R.string.ok))
                            .setPositiveAction(new Runnable() {
                                @Override
                                public void run() {

                                }
                            }))
                            .showOnUiThread();
                }
                return;
            }

            long defaultEndUs = 10 * 1000 * 1000L;

            // The preview unit always spans 0 to 10 s regardless of the template.
            editorProject.setInTimeUs(0L);
            editorProject.setOutTimeUs(defaultEndUs);


            TimelineUnit timelineUnit = new TimelineUnit();
            timelineUnit.setClip(editorProject);
            timelineUnit.setBeginUs(0L);
            timelineUnit.setEndUs(defaultEndUs);

            // Reopens the template against the host's index and main-track clip count before the
            // preview starts.
            editorProject.reopenAt(getHost(TitlePanel.this).getSelectedIndex(), getHost(TitlePanel.this).getVideoSize().getClipCount(0), defaultEndUs);

            getHost(TitlePanel.this).moveClip(timelineUnit, 1);
        }
    };

    /**
     * Library actions for text titles built from VideoEffect templates: the store, folder
     * navigation, adding with duplicate checks, previewing, and re-adding for undo and redo.
     */
    public TitleLibraryAdapter.PanelListener effectItemListener = new TitleLibraryAdapter.PanelListener() {

        // Opens the web store on the titles page; onActivityResult handles request 40002 by
        // reloading the list.
        @Override
        public void onItemClick() {
            if (isBusyStatic(TitlePanel.this)) {
                return;
            }
            Intent intent = new Intent(TitlePanel.this.getActivity(), WebStoreActivity.class);
            intent.putExtra("RedirectUrl", WebStoreUrlHolder.getTypeUrl("Titles"));
            intent.putExtra("KEY_ENTRY_TYPE", 1);
            intent.putExtra("KEY_USER_AGENT", true);
            // The request code must match the one onActivityResult checks.
            TitlePanel.this.startActivityForResult(intent, 40002);
        }

        // Called by undo and redo: the unit goes back at its former place and its view is clicked
        // to select it.
        @Override
        public void onPackSelected(TimelineUnit unit) {
            if (getHost(TitlePanel.this) != null && unit != null && unit.getClip() instanceof TextStyle) {
                createEffectClipStatic(TitlePanel.this, (TextStyle) unit.getClip(), unit.getBeginUs(),
                        unit.getEndUs() - unit.getBeginUs());
                refreshClipViews(TitlePanel.this);
                refreshTrackLayout(TitlePanel.this);
                TimelineClipView layout = findClipByTimeStatic(TitlePanel.this, unit.getBeginUs());
                if (layout != null) {
                    layout.callOnClick();
                }
            }
        }

        // Entering a folder shows the back button, scrolls to the top and tells the adapter which
        // of intro, outro and credits exist.
        @Override
        public void onItemSelected() {
            if (isBusyStatic(TitlePanel.this)) {
                return;
            }
            getLibraryPanel(TitlePanel.this).setVisibility(View.VISIBLE);
            getClipStore(TitlePanel.this).recyclerView.scrollToPosition(0);
            // The three flags are the intro, outro and credits units being present.
            getClipStore(TitlePanel.this).adapter
                    .setVisibilityFlags(getIntroClip(TitlePanel.this) != null, getOutroClip(TitlePanel.this) != null,
                            getCreditsClip(TitlePanel.this) != null);
        }

        // An intro, outro or credits that already exists is refused with a toast by isDuplicated.
        @Override
        public void onAddTitle(VideoEffect effectItem, int type, int position) {
            if (!isBusyStatic(TitlePanel.this) && !isDuplicated(type)) {
                addEffectToTimeline(addEffectClipStatic(TitlePanel.this, getCurrentTime(TitlePanel.this), effectItem, type),
                        effectItem, type, position);
            }
        }

        // Plays a template on its own with the default font and the template's duration, starting
        // at 0.
        @Override
        public void onPlayTitle(VideoEffect effectItem) {
            if (isBusyStatic(TitlePanel.this)) {
                return;
            }
            getClipProvider(TitlePanel.this).getPauseButton().callOnClick();
            // The template is copied so the preview does not change the library item.
            TextStyle titleClip = new TextStyle(effectItem.getTemplate().copy());
            titleClip.setSourceClipId(-1L);
            FontCache.FontItem fontInfo = FontCache.createDefaultFont();
            titleClip.setFontName(fontInfo.name);
            titleClip.setFontPath(fontInfo.path);
            titleClip.setFontStyle(fontInfo.typeface.getStyle());
            titleClip.setTitleName(effectItem.getAsset().getName());
            titleClip.setInTimeUs(0L);
            titleClip.setOutTimeUs(effectItem.getDuration());
            TimelineUnit timelineUnit = new TimelineUnit();
            timelineUnit.setClip(titleClip);
            timelineUnit.setBeginUs(0L);
            timelineUnit.setEndUs(titleClip.getDurationUs());
            getHost(TitlePanel.this).moveClip(timelineUnit, 1);
        }

        // Finishes an add: views are rebuilt, the new clip is selected, intro, outro and credits
        // are scrolled to, premium use is flagged, and the add is recorded under its type.
        public final void addEffectToTimeline(TimelineUnit unit, VideoEffect effectItem, int type, int position) {
            TitlePanel.this.markPending();
            boolean creditsPresent = false;
            // createClip returns null when the time is taken or no space is left, and the toast
            // names the effect.
            if (unit == null && effectItem != null) {
                getHost(TitlePanel.this)
                        .showToast(String.format(TitlePanel.this.getString(R.string.panel_ti_title_effect_unavailable_position),
                                effectItem.getCaption()));
                return;
            }
            refreshClipViews(TitlePanel.this);
            refreshTrackLayout(TitlePanel.this);
            TimelineClipView clipView = findClipByTimeStatic(TitlePanel.this, unit.getBeginUs());
            if (clipView != null) {
                // The add tap set the click time; selecting the new clip is no repeat of it.
                lastClickTime = 0L;
                clipView.callOnClick();
            }
            // Intro, outro and credits may lie far from the playhead, so the view jumps to them.
            if (isUniqueType(type)) {
                scrollToTimeStatic(TitlePanel.this, unit.getBeginUs());
            }
            getClipStore(TitlePanel.this).adapter
                    .setVisibilityFlags(getIntroClip(TitlePanel.this) != null, getOutroClip(TitlePanel.this) != null,
                            getCreditsClip(TitlePanel.this) != null ? true : creditsPresent);
            // Posted so the list has laid out the row before its lock icon is checked; a visible
            // lock updates premium flag 16 with false and shows the notice.
            getClipStore(TitlePanel.this).recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    RecyclerView.ViewHolder holder = getClipStore(TitlePanel.this).recyclerView.findViewHolderForAdapterPosition(position);
                    if (holder != null && holder.itemView.findViewById(R.id.library_unit_lock)
                            .getVisibility() == View.VISIBLE) {
                        PremiumFeatures.updateFlag16(getHost(TitlePanel.this).getVideoSize(), false);
                        getDurationLabel(TitlePanel.this).setVisibility(View.VISIBLE);
                    }
                }
            });
            // Records the add so undo can remove this unit.
            setClipAtStatic(TitlePanel.this, type, clipView);
        }

        // Intro, outro and credits may each appear only once on the timeline.
        public final boolean isDuplicated(int type) {
            // Types 0, 2 and 3 match the intro, outro and credits flags set by applyTitleEffect.
            int introTaken = type == 0 && getIntroClip(TitlePanel.this) != null ? 1 : 0;
            int outroTaken = type == 2 && getOutroClip(TitlePanel.this) != null ? 1 : 0;
            int creditsTaken = type == 3 && getCreditsClip(TitlePanel.this) != null ? 1 : 0;
            int labelRes;
            if (introTaken != 0) {
                labelRes = R.string.panel_ti_title_effect_intro;
            } else if (outroTaken != 0) {
                labelRes = R.string.panel_ti_title_effect_outro;
            } else if (creditsTaken != 0) {
                labelRes = R.string.panel_ti_title_effect_credits;
            } else {
                labelRes = 0;
            }
            if (labelRes != 0) {
                getHost(TitlePanel.this)
                        .showToast(String.format(TitlePanel.this.getString(R.string.panel_ti_title_effect_duplicated),
                                TitlePanel.this.getString(labelRes)));
                return true;
            }
            return false;
        }

        // Types placed at fixed spots rather than at the playhead.
        public final boolean isUniqueType(int type) {
            return type == 0 || type == 2 || type == 3;
        }
    };

    /**
     * Keeps the player in step with the user's track scrolling and finishes a long press that had
     * to wait for the track to scroll.
     */
    public TimelineTrackContainerView.TrackContainerListener trackContainerListener = new TimelineTrackContainerView.TrackContainerListener() {

        // Set by any touch movement on the track and cleared when a touch starts over.
        public boolean hasMoved = false;

        @Override
        public void onTouchReset() {
            hasMoved = false;
        }

        // On release the position is sent to the player as a final seek.
        @Override
        public void onTrackRelease(long position, boolean byScroller) {

            if (isHostGone()) {
                return;
            }

            // Seek the player to the specified position; this also ends a scrub in progress.
            getHost(TitlePanel.this).commitSeek(position);

            // A clip parked by the long press becomes movable now the track has stopped, with the
            // playhead at its left edge and the time box shown.
            if (isScrolling(TitlePanel.this) && getTrimClip(TitlePanel.this) != null) {
                getTrimClip(TitlePanel.this).refresh();
                getTrimClip(TitlePanel.this).setCanMove(true);

                int[] pos = new int[2];
                getTrimClip(TitlePanel.this).getLocationOnScreen(pos);
                getHandleView(TitlePanel.this).setX(pos[0] - getHandleView(TitlePanel.this).getWidth() / 2);
                getEmptyView(TitlePanel.this).setVisibility(View.VISIBLE);

                setTrimClip(TitlePanel.this, null);
            }
        }

        // Playback scrolls the track too, and those calls are not forwarded.
        @Override
        public void onTrackScroll(long position, boolean byUser) {

            if (isHostGone()) {
                return;
            }

            // While playing, playback itself scrolls the track here, so only a user's scroll goes
            // on to the player.
            // A tap with no scroller motion and no touch movement skips the preview seek and the
            // scrub end.
            if (isTapOnly(byUser)) {
                return;
            }

            // Update the preview as the scroller moves.
            getHost(TitlePanel.this).previewSeek(position);
        }

        @Override
        public void onTrackTouch() {
            hasMoved = true;
        }

        // A fling's end commits the final position unless nothing moved.
        @Override
        public void onScrollEnd(long position, boolean byUser) {

            if (isHostGone()) {
                return;
            }

            if (isTapOnly(byUser)) {
                return;
            }

            getHost(TitlePanel.this).commitSeek(position);
        }

        public final boolean isHostGone() {
            return getHost(TitlePanel.this) == null;
        }

        // True when the event came neither from the scroller nor from a moving touch.
        public final boolean isTapOnly(boolean byScroller) {
            return !byScroller && !hasMoved;
        }
    };

    /**
     * Follows the track's height and zoom: the strips take the new height, and a zoom rebuilds the
     * clip views, then refits them at the end.
     */
    public TimelineTrackContainerView.TrackScaleListener trackScaleListener = new TimelineTrackContainerView.TrackScaleListener() {

        // Both strips take the new height so their clips stay aligned.
        @Override
        public void onHeightChanged(int track) {
            View[] views = new View[] { getOverlayLayout(TitlePanel.this), getClipContainer(TitlePanel.this) };

            // The overlay and clip container share the strip's height; half the screen width is
            // the spacers' width, no height.
            for (View childView : views) {
                LayoutUtils.setHeight(childView, track);
            }
        }

        // Each scale step rebuilds all strips through restoreSelection so widths follow the zoom.
        @Override
        public void onScale(ScaleGestureDetector scaleGestureDetector) {
            refreshClipViews(TitlePanel.this);
        }

        // At the end only the title views are resized and moved.
        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            refreshPreviewStatic(TitlePanel.this);
        }

        @Override
        public void onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            TimelineScaleCallbacks.onTrackScale(this, scaleGestureDetector);
        }
    };

    /**
     * Touching the preview with nothing selected selects the title under the playhead, and for a
     * multi-text layer the block under the finger.
     */
    public View.OnTouchListener editTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (isBusyStatic(TitlePanel.this)) {
                return true;
            }

            // With a clip already selected the touch passes on to the resizer.
            if (getSelectedClip(TitlePanel.this) == null) {
                long currentPosition = getCurrentTime(TitlePanel.this);
                TimelineClipView clipViewAt = findClipByTimeStatic(TitlePanel.this, currentPosition);
                if (clipViewAt != null) {
                    EditorProject mgt = getClipAttrFromView(TitlePanel.this, clipViewAt);

                    if (mgt != null) {
                        // -1 means no block was hit; the later line falls back to block 0.
                        setSelectedIndex(TitlePanel.this, getResizerView(TitlePanel.this).hitTest(new PointF(event.getX(), event.getY()), mgt,
                                getResizerView(TitlePanel.this).getWidth(), getResizerView(TitlePanel.this).getHeight()));

                        if (getSelectedIndex(TitlePanel.this) >= 0) {
                            setSelectedClip(TitlePanel.this, clipViewAt);
                            applyClipStyleStatic(TitlePanel.this, getSelectedIndex(TitlePanel.this), mgt);
                        }

                        // A hit block is opened in the text dialog before the fallback to 0.
                        setSelectedIndex(TitlePanel.this, getSelectedIndex(TitlePanel.this) != -1 ? getSelectedIndex(TitlePanel.this) : 0);
                        mgt.setSelectedIndex(getSelectedIndex(TitlePanel.this));
                    } else {
                        setSelectedIndex(TitlePanel.this, -1);
                    }

                    // Keeps the chosen block when the click listener runs.
                    setSnapping(TitlePanel.this, true);

                    // The busy check above set the click time; this click is the same touch.
                    lastClickTime = 0L;
                    clipViewAt.callOnClick();

                    return true;
                }
            }

            return false;
        }
    };

    /**
     * A touch on the pane or track outside the resizer deselects the current clip, unless a long
     * press is waiting for the track to scroll.
     */
    public View.OnTouchListener idleTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (isBusyStatic(TitlePanel.this)) {
                return false;
            }

            // No selection, or a parked clip, leaves the touch alone.
            if (getSelectedClip(TitlePanel.this) == null || getDragClip(TitlePanel.this) != null) {
                return false;
            }

            commitChangesStatic(TitlePanel.this);

            return false;
        }
    };

    /**
     * Gives clip views their geometry from the timeline unit and passes press and release to
     * TimelineClipCallbacks.
     */
    public final TimelineClipView.ClipLayoutCallbacks clipAdapter = new TimelineClipView.ClipLayoutCallbacks() {

        // Right edge in pixels from the unit's end time, or the view's own right edge for an
        // untagged view.
        @Override
        public int getRightEdge(TimelineClipView clipView) {
            TimelineUnit timelineUnit = getUnitFromView(clipView);

            if (timelineUnit != null) {
                long endUs = timelineUnit.getEndUs();
                return (int) timeToProgressStatic(TitlePanel.this, endUs);
            } else {
                return clipView.getRight();
            }
        }

        // Time bounds of the clip, left at their defaults for an untagged view.
        @Override
        public TimelineClipView.ClipBounds getClipBounds(TimelineClipView clipView) {
            TimelineClipView.ClipBounds requestClipBounds = new TimelineClipView.ClipBounds();

            TimelineUnit timelineUnit = getUnitFromView(clipView);

            if (timelineUnit != null) {
                requestClipBounds.start = timelineUnit.getBeginUs();
                requestClipBounds.end = timelineUnit.getEndUs();
            }

            return requestClipBounds;
        }

        @Override
        public void onClipPressed(TimelineClipView clipView) {
            TimelineClipCallbacks.onClipPressed(this, clipView);
        }

        @Override
        public void onClipReleased(TimelineClipView clipView) {
            TimelineClipCallbacks.onClipReleased(this, clipView);
        }
    };

    /**
     * Rebuilds the font list once the server's font list has arrived, on the main thread, where
     * the style dialog reads and loads it.
     */
    public final TaskCallback fontListCallback = new TaskCallback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onComplete() {
            ThreadUtils.runOnMainThread(FontCache::loadFonts);
        }

        @Override
        public void onError(Exception e) {
        }

        @Override
        public void onProgress(int progress) {
        }
    };

    static {
        // Warm up the font cache off the main thread.
        ThreadUtils.cachedExecutor.submit(() -> {
            FontCache.getFontList();
        });
    }

    /**
     * Recomputes the trim view's range after a trim moved an edge.
     */
    public static void resetPanel(TitlePanel instance) {
        instance.updateTrimView();
    }

    /**
     * Draws the path of block effectClass of the layer in the resizer.
     */
    public static void applyEffectAt(TitlePanel instance,
                                     EditorProject extraWindow, int effectClass) {
        instance.showPathAt(extraWindow, effectClass);
    }

    public static TimelineClipView getClipAt(TitlePanel instance, int effectClass) {
        return instance.getClipViewAt(effectClass);
    }

    /**
     * True when the unit's media clip is a background created for an intro, outro or credits
     * title.
     */
    public static boolean isMediaClipActive(TimelineUnit unit) {
        MediaClip mediaClip = getUnitInfo(unit);
        if (mediaClip != null) {
            return mediaClip.isSpecialTitleUnit();
        }
        return false;
    }

    // Treats a click within 700 ms of the previous one as a repeated click.
    public static boolean isClickTooSoon() {
        // Example: last accepted click at 10000 ms; a click at 10500 is refused and keeps the
        // stamp, one at 10800 is accepted and stamps 10800. Only accepted clicks move the stamp,
        // so steady tapping stays refused.
        long currentTimeMillis = System.currentTimeMillis();
        // Math.abs also refuses a click if the clock went back by less than 700.
        if (Math.abs(currentTimeMillis - lastClickTime) < 700L) {
            return true;
        }
        lastClickTime = currentTimeMillis;
        return false;
    }

    /**
     * Runs once the track is laid out: an active title gets its start plus 160000, and with
     * nothing preselected the current position is seeked again to align track and player.
     */
    private void seekToSelectedTitle() {
        if (host == null) {
            return;
        }
        DataForOptions options = this.selectedPanel;
        boolean hasTitle = options != null && options.hasTitle;
        boolean hasIntroOrOutro = options != null && (options.enableReverse || options.enableReverseRepeat);
        TimelineClipView view = activeTitleClip;
        if (view != null) {
            // Seek slightly past the start of the active title.
            seekTo(getUnitFromViewStatic(view).getBeginUs() + 160000L);
        } else if (!hasTitle && !hasIntroOrOutro) {
            // -1 is passed when there is no host.
            seekTo(getCurrentTimeValue());
        }
    }

    /**
     * Runs 300 ms after the view is created when an active title exists: it selects that title
     * with the editor opened and then clicks the style button.
     */
    private void selectActiveAndApply() {
        if (host == null) {
            return;
        }
        selectAndFocus(activeTitleClip, true);
        applyButton.callOnClick();
    }

    /**
     * Deletes the selected title. An active title asks for confirmation first and then applies the
     * panel; any other title is removed at once.
     */
    private void onDeleteClick(View v) {
        if (getActivity() == null)
            return;
        // Ignore repeated delete clicks within one second.
        if (SystemClock.elapsedRealtime() - dragStartTime < 1000L)
            return;
        // The stamp is taken before the selection checks, so a click without a selection also
        // starts the one-second window.
        dragStartTime = SystemClock.elapsedRealtime();
        if (selectedClipView == null)
            return;
        if (isBusy())
            return;
        // After a confirmed delete the panel's apply action runs too.
        if (activeTitleClip != null) {
            String pickedText = String.format("%s\n%s", getActivity().getString(R.string.project_file_confirm_delete_title), getActivity().getString(R.string.project_file_confirm_delete));
            new AlertDialogs.MessageDialogBuilder(getActivity(), pickedText)
                    .setNegativeText(getActivity().getString(R.string.cancel))
                    .setPositiveText(getActivity().getString(R.string.ok))
                    .setPositiveAction(new Runnable() {
                        @Override
                        public void run() {
                            resetSelection();
                            findViewById2(R.id.editorMenuApply).callOnClick();
                        }
                    }).showOnUiThread();
        } else {
            resetSelection();
            // The library learns which unique titles are left so it can offer them again.
            clipStore.adapter.setVisibilityFlags(draggedClip != null, outroTitle != null, creditsTitle != null);
        }
    }

    /**
     * Opens the style dialog for the selected clip on a non-busy tap.
     */
    private void onStyleClick(View v) {
        if (selectedClipView == null)
            return;
        if (isBusy())
            return;
        openStyleDialog();
    }

    /**
     * Opens the text editor for the selected clip on a non-busy tap.
     */
    private void onEditClick(View v) {
        if (selectedClipView == null)
            return;
        if (isBusy())
            return;
        openEditor();
    }

    /**
     * Leaves a library folder and returns to the list at the position and offset it had before the
     * folder opened.
     */
    private void onScrollToClick(View v) {
        if (isBusy())
            return;
        anchorView.setVisibility(View.GONE);
        TitleLibraryAdapter adapter = clipStore.adapter;
        final int position = adapter.lastScrollPosition;
        final int offset = adapter.scrollOffset;
        adapter.clearCategory();
        // Posted so the list has relaid out after clearCategory before it scrolls.
        clipStore.recyclerView.post(new Runnable() {
            @Override
            public void run() {
                ((LinearLayoutManager) clipStore.recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, offset);
                clipStore.adapter.setShowAll(true);
            }
        });
    }

    /**
     * The unit's clip as a multi-text layer through ClipCastHolder.casts; callers treat null as a
     * unit of another kind.
     */
    public static EditorProject getClipAttrOfUnit(TimelineUnit unit) {
        return ClipCastHolder.casts.asMediaClip(unit);
    }

    /**
     * Views made by createClipLayout and createClipView store their unit under R.id.timeline_unit;
     * a null view or untagged view gives null.
     */
    public static TimelineUnit getUnitFromViewStatic(View view) {
        return view != null ? (TimelineUnit) view.getTag(R.id.timeline_unit) : null;
    }

    public static TextStyle getTextUnitOf(TimelineUnit unit) {
        return ClipCastHolder.casts.asEffectClip(unit);
    }

    public static MediaClip getUnitInfo(TimelineUnit unit) {
        return ClipCastHolder.casts.asColorClip(unit);
    }

    /**
     * Rebuilds the main-track strip: a solid colour for image clips, a thumbnail strip made from a
     * copy of the clip for others.
     */
    public final void populateThumbnails() {
        mainTrackContainer.removeAllViews();

        for (int i = 0; i < getMainTrackSize(); ++i) {
            TimelineUnit unit = getClipAt(i);
            ClipThumbView videoThumbnailView = new ClipThumbView(getActivity());
            videoThumbnailView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            MediaClip mediaClip = getUnitInfo(unit);
            // Image clips, such as the black title backgrounds, show only their background colour.
            if (mediaClip.isImage())
                videoThumbnailView.setBackgroundColor(mediaClip.getColorPattern().getColor());
            else
                videoThumbnailView.setMedia(mediaClip.copy(), false);
            TimelineClipView clipLayout = createClipLayout(unit);
            clipLayout.addView(videoThumbnailView);
            mainTrackContainer.addView(clipLayout);
        }
    }

    /**
     * Opens the style editor for the selected clip: the dialog when there is no active title,
     * otherwise the inline TitleTextEditor on the root view.
     */
    public final void openStyleDialog() {
        if (getActivity() == null)
            return;
        TimelineUnit unit = getUnitFromViewStatic(selectedClipView);
        TextStyle titleStyle = getTextUnit(selectedClipView);
        TextStyleDialogFragment.TextStyleInfo data = getClipAttr(selectedClipView);
        // A text title's own style wins over the layer attributes.
        if (titleStyle != null)
            data = titleStyle;
        // No text style gives DRAG_FONT_PAGER, an empty or null renderer font path
        // REGULAR_FONT_PAGER, any other MULTIPLE_COLOR_SETTING_PAGER.
        TextStyleDialogFragment.PagerType pagerType = createStyleArgs(titleStyle);
        if (unit != null && data != null) {
            // Closes any open text or style dialog first, so only one editor is open.
            saveState();
            if (activeTitleClip == null) {
                new TextStyleDialogFragment(pagerType)
                        .setStyleInfo(data)
                        .setNotFocusable(activeTitleClip != null)
                        .setCallback(textStyleCallback)
                        .show(getActivity().getSupportFragmentManager(), "EditStyle");
            } else {
                new TitleTextEditor(rootView, getActivity(), this)
                        .setStyle(data)
                        .setStyleListener(textStyleCallback);
            }
        }
    }

    /**
     * Clearing host makes the listeners' host checks skip work after detaching.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    /**
     * Builds the title library list and, when the panel opened for a given title, tells the
     * adapter which pack to preselect. Needs the host and the rebuilt title strip.
     */
    public final void setupTitleLibrary() {
        // The server's fonts (or their fresh cache) join the list the style dialog offers.
        FontCache.loadCachedFonts(fontListCallback);
        // Starts loading the server fonts before the list is built; fontListCallback rebuilds the
        // font list when they arrive.
        clipStore = new RecyclerBinder<>((RecyclerView) findViewById2(R.id.titleLibrary));
        Project session = host.getVideoSize();
        TitleLibraryAdapter adapter = currentSegment = new TitleLibraryAdapter(effectItemListener, effectLibraryListener, session.getSize());
        clipStore.setAdapter(adapter);
        DataForOptions options = this.selectedPanel;
        if (options.hasTitle) {
            if (TextUtils.isEmpty(options.label)) {
                // repeatCount picks the child of titleTrackContainer; a missing or untagged child stops
                // setup with no pending pack.
                TimelineUnit atom = getUnitFromViewStatic((TimelineClipView) titleTrackContainer.getChildAt(this.selectedPanel.repeatCount));
                if (atom == null)
                    return;
                currentSegment.setPendingPack(atom.getClip());
            } else {
                currentSegment.setPendingPackId(this.selectedPanel.label);
            }
        }
    }

    /**
     * Opens the text dialog for block index of a layer. The clip view, unit and unit index are
     * captured now, so a confirm still applies to this clip after the selection changes.
     */
    public final void editClipText(int index, EditorProject pr) {
        if (getActivity() == null || pr == null) return;

        EditorProject.TitleDetail detail = pr.getTitleDetails().get(index);
        TimelineUnit unit = getUnitFromViewStatic(selectedClipView);
        int unitIndex = getUnitIndex(unit);
        TimelineClipView clipView = selectedClipView;

        TextInputDialogFragment dialog = new TextInputDialogFragment();
        dialog.setInitialText(detail.text);
        dialog.hideDurationArea();
        // The dialog's duration area is hidden, and the duration it returns only goes into the
        // undo record.
        dialog.setCallback(new TextInputDialogFragment.InputCallback() {
            @Override
            public void onCancelled() {
                // A cancelled edit leaves the title as it was.
            }

            @Override
            public void onDismiss() {
                // Only a confirmed edit changes the title.
            }

            @Override
            public void onConfirm(String result, long duration, int actionType) {
                TimelineUnit oldUnit = unit;
                if (oldUnit == null) return;

                // Action 0 applies the text and records it with the block index; action 1 opens
                // the style dialog.
                if (actionType == 0) {
                    String oldText = detail.text;
                    long startTime = oldUnit.getDurationUs();

                    applyClipNameStatic(TitlePanel.this, clipView, index, result, duration);
                    addTextClipAtStatic(TitlePanel.this, unitIndex, index, oldText, result, startTime, duration);
                } else if (actionType == 1) {
                    openStyleDialogStatic(TitlePanel.this);
                }
            }
        });
        dialog.show(getActivity().getSupportFragmentManager(), "EditText");
    }

    /**
     * Sets the tap-to-edit hint as text unless the renderer font path is null and the material is
     * 3, so credits keep their template text.
     */
    public final void ensureTapHint(TextStyle unit, int material) {
        if (unit.getRendererFontPath() != null || material != 3) {
            unit.setText(App.getAppContext().getResources()
                .getString(com.en.creative.video.editing.R.string.panel_ti_tap_to_edit));
        }
    }

    /**
     * Builds a text title for an effect and places it by material: 0 at time 0, 2 at the timeline
     * end or at the credits' start, 3 at the end, any other at nowUs. Returns null when no room is
     * left.
     */
    public final TimelineUnit createClip(long nowUs, VideoEffect effect, int material) {
        Project outPrj = host.getVideoSize();

        // Materials 1, 8 and 9 need a free playhead time.
        if ((material == 1 || material == 8 || material == 9)
                && findClipByTime(nowUs) != null) {
            return null;
        }

        // Materials 1, 6, 8 and 9 fill up to the next title; the rest get 5 s. Example: material 1
        // at 3 s with the next title at 5 s gives 2 s.
        long space = (material == 1 || material == 6 || material == 8 || material == 9)
                ? freeSpaceAfter(nowUs)
                : 5000000;

        // The free space was taken at the original time, so these moves do not change it.
        if (material == 0) {
            nowUs = 0;
        } else if (material == 2) {
            nowUs = getTimelineEnd();
            if (creditsTitle != null) {
                nowUs = creditsTitle.getBeginUs();
            }
        } else if (material == 3) {
            nowUs = getTimelineEnd();
        }

        // No time left means no title.
        if (space <= 0) return null;

        TextStyle ts = createTextStyle(effect, material);
        // The template's own duration caps the length, for example 2 s of space and a 4 s effect
        // give 2 s.
        space = Math.min(space, effect.getDuration());
        applyTitleEffect(ts, outPrj.isPortrait(), material);

        return createTimelineUnit(ts, nowUs, space);
    }

    /**
     * Rebuilds one view per title unit. With bFocusLast, an intro, outro or credits under the
     * playhead becomes activeTitleClip unless a reverse option is active, and the resizer shows
     * its default top-right corner.
     */
    public final void rebuildTrackViews(boolean bFocusLast) {
        titleTrackContainer.removeAllViews();

        // getSelectedIndex() returns the count from TrackAccessors.getAudioClipCount and bounds
        // the loop over getTrackClip.
        int count = getSelectedIndex();
        for (int i = 0; i < count; i++) {
            TimelineUnit unit = getTrackClip(i);
            TimelineClipView view = createClipView(unit);
            // If several titles qualify, the last one wins.
            if (isUnitActive(unit) && bFocusLast &&
                    selectedPanel.enableReverse == false &&
                    selectedPanel.enableReverseRepeat == false) {
                activeTitleClip = view;

                resizerView.findViewById(com.en.creative.video.editing.R.id.rz_control_corner_right_top)
                    .setVisibility(View.GONE);
                resizerView.findViewById(com.en.creative.video.editing.R.id.rz_control_corner_right_top_default)
                    .setVisibility(View.VISIBLE);
            }

            titleTrackContainer.addView(view);
        }
    }

    /**
     * Places the resizer on a layer's frame and returns false; returns true for null or when the
     * layer has no bounds. The layer's centre is set to the resizer size first.
     */
    public final boolean isClipMovable(EditorProject prj) {
        if (prj == null) return true;

        Point screen = getParentSize();
        EditorProject.Bounds b = prj.getBounds();

        if (b != null) {
            prj.setCenterX(resizerView.getWidth());
            prj.setCenterY(resizerView.getHeight());
            clipPath = prj.getPathAt(selectedIndex);

            // Bounds are stored as fractions of the preview, so a centreX of 0.5 in a 1080 px
            // preview gives 540.
            transformListener.onBoundsComputed(b.centerX * screen.x, b.centerY * screen.y, b.width * screen.x,
                b.height * screen.y, b.radius);
            resizerView.setVisibility(View.VISIBLE);
            return false;
        }

        logError("Null on coord! showMGTPosition");
        return true;
    }

    /**
     * Adds a layer at startUs for durationUs, rebuilds the strips, labels the new clip with its
     * first text and clicks it to select.
     */
    public final TimelineUnit createClipFromTemplate(EditorProject pr, long startUs, long durationUs) {
        TimelineUnit result = createTitleClip(pr, startUs, durationUs);

        // restoreSelection rebuilds the views, so the new clip has to be found again by time.
        restoreSelection();
        finishDrag();

        TimelineClipView clipView = findClipByTime(startUs);

        if (clipView != null) {
            setClipTitle(clipView, pr.getTitleDetails().get(0).text);
            // The add tap set the click time; selecting the new clip is no repeat of it.
            lastClickTime = 0L;
            clipView.callOnClick();
        }
        return result;
    }

    /**
     * Hides the play switcher, playhead, library bar and track, and removes the switcher's click
     * listener.
     */
    public final void hideControls() {
        getUnitFromViewStatic(activeTitleClip);

        viewSwitcher.setVisibility(View.INVISIBLE);
        editorPanelView.setVisibility(View.INVISIBLE);
        bottomBar.setVisibility(View.INVISIBLE);
        trackContainer.setVisibility(View.INVISIBLE);
        viewSwitcher.setOnClickListener(null);
    }

    /**
     * Opens the text and duration dialog for a selected text title. The maximum duration leaves
     * 0.5 s spare: at 2 s with the next title at 8 s it is 5.5 s.
     */
    public final void openEditor() {
        if (getActivity() == null) return;

        TimelineUnit unit = getUnitFromViewStatic(selectedClipView);
        TextStyle ts = getTextUnit(selectedClipView);
        int index = getUnitIndex(unit);

        if (unit == null || ts == null) return;
        // With an active title the open dialogs are left open.
        if (activeTitleClip == null) {
            saveState();
        }

        TextInputDialogFragment dialog = new TextInputDialogFragment();
        dialog.setInitialText(ts.getText())
                .setInitialDuration(unit.getDurationUs())
                .setMaxDuration(getMaxDuration() - 500000L)
                .setCallback(new TextInputDialogFragment.InputCallback() {
                    @Override
                    public void onCancelled() {
                        // A cancelled edit leaves the title as it was.
                    }

                    @Override
                    public void onDismiss() {
                        // Only a confirmed edit changes the title.
                    }

                    @Override
                    public void onConfirm(String text, long duration, int actionButton) {
                        if (actionButton == 0) {
                            if (getHost(TitlePanel.this) == null) return;
                            String oldText = ts.getText();
                            long oldDurationUs = unit.getDurationUs();
                            // The unit's begin moves by the offset and its end stays, so the
                            // offset that gives the dialog's duration is oldDurationUs - duration.
                            updateUnitStatic(TitlePanel.this, unit, ts, index, text, oldDurationUs - duration);
                            // The undo record keeps both texts and both durations; undo restores
                            // both.
                            addTextClipStatic(TitlePanel.this, index, oldText, text, oldDurationUs, duration);

                        } else if (actionButton == 1) {
                            openStyleDialogStatic(TitlePanel.this);
                        }
                    }
                });
        dialog.show(getActivity().getSupportFragmentManager(), "EditText");
    }

    /**
     * Shows the resizer for a text title; for a layer it hides it and sets isDragging, so the next
     * seek callback places it with isClipMovable.
     */
    public final void refreshResizer() {
        if (selectedClipView != null) {
            TextStyle unit = getTextUnit(selectedClipView);
            if (unit != null) {
                updateTextUnit(unit);
                resizerView.setVisibility(View.VISIBLE);
            }
            EditorProject info = getClipAttr(selectedClipView);
            if (info != null) {
                isDragging = true;
                resizerView.setVisibility(View.GONE);
            }
        } else {
            resizerView.setVisibility(View.GONE);
        }
    }

    /**
     * Inserts the layer unit into track 1 after the titles that start before it, keeping the track
     * sorted by start.
     */
    public final TimelineUnit createTitleClip(EditorProject purpose, long startUs, long durUs) {
        purpose.setInTimeUs(0);
        purpose.setOutTimeUs(durUs);
        TimelineUnit p = new TimelineUnit();
        p.setClip(purpose);
        p.setBeginUs(startUs);
        p.setEndUs(durUs + startUs);

        Project proj = host.getVideoSize();
        // The count of clips before startUs is the insertion index.
        int index = TimelineEditor.countClipsBefore(proj, 1, startUs);
        proj.addClip(1, index, p);
        return p;
    }

    /**
     * When a clip is selected the preview fades in over 50 ms, otherwise it is hidden.
     */
    public final void hideAnimatedPanel() {
        if (selectedClipView != null) {
            cursorView.setAlpha(0.0f);
            cursorView.setVisibility(View.VISIBLE);
            cursorView.animate().alpha(1.0f).setDuration(50L).start();
        } else {
            cursorView.setVisibility(View.GONE);
        }
    }

    /**
     * Inserts a text title into the project. An intro goes first with a black background clip in
     * front of the main track, an outro after the last title or before the credits, credits last,
     * each with its own background; other titles go in by start time.
     */
    public final TimelineUnit createTimelineUnit(TextStyle style, long start, long duration) {
        style.setInTimeUs(0);
        style.setOutTimeUs(duration);
        TimelineUnit unit = new TimelineUnit();

        unit.setClip(style);
        unit.setBeginUs(start);
        unit.setEndUs(start + duration);

        int track;
        Project rawProj = host.getVideoSize();
        if (style.isIntro()) {
            getClipByIndex(0);
            // The intro goes to index 0 of track 1 and the following calls move the other content
            // after it.
            rawProj.addClip(1, 0, unit);
            TimelineEditor.shiftTrack(rawProj, duration, 0);
            TimelineEditor.shiftAllTracks(rawProj, getTrackClip(0).getEndUs(), 1);
            // The background matches the intro's start and length.
            rawProj.addClip(0, 0, createDefaultClip(unit.getBeginUs(), unit.getDurationUs()));

        } else if (style.isOutro()) {
            // Without credits the outro starts at the timeline end and is appended to the titles.
            if (creditsTitle == null) {
                track = getSelectedIndex();
                getClipByIndex(getMainTrackSize() - 1);
                unit.setBeginUs(getTimelineEnd());
                unit.setEndUs(getTimelineEnd() + duration);
            } else {
                // With credits the outro keeps the credits' start from createClip and goes before
                // them.
                track = getSelectedIndex() - 1;
            }

            rawProj.addClip(1, track, unit);
            TimelineUnit mainClip = createDefaultClip(unit.getBeginUs(), unit.getDurationUs());
            // With credits the outro's background goes just before the credits' background.
            rawProj.addClip(0, creditsTitle != null ? getMainTrackSize() - 1 : getMainTrackSize(), mainClip);
            // Titles after the outro, the credits among them, start again at the outro's end, and
            // gaps on track 0 are closed.
            if (creditsTitle != null) {
                TimelineEditor.shiftClips(rawProj, unit.getEndUs(), 1, track + 1, getSelectedIndex());
                TimelineEditor.closeTrackGaps(rawProj, 0);
            }

        } else if (style.isCredits()) {
            // Credits start at the timeline end, and their background is appended to the main
            // track.
            int tc = getMainTrackSize() - 1;
            getClipByIndex(tc);
            unit.setBeginUs(getTimelineEnd());
            unit.setEndUs(getTimelineEnd() + duration);
            rawProj.addClip(1, getSelectedIndex(), unit);
            TimelineUnit mainClip = createDefaultClip(unit.getBeginUs(), unit.getDurationUs());
            rawProj.addClip(0, getMainTrackSize(), mainClip);

        } else {
            // Other titles go in after the titles that start before them.
            rawProj.addClip(1, TimelineEditor.countClipsBefore(rawProj, 1, start), unit);
        }
        return unit;
    }

    /**
     * INVISIBLE rather than GONE, so the layout keeps the view's space.
     */
    public final void setViewVisible(View vw, boolean isVisible) {
        if (vw == null) return;
        vw.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Handles the apply menu: it ignores quick repeats, logs and deselects, then offers the lite
     * purchase dialog when premium title content is in use without a subscription; every path ends
     * by resetting the editor.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        super.onOptionsItemSelected(menuItem);

        if (menuItem.getItemId() == com.en.creative.video.editing.R.id.editorMenuApply) {
            // The repeat is still reported as handled.
            if (isClickTooSoon()) return true;

            // ready is set by markPending, so only a panel with changes logs the apply.
            if (ready) logTitleApply();
            if (selectedClipView != null) commitChanges();

            // The remote config switch and a premium flag are both needed for the dialog.
            if (RemoteConfig.getBoolean(RemoteConfigKey.SHOW_IAPLITE_PAGE) &&
                    (isFeatureJAvailable() || isFeatureMAvailable())) {
                InAppPurchaseLiteDialog dialog = new InAppPurchaseLiteDialog();
                Bundle bundle = new Bundle();
                bundle.putString("EXTRA_CONTENT", getResources().getString(
                    com.en.creative.video.editing.R.string.try_premium_mgt));
                bundle.putBoolean("HIDE_FEATURE_VIEW", true);
                bundle.putInt("EXTRA_LAUNCH_IAP_REASON", 19);

                dialog.setArguments(bundle);
                dialog.setPurchaseFlow(host);
                // Both a rejection and a completion reset the editor; only a rejection keeps the
                // premium notice.
                dialog.setListener(new InAppPurchaseLiteDialog.RejectListener() {
                    @Override
                    public void onRejected() {
                        getDurationLabel(TitlePanel.this).setVisibility(View.VISIBLE);
                        getHost(TitlePanel.this).resetEditor();
                    }

                    @Override
                    public void onComplete() {
                        FlurryAgentUtils.logIapPurchasePage(19);
                        getDurationLabel(TitlePanel.this).setVisibility(View.INVISIBLE);
                        getHost(TitlePanel.this).resetEditor();
                    }
                });
                dialog.show(getFragmentManager(), "InAppPurchaseLiteDialog");
            } else {
                host.resetEditor();
            }
            return true;
        }
        return false;
    }

    /**
     * Marks the style as intro, outro or credits by material, flags premium effects for materials
     * 8 and 9, and in portrait scales the font by 1.5, or 1.2 for credits. Example: 0.1 becomes
     * 0.15.
     */
    public final void applyTitleEffect(TextStyle ts, boolean isPortrait, int material) {
        float fontScale = 1.5F;

        if (material == 0) {
            ts.setIntro(true);
        } else if (material == 2) {
            ts.setOutro(true);
        } else if (material == 3) {
            ts.setCredits(true);
            fontScale = 1.2F;
        } else {
            // Material 8 is premium when its renderer font path is in the catalogue's effect
            // names, material 9 when its text is a built-in name.
            if (material == 8) {
                List<String> enNames = EffectCatalog.getEffectNames();
                if (ts.getRendererFontPath() != null && enNames.contains(ts.getRendererFontPath()))
                    ts.setPremiumTitleEffect(true);
            } else if (material == 9) {
                List<String> builtinNames = EffectCatalog.getBuiltinNames();
                if (builtinNames.contains(ts.getText()))
                    ts.setPremiumTitleEffect(true);
            }
        }

        String placeholder = App.getStringRes(com.en.creative.video.editing.R.string.panel_ti_tap_to_edit);
        // A style still showing the tap hint keeps its size.
        if (ts.getText().equals(placeholder)) return;

        if (isPortrait)
            ts.setNormFontSize(ts.getNormFontSize() * fontScale);
    }

    /**
     * True when the playhead is in the unit's half-open range and the unit is an intro, outro or
     * credits title.
     */
    public final boolean isUnitActive(TimelineUnit lp) {
        long time = host.getPosition();
        if (lp.getBeginUs() > time || time >= lp.getEndUs()) return false;

        TextStyle unit = getTextUnitOf(lp);
        if (unit == null) return false;

        return unit.isIntro() || unit.isOutro() || unit.isCredits();
    }

    /**
     * The three action buttons are enabled only with a selection.
     */
    public final void updateButtons() {
        boolean bShowFree = selectedClipView != null;
        if (DevFlags.isInternalUser())
            playheadView.setVisibility(View.VISIBLE);
        else
            playheadView.setVisibility(View.GONE);

        firstActionButton.setEnabled(bShowFree);
        applyButton.setEnabled(bShowFree);
        cancelButton.setEnabled(bShowFree);
    }

    /**
     * Makes a fresh text style from a copy of the effect's template, with a font from the cache
     * and defaults for the parts that are off, lasting as long as the effect.
     */
    public final TextStyle createTextStyle(VideoEffect effect, int material) {
        TextStyle st = new TextStyle(effect.getTemplate().copy());
        // Templates without preset text get the tap hint.
        if (!st.hasPresetText()) ensureTapHint(st, material);

        FontCache.FontItem fi;
        if (st.getFontName() != null) {
            fi = findFontByName(st.getFontName());
        } else {
            fi = FontCache.createDefaultFont();
        }

        st.setFontName(fi.name);
        st.setFontPath(fi.path);
        st.setTypeface(fi.typeface);
        // A style with fewer than two font colours gets gradient direction 90.
        if (st.getFontColorNum() < 2) {
            st.setGradientDirection(90);
        }
        // Switched-off border, second border and shadow get starting sizes, used if they are
        // turned on later.
        if (!st.isBorderEnabled()) {
            st.setBorderWidth(0.089999996F);
        }
        if (!st.isSecondBorderEnabled()) {
            st.setSecondBorderWidth(0.089999996F);
        }
        if (!st.isShadowEnabled()) {
            st.setShadowBlurRadius(10);
            st.setShadowDistance(4.0F);
        }

        st.setInTimeUs(0);
        st.setOutTimeUs(effect.getDuration());
        // -1 is passed as the maximum duration.
        st.setMaxDurationUs(-1);

        return st;
    }

    /**
     * True when any title view is in the selected state; false before the strip exists.
     */
    public final boolean isAnyClipHighlighted() {
        if (titleTrackContainer == null) return false;

        for (int i = 0; i < titleTrackContainer.getChildCount(); i++) {
            if (((TimelineClipView) titleTrackContainer.getChildAt(i)).isSelected()) {
                return true;
            }
        }
        return false;
    }

    public final void refreshPanels() {
        updateButtons();
        syncTitleClips();
    }

    /**
     * Hit test: b's centre must fall in a 5×5 square centred on a's, its size differ by under 5 on
     * each side and its angle by under 5. For a at (100, 100) the square spans 97.5 to 102.5.
     */
    public final boolean isHandleHit(ResizerView.Bounds a, ResizerView.Bounds b) {
        // Used by recordPreviewPositionChange, so moves and resizes within these bounds are not
        // recorded.
        float size = 5.0F;
        float left = a.centerX - size / 2.0F;
        float top = a.centerY - size / 2.0F;

        RectF rect = new RectF(left, top, left + size, top + size);
        if (rect.contains(b.centerX, b.centerY) &&
            Math.abs(a.width - b.width) < size && Math.abs(a.height - b.height) < size &&
            Math.abs(a.rotation - b.rotation) < size) {
            return true;
        }
        return false;
    }

    /**
     * Sets the view's width from the duration. Example: inverse zoom 0.0001 px per microsecond and
     * 2000000 microseconds give 200 px, rounded up.
     */
    public final void setClipWidth(TimelineClipView clipView, long durationUs) {
        int widthPx = (int) timeToProgress(durationUs);
        ViewGroup.LayoutParams lp = clipView.getLayoutParams();
        // A view without layout params gets RelativeLayout params with a MATCH_PARENT height.
        if (lp == null) {
            lp = new RelativeLayout.LayoutParams(widthPx, -1);
        }
        lp.width = widthPx;
        clipView.setLayoutParams(lp);
    }

    /**
     * Trim limits for a clip: the start may not go before the end of an earlier title or the
     * intro's length, and the end may not pass the start of a later title or the content end.
     * Example: titles at 0 to 2 s and 7 to 9 s, this one at 3 to 5 s, content 20 s: limits 2 s and
     * 7 s.
     */
    public final TrimView.TrimRangeInfo getTrimInfo(View view) {
        TimelineUnit unit = getUnitFromViewStatic(view);
        if (unit == null) return null;

        // The intro's duration is the lowest start, 0 without an intro.
        long minStart = draggedClip != null ? draggedClip.getDurationUs() : 0;
        long maxEnd = getTimeline().getContentDuration();

        // The clip itself meets neither test, as both comparisons are strict.
        for (int i = 0; i < getSelectedIndex(); i++) {
            TimelineUnit u = getTrackClip(i);
            if (u.getBeginUs() < unit.getBeginUs()) {
                minStart = Math.max(u.getEndUs(), minStart);
            }
            if (unit.getEndUs() < u.getEndUs()) {
                maxEnd = Math.min(u.getBeginUs(), maxEnd);
            }
        }

        return new TrimView.TrimRangeInfo(
                unit.getBeginUs(), unit.getEndUs(), minStart, maxEnd,
                0, 0, true, true);
    }

    /**
     * Hides the action area.
     */
    public final void hideClipControls() {
        getClipAttr(selectedClipView);
        getTextUnit(selectedClipView);

        playheadView.setVisibility(View.GONE);
    }

    /**
     * Builds a main-track clip view tagged with its unit and sized by its duration.
     */
    public final TimelineClipView createClipLayout(TimelineUnit unit) {
        TimelineClipView clipView = new TimelineClipView(getActivity());
        clipView.setTag(com.en.creative.video.editing.R.id.timeline_unit, unit);
        clipView.setScaleInfo(clipAdapter);
        setClipWidth(clipView, unit.getDurationUs());
        return clipView;
    }

    /**
     * Rebuilds everything from the project without focusing a title. refreshTitleClipRefs runs
     * before the title views because createClipView reads the intro, outro and credits limits.
     */
    public final void restoreSelection() {
        syncScaler();
        refreshTitleClipRefs();
        populateThumbnails();
        rebuildTrackViews(false);
        // Tells the scale listener the new maximum track width.
        trackScaleListener.onScaleChanged(trackContainer.getMaxTrackWidth());
    }

    @Override
    public CommandKeeper getCommandKeeper() {
        return undoManager;
    }

    /**
     * Inflates a title clip view tagged with its unit, limits its drag range to after the intro
     * and before the credits or outro, and places it by time.
     */
    public final TimelineClipView createClipView(TimelineUnit unit) {
        // Credits win over the outro as the upper limit.
        long maxEnd = creditsTitle != null ? creditsTitle.getBeginUs()
                : (outroTitle != null ? outroTitle.getBeginUs() : 0);
        maxEnd = Math.min(maxEnd, getTimeline().getContentDuration());

        // With neither present the upper limit is the content duration: for example min(0, 30 s)
        // is 0, replaced by 30 s.
        if (maxEnd == 0) {
            maxEnd = getTimeline().getContentDuration();
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        TimelineClipView clipView = (TimelineClipView) inflater.inflate(
                com.en.creative.video.editing.R.layout.material_item_view, titleTrackContainer, false);
        clipView.setTag(com.en.creative.video.editing.R.id.timeline_unit, unit);

        clipView.setScaleInfo(clipAdapter);
        clipView.setTimeScaler(clipEditor);
        clipView.setLimitStart(draggedClip != null ? draggedClip.getDurationUs() : 0L);
        clipView.setLimitEnd(maxEnd);
        clipView.setOffsetChangedListener(clipDragListener);
        setClipWidth(clipView, unit.getDurationUs());
        moveClip(clipView, unit.getBeginUs());
        bindClickListeners(clipView);
        return clipView;
    }

    /**
     * Writes pending block changes of the layer and refreshes the host.
     */
    public final void applyClipTimes(EditorProject prj) {
        if (prj != null) prj.flushTitleChanges();
        notifyOwner();
    }

    /**
     * Removes a title's background from the main track: the neighbour's transition that touched it
     * is cleared, then gaps on track 0 are closed. Other clips are left alone.
     */
    public final void removeMainTitleClip(int pos) {
        Project proj = host.getVideoSize();
        TimelineUnit unit = getClipAt(pos);
        MediaClip info = getUnitInfo(unit);

        if (info != null && info.isSpecialTitleUnit()) {
            // The first background unlinks the next clip's in-transition, any other the previous
            // clip's out-transition.
            if (pos == 0) {
                TimelineUnit next = proj.getClip(0, pos + 1);
                clearClipLink(next, true);
            } else {
                TimelineUnit previous = proj.getClip(0, pos - 1);
                clearClipLink(previous, false);
            }
            getClipByIndex(pos);
            TimelineEditor.closeTrackGaps(host.getVideoSize(), 0);
        }
    }

    /**
     * A block without a path draws nothing.
     */
    public final void showPathAt(EditorProject prj, int index) {
        Path path = prj.getPathAt(index);
        if (path != null) {
            resizerView.showPath(path, 0);
        }
    }

    /**
     * Updates premium flags 1 and 16 with true, then shows the premium notice only while
     * hasOverlap holds.
     */
    public final void refresh() {
        if (host == null) return;

        PremiumFeatures.updateFlag1(host.getVideoSize(), true);
        PremiumFeatures.updateFlag16(host.getVideoSize(), true);

        if (titleLabel == null) return;
        titleLabel.setVisibility(hasOverlap() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Deletes the selected title. The remove is recorded before the unit goes, as the record reads
     * the unit from the view; then the views are rebuilt, the selection cleared and the host
     * refreshed.
     */
    public final void resetSelection() {
        markPending();
        recordAddOrRemoveTitle(11, selectedClipView);
        removeClip(selectedClipView);
        restoreSelection();
        commitChanges();
        updateTextUnit(null);
        finishDrag();
    }

    public final void notifyOwner() {
        if (host == null) return;
        host.refresh();
    }

    /**
     * Takes a unit out of the project. An intro pulls everything back by its length, an outro or
     * credits also removes its background, and an outro before credits moves the credits back to
     * its start.
     */
    public final void removeUnit(TimelineUnit unit) {
        if (unit == null) return;

        TextStyle ts = getTextUnitOf(unit);
        Project prj = host.getVideoSize();

        if (ts != null && ts.isIntro()) {
            TimelineUnit intro = getTrackClip(0);
            // Negative: an intro from 0 to 3 s gives -3 s.
            long shiftUs = intro.getBeginUs() - intro.getEndUs();

            findClip(0);
            removeMainTitleClip(0);

            TimelineEditor.shiftTrack(prj, 0L, 0);
            TimelineEditor.shiftAllTracks(prj, shiftUs, 0);

        } else if (ts != null && ts.isOutro()) {
            int track;
            int clip;

            // With credits, the outro and its background sit second to last.
            if (creditsTitle == null) {
                track = getSelectedIndex() - 1;
                clip = getMainTrackSize() - 1;

            } else {
                track = getSelectedIndex() - 2;
                clip = getMainTrackSize() - 2;
            }

            findClip(track);
            removeMainTitleClip(clip);

            // The credits move back to the outro's former start.
            if (creditsTitle != null) {
                TimelineEditor.shiftClips(prj, unit.getBeginUs(), 1, track, getSelectedIndex());
            }

        } else if (ts != null && ts.isCredits()) {
            findClip(getSelectedIndex() - 1);
            removeMainTitleClip(getMainTrackSize() - 1);

        } else {
            // Other titles are found by their exact range.
            int track = findClipIndex(unit.getBeginUs(), unit.getEndUs());
            findClip(track);
        }
    }

    /**
     * Picks up the track's current scaler and gives it to the trim view, which needs it for its
     * pixel maths.
     */
    public final void syncScaler() {
        clipEditor = trackContainer.getScaler();
        trimView.setTimeScaler(clipEditor);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() == null) return;

        if (editorContainer == null) {
            return;
        }

        // Controls are hidden on resume only while an active title clip exists.
        if (activeTitleClip != null) {
            hideControls();
        }
    }

    public final void removeClip(TimelineClipView tlv) {
        removeUnit(getUnitFromViewStatic(tlv));
    }

    /**
     * Refreshes the title and also re-runs the presenter's layout.
     */
    public final void updateTextUnit(TextStyle style) {
        setUnitLocked(style, true);
    }

    public final void commitChanges() {
        selectAndFocus(null, true);
    }

    /**
     * Refreshes the renderer, hands the style to the presenter and refreshes the host; only when
     * locked does the presenter lay out again, which moves the resizer frame.
     */
    public final void setUnitLocked(TextStyle ts, boolean isLocked) {
        if (ts != null) ts.refreshRenderer();

        editorHost.setStyle(ts);
        if (isLocked) editorHost.layout();

        editorHost.refresh();
        notifyOwner();
    }

    /**
     * Closes the text and style dialogs by their tags.
     */
    public final void saveState() {
        closeFragmentByTag("EditText");
        closeFragmentByTag("EditStyle");
    }

    /** Updates width and position of every title clip view from its timeline unit. */
    public final void syncTitleClips() {
        for (int i = 0; i < titleTrackContainer.getChildCount(); i++) {
            TimelineClipView clipView = (TimelineClipView) titleTrackContainer.getChildAt(i);
            TimelineUnit unit = (TimelineUnit) clipView.getTag(R.id.timeline_unit);
            long duration = unit.getDurationUs();
            setClipWidth(clipView, duration);
            long beginUs = unit.getBeginUs();
            moveClip(clipView, beginUs);
        }
    }

    public final void closeFragmentByTag(String tag) {
        if (getActivity() == null) return;
        DialogFragment fragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            // dismissAllowingStateLoss lets this run from onPause after the state may have been
            // saved.
            fragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Shows the trim handles for a selected main title with its limits; other titles and no
     * selection hide them.
     */
    public final void updateTrimView() {
        TrimView.TrimRangeInfo range = getTrimInfo(selectedClipView);
        if (range != null) {
            trimView.setReferrer(range);
            trimView.setVisibility(View.VISIBLE);
            TextStyle t = getTextUnit(selectedClipView);
            if (null != t && !t.isMainTitle()) {
                trimView.setVisibility(View.GONE);
            }
        } else {
            trimView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the panel once the layout exists. host must be set by onAttach. The scaler is synced
     * in attachTrackListeners before rebuildTimeline uses it, and undoManager comes last so
     * nothing done during setup is recorded.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read first because setup reads its preselection flags.
        selectedPanel = host.getSelectedTrack();
        rootView = view;
        editorContainer = findView(R.id.editorPanel);
        viewSwitcher = (ViewSwitcher) findView(R.id.playView);

        overlayView = findView(R.id.topShield);
        bottomShield = findView(R.id.bottomShield);
        trimView = (TrimView) findView(R.id.trimView);
        previewView = findView(R.id.touchPane);
        firstActionButton = findView(R.id.titleDelete);
        applyButton = findView(R.id.titleDesigner);
        cancelButton = findView(R.id.titleTextChange);
        anchorView = findView(R.id.folderBack);
        bottomBar = findView(R.id.titleLibraryContainer);
        titleLabel = (TextView) findView(R.id.premiumContentUsedView);
        editorPanelView = findView(R.id.playhead);
        emptyView = findView(R.id.playheadTime);
        durationText = (TextView) findView(R.id.playheadTimeText);
        overlayLayout = (FrameLayout) findView(R.id.trackBoxView);

        mainTrackContainer = (ViewGroup) findView(R.id.mainTrackView);
        titleTrackContainer = (ViewGroup) findView(R.id.titleTrackView);

        trackContainer = (TimelineTrackContainerView) findView(R.id.trackScrollView);

        // Button listeners need the buttons found above.
        setupActionButtons();
        updateTouchSeekPane();
        setupResizer();
        setupViewSwitchGesture();
        // The trim view gets the scaler here and again from syncScaler in attachTrackListeners.
        setupTrimView();
        showPurchaseDialog();
        attachTrackListeners();
        // Needs the resizer from setupResizer and the scaler from attachTrackListeners.
        rebuildTimeline();
        updateTrackEmptySpaces();
        setupTitleLibrary();
        updateButtons();
        finishDrag();
        // Posted so the seek waits for the track's first layout.
        trackContainer.post(this::seekToSelectedTitle);

        // The help overlay shows only when nothing is preselected and no active title exists.
        if (null == activeTitleClip) {
            if (!selectedPanel.hasTitle &&
                    !selectedPanel.enableReverse &&
                    !selectedPanel.enableReverseRepeat) {
                host.setOverlay(HelpScreen.TITLE);
            }
        } else {
            seekToSelectedTitle();
            // Selects and applies the active title after a short delay.
            cursorView.postDelayed(this::selectActiveAndApply, 300);
        }

        undoManager = new CommandKeeper(TAG, this);
    }

    /** Index of the track clip with the given bounds, or -1. */
    public final int findClipIndex(long beginUs, long endUs) {
        // Compares both ends exactly, so a unit whose range changed is not found.
        for (int i = 0; i < getSelectedIndex(); i++) {
            TimelineUnit clip = getTrackClip(i);
            if (beginUs == clip.getBeginUs() && endUs == clip.getEndUs())
                return i;
        }
        return -1;
    }

    /** Keeps the main track in line with an intro, outro or credits title whose end moved from endUs. */
    public final void resizeClipInTrack(TimelineUnit clip, long endUs) {
        // Example for an intro: with the next title at 5 s, endUs 3 s and the intro now ending at
        // 4 s, titles from index 1 on shift with a target of 6 s. The matching background on track
        // 0 then takes the title's end and length.
        TextStyle title = getTextUnitOf(clip);
        if (null == title) return;

        Project project = host.getVideoSize();

        boolean affected = false;
        int index = 0;

        if (title.isIntro()) {
            TimelineUnit affectedClip = getTrackClip(1);
            if (null != affectedClip) {
                // keep the gap between the title end and the next clip
                long clipBeginUs = affectedClip.getBeginUs();
                // The intro's current end.
                long movedBeginUs = clip.getEndUs();
                long beginUs = clipBeginUs - endUs + movedBeginUs;
                TimelineEditor.shiftClips(project, beginUs, 1, 1, getSelectedIndex());
            }
            index = 0;
            affected = true;
        } else if (title.isOutro()) {
            int during = creditsTitle == null ?
                    getSelectedIndex() :
                    getSelectedIndex() - 1;
            int end = getSelectedIndex();
            if (null != creditsTitle) {
                TimelineEditor.shiftClips(project, clip.getEndUs(), 1, during, end);
                index = getMainTrackSize() - 2;
            } else {
                index = getMainTrackSize();
                index--;
            }
            affected = true;
        } else if (title.isCredits()) {
            index = getMainTrackSize();
            index--;
            affected = true;
        }

        // The background ends with the title, and its out time is its in time plus the title's
        // length.
        if (affected) {
            TimelineUnit mainClip = project.getClip(0, index);
            if (null == mainClip) return;
            // Setting the end keeps the background under the title.
            mainClip.setEndUs(clip.getEndUs());
            Clip subClip = mainClip.getClip();
            subClip.setOutTimeUs(subClip.getInTimeUs() + clip.getDurationUs());
            TimelineEditor.fixColorClips(project);
        }

    }

    /** Free time from timeUs up to the next title clip, or 0 when timeUs lies inside a title clip. */
    public final long freeSpaceAfter(long timeUs) {
        // Example with titles at 2 to 4 s and 8 to 10 s on a 30 s timeline: 5 s gives 3 s, 3 s
        // gives 0, 12 s gives 18 s, and 2 s gives 6 s as a clip's start is not inside it.
        long timeUntilNext = getTimelineEnd();
        boolean occupied = false;
        for (int i = 0; i < titleTrackContainer.getChildCount(); i++) {
            TimelineClipView clipView = (TimelineClipView) titleTrackContainer.getChildAt(i);
            TimelineUnit unit = getUnitFromViewStatic(clipView);
            long clipBeginUs = unit.getBeginUs();
            long clipEndUs = unit.getEndUs();
            // Strict tests, so a clip's own start and end are not counted as inside.
            if (clipBeginUs < timeUs && timeUs < clipEndUs) {
                occupied = true;
                break;
            }
            if (clipBeginUs > timeUs) {
                timeUntilNext = Math.min(clipBeginUs, timeUntilNext);
            }
        }
        return occupied ? 0 : timeUntilNext - timeUs;
    }

    /**
     * True while premium content is flagged and there is no subscription.
     */
    public final boolean hasOverlap() {
        return !PurchaseManager.isSubscribed() && PremiumFeatures.isAnyFlagSet();
    }

    /**
     * 10 s for no selection or a title that is not a main title; otherwise the free time after the
     * clip's start.
     */
    public final long getMaxDuration() {
        TimelineUnit unit = getUnitFromViewStatic(selectedClipView);
        TextStyle title = getTextUnit(selectedClipView);
        if (unit == null) return 10000000;
        return title == null || !title.isMainTitle() ? 10000000 : freeSpaceAfter(unit.getBeginUs());
    }

    /**
     * Logs the title count and, for intro, outro and credits, x when present and o when absent.
     */
    public final void logTitleApply() {
        Map params = new HashMap<>();
        params.put(ParamName.COUNT, "" + getSelectedIndex());
        params.put(ParamName.INTRO, draggedClip == null ? "o" : "x");
        params.put(ParamName.OUTRO, outroTitle == null ? "o" : "x");
        params.put(ParamName.CREDITS, creditsTitle != null ? "x" : "o");
        FlurryAgentUtils.logEvent2(EventName.APPLY_TITLE_PANEL, params);
    }

    /**
     * Flag 1 is what motion-graphic adds, the delete corner and refresh update.
     */
    public final boolean isFeatureJAvailable() {
        return !PurchaseManager.isSubscribed() && PremiumFeatures.isFlag1Set();
    }

    /** Creates a title clip on a black background sized like the project. */
    public final TimelineUnit createDefaultClip(long startUs, long durationUs) {
        // The background takes the project's size as its aspect ratio.
        TimelineUnit clip = new TimelineUnit();
        MediaClip subClip = new MediaClip(null);
        // Marks it so isMediaClipActive and removeMainTitleClip recognise it later.
        subClip.setSpecialTitleUnit(true);
        Background background = new Background();
        background.setColor(0xFF000000);
        background.setAspectRatioWidth(host.getVideoSize().getSize().width);
        background.setAspectRatioHeight(host.getVideoSize().getSize().height);
        subClip.setInTimeUs(0);
        subClip.setOutTimeUs(durationUs);
        subClip.setColorPattern(background);
        clip.setClip(subClip);
        clip.setBeginUs(startUs);
        clip.setEndUs(startUs + durationUs);
        return clip;
    }

    /**
     * ready is inherited; onOptionsItemSelected logs the apply only when it is set.
     */
    public void markPending() {
        ready = true;
    }

    public final boolean isFeatureMAvailable() {
        return !PurchaseManager.isSubscribed() && PremiumFeatures.isFlag16Set();
    }

    /**
     * Index of the first premium text title, or 0 when there is none, which is also the first
     * index.
     */
    public final int findFirstEffectIndex() {
        for (int i = 0; i < getSelectedIndex(); i++) {
            TimelineUnit timeLink = getTrackClip(i);
            Clip clip = timeLink.getClip();
            if (clip != null && clip instanceof TextStyle) {
                if (PremiumFeatures.isTitleClipPremium((TextStyle) clip)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * While loading the resizer hides and the shields block all touches; afterwards they hide and
     * stop blocking.
     */
    public final void setLoading(boolean loading) {
        if (loading) {
            markPending();
            resizerView.setVisibility(View.GONE);
        }
        setViewVisible(overlayView, loading);
        setViewVisible(bottomShield, loading);
        // The shields block touches only while shown.
        overlayView.setOnTouchListener(loading ? blockTouchListener : null);
        bottomShield.setOnTouchListener(loading ? blockTouchListener : null);
    }

    public final int findFirstAnimationIndex() {
        for (int i = 0; i < getSelectedIndex(); i++) {
            TimelineUnit timeLink = getTrackClip(i);
            Clip clip = timeLink.getClip();
            if (clip != null && clip instanceof EditorProject) {
                if (PremiumFeatures.isPremiumMotionGraphicsClip((EditorProject) clip)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Pauses playback when a title gets selected; stopScrolling leads here too.
     */
    public final void notifyTitleSelected() {
        EditorState state = host;
        if (null == state) return;
        state.pausePlayback();
    }

    /**
     * When the panel has fully opened, it clicks the preselected title or the first premium title,
     * once.
     */
    @Override
    public SeekListener getResizeListener() {
        return new SeekListener() {

            @Override
            public void onProgressChanged(float progress, boolean fromUser, boolean menuClick) {
                // Runs once, when the panel has fully opened
                if (progress == 1.0f && getHost(TitlePanel.this) != null && getClipContainer(TitlePanel.this) != null
                        && !getTimelineState(TitlePanel.this).hasTimeShifts) {
                    // hasTimeShifts is set before the clicks so later progress events do nothing.
                    getTimelineState(TitlePanel.this).hasTimeShifts = true;

                    if (getTimelineState(TitlePanel.this) != null && getTimelineState(TitlePanel.this).hasTitle) {
                        getClipContainer(TitlePanel.this).post(() -> clickFirstChild());
                    }
                    if (getTimelineState(TitlePanel.this) != null && (getTimelineState(TitlePanel.this).enableReverse || getTimelineState(TitlePanel.this).enableReverseRepeat)) {
                        getClipContainer(TitlePanel.this).post(() -> clickTargetChild());
                    }
                }
            }

            // Clicks the title at repeatCount; a missing child is skipped.
            private void clickFirstChild() {
                View view = getClipContainer(TitlePanel.this).getChildAt(getTimelineState(TitlePanel.this).repeatCount);
                if (view != null) {
                    view.performClick();
                }
            }

            // enableReverse clicks the first premium text title, otherwise the first premium
            // layer.
            private void clickTargetChild() {
                int index = getTimelineState(TitlePanel.this).enableReverse ? getTrackWidthStatic(TitlePanel.this) : getScrollOffsetStatic(TitlePanel.this);
                View view = getClipContainer(TitlePanel.this).getChildAt(index);
                if (view != null) {
                    view.performClick();
                }
            }
        };
    }

    /** Font with the given name, or the default font. */
    public final FontCache.FontItem findFontByName(String name) {
        // The first font with that name wins.
        for (FontCache.FontItem font : FontCache.getFontList()) {
            if (font.name.equals(name)) {
                return font;
            }
        }

        return FontCache.createDefaultFont();
    }

    /** Removes the in or out transition of the unit's media clip. */
    public final void clearClipLink(TimelineUnit unit, boolean isNext) {
        // A unit without a media clip is left alone.
        MediaClip clip = getUnitInfo(unit);
        if (clip != null) {
            if (isNext) {
                clip.setInTransition(null);
            } else {
                clip.setOutTransition(null);
            }
        }
    }

    /** Removes the main track clip at index when it is a fixed-style title, unlinking its neighbour first. */
    public final void removeMainTrackClip(int index) {
        Project project = host.getVideoSize();
        TimelineUnit unit = project.getClip(0, index);
        int count = project.getClipCount(0);
        if (isMediaClipActive(unit)) {
            // A clip is removed only when it is such a background.
            if (count == 0) {
                return;
            }
            // The neighbour is unlinked only when there is one.
            if (count > 1) {
                if (index == 0) {
                    clearClipLink(project.getClip(0, index + 1), true);
                } else {
                    clearClipLink(project.getClip(0, index - 1), false);
                }
            }
            project.removeClip(0, index);
            // Removing the first clip moves the track back by its length.
            if (index == 0) {
                TimelineEditor.shiftTrack(project, -unit.getDurationUs(), 0);
            }
        }
    }

    /**
     * Apply redoes and cancel undoes through the command keeper, each only with a host and keeper.
     */
    @Override
    public void apply() {
        if (host != null && undoManager != null)
            undoManager.redo();
    }

    @Override
    public void cancel() {
        if (host != null && undoManager != null)
            undoManager.undo();
    }

    /**
     * onAttach casts the controller to this class.
     */
    @Override
    public Class<? extends EditorFragment.EditorController> getControllerClass() {
        return TitlePanel.EditorHost.class;
    }

    @Override
    public Project getTimeline() {
        return host.getVideoSize();
    }

    /**
     * Refreshes the host after a change; without a host it does nothing.
     */
    public final void finishDrag() {
        EditorFragment.EditorController state = host;
        if (state == null) return;
        state.refresh();
    }

    @Override
    public PlaybackCallback getPlaybackListener() {
        return timelineCallback;
    }

    /**
     * The resizer's parent is the preview whose size turns bounds into fractions and back.
     */
    public final Point getParentSize() {
        View parent = (View) resizerView.getParent();
        return new Point(parent.getWidth(), parent.getHeight());
    }

    /**
     * -1 when there is no host.
     */
    public final long getTimelineEnd() {
        if (host == null) return -1L;
        return host.getVideoSize().getContentDuration();
    }

    /**
     * Sets the unit's range and the view's place and width; commit also refreshes the host.
     */
    public final void updateClipBounds(TimelineClipView clipView, long beginUs, long endUs, boolean commit) {
        TimelineUnit unit = getUnitFromViewStatic(clipView);
        if (unit == null || host == null) return;
        unit.setBeginUs(beginUs);
        unit.setEndUs(endUs);
        long duration = unit.getDurationUs();
        moveClip(clipView, unit.getBeginUs());
        setClipWidth(clipView, duration);
        if (commit) {
            finishDrag();
        }
    }

    /**
     * -1 when there is no host.
     */
    public final long getCurrentTimeValue() {
        EditorState state = host;
        return state == null ? -1L : state.getPosition();
    }

    /** Converts a time to a horizontal pixel offset on the timeline. */
    public final double timeToProgress(long timeUs) {
        // Example: an inverse zoom of 0.0001 and 1502000 microseconds give 150.2, rounded up to
        // 151.
        return Math.ceil(clipEditor.getInverseZoom() * timeUs);
    }

    /**
     * Scrolls the track and seeks the player silently, so the two stay in step.
     */
    public final void seekTo(long timeUs) {
        trackContainer.scrollToTime(timeUs);
        host.seekToSilently(timeUs, false);
    }

    /**
     * Chooses the style dialog's pages from the title's renderer font path.
     */
    public final TextStyleDialogFragment.PagerType createStyleArgs(TextStyle textArgs) {
        return null == textArgs ? TextStyleDialogFragment.PagerType.DRAG_FONT_PAGER :
                (textArgs.getRendererFontPath() == null || textArgs.getRendererFontPath().isEmpty() ? TextStyleDialogFragment.PagerType.REGULAR_FONT_PAGER : TextStyleDialogFragment.PagerType.MULTIPLE_COLOR_SETTING_PAGER);
    }

    /**
     * Brings a clip into focus for undo and redo: the selection is cleared without the editor,
     * then the clip is clicked.
     */
    public final void scrollToIndex(int index) {
        selectAndFocus(null, false);
        TimelineClipView clipView = getClipViewAt(index);
        if (clipView == null) return;
        clipView.callOnClick();
    }

    /**
     * Both return null for a view without a unit or with a unit of the other kind.
     */
    public final EditorProject getClipAttr(View clipView) {
        return getClipAttrOfUnit(getUnitFromViewStatic(clipView));
    }

    public final TextStyle getTextUnit(View clipView) {
        return getTextUnitOf(getUnitFromViewStatic(clipView));
    }

    /**
     * Changes the selection: the old view is cleared, controls, trim and resizer are refreshed for
     * the new one, playback pauses, and with seekToPanel the text editor opens. A null view
     * deselects.
     */
    public final void selectAndFocus(TimelineClipView viewToSelect, boolean seekToPanel) {

        // Called with true for the old view and false for the new one.
        if (selectedClipView != null) {
            selectedClipView.setSelected(false);
            if (!initialized)
                setClipSelected(selectedClipView, true);
        }

        selectedClipView = viewToSelect;

        if (!initialized) {
            setClipSelected(viewToSelect, false);
        }

        // These read selectedClipView, so it is set first.
        hideClipControls();
        hideAnimatedPanel();
        updateTrimView();
        refreshResizer();

        // A new selection pauses playback and syncs the trim range.
        if (selectedClipView != null) {
            notifyTitleSelected();
            selectedClipView.setSelected(true);
            trimView.syncRange();
        }
        updateButtons();
        // openEditor returns at once when the selection is not a text title.
        if (seekToPanel) {
            openEditor();
        }
    }

    /** Stores the resizer frame in the layer, relative to the preview size. */
    public final void applyResizeToLayer(EditorProject clip, ResizerView.Bounds drag) {
        // Example: a frame centred at 540, 960 in a 1080 by 1920 preview is stored as 0.5, 0.5.
        final float w = drag.width;
        final float h = drag.height;
        final float x = drag.centerX;
        final float y = drag.centerY;
        int rotation = Math.round(drag.rotation);
        Point size = getParentSize();
        final float parentWidth = size.x;
        final float parentHeight = size.y;
        // The rotation is rounded to whole degrees.
        clip.updateBounds(x / parentWidth, y / parentHeight, w / parentWidth, h / parentHeight, rotation);
    }

    /** Stores the resizer frame in the title, relative to the preview size and corrected for its alignment. */
    public final void applyResizeToTitle(TextStyle clip, final ResizerView.Bounds drag) {
        // Alignment comes from the stored coordinates when present, otherwise from the title.
        TextStyle.Coordinates c = clip.getCoordinates();
        final int alignH = c == null ? clip.getHorizontalAlign() : c.horizontalAlign;
        final int alignV = c == null ? clip.getVerticalAlign() : c.verticalAlign;
        final float w = drag.width;
        final float h = drag.height;
        // Stored x and y are the top-left after removing the alignment offset. Example: centre
        // 540, width 200, offset 0 gives 440, stored as 440/1080.
        final float x = drag.centerX - TextOverlayPresenter.horizontalOffset(alignH, w) - w * 0.5f;
        final float y = drag.centerY - TextOverlayPresenter.verticalOffset(alignV, h) - h * 0.5f;
        int rotation = Math.round(drag.rotation);
        Point size = getParentSize();
        final float parentWidth = size.x;
        final float parentHeight = size.y;
        clip.setCoordinates(x / parentWidth, y / parentHeight, w / parentWidth, h / parentHeight, alignH, alignV, rotation);
    }

    /**
     * A store visit with request 40002 reloads the library and scrolls to the first new item; a
     * cancel changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED) return;

        if (requestCode == 40002) {
            RecyclerBinder<TitleLibraryAdapter> listener = clipStore;
            if (null != listener) {
                TitleLibraryAdapter adapter = listener.adapter;
                adapter.reload();
                int item = adapter.getFirstNewPosition();
                if (item >= 0) {
                    clipStore.recyclerView.scrollToPosition(item);
                }
            }
        }
    }

    /**
     * Snapshot of one block of a layer: font, path, colour and block index, which the layer
     * overloads of TextStyleModifier read back.
     */
    public final TitleCommand.TitleDetailStyle buildStyleInfo(EditorProject uiState, int index) {
        TitleCommand.TitleDetailStyle style = new TitleCommand.TitleDetailStyle();
        EditorProject.TitleDetail params = uiState.getTitleDetails().get(index);
        style.typeface = params.typeface;
        style.fontPath = params.fontPath;
        style.faceColor = params.fontColor;
        style.effectIndex = index;
        return style;
    }

    /**
     * deselect goes to a text title's renderer as given, and a layer's looping is set to its
     * inverse.
     */
    public final void setClipSelected(View selectedView, boolean deselect) {
        TextStyle selected = getTextUnit(selectedView);
        if (null != selected) {
            fromTitleLayer = false;
            selected.getRenderer().setSelected(deselect);
        }
        EditorProject attr = getClipAttr(selectedView);
        if (null != attr) {
            fromTitleLayer = true;
            boolean enable = !deselect;
            attr.setLoopEnabled(enable);
        }
    }

    /**
     * The cast throws ClassCastException if the controller is not an EditorHost.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (EditorHost) getController();
    }

    /**
     * Full style snapshot of a text title; isSameAs on two snapshots decides whether a change is
     * recorded.
     */
    public final TitleCommand.TitleDetailStyle buildTextStyleInfo(TextStyle clip) {
        TitleCommand.TitleDetailStyle action = new TitleCommand.TitleDetailStyle();
        action.typeface = clip.getTypeface();
        action.fontName = clip.getFontName();
        action.fontPath = clip.getFontPath();
        action.alignment = clip.getTextAlignment();
        action.style = clip.getFontStyle();
        action.faceColor = clip.getFontColor();
        action.faceOpacity = clip.getFaceOpacity();
        action.enableFace = clip.isFaceEnabled();
        action.gradientColor = clip.getFontColor2();
        action.gradientOpacity = clip.getFaceOpacity();
        action.borderColor = clip.getBorderColor();
        action.borderOpacity = clip.getBorderOpacity();
        action.borderSize = clip.getBorderWidth();
        action.enableBorder = clip.isBorderEnabled();
        action.shadowColor = clip.getShadowColor();
        action.shadowOpacity = clip.getShadowOpacity();
        action.enableShadow = clip.isShadowEnabled();
        action.shadowDistance = clip.getShadowDistance();
        action.shadowFilled = clip.isShadowFilled();
        action.titleEffectFaceColor = clip.getTitleEffectFaceColor();
        action.titleEffectLightColor = clip.getTitleEffectLightColor();
        action.titleEffectLightColor1 = clip.getColor1();
        action.titleEffectLightColor2 = clip.getColor2();
        return action;
    }

    /**
     * Each title view gets the shared click and long-click listeners.
     */
    public final void bindClickListeners(TimelineClipView clipView) {
        clipView.setOnClickListener(clipClickListener);
        clipView.setOnLongClickListener(clipLongClickListener);
    }

    /**
     * Tears down editing: the container shows, the resizer hides, the host's touch listeners are
     * removed and the library is released. Returns false.
     */
    @Override
    public boolean isEditingEnabled() {
        editorContainer.setVisibility(View.VISIBLE);
        resizerView.setVisibility(View.GONE);
        cursorView.setBackground(null);
        host.setTouchSeekPane(null);
        host.setSeekTouchListener(null);
        host.setPaneTouchListener(null);
        currentSegment.release();
        return false;
    }

    /**
     * Index of the view whose unit has the same range, or -1.
     */
    public final int getUnitIndex(TimelineUnit unit) {
        if (unit == null) return -1;
        for (int i = 0; i < titleTrackContainer.getChildCount(); i++) {
            TimelineClipView clipView = (TimelineClipView) titleTrackContainer.getChildAt(i);
            TimelineUnit referenced = getUnitFromViewStatic(clipView);
            if (referenced.getBeginUs() == unit.getBeginUs() &&
                    referenced.getEndUs() == unit.getEndUs()) {
                return i;
            }
        }
        return -1;
    }

    /** Places the clip view's left edge at the given time. */
    public final void moveClip(TimelineClipView clipView, long beginUs) {
        // Only the x position changes.
        clipView.setX((float) timeToProgress(beginUs));
    }

    /** Title clip view with exactly the given bounds, or null. */
    public final TimelineClipView findClipAt(long beginUs, long endUs) {
        // Matches both ends exactly; the undo commands look clips up this way.
        for (int i = 0; i < titleTrackContainer.getChildCount(); i++) {
            TimelineClipView clip = (TimelineClipView) titleTrackContainer.getChildAt(i);
            TimelineUnit clipInfo = getUnitFromViewStatic(clip);
            if (clipInfo.getBeginUs() == beginUs &&
                    clipInfo.getEndUs() == endUs) {
                return clip;
            }
        }

        return null;
    }

    /**
     * Sets the text of block index of a layer, flushes it, refreshes the host and updates the
     * clip's label; timeUs is not used.
     */
    public final void applyClipName(TimelineClipView clipView, int index, String text, long timeUs) {
        EditorProject layer = getClipAttr(clipView);
        if (null == layer) return;
        markPending();
        EditorProject.TitleDetail info = layer.getTitleDetails().get(index);
        // Also makes transformListener draw the block path.
        isResizing = true;
        info.text = text;
        layer.markTitleDirty(index);
        layer.flushTitleChanges();
        finishDrag();
        setClipTitle(clipView, text);
    }

    /**
     * Out-of-range indexes and a missing strip give null.
     */
    public final TimelineClipView getClipViewAt(int index) {
        ViewGroup group = titleTrackContainer;
        if (group != null && index >= 0 && index < group.getChildCount()) {
            return (TimelineClipView) titleTrackContainer.getChildAt(index);
        } else {
            return null;
        }
    }

    /**
     * Shows the in-app purchase dialog; once the purchase completes the titles are reloaded.
     */
    public final void showPurchaseDialog() {
        // Only the completion does its own work; the others hand the callback to
        // InAppPurchaseCallbacks.
        host.showPurchaseDialog(new InAppPurchaseDialog.PurchaseCallback() {
            @Override
            public void onComplete() {
                FlurryAgentUtils.logIapPurchasePage(19);
                getTitleAdapter(TitlePanel.this).adapter.reload();
                getDurationLabel(TitlePanel.this).setVisibility(View.INVISIBLE);
            }
            @Override
            public void onRestoreStart() {
                InAppPurchaseCallbacks.onStart(this);
            }
            @Override
            public void onCancel2() {
                InAppPurchaseCallbacks.onRestore(this);
            }
            @Override
            public void onDismiss2() {
                InAppPurchaseCallbacks.onCancel(this);
            }
            @Override
            public void onRetry() {
                InAppPurchaseCallbacks.onFail(this);
            }
            @Override
            public void onError(int errorCode) {
                InAppPurchaseCallbacks.handleResult(this, errorCode);
            }
        });
    }

    /**
     * Returns the clip view whose time range contains the given time, or null.
     */
    public final TimelineClipView findClipByTime(long absoluteTime) {
        for (int i = 0; i < titleTrackContainer.getChildCount(); i++) {
            TimelineClipView childView = (TimelineClipView) titleTrackContainer.getChildAt(i);
            TimelineUnit titleModel = getUnitFromViewStatic(childView);
            // Start inclusive, end exclusive: a clip from 2 s to 4 s is found at 2 s, not at 4 s.
            if (titleModel.getBeginUs() <= absoluteTime && absoluteTime < titleModel.getEndUs()) {
                return childView;
            }
        }
        return null;
    }

    /**
     * Walks all units of the track and remembers the intro, outro and credits title clips.
     */
    public final void refreshTitleClipRefs() {
        draggedClip = null;
        outroTitle = null;
        creditsTitle = null;

        // If a kind appears twice, the last unit wins.
        for (int i = 0; i < getSelectedIndex(); i++) {
            TimelineUnit clip = getTrackClip(i);
            TextStyle text = getTextUnitOf(clip);
            if (text == null) {
                continue;
            }

            if (text.isIntro()) {
                draggedClip = clip;
            } else if (text.isOutro()) {
                outroTitle = clip;
            } else if (text.isCredits()) {
                creditsTitle = clip;
            }
        }
    }

    /**
     * Finds another clip view, other than the one at the skipped index, with the same time range as the given unit.
     */
    public final TimelineClipView findClipForUnit(TimelineUnit clip, int baseIndex) {
        // The skipped index is the dragged view.
        for (int i = 0; i < titleTrackContainer.getChildCount(); i++) {
            if (i == baseIndex) continue;
            TimelineClipView childView = (TimelineClipView) titleTrackContainer.getChildAt(i);
            TimelineUnit childUnit = getUnitFromViewStatic(childView);
            if (childUnit.getBeginUs() == clip.getBeginUs() && childUnit.getEndUs() == clip.getEndUs()) {
                return childView;
            }
        }
        return null;
    }

    /**
     * Sets the title text shown on the clip view, if any.
     */
    public final void setClipTitle(TimelineClipView view, String text) {
        // A null text leaves the label as it was.
        if (view == null) return;
        TextView titleView = view.findViewById(R.id.item_view_title);
        if (text != null) {
            titleView.setText(text);
        }
    }

    /**
     * Changes a text title's text and length. The offset moves only the start, so 2 to 6 s with
     * offset 1 s becomes 3 to 6 s. The strips are rebuilt and selectedClipView is set to the new
     * view at index.
     */
    public final void updateTitleClip(TimelineUnit clip, TextStyle style, int index, String newText, long offsetUs) {
        markPending();
        style.getText();
      
        long oldDurationUs = clip.getDurationUs();
        style.setText(newText);
        // The title's own start time moves by the same offset.
        clip.setBeginUs(clip.getBeginUs() + offsetUs);
        style.setStartTime(style.getStartTime() + offsetUs);
        TextStyle.Coordinates coords = style.getCoordinates();
        if (coords != null) {
            // Position, alignment and rotation stay, and -1 is stored for the width and height.
            style.setCoordinates(coords.coordX, coords.coordY, -1f, -1f, coords.horizontalAlign, coords.verticalAlign, coords.rotateAngle);
        }
        clip.setClip(style);
        updateTextUnit(style);
        // The old duration is passed as endUs.
        resizeClipInTrack(clip, oldDurationUs);
        
        restoreSelection();
        syncTitleClips();
        finishDrag();

        // The rebuild replaced the views, so the selection points to the new one.
        selectedClipView = getClipViewAt(index);
    }

    /**
     * Records an undoable add (types 0-3, 6-10) or remove (type 11) of a title clip.
     */
    public final void recordAddOrRemoveTitle(int changeType, TimelineClipView view) {
        // Nothing is recorded without a keeper, host or view.
        if (undoManager == null || host == null || view == null) return;

        TimelineUnit titleUnit = getUnitFromViewStatic(view);
        // Types 0 to 3 and 6 to 10 record an add and 11 a remove; any other type records nothing.
        switch (changeType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                if (titleUnit == null) return;
                // The old unit is null and the new one is the added unit. Redo re-adds the unit
                // and undo removes it again.
                host.onSelectEffect(new TitleCommand(null, titleUnit, changeType, changeType) {
                        // Redo puts the unit back through the library listener for its clip kind
                        // and shows a hint with the title's name.
                        @Override
                        public void redo() {
                            stopScrolling(TitlePanel.this);
                            if (titleUnit.getClip() instanceof TextStyle) {
                                getLibraryCallback(TitlePanel.this).onPackSelected(titleUnit);
                            } else if (titleUnit.getClip() instanceof EditorProject) {
                                getLibraryListener(TitlePanel.this).onPackChosen(titleUnit);
                            }
                            String cached = MotionGraphicsCache.getInstance().resolveClipTitle(titleUnit);
                            TitlePanel.this.showHint(String.format(TitlePanel.this.getString(R.string.redo_string_add_title),
                                    cached == null ? TitlePanel.this.getString(R.string.FX_None) : cached));
                            refreshStatic(TitlePanel.this);
                        }
                        // Undo deselects the unit if selected, removes it and rebuilds.
                        @Override
                        public void undo() {
                            stopScrolling(TitlePanel.this);
                            TimelineUnit clipWidgetUnit = getUnitFromView(getSelectedClip(TitlePanel.this));
                            if (clipWidgetUnit != null && clipWidgetUnit.getBeginUs() == titleUnit.getBeginUs()
                                    && clipWidgetUnit.getEndUs() == titleUnit.getEndUs()) {
                                commitChangesStatic(TitlePanel.this);
                            }
                            removeUnitStatic(TitlePanel.this, titleUnit);
                            restoreSelectionStatic(TitlePanel.this);
                            finishDragStatic(TitlePanel.this);
                            String cached = MotionGraphicsCache.getInstance().resolveClipTitle(titleUnit);
                            TitlePanel.this.showHint(String.format(TitlePanel.this.getString(R.string.undo_string_add_title),
                                    cached == null ? TitlePanel.this.getString(R.string.FX_None) : cached));
                            refreshStatic(TitlePanel.this);
                        }
                    });
                break;
            case 11:
                // The remove command mirrors the add: redo removes, undo restores.
                host.onSelectEffect(new TitleCommand(titleUnit, null, changeType, changeType) {
                        @Override
                        public void redo() {
                            stopScrolling(TitlePanel.this);
                            TimelineUnit clipWidgetUnit = getUnitFromView(getSelectedClip(TitlePanel.this));
                            if (clipWidgetUnit != null && clipWidgetUnit.getBeginUs() == titleUnit.getBeginUs()
                                    && clipWidgetUnit.getEndUs() == titleUnit.getEndUs()) {
                                commitChangesStatic(TitlePanel.this);
                            }
                            removeUnitStatic(TitlePanel.this, titleUnit);
                            restoreSelectionStatic(TitlePanel.this);
                            finishDragStatic(TitlePanel.this);
                            String cached = MotionGraphicsCache.getInstance().resolveClipTitle(titleUnit);
                            TitlePanel.this.showHint(String.format(TitlePanel.this.getString(R.string.redo_string_remove_title),
                                    cached == null ? TitlePanel.this.getString(R.string.FX_None) : cached));
                            refreshStatic(TitlePanel.this);
                        }
                        @Override
                        public void undo() {
                            stopScrolling(TitlePanel.this);
                            // Undo picks the listener by the clip's class.
                            if (titleUnit != null && titleUnit.getClip() instanceof EditorProject) {
                                getLibraryListener(TitlePanel.this).onPackChosen(titleUnit);
                            } else if (titleUnit != null && titleUnit.getClip() instanceof TextStyle) {
                                getLibraryCallback(TitlePanel.this).onPackSelected(titleUnit);
                            }
                            String cached = MotionGraphicsCache.getInstance().resolveClipTitle(titleUnit);
                            TitlePanel.this.showHint(String.format(TitlePanel.this.getString(R.string.undo_string_remove_title),
                                    cached == null ? TitlePanel.this.getString(R.string.FX_None) : cached));
                            refreshStatic(TitlePanel.this);
                        }
                    });
                break;
            default:
                break;
        }
    }

    /**
     * Links both handles to their listeners and gives the trim view its border and scaler.
     */
    public final void setupTrimView() {
        trimView.setLeftOnValueChangeListener(leftTrimListener);
        trimView.setRightOnValueChangeListener(rightTrimListener);
        trimView.setTrimBoundaryViewBackground(
            ResourcesCompat.getDrawable(
                getResources(),
                R.drawable.border_trim_title,
                null
                )
            );
        trimView.setTimeScaler(clipEditor);
    }

    /**
     * Records an undoable change of a title's text and/or duration.
     */
    public final void addTextClip(int index, int slider, String oldText, String newText, long oldTextStyle, long newTextStyle) {
        // Returns without a keeper, host or valid unit index.
        if (undoManager == null || host == null || index < 0) {
            return;
        }
        // Nothing is recorded when neither text nor duration changed.
        boolean durationDel = oldTextStyle != newTextStyle;
        boolean moved = !TextUtils.equals(oldText, newText);
        if (!durationDel && !moved) {
            return;
        }
        
        // slider is the block index within the layer; undo and redo select the clip at index
        // first.
        TitleCommand c = new TitleCommand(slider, slider, oldText, newText, oldTextStyle, newTextStyle, 15, 15) {
            @Override
            public void undo() {
                scrollToIndexStatic(TitlePanel.this, index);
                applyTextEdit(oldText, oldTextStyle);
                // A text change is named in the hint before a duration change.
                if (moved) {
                    TitlePanel.this.showHint(TitlePanel.this.getString(R.string.undo_string) + ":"
                            + TitlePanel.this.getString(R.string.undo_redo_edit_text));
                } else if (durationDel) {
                    TitlePanel.this.showHint(TitlePanel.this.getString(R.string.undo_string) + ":"
                            + TitlePanel.this.getString(R.string.duration));
                }
            }
            @Override
            public void redo() {
                scrollToIndexStatic(TitlePanel.this, index);
                applyTextEdit(newText, newTextStyle);
                if (moved) {
                    TitlePanel.this.showHint(TitlePanel.this.getString(R.string.redo_string) + ":"
                            + TitlePanel.this.getString(R.string.undo_redo_edit_text));
                } else if (durationDel) {
                    TitlePanel.this.showHint(TitlePanel.this.getString(R.string.redo_string) + ":"
                            + TitlePanel.this.getString(R.string.duration));
                }
            }
            // Re-applies a block's text to the layer at index; the duration goes to applyClipName,
            // which does not use it.
            public final void applyTextEdit(String text, long duration) {
                TimelineClipView selectedClip = getClipAt(TitlePanel.this, index);
                EditorProject attr = getClipAttrFromView(TitlePanel.this, selectedClip);
                if (attr == null) return;
                applyClipNameStatic(TitlePanel.this, selectedClip, slider, text, duration);
            }
        };
        host.onSelectEffect(c);
    }

    /**
     * Applies the clip layout to the timeline.
     */
    public final void applyClipLayout(TimelineClipView view, long delayMs) {
        // Labels the view with the title's text or the first non-empty block text; a layer is also
        // seeked to delayMs and centred on the resizer.
        view.setBackgroundResource(R.drawable.bg_material_item);

        TextStyle style = getTextUnit(view);
        EditorProject clipDetail = getClipAttr(view);
        TextView title = view.findViewById(R.id.item_view_title);

        if (style != null) {
            title.setText(style.getText());
        } else if (clipDetail != null) {
            if (clipDetail.getTitleDetails().size() > 0) {
                if (clipDetail.getTitleDetails().get(0).text.length() > 0) {
                    title.setText(clipDetail.getTitleDetails().get(0).text);
                }
            }
            clipDetail.seekTo(delayMs);
            clipDetail.setCenterX(resizerView.getWidth());
            clipDetail.setCenterY(resizerView.getHeight());
        }
    }

    /**
     * Records an undoable change of a text clip's text and/or duration.
     */
    public final void addStickerClip(int index, String oldText, String newText, long oldCoordX, long newCoordX) {
        // Returns without a keeper, host or valid index.
        if (undoManager == null || host == null || index < 0) {
            return;
        }
        // Here a duration change is named in the hint before a text change.
        boolean durationUpdated = oldCoordX != newCoordX;
        boolean didMove = !TextUtils.equals(oldText, newText);
        if (!durationUpdated && !didMove) {
            return;
        }
        
        // Undo and redo both go through applyTimeEdit with that side's text and duration.
        TitleCommand c = new TitleCommand(oldText, newText, oldCoordX, newCoordX, 14, 14) {
            @Override
            public void undo() {
                scrollToIndexStatic(TitlePanel.this, index);
                applyTimeEdit(oldText, oldCoordX);
                if (durationUpdated) {
                    TitlePanel.this.showHint(TitlePanel.this.getString(R.string.undo_string) + ":"
                            + TitlePanel.this.getString(R.string.duration));
                } else if (didMove) {
                    TitlePanel.this.showHint(TitlePanel.this.getString(R.string.undo_string) + ":"
                            + TitlePanel.this.getString(R.string.undo_redo_edit_text));
                }
            }
            @Override
            public void redo() {
                scrollToIndexStatic(TitlePanel.this, index);
                applyTimeEdit(newText, newCoordX);
                if (durationUpdated) {
                    TitlePanel.this.showHint(TitlePanel.this.getString(R.string.redo_string) + ":"
                            + TitlePanel.this.getString(R.string.duration));
                } else if (didMove) {
                    TitlePanel.this.showHint(TitlePanel.this.getString(R.string.redo_string) + ":"
                            + TitlePanel.this.getString(R.string.undo_redo_edit_text));
                }
            }
            public final void applyTimeEdit(String absoluteTime, long startTime) {
                TimelineClipView view = getClipAt(TitlePanel.this, index);
                if (view == null) return;
                TimelineUnit model = getUnitFromView(view);
                TextStyle text = getTextUnitStatic(TitlePanel.this, view);
                if (model == null || text == null) return;
                // startTime is the duration to go back (or on) to; the update takes an offset.
                updateUnitStatic(TitlePanel.this, model, text, index, absoluteTime, model.getDurationUs() - startTime);
            }
        };
        host.onSelectEffect(c);
    }

    public final void setupViewSwitchGesture() {
        // Wraps the switcher so a play tap commits the selected clip's edits before playback
        // starts.
        clipProvider = new SwitcherControl(viewSwitcher, host.getPlayerControls(), 0, 1) {
            @Override
            public void onPlayClicked(View view) {
                // Commit the selected clip's edits before handing the click on
                if (getSelectedClip(TitlePanel.this) != null
                        && getSelectedClip(TitlePanel.this).isSelected()) {
                    TitlePanel.commitChangesStatic(TitlePanel.this);
                    callSuperPlay(view);
                } else {
                    callSuperPlay(view);
                }
            }
            public final void callSuperPlay(View view) {
                super.onPlayClicked(view);
            }
        };
        // The host uses this switcher for its player controls.
        host.setControls(clipProvider);
    }

    /**
     * Records an undoable title style change; undo and redo re-apply the stored style through its method.
     */
    public final void recordTitleStyleChange(int clipIndex, int index, TitleCommand.TitleDetailStyle oldStyle,
            TitleCommand.TitleDetailStyle newStyle) {
        // Nothing is recorded for a missing snapshot, no keeper or host, a negative index, or an
        // unchanged style.
        if (oldStyle == null || newStyle == null) return;
        if (undoManager == null || host == null || clipIndex < 0 || oldStyle.isSameAs(newStyle)) return;
        
        // undo and redo invoke the stored method with the snapshot and whether the clip is still
        // selected.
        TitleCommand c = new TitleCommand(oldStyle, newStyle, 16) {
            @Override
            public void undo() {
                scrollToIndexStatic(TitlePanel.this, clipIndex);
                TimelineClipView view = getClipAt(TitlePanel.this, clipIndex);
                EditorProject clip = getClipAttrFromView(TitlePanel.this, view);
                int curIndex = getUnitIndexStatic(TitlePanel.this, getUnitFromView(getSelectedClip(TitlePanel.this)));
                // Failures are only logged, so a broken undo leaves the style as it is.
                try {
                    oldStyle.styleChangeMethod.invoke(
                        getStyleModifier(TitlePanel.this), clip, oldStyle, curIndex == clipIndex);
                    TitlePanel.this.showHint(TitlePanel.this.getString(R.string.undo_string) + ":"
                            + TitlePanel.this.getString(R.string.undo_redo_change_title_style));
                } catch (Exception e) {
                    Log.e(getTag2(), "undo exception: " + e);
                }
            }
            @Override
            public void redo() {
                scrollToIndexStatic(TitlePanel.this, clipIndex);
                TimelineClipView view = getClipAt(TitlePanel.this, clipIndex);
                EditorProject clip = getClipAttrFromView(TitlePanel.this, view);
                int curIndex = getUnitIndexStatic(TitlePanel.this, getUnitFromView(getSelectedClip(TitlePanel.this)));
                try {
                    newStyle.styleChangeMethod.invoke(
                        getStyleModifier(TitlePanel.this), clip, newStyle, curIndex == clipIndex);
                    TitlePanel.this.showHint(TitlePanel.this.getString(R.string.redo_string) + ":"
                            + TitlePanel.this.getString(R.string.undo_redo_change_title_style));
                } catch (Exception e) {
                    Log.e(getTag2(), "redo exception: " + e);
                }
            }
        };
        host.onSelectEffect(c);
    }

    public final void setupResizer() {
        // The resizer belongs to the host; the preview and its presenter are wired to it here.
        resizerView = host.getResizer(R.id.editorTitleResizer);
        endTimeText = resizerView.findViewById(R.id.rz_content_text);
        cursorView = findViewById2(R.id.editorTitlePreview);
        editorHost = new TextOverlayPresenter();
        editorHost.setTextView(endTimeText);
        editorHost.setAnchorView(cursorView);
        editorHost.setIconView((ImageView) findViewById2(R.id.titleTest));
        editorHost.setContainerView(resizerView);
        editorHost.setListener(transformListener);
        // Hidden until a selection shows it.
        resizerView.setVisibility(View.INVISIBLE);
        resizerView.setResizeListener(resizeListener);
        resizerView.setDegreeListener(rotateListener);
        resizerView.setCornerButtonClickListener(cornerClickListener);

        // The normal top-right corner shows; rebuildTrackViews switches to the default variant for
        // an active title.
        resizerView.findViewById(R.id.rz_control_corner_right_top).setVisibility(View.VISIBLE);
        resizerView.findViewById(R.id.rz_control_corner_right_top_default).setVisibility(View.GONE);
        // These listeners stay on the host until isEditingEnabled removes them.
        host.setSeekTouchListener(editTouchListener);
        host.setPaneTouchListener(idleTouchListener);
    }

    /**
     * Records an undoable move/resize of a title in the preview.
     */
    public final void recordPreviewPositionChange(ResizerView.Bounds s, ResizerView.Bounds g, float aUndo, float aRedo,
            TimelineClipView view) {
        // Moves within 5 pixels or degrees are not recorded.
        boolean noChange = isHandleHit(s, g);
        if (undoManager == null || host == null || noChange) return;
        
        TimelineUnit model = getUnitFromViewStatic(view);
        if (model == null) return;
        // The index is taken now and undo selects that clip.
        final int targetIndex = getUnitIndex(model);
        
        // undo applies the old frame s and font size, redo the new frame g and size.
        TitleCommand c = new TitleCommand(s, g, 12, 12) {
            @Override
            public void undo() {
                applyPreviewPosition(s, model, true);
                TitlePanel.this.showHint(TitlePanel.this.getString(R.string.undo_string) + ":"
                        + TitlePanel.this.getString(R.string.undo_redo_change_title_preview_position));
            }
            @Override
            public void redo() {
                applyPreviewPosition(g, model, false);
                TitlePanel.this.showHint(TitlePanel.this.getString(R.string.redo_string) + ":"
                        + TitlePanel.this.getString(R.string.undo_redo_change_title_preview_position));
            }
            // Applies a frame to the unit: a text title gets its font size and coordinates, a
            // layer its bounds and block path, then the resizer moves there if a clip is selected.
            public final void applyPreviewPosition(ResizerView.Bounds s, TimelineUnit model, boolean isUndo) {
                if (model == null || getHost(TitlePanel.this) == null) return;
                scrollToIndexStatic(TitlePanel.this, targetIndex);
                
                Clip clip = model.getClip();
                boolean showOutline = false;
              
                if (clip instanceof TextStyle) {
                    TextStyle text = (TextStyle) clip;
                    // Font size first, as the coordinates come from the frame at that size.
                    text.setNormFontSize(isUndo ? aUndo : aRedo);
                    resizeTextStatic(TitlePanel.this, text, s);
                    setUnitLockedStatic(TitlePanel.this, text, false);
                    showOutline = true;
                } else if (clip instanceof EditorProject) {
                    EditorProject clipAttr = (EditorProject) clip;
                    resizeClipStatic(TitlePanel.this, clipAttr, s);
                    applyClipTimesStatic(TitlePanel.this, clipAttr);
                    // The path of the selected block, or block 0 when none is selected.
                    applyEffectAt(TitlePanel.this, clipAttr,
                            Math.max(0, getSelectedIndex(TitlePanel.this)));
                    showOutline = true;
                }
              
                if (showOutline && getSelectedClip(TitlePanel.this) != null
                        && getResizerView(TitlePanel.this) != null) {
                    getResizerView(TitlePanel.this).setGeometry(
                        s.centerX, s.centerY, s.width, s.height, s.rotation);
                }
            }
        };
        host.onSelectEffect(c);
    }

    /**
     * Buttons: delete, style, text edit, and leaving a library folder.
     */
    public final void setupActionButtons() {
        playheadView = findViewById2(R.id.titleActionArea);
        firstActionButton.setOnClickListener(view -> {
            onDeleteClick(view);
        });
        applyButton.setOnClickListener(view -> {
            onStyleClick(view);
        });
        cancelButton.setOnClickListener(view -> {
            onEditClick(view);
        });
        anchorView.setOnClickListener(view -> {
            onScrollToClick(view);
        });
    }

    /**
     * Closes the text and style dialogs when the panel pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveState();
    }

    /**
     * Trim listener for one handle. It moves that edge of the selected clip, keeps the range at
     * the start for undo, and seeks the preview only while a drag is active.
     */
    public class EdgeTrimListener implements TrimView.OnValueChangeListener {
        public boolean leftSide;
        public boolean dragging;
        /**
         * Range of the clip when the trim began, the before range of the undo item.
         */
        public long savedStart;
        public long savedEnd;


        public EdgeTrimListener(boolean left) {
            leftSide = left;
        }

        public static void setDragging(EdgeTrimListener listener, boolean dragging) {
            listener.dragging = dragging;
        }

        /**
         * Each step moves the clip edge, shows the time and puts the playhead on the handle's
         * edge.
         */
        @Override
        public void onValueChanging(long offsetUs) {
            if (getSelectedClip(TitlePanel.this) == null) {
                return;
            }
            markPending();
            if (dragging) {
                // Seeking only during a drag keeps playback-driven calls from seeking back.
                getHost(TitlePanel.this).previewSeek(offsetUs);
            }
            getHost(TitlePanel.this).getTimeLabel().show(formatTime(offsetUs));
            applyTrimTime(offsetUs, leftSide);
            // The left handle sits at the clip's left edge and the right one at its right edge.
            int offset = leftSide ? 0 : getSelectedClip(TitlePanel.this).getWidth();
            int loc[] = new int[2];
            getSelectedClip(TitlePanel.this).getLocationOnScreen(loc);
            getHandleView(TitlePanel.this).setX(offset + loc[0] - getHandleView(TitlePanel.this).getWidth() / 2);

        }

        /**
         * On release the seek is committed, the edge applied and the playhead centred, and one
         * TRIM item records the range change.
         */
        @Override
        public void onValueCommitted(long offsetUs) {
            if (dragging) {
                getHost(TitlePanel.this).commitSeek(offsetUs);
            }
            getHost(TitlePanel.this).getTimeLabel().hide();
            applyTrimTime(offsetUs, leftSide);
            getHandleView(TitlePanel.this).setX((EditorFragment.getScreenWidth() - getHandleView(TitlePanel.this).getWidth()) / 2);
            // Scroll so that the playhead lands just inside the trimmed clip
            long playtime = !leftSide ? offsetUs - 160000L : offsetUs + 160000L;
            // Example: a right handle released at 5 s scrolls to 4.84 s, inside the clip.
            getTrackView(TitlePanel.this).scrollToTime(playtime);
            finishDragStatic(TitlePanel.this);
            // The item is skipped when no unit is selected.
            TitleCommand.TitleItem item = new TitleCommand.TitleItem();
            TimelineUnit TitleClip = TitlePanel.getUnitFromView(getSelectedClip(TitlePanel.this));
            if (TitleClip != null) {
                item.startTime = TitleClip.getBeginUs();
                item.endTime = TitleClip.getEndUs();
                item.offset = savedStart;
                item.duration = savedEnd;
                item.operation = TitleCommand.TitleOperation.TRIM;
                TitlePanel.setTextStylesStatic(TitlePanel.this, Collections.singletonList(item));
            }
        }

        /**
         * Starts scrubbing during a drag and stores the range for undo.
         */
        @Override
        public void onTrackingStarted() {
            if (dragging) {
                getHost(TitlePanel.this).beginScrub();
            }
            TimelineUnit TitleClip = TitlePanel.getUnitFromView(getSelectedClip(TitlePanel.this));
            if (TitleClip != null) {
                savedStart = TitleClip.getBeginUs();
                savedEnd = TitleClip.getEndUs();
            }
        }

        /**
         * The trim view reports when a drag on this handle begins and ends; the preview seeks
         * only while it lasts.
         */
        @Override
        public void onStateChanged(boolean dragging, int side) {
            this.dragging = dragging;
        }

        /**
         * Scrolls the track by dx pixels when the handle reaches an edge.
         */
        public void onScroll(boolean leftTrim, int dx) {
            if (getTrackView(TitlePanel.this) == null) return;
            getTrackView(TitlePanel.this).scrollBy(dx, 0);
        }

        /**
         * left moves the start and the view, otherwise only the end changes; then the width and
         * trim limits follow.
         */
        public final void applyTrimTime(long ts, boolean left) {
            TimelineUnit clip = TitlePanel.getUnitFromView(getSelectedClip(TitlePanel.this));
            if (clip == null) {
                return;
            }
            if (left) {
                clip.setBeginUs(ts);
                moveClipStatic(TitlePanel.this, getSelectedClip(TitlePanel.this), clip.getBeginUs());
            } else {
                clip.setEndUs(ts);
            }
            setClipDurationStatic(TitlePanel.this, getSelectedClip(TitlePanel.this), clip.getDurationUs());
            // The trim limits depend on the new range.
            resetPanel(TitlePanel.this);
        }
    }

    /**
     * Records a style change of a text title. Undo and redo select the clip at index and invoke
     * the stored method with the snapshot and whether it is selected.
     */
    public final void applyStyleChange(final int index, final TitleCommand.TitleDetailStyle previous, final TitleCommand.TitleDetailStyle next) {
        if (previous == null || next == null) {
            return;
        }

        // An unchanged style is not recorded.
        boolean equal = previous.isSameAs(next);

        if (undoManager == null || host == null || index < 0 || equal) {
            return;
        }

        TitleCommand command = new TitleCommand(previous, next, 16) {
            @Override
            public void undo() {
                TitlePanel.scrollToIndexStatic(TitlePanel.this, index);
                TextStyle TitleUnit = TitlePanel.getTextUnitStatic(TitlePanel.this, TitlePanel.getClipAt(TitlePanel.this, index));
                int selectedIndex = TitlePanel.getUnitIndexStatic(TitlePanel.this,
                        TitlePanel.getUnitFromView(TitlePanel.getSelectedClip(TitlePanel.this)));
                try {
                    // Failures are only logged.
                    previous.styleChangeMethod.invoke(TitlePanel.getStyleModifier(TitlePanel.this), TitleUnit, previous, selectedIndex == index);
                    TitlePanel.this.showHint(TitlePanel.this.getString(R.string.undo_string) + ":"
                            + TitlePanel.this.getString(R.string.undo_redo_change_title_style));
                } catch (Exception ex) {
                    Log.e(TitlePanel.getTag2(), "undo exception: " + ex);
                }
            }

            @Override
            public void redo() {
                TitlePanel.scrollToIndexStatic(TitlePanel.this, index);
                TextStyle TitleUnit = TitlePanel.getTextUnitStatic(TitlePanel.this, TitlePanel.getClipAt(TitlePanel.this, index));
                int selectedIndex = TitlePanel.getUnitIndexStatic(TitlePanel.this,
                        TitlePanel.getUnitFromView(TitlePanel.getSelectedClip(TitlePanel.this)));
                try {
                    next.styleChangeMethod.invoke(TitlePanel.getStyleModifier(TitlePanel.this), TitleUnit, next, selectedIndex == index);
                    TitlePanel.this.showHint(TitlePanel.this.getString(R.string.redo_string) + ":"
                            + TitlePanel.this.getString(R.string.undo_redo_change_title_style));
                } catch (Exception ex) {
                    Log.e(TitlePanel.getTag2(), "redo exception: " + ex);
                }
            }
        };
        host.onSelectEffect(command);
    }

    /**
     * Internal users get the touch seek pane; others have it hidden and its touch listener
     * removed.
     */
    public final void updateTouchSeekPane() {
        if (previewView == null) {
            return;
        }
        previewView.setVisibility(featureEnabled ? View.VISIBLE : View.GONE);
        if (featureEnabled) {
            host.setTouchSeekPane(previewView);
        } else {
            previewView.setOnTouchListener(null);
        }
    }

    public final void applyTrackEdits(final List<TitleCommand.TitleItem> edits) {
        if (undoManager == null || host == null) {
            return;
        }
        // Each undo item swaps the current range with the previous one
        List<TitleCommand.TitleItem> undoList = new ArrayList<>();
        // Example: move from 1 to 4 s to 3 to 6 s is stored with offset 1 s, duration 4 s, start 3
        // s, end 6 s; its inverse goes from 3 to 6 s back to 1 to 4 s.
        for (TitleCommand.TitleItem item : edits) {
            TitleCommand.TitleItem inverse = new TitleCommand.TitleItem();
            inverse.startTime = item.offset;
            inverse.endTime = item.duration;
            inverse.offset = item.startTime;
            inverse.duration = item.endTime;
            inverse.unit = item.unit;
            inverse.operation = item.operation;
            undoList.add(inverse);
        }
        // Both lists are kept; undo walks the inverses and redo the edits.
        TitleCommand command = new TitleCommand(undoList, edits, 13, 13) {
            @Override
            public void undo() {
                TitlePanel.stopScrolling(TitlePanel.this);
                for (TitleCommand.TitleItem u : undoList) {
                    if (u.operation == TitleCommand.TitleOperation.TRIM) {
                        // The clip is found at its current range and moved to the other one.
                        TimelineClipView view = TitlePanel.findClipAtStatic(TitlePanel.this, u.offset, u.duration);
                        TitlePanel.updateClipRangeStatic(TitlePanel.this, view, u.startTime, u.endTime, false);
                    } else if (u.operation == TitleCommand.TitleOperation.DELETE && (u.unit != null)) {
                        if (u.unit.getClip() instanceof EditorProject) {
                            TitlePanel.getLibraryListener(TitlePanel.this).onPackChosen(u.unit);
                        } else if (u.unit.getClip() instanceof TextStyle) {
                            TitlePanel.getLibraryCallback(TitlePanel.this).onPackSelected(u.unit);
                        }
                    }

                }
                // Both directions end with no selection, a hint and a refresh.
                TitlePanel.selectAndFocusStatic(TitlePanel.this, null, false);
                TitlePanel.this.showHint(TitlePanel.this.getString(R.string.undo_string) + ":"
                        + TitlePanel.this.getString(R.string.undo_redo_trim_title));
                TitlePanel.finishDragStatic(TitlePanel.this);
                TitlePanel.refreshStatic(TitlePanel.this);
            }

            @Override
            public void redo() {
                TitlePanel.stopScrolling(TitlePanel.this);
                for (TitleCommand.TitleItem u : edits) {
                    if (u.operation == TitleCommand.TitleOperation.TRIM) {
                        TimelineClipView view = TitlePanel.findClipAtStatic(TitlePanel.this, u.offset, u.duration);
                        TitlePanel.updateClipRangeStatic(TitlePanel.this, view, u.startTime, u.endTime, false);
                    } else if (u.operation == TitleCommand.TitleOperation.DELETE) {
                        // Redo finds the clip at its range from before the delete, removes its unit,
                        // then removes its view. If no view matches, the item is skipped.
                        TimelineClipView view = TitlePanel.findClipAtStatic(TitlePanel.this, u.offset, u.duration);
                        if (view != null) {
                            TitlePanel.removeClipStatic(TitlePanel.this, view);
                            TitlePanel.getClipContainer(TitlePanel.this).removeView(view);
                        }
                    }
                }
                TitlePanel.selectAndFocusStatic(TitlePanel.this, null, false);
                TitlePanel.this.showHint(TitlePanel.this.getString(R.string.redo_string) + ":"
                        + TitlePanel.this.getString(R.string.undo_redo_trim_title));
                TitlePanel.finishDragStatic(TitlePanel.this);
                TitlePanel.refreshStatic(TitlePanel.this);
            }
        };
        host.onSelectEffect(command);
    }

    public final void updateTrackEmptySpaces() {
        // Each spacer is half the screen width, for example 540 on a 1080 px screen, so the strip
        // scrolls from time 0 to the end under the centre playhead.
        int empty = EditorFragment.getScreenWidth() / 2;
        LayoutUtils.setWidth(findView(R.id.trackPreEmpty), empty);
        LayoutUtils.setWidth(findView(R.id.trackPostEmpty), empty);
    }

    /**
     * Full rebuild at opening, with the active title search switched on.
     */
    public final void rebuildTimeline() {
        refreshTitleClipRefs();
        populateThumbnails();
        rebuildTrackViews(true);
        // Reports the new maximum width to the scale listener.
        trackScaleListener.onMaxTrackWidthChanged(trackContainer.getMaxTrackWidth());
    }

    public final void attachTrackListeners() {
        // The widgets are initialised before trackContainer receives its listeners.
        syncScaler();
        trackContainer.setScaleListener(trackScaleListener);
        trackContainer.addContainerListener(trackContainerListener);
        trackContainer.setOnTouchListener(idleTouchListener);
    }

    /**
     * The TrackSource methods below all pass this panel to TrackAccessors: track 0 holds the main
     * clips, track 1 the titles.
     */
    @Override
    public TimelineUnit getClipAt(int index) {
        return TrackAccessors.getVideoClip(this, index);
    }

    /**
     * Count of main-track clips used by populateThumbnails and the background indexes.
     */
    @Override
    public int getMainTrackSize() {
        return TrackAccessors.getVideoClipCount(this);
    }

    /**
     * Title unit at index; the title loops bound it with getSelectedIndex().
     */
    @Override
    public TimelineUnit getTrackClip(int index) {
        return TrackAccessors.getAudioClip(this, index);
    }

    @Override
    public TimelineUnit getTimelineClip(int index) {
        return TrackAccessors.getOverlayClip(this, index);
    }

    @Override
    public Pair<View, PopupWindow> inflatePopup(int layoutId, ViewGroup group) {
        return PopupUtils.createPopup(this, layoutId, group);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_editor_title_panel;
    }

    /**
     * Count of title units from TrackAccessors.getAudioClipCount.
     */
    @Override
    public int getSelectedIndex() {
        return TrackAccessors.getAudioClipCount(this);
    }

    @Override
    public int getTitleRes() {
        return R.string.panel_ti_toolbar_title;
    }

    /**
     * Forwards to TrackAccessors.removeVideoClip with the index.
     */
    @Override
    public TimelineUnit getClipByIndex(int index) {
        return TrackAccessors.removeVideoClip(this, index);
    }

    /**
     * Forwards to TrackAccessors.removeAudioClip with the index.
     */
    @Override
    public TimelineUnit findClip(int index) {
        return TrackAccessors.removeAudioClip(this, index);
    }

    @Override
    public int getTrackCount() {
        return TrackAccessors.getOverlayClipCount(this);
    }

    /**
     * Forwards to TrackAccessors.removeOverlayClip with the index.
     */
    @Override
    public TimelineUnit getItemAt(int index) {
        return TrackAccessors.removeOverlayClip(this, index);
    }

    /**
     * Style setters shared by the dialog and the undo commands. Each setter ignores a null title
     * and refreshes it after the change. The overloads taking a TitleDetailStyle and a boolean are
     * the ones found by reflection, so their names and signatures must match the lookups.
     */
    public class TextStyleModifier {
        /**
         * Only the panel creates it.
         */
        private TextStyleModifier() {}

        public void setFontStyle(TextStyle TitleUnit, int style) {
            if (TitleUnit == null) {
                return;
            }
            TitleUnit.setFontStyle(style);
            updateTextUnitStatic(TitlePanel.this, TitleUnit);
        }

        /**
         * The boolean is only used by the layer overloads.
         */
        public void setFontStyle(TextStyle TitleUnit, TitleCommand.TitleDetailStyle para, boolean change) {
            setFontStyle(TitleUnit, para.style);
        }

        public void setTextAlignment(TextStyle TitleUnit, int alignMent) {
            if (TitleUnit == null) {
                return;
            }
            TitleUnit.setTextAlignment(alignMent);
            updateTextUnitStatic(TitlePanel.this, TitleUnit);
        }

        public void setTextAlignment(TextStyle TitleUnit, TitleCommand.TitleDetailStyle para, boolean change) {
            setTextAlignment(TitleUnit, para.alignment);
        }

        public void setTextBorderColor(TextStyle TitleUnit, int color, float alpha) {
            if (TitleUnit == null) {
                return;
            }
            TitleUnit.setBorderColor(color);
            TitleUnit.setBorderOpacity(alpha);
            updateTextUnitStatic(TitlePanel.this, TitleUnit);
        }

        public void setTextBorderColor(TextStyle TitleUnit, TitleCommand.TitleDetailStyle para, boolean change) {
            setTextBorderColor(TitleUnit, para.borderColor, para.borderOpacity);
        }

        public void setTextBorderEnabled(TextStyle TitleUnit, boolean enable) {
            if (TitleUnit == null) {
                return;
            }
            TitleUnit.setBorderEnabled(enable);
            // Turning the border on with no width gives it 0.06.
            if (enable && TitleUnit.getBorderWidth() <= 0f) {
                TitleUnit.setBorderWidth(0.06F);
            }
            updateTextUnitStatic(TitlePanel.this, TitleUnit);
        }

        public void setTextBorderEnabled(TextStyle TitleUnit, TitleCommand.TitleDetailStyle para, boolean change) {
            setTextBorderEnabled(TitleUnit, para.enableBorder);
        }

        public void setTextBorderSize(TextStyle TitleUnit, float size) {
            if (TitleUnit == null) {
                return;
            }
            TitleUnit.setBorderWidth(size);
            updateTextUnitStatic(TitlePanel.this, TitleUnit);
        }

        public void setTextBorderSize(TextStyle TitleUnit, TitleCommand.TitleDetailStyle para, boolean change) {
            setTextBorderSize(TitleUnit, para.borderSize);
        }

        public void setTextFaceColor(TextStyle TitleUnit, int color, float alpha) {
            if (TitleUnit == null) {
                return;
            }
            TitleUnit.setFontColor(color);
            TitleUnit.setFaceOpacity(alpha);
            updateTextUnitStatic(TitlePanel.this, TitleUnit);
        }

        public void setTextFaceColor(TextStyle TitleUnit, TitleCommand.TitleDetailStyle para, boolean change) {
            setTextFaceColor(TitleUnit, para.faceColor, para.faceOpacity);
        }

        /**
         * With change set, the edited block also becomes the selected block.
         */
        public void setTextFaceColor(EditorProject TitleCtrl, int titleIndex, int color, boolean change) {
            if (TitleCtrl == null) {
                return;
            }
            // Undo passes true only when the clip is still selected.
            if (change) {
                setSelectedIndex(TitlePanel.this, titleIndex);
            }

            TitleCtrl.getTitleDetails().get(titleIndex).fontColor = color;
            TitleCtrl.markTitleDirty(titleIndex);
            applyClipTimesStatic(TitlePanel.this, TitleCtrl);
        }

        public void setTextFaceColor(EditorProject TitleCtrl, TitleCommand.TitleDetailStyle para, boolean change) {
            setTextFaceColor(TitleCtrl, para.effectIndex, para.faceColor, change);
        }

        public void setTextFaceEnabled(TextStyle TitleUnit, boolean enable) {
            if (TitleUnit == null) {
                return;
            }
            TitleUnit.setFaceEnabled(enable);
            // Turning the face on with zero opacity makes it fully opaque.
            if (enable && TitleUnit.getFaceOpacity() <= 0f) {
                TitleUnit.setFaceOpacity(1);
            }
            updateTextUnitStatic(TitlePanel.this, TitleUnit);
        }

        public void setTextFaceEnabled(TextStyle TitleUnit, TitleCommand.TitleDetailStyle para, boolean change) {
            setTextFaceEnabled(TitleUnit, para.enableFace);
        }

        public void setTextGradientColor(TextStyle TitleUnit, int color, float alpha) {
            if (TitleUnit == null) {
                return;
            }
            // Both font colours get the same value.
            TitleUnit.setFontColors(color, color);
            TitleUnit.setFaceOpacity(alpha);
            updateTextUnitStatic(TitlePanel.this, TitleUnit);
        }

        public void setTextGradientColor(TextStyle TitleUnit, TitleCommand.TitleDetailStyle para, boolean change) {
            setTextGradientColor(TitleUnit, para.gradientColor, para.gradientOpacity);
        }

        public void setTextShadowColor(TextStyle TitleUnit, int color, float alpha) {
            if (TitleUnit == null) {
                return;
            }
            TitleUnit.setShadowColor(color);
            TitleUnit.setShadowOpacity(alpha);
            updateTextUnitStatic(TitlePanel.this, TitleUnit);
        }

        public void setTextShadowColor(TextStyle TitleUnit, TitleCommand.TitleDetailStyle para, boolean change) {
            setTextShadowColor(TitleUnit, para.shadowColor, para.shadowOpacity);
        }

        public void setTextShadowDistance(TextStyle TitleUnit, float distance) {
            if (TitleUnit == null) {
                return;
            }
            TitleUnit.setShadowDistance(distance);
            updateTextUnitStatic(TitlePanel.this, TitleUnit);
        }

        public void setTextShadowDistance(TextStyle TitleUnit, TitleCommand.TitleDetailStyle para, boolean change) {
            setTextShadowDistance(TitleUnit, para.shadowDistance);
        }

        public void setTextShadowEnabled(TextStyle TitleUnit, boolean enable) {
            if (TitleUnit == null) {
                return;
            }
            TitleUnit.setShadowEnabled(enable);
            // Turning the shadow on with no distance gives it 3.
            if (enable && TitleUnit.getShadowDistance() <= 0f) {
                TitleUnit.setShadowDistance(3.0F);
            }
            updateTextUnitStatic(TitlePanel.this, TitleUnit);
        }

        public void setTextShadowEnabled(TextStyle TitleUnit, TitleCommand.TitleDetailStyle para, boolean change) {
            setTextShadowEnabled(TitleUnit, para.enableShadow);
        }

        public void setTextShadowFilled(TextStyle TitleUnit, boolean filled) {
            if (TitleUnit == null) {
                return;
            }
            TitleUnit.setShadowFilled(filled);
            updateTextUnitStatic(TitlePanel.this, TitleUnit);
        }

        public void setTextShadowFilled(TextStyle TitleUnit, TitleCommand.TitleDetailStyle para, boolean change) {
            setTextShadowFilled(TitleUnit, para.shadowFilled);
        }

        public void setTitleEffectFaceColor(TextStyle TitleUnit, int color) {
            if (TitleUnit == null) {
                return;
            }
            TitleUnit.setTitleEffectFaceColor(color);
            updateTextUnitStatic(TitlePanel.this, TitleUnit);
        }

        public void setTitleEffectFaceColor(TextStyle TitleUnit, TitleCommand.TitleDetailStyle para, boolean change) {
            setTitleEffectFaceColor(TitleUnit, para.titleEffectFaceColor);
        }

        public void setTitleEffectLightColor(TextStyle TitleUnit, int color) {
            if (TitleUnit == null) {
                return;
            }
            TitleUnit.setTitleEffectLightColor(color);
            updateTextUnitStatic(TitlePanel.this, TitleUnit);
        }

        public void setTitleEffectLightColor(TextStyle TitleUnit, TitleCommand.TitleDetailStyle para, boolean change) {
            setTitleEffectLightColor(TitleUnit, para.titleEffectLightColor);
        }

        public void setTitleEffectLightColor1(TextStyle TitleUnit, int color) {
            if (TitleUnit == null) {
                return;
            }
            TitleUnit.setColor1(color);
            updateTextUnitStatic(TitlePanel.this, TitleUnit);
        }

        public void setTitleEffectLightColor1(TextStyle TitleUnit, TitleCommand.TitleDetailStyle para, boolean change) {
            setTitleEffectLightColor1(TitleUnit, para.titleEffectLightColor1);
        }

        public void setTitleEffectLightColor2(TextStyle TitleUnit, int color) {
            if (TitleUnit == null) {
                return;
            }
            TitleUnit.setColor2(color);
            updateTextUnitStatic(TitlePanel.this, TitleUnit);
        }

        public void setTitleEffectLightColor2(TextStyle TitleUnit, TitleCommand.TitleDetailStyle para, boolean change) {
            setTitleEffectLightColor2(TitleUnit, para.titleEffectLightColor2);
        }

        public void setTypeface(TextStyle TitleUnit, Typeface typeface, String fontName, String fontPath) {
            if (TitleUnit == null) {
                return;
            }
            // A font with the same name and path is not set again.
            if (!TitleUnit.getFontName().equals(fontName) || !TitleUnit.getFontPath().equals(fontPath)) {
                TitleUnit.setTypeface(typeface);
                TitleUnit.setFontName(fontName);
                TitleUnit.setFontPath(fontPath);
                updateTextUnitStatic(TitlePanel.this, TitleUnit);
            }
        }

        public void setTypeface(TextStyle TitleUnit, TitleCommand.TitleDetailStyle para, boolean change) {
            setTypeface(TitleUnit, para.typeface, para.fontName, para.fontPath);
        }

        public void setTypeface(EditorProject TitleCtrl, int titleIndex, Typeface typeface, String fontPath, boolean change) {
            if (TitleCtrl == null) {
                return;
            }
            // With change set, isTrimming makes the next seek or speed callback redraw this
            // block's path.
            if (change) {
                setTrimming(TitlePanel.this, true);
                setSelectedIndex(TitlePanel.this, titleIndex);
            }
            EditorProject.TitleDetail titleDetail = TitleCtrl.getTitleDetails().get(titleIndex);
            titleDetail.typeface = typeface;
            titleDetail.fontPath = fontPath;
            TitleCtrl.markTitleDirty(titleIndex);
            applyClipTimesStatic(TitlePanel.this, TitleCtrl);
        }

        public void setTypeface(EditorProject TitleCtrl, TitleCommand.TitleDetailStyle para, boolean change) {
            setTypeface(TitleCtrl, para.effectIndex, para.typeface, para.fontPath, change);
        }
    }


    /*
     * Static forwarders. The listener classes above reach the panel's state through these, with
     * the panel passed first.
     */
    public static String getTag2() {
        return TAG;
    }

    /**
     * getHost and getEditorHost both return host, which is null before onAttach and after
     * onDetach.
     */
    public static EditorHost getHost(TitlePanel panel) {
        return panel.host;
    }

    public static EditorHost getEditorHost(TitlePanel panel) {
        return panel.host;
    }

    public static TimelineClipView getSelectedClip(TitlePanel panel) {
        return panel.selectedClipView;
    }

    public static void setSelectedClip(TitlePanel panel, TimelineClipView clipView) {
        panel.selectedClipView = clipView;
    }

    public static int getSelectedIndex(TitlePanel panel) {
        return panel.selectedIndex;
    }

    public static void setSelectedIndex(TitlePanel panel, int index) {
        panel.selectedIndex = index;
    }

    public static TextStyleModifier getStyleModifier(TitlePanel panel) {
        return panel.styleChanger;
    }

    public static ResizerView getResizerView(TitlePanel panel) {
        return panel.resizerView;
    }

    public static TrimView getTrimView(TitlePanel panel) {
        return panel.trimView;
    }

    /** The playhead line, which follows a dragged clip or trim handle. */
    public static View getHandleView(TitlePanel panel) {
        return panel.editorPanelView;
    }

    /** The playhead time box, shown while a clip is dragged. */
    public static View getEmptyView(TitlePanel panel) {
        return panel.emptyView;
    }

    /** The playhead time text. */
    public static TextView getTitleLabel(TitlePanel panel) {
        return panel.durationText;
    }

    /** The premium-content notice, shown while a premium title or style is used. */
    public static TextView getDurationLabel(TitlePanel panel) {
        return panel.titleLabel;
    }

    /** The text inside the resizer, whose bounds scale the font while resizing. */
    public static TextView getStyleLabel(TitlePanel panel) {
        return panel.endTimeText;
    }

    /** The delete button: the resizer's top-left corner acts as it. */
    public static View getPreviewView(TitlePanel panel) {
        return panel.firstActionButton;
    }

    public static View getApplyButton(TitlePanel panel) {
        return panel.applyButton;
    }

    public static View getCancelButton(TitlePanel panel) {
        return panel.cancelButton;
    }

    /** The back button an opened folder of the library shows, which returns to the folder list. */
    public static View getLibraryPanel(TitlePanel panel) {
        return panel.anchorView;
    }

    public static FrameLayout getOverlayLayout(TitlePanel panel) {
        return panel.overlayLayout;
    }

    /** The title track. */
    public static ViewGroup getClipContainer(TitlePanel panel) {
        return panel.titleTrackContainer;
    }

    public static TimelineTrackContainerView getTrackView(TitlePanel panel) {
        return panel.trackContainer;
    }

    public static ZoomController getTimelineController(TitlePanel panel) {
        return panel.clipEditor;
    }

    public static DataForOptions getTimelineState(TitlePanel panel) {
        return panel.selectedPanel;
    }

    public static CommandKeeper getCommandKeeper(TitlePanel panel) {
        return panel.undoManager;
    }

    public static RecyclerBinder<TitleLibraryAdapter> getClipStore(TitlePanel panel) {
        return panel.clipStore;
    }

    public static RecyclerBinder<TitleLibraryAdapter> getTitleAdapter(TitlePanel panel) {
        return panel.clipStore;
    }

    public static SwitcherControl getClipProvider(TitlePanel panel) {
        return panel.clipProvider;
    }

    public static TitleLibraryAdapter.ItemListener getLibraryListener(TitlePanel panel) {
        return panel.effectLibraryListener;
    }

    public static TitleLibraryAdapter.PanelListener getLibraryCallback(TitlePanel panel) {
        return panel.effectItemListener;
    }

    public static EdgeTrimListener getLeftTrimListener(TitlePanel panel) {
        return panel.leftTrimListener;
    }

    public static EdgeTrimListener getRightTrimListener(TitlePanel panel) {
        return panel.rightTrimListener;
    }

    public static TimelineUnit getIntroClip(TitlePanel panel) {
        return panel.draggedClip;
    }

    public static TimelineUnit getOutroClip(TitlePanel panel) {
        return panel.outroTitle;
    }

    public static TimelineUnit getCreditsClip(TitlePanel panel) {
        return panel.creditsTitle;
    }

    public static Path getClipPath(TitlePanel panel) {
        return panel.clipPath;
    }

    public static int getDefaultMode(TitlePanel panel) {
        return panel.defaultMode;
    }

    /**
     * Returns the preview's size, not a touch.
     */
    public static Point getTouchPoint(TitlePanel panel) {
        return panel.getParentSize();
    }

    /**
     * Holds the last angle returned by onRotate.
     */
    public static float getZoomLevel(TitlePanel panel) {
        return panel.snapAngle;
    }

    public static void setZoomLevel(TitlePanel panel, float angle) {
        panel.snapAngle = angle;
    }

    /**
     * Returns the first premium text title's index.
     */
    public static int getTrackWidthStatic(TitlePanel panel) {
        return panel.findFirstEffectIndex();
    }

    /**
     * Returns the first premium layer's index.
     */
    public static int getScrollOffsetStatic(TitlePanel panel) {
        return panel.findFirstAnimationIndex();
    }

    public static boolean isDragging(TitlePanel panel) {
        return panel.isDragging;
    }

    public static void setDragging(TitlePanel panel, boolean dragging) {
        panel.isDragging = dragging;
    }

    public static boolean isTrimming(TitlePanel panel) {
        return panel.isTrimming;
    }

    public static void setTrimming(TitlePanel panel, boolean trimming) {
        panel.isTrimming = trimming;
    }

    public static boolean isResizing(TitlePanel panel) {
        return panel.isResizing;
    }

    public static boolean isAnimating(TitlePanel panel) {
        return panel.isAnimating;
    }

    public static void setAnimating(TitlePanel panel, boolean animating) {
        panel.isAnimating = animating;
    }

    public static boolean isScrolling(TitlePanel panel) {
        return panel.scrolling;
    }

    public static void setScrolling(TitlePanel panel, boolean scrolling) {
        panel.scrolling = scrolling;
    }

    public static boolean isSnapping(TitlePanel panel) {
        return panel.isSnapping;
    }

    public static void setSnapping(TitlePanel panel, boolean snapping) {
        panel.isSnapping = snapping;
    }

    public static float getDragOffset(TitlePanel panel) {
        return panel.dragOffset;
    }

    public static void setDragOffset(TitlePanel panel, float offset) {
        panel.dragOffset = offset;
    }

    public static int getDragIndex(TitlePanel panel) {
        return panel.dragIndex;
    }

    public static void setDragIndex(TitlePanel panel, int index) {
        panel.dragIndex = index;
    }

    /**
     * Reads dragOriginTime; the dragStartTime field is the delete click stamp.
     */
    public static long getDragStartTime(TitlePanel panel) {
        return panel.dragOriginTime;
    }

    public static void setDragStartTime(TitlePanel panel, long timeUs) {
        panel.dragOriginTime = timeUs;
    }

    public static long getDragEndTime(TitlePanel panel) {
        return panel.dragEndTime;
    }

    public static void setDragEndTime(TitlePanel panel, long timeUs) {
        panel.dragEndTime = timeUs;
    }

    public static TimelineClipView getTrimClip(TitlePanel panel) {
        return panel.trimClipView;
    }

    public static void setTrimClip(TitlePanel panel, TimelineClipView clipView) {
        panel.trimClipView = clipView;
    }

    /**
     * Same field as getTrimClip: the clip parked by a long press.
     */
    public static TimelineClipView getDragClip(TitlePanel panel) {
        return panel.trimClipView;
    }

    public static long getCurrentTime(TitlePanel panel) {
        return panel.getCurrentTimeValue();
    }

    /**
     * Stamps lastClickTime when it accepts.
     */
    public static boolean isBusyStatic(TitlePanel panel) {
        return panel.isBusy();
    }

    /** Treats a tap that follows the last accepted one too closely as a repeat. */
    public final boolean isBusy() {
        return isClickTooSoon();
    }

    /**
     * Pauses playback.
     */
    public static void stopScrolling(TitlePanel panel) {
        panel.notifyTitleSelected();
    }

    public static TimelineUnit getUnitFromView(View view) {
        return getUnitFromViewStatic(view);
    }

    public static TextStyle getTextUnitStatic(TitlePanel panel, View clipView) {
        return panel.getTextUnit(clipView);
    }

    public static EditorProject getClipAttrFromView(TitlePanel panel, View clipView) {
        return panel.getClipAttr(clipView);
    }

    public static TitleCommand.TitleDetailStyle getTextInfoStatic(TitlePanel panel, TextStyle clip) {
        return panel.buildTextStyleInfo(clip);
    }

    public static TitleCommand.TitleDetailStyle getClipInfoStatic(TitlePanel panel, EditorProject clip, int index) {
        return panel.buildStyleInfo(clip, index);
    }

    public static int getUnitIndexStatic(TitlePanel panel, TimelineUnit unit) {
        return panel.getUnitIndex(unit);
    }

    public static void updateTextUnitStatic(TitlePanel panel, TextStyle style) {
        panel.updateTextUnit(style);
    }

    public static void setUnitLockedStatic(TitlePanel panel, TextStyle style, boolean locked) {
        panel.setUnitLocked(style, locked);
    }

    public static void updateClipStylesStatic(TitlePanel panel, int index, TitleCommand.TitleDetailStyle undo, TitleCommand.TitleDetailStyle redo) {
        panel.applyStyleChange(index, undo, redo);
    }

    public static void updateClipStylesPairStatic(TitlePanel panel, int index, int titleIndex, TitleCommand.TitleDetailStyle undo, TitleCommand.TitleDetailStyle redo) {
        panel.recordTitleStyleChange(index, titleIndex, undo, redo);
    }

    public static void setTextStylesStatic(TitlePanel panel, List<TitleCommand.TitleItem> edits) {
        panel.applyTrackEdits(edits);
    }

    public static void scrollToIndexStatic(TitlePanel panel, int index) {
        panel.scrollToIndex(index);
    }

    public static void scrollToTimeStatic(TitlePanel panel, long timeUs) {
        panel.seekTo(timeUs);
    }

    public static void seekToStatic(TitlePanel panel, long timeUs) {
        panel.seekTo(timeUs);
    }

    public static void finishDragStatic(TitlePanel panel) {
        panel.finishDrag();
    }

    public static void commitChangesStatic(TitlePanel panel) {
        panel.commitChanges();
    }

    public static void refreshStatic(TitlePanel panel) {
        panel.refresh();
    }

    public static void refreshPreviewStatic(TitlePanel panel) {
        panel.syncTitleClips();
    }

    /**
     * Rebuilds every strip through restoreSelection.
     */
    public static void refreshClipViews(TitlePanel panel) {
        panel.restoreSelection();
    }

    /**
     * Refreshes the host.
     */
    public static void refreshTrackLayout(TitlePanel panel) {
        panel.finishDrag();
    }

    public static void restoreSelectionStatic(TitlePanel panel) {
        panel.restoreSelection();
    }

    public static void removeUnitStatic(TitlePanel panel, TimelineUnit unit) {
        panel.removeUnit(unit);
    }

    public static void removeClipStatic(TitlePanel panel, TimelineClipView clipView) {
        panel.removeClip(clipView);
    }

    public static void selectAndFocusStatic(TitlePanel panel, TimelineClipView clipView, boolean openEditor) {
        panel.selectAndFocus(clipView, openEditor);
    }

    public static void openStyleDialogStatic(TitlePanel panel) {
        panel.openStyleDialog();
    }

    public static void setLoadingState(TitlePanel panel, boolean loading) {
        panel.setLoading(loading);
    }

    public static boolean hasOverlapStatic(TitlePanel panel) {
        return panel.hasOverlap();
    }

    public static double timeToProgressStatic(TitlePanel panel, long timeUs) {
        return panel.timeToProgress(timeUs);
    }

    /**
     * Returns free time after timeUs from freeSpaceAfter.
     */
    public static long snapToGridStatic(TitlePanel panel, long timeUs) {
        return panel.freeSpaceAfter(timeUs);
    }

    public static void moveClipStatic(TitlePanel panel, TimelineClipView clipView, long beginUs) {
        panel.moveClip(clipView, beginUs);
    }

    public static void setClipDurationStatic(TitlePanel panel, TimelineClipView clipView, long durationUs) {
        panel.setClipWidth(clipView, durationUs);
    }

    public static void updateClipRangeStatic(TitlePanel panel, TimelineClipView clipView, long beginUs, long endUs, boolean commit) {
        panel.updateClipBounds(clipView, beginUs, endUs, commit);
    }

    public static TimelineClipView findClipByTimeStatic(TitlePanel panel, long timeUs) {
        return panel.findClipByTime(timeUs);
    }

    public static TimelineClipView findClipAtStatic(TitlePanel panel, long beginUs, long endUs) {
        return panel.findClipAt(beginUs, endUs);
    }

    public static TimelineClipView findClipForUnitStatic(TitlePanel panel, TimelineUnit unit, int skipIndex) {
        return panel.findClipForUnit(unit, skipIndex);
    }

    public static TrimView.TrimRangeInfo getTrimInfoStatic(TitlePanel panel, View clipView) {
        return panel.getTrimInfo(clipView);
    }

    public static boolean isClipMovableStatic(TitlePanel panel, EditorProject clip) {
        return panel.isClipMovable(clip);
    }

    /**
     * Opens the text dialog of block index through editClipText.
     */
    public static void applyClipStyleStatic(TitlePanel panel, int index, EditorProject clip) {
        panel.editClipText(index, clip);
    }

    public static void applyClipNameStatic(TitlePanel panel, TimelineClipView clipView, int index, String text, long timeUs) {
        panel.applyClipName(clipView, index, text, timeUs);
    }

    public static void applyClipTimesStatic(TitlePanel panel, EditorProject clip) {
        panel.applyClipTimes(clip);
    }

    public static void resizeClipStatic(TitlePanel panel, EditorProject clip, ResizerView.Bounds frame) {
        panel.applyResizeToLayer(clip, frame);
    }

    public static void resizeTextStatic(TitlePanel panel, TextStyle clip, ResizerView.Bounds frame) {
        panel.applyResizeToTitle(clip, frame);
    }

    /**
     * Records the frame change; fontSizeBefore and fontSizeAfter go into undo and redo.
     */
    public static void resizeWithHandlesStatic(TitlePanel panel, ResizerView.Bounds before, ResizerView.Bounds after,
            float fontSizeBefore, float fontSizeAfter, TimelineClipView clipView) {
        panel.recordPreviewPositionChange(before, after, fontSizeBefore, fontSizeAfter, clipView);
    }

    public static TimelineUnit createClipStatic(TitlePanel panel, EditorProject clip, long startUs, long durationUs) {
        return panel.createClipFromTemplate(clip, startUs, durationUs);
    }

    public static TimelineUnit createEffectClipStatic(TitlePanel panel, TextStyle style, long startUs, long durationUs) {
        return panel.createTimelineUnit(style, startUs, durationUs);
    }

    /**
     * Builds a text title with createClip, which returns null when no room is left.
     */
    public static TimelineUnit addEffectClipStatic(TitlePanel panel, long nowUs, VideoEffect effect, int material) {
        return panel.createClip(nowUs, effect, material);
    }

    /**
     * The last argument is the start offset.
     */
    public static void updateUnitStatic(TitlePanel panel, TimelineUnit unit, TextStyle style, int index, String text, long offsetUs) {
        panel.updateTitleClip(unit, style, index, text, offsetUs);
    }

    /**
     * Records a text title's edit through addStickerClip.
     */
    public static void addTextClipStatic(TitlePanel panel, int index, String oldText, String newText, long oldDurationUs, long newDurationUs) {
        panel.addStickerClip(index, oldText, newText, oldDurationUs, newDurationUs);
    }

    /**
     * Records a block's edit through addTextClip.
     */
    public static void addTextClipAtStatic(TitlePanel panel, int index, int titleIndex, String oldText, String newText, long oldDurationUs, long newDurationUs) {
        panel.addTextClip(index, titleIndex, oldText, newText, oldDurationUs, newDurationUs);
    }

    /** Records the addition of a title of the given type, placed as clipView. */
    public static void setClipAtStatic(TitlePanel panel, int type, TimelineClipView clipView) {
        panel.recordAddOrRemoveTitle(type, clipView);
    }
}
