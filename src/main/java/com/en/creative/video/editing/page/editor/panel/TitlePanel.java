package com.en.creative.video.editing.page.editor.panel;

import android.content.DialogInterface;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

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
import app.editor.actioneffect.TrackSource;
import app.sticker.library.TitleLibraryAdapter;
import app.undo.CommandKeeper;
import app.undo.TitleCommand;
import studio.common.app.widget.MessageDialog;
import app.dialog.ZoomController;
import app.image.PopupHost;
import app.recycler.RecyclerBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TitlePanel extends EditorFragment implements EditorPanelMarker, TrackSource, EditorFragment.Marker, PopupHost, PanelCallbacks {

    public interface EditorHost extends EditorFragment.EditorController, ResizerProvider {
        int getClipCount();

        void moveClip(TimelineUnit timelineUnit, int index);

        DataForOptions getSelectedTrack();

        void notifyChanged();

        int getSelectedPosition();
    }

    public static final String TAG = TitlePanel.class.getSimpleName();
    public static volatile long lastDebounceTime = 0L;
    public View bottomBar;
    public View bottomShield;
    public View editorPanelView;
    public ViewSwitcher viewSwitcher;
    public View firstActionButton;
    public View overlayView;
    public ViewGroup clipContainer;
    public ViewGroup overlayContainer;
    public ZoomController zoomController;
    public TrimView trimView;
    public TextView titleLabel;
    public TimelineClipView selectedClipView;
    public TitleListController titleListController;
    public ResizerView resizerView;
    public TextView styleLabel;
    public View previewView;
    public TextOverlayPresenter overlayPresenter;
    public TimelineUnit draggedUnit;
    public TimelineUnit creditsTitle;
    public TimelineUnit outroTitle;
    public TimelineClipView cachedClipView;
    public TimelineTrackContainerView trackContainer;
    public FrameLayout overlayLayout;
    public View anchorView;
    public View editorContainer;
    public TextView durationText;
    public View handleView;
    public View emptyView;
    public long seekPosition;
    public RecyclerBinder<TitleLibraryAdapter> clipStore;
    public TitleLibraryAdapter currentItem;
    public boolean dragging;
    public boolean resizing;
    public boolean animating;
    public DataForOptions timelineState;
    public CommandKeeper undoManager;
    public float dragOffset;
    public long dragStartTime;
    public long dragEndTime;
    public int dragIndex;
    public boolean scrolling;
    public TimelineClipView trimClipView;
    public EditorHost host;
    public View rootView;
    public View applyButton;
    public View cancelButton;
    public Path clipPath;
    public View cursorView;
    public boolean featureEnabled = DevFlags.isInternalUser();
    public boolean initialized = false;
    public int defaultMode = EditorFragment.getEditorLimit();
    /**
     * -1 until a click on an unselected clip sets it to 0.
     */
    public int selectedIndex = -1;
    /**
     * true marks the left edge listener, false the right.
     */
    public final EdgeTrimListener leftTrimListener = new EdgeTrimListener(true);
    public final EdgeTrimListener rightTrimListener = new EdgeTrimListener(false);

    public TimelineClipView.DragListener clipDragListener = new TimelineClipView.DragListener() {
        private void applyOverwrite(AtomicBoolean overwritten, TimelineClipView clipView, List<TimelineUnit> overlapProjects) {
            // Returning here leaves the flag false, so the dismiss callback still puts the dragged
            // clip back to its pre-drag range.
            if (TitlePanel.getEditorHost(TitlePanel.this) == null) {
                return;
            }
            // This is set before any change so that the dismiss callback, which runs after this
            // action too, does not undo the overwrite.
            overwritten.set(true);
            // The first undo entry is the dragged clip's own move, from the range captured at long
            // press to the new one. Then comes one entry per overlapped clip, skipping nulls from
            // clips without a unit.
            List<TitleCommand.TitleItem> undoList = new ArrayList<>();
            TitleCommand.TitleItem originCommand = new TitleCommand.TitleItem();
            TimelineUnit project = TitlePanel.getUnitFromView(clipView);
            if (project != null) {
                originCommand.startTime = project.getBeginUs();
                originCommand.endTime = project.getEndUs();
                originCommand.originalStartTime = TitlePanel.getDragStartTime(TitlePanel.this);
                originCommand.originalEndTime = TitlePanel.getDragEndTime(TitlePanel.this);
                originCommand.operation = TitleCommand.TitleOperation.TRIM;
                undoList.add(originCommand);
            }
            for (TimelineUnit p : overlapProjects) {
                TitlePanel panel = TitlePanel.this;
                TitleCommand.TitleItem commandItem = mergeClip(TitlePanel.findClipForUnitStatic(panel, p, TitlePanel.getDragIndex(panel)), clipView);
                if (commandItem != null) {
                    undoList.add(commandItem);
                }
            }
            TitlePanel.setTextStylesStatic(TitlePanel.this, undoList);
            TitlePanel.finishDragStatic(TitlePanel.this);
            ProjectFlags.setContentChanged(TitlePanel.getEditorHost(TitlePanel.this).getVideoSize(), true);
            ProjectFlags.setLayoutChanged(TitlePanel.getEditorHost(TitlePanel.this).getVideoSize(), true);
            if (TitlePanel.getDurationLabel(TitlePanel.this) == null) {
                return;
            }
            TitlePanel.getDurationLabel(TitlePanel.this).setVisibility(TitlePanel.hasOverlapStatic(TitlePanel.this) ? View.VISIBLE : View.INVISIBLE);
        }

        private void restoreOnCancel(AtomicBoolean overwritten, TimelineClipView selectedView, DialogInterface dialog) {
            // This runs on every dismissal, so it restores the long-press range only when the
            // overwrite was not applied.
            if (!overwritten.get()) {
                TitlePanel panel = TitlePanel.this;
                TitlePanel.updateClipRangeStatic(panel, selectedView, TitlePanel.getDragStartTime(panel), TitlePanel.getDragEndTime(TitlePanel.this), true);
            }
        }

        @Override
        public void onDragStart() {
            TitlePanel.setScrolling(TitlePanel.this, false);
        }

        @Override
        public void onDragMove(TimelineClipView timelineClipView, long dx, long dy, int edge) {
            TitlePanel.this.markPending();
            TimelineUnit editorProject2 = TitlePanel.getUnitFromView(timelineClipView);
            if (editorProject2 == null) {
                return;
            }
            int[] screenCoor = new int[2];
            timelineClipView.getLocationOnScreen(screenCoor);
            // The move is applied only while screen x + dy − half the handle width stays
            // non-negative. For example, with a 40 px handle a clip at x = 30 accepts dy down to
            // −10.
            if ((screenCoor[0] + dy) - ((long) (TitlePanel.getHandleView(TitlePanel.this).getWidth() / 2)) >= 0) {
                // Both ends shift by the same amount, so the duration is kept and reapplied to the
                // view's width.
                editorProject2.setBeginUs(editorProject2.getBeginUs() + dx);
                editorProject2.setEndUs(editorProject2.getEndUs() + dx);
                long originalDur = editorProject2.getDurationUs();
                TitlePanel.moveClipStatic(TitlePanel.this, timelineClipView, editorProject2.getBeginUs());
                TitlePanel.setClipDurationStatic(TitlePanel.this, timelineClipView, originalDur);
            }
            autoScroll(timelineClipView, edge);
            // Auto-scroll may have moved the clip on screen, so its position is read again before
            // placing the handle.
            timelineClipView.getLocationOnScreen(screenCoor);
            TitlePanel.getHandleView(TitlePanel.this).setX((float) (screenCoor[0] - (TitlePanel.getHandleView(TitlePanel.this).getWidth() / 2)));
            TitlePanel.getTitleLabel(TitlePanel.this).setText(TitlePanel.this.formatTime(editorProject2.getBeginUs()));
        }

        @Override
        public void onDragBegin(TimelineClipView timelineClipView) {
            TitlePanel.setLoadingState(TitlePanel.this, true);
        }

        @Override
        public void onDragFinish(TimelineClipView clipView) {
            TitlePanel.getEmptyView(TitlePanel.this).setVisibility(View.INVISIBLE);
            // Recenters the handle. For example, a limit of 1080 and a 40 px handle give x = 520.
            TitlePanel.getHandleView(TitlePanel.this).setX((float) ((EditorFragment.getEditorLimit() - TitlePanel.getHandleView(TitlePanel.this).getWidth()) / 2));
            // dragOffset holds the elevation saved at long press, so the clip drops back to its
            // resting height.
            clipView.setElevation(TitlePanel.getDragOffset(TitlePanel.this));
            boolean resolved = resolveOverlap(clipView);
            TimelineUnit pt = TitlePanel.getUnitFromView(clipView);
            TitlePanel.getTrackView(TitlePanel.this).scrollToTime(pt.getBeginUs());
            TitlePanel.finishDragStatic(TitlePanel.this);
            clipView.setCanMove(false);
            TitlePanel.setLoadingState(TitlePanel.this, false);
            // When overlaps were found, undo entries are recorded by the overwrite action instead,
            // or not at all on cancel.
            if (!resolved) {
                TitleCommand.TitleItem undoItem = new TitleCommand.TitleItem();
                undoItem.startTime = pt.getBeginUs();
                undoItem.endTime = pt.getEndUs();
                undoItem.originalStartTime = TitlePanel.getDragStartTime(TitlePanel.this);
                undoItem.originalEndTime = TitlePanel.getDragEndTime(TitlePanel.this);
                undoItem.operation = TitleCommand.TitleOperation.TRIM;
                TitlePanel.setTextStylesStatic(TitlePanel.this, Collections.singletonList(undoItem));
            }
        }

        public final void promptOverwrite(List<TimelineUnit> overlapProjects, TimelineClipView clipView) {
            if (TitlePanel.this.getActivity() == null) {
                return;
            }
            // This flag is shared by both dialog callbacks: the positive action sets it and the
            // dismiss listener reads it.
            AtomicBoolean overwritten = new AtomicBoolean(false);
            new MessageDialog.Builder(TitlePanel.this.getActivity(), "")
                    .setTitle(TitlePanel.this.getStringRes(R.string.overwrite_clip))
                    .setPositiveText(TitlePanel.this.getStringRes(R.string.overwrite))
                    .setNegativeText(TitlePanel.this.getStringRes(R.string.cancel))
                    .setPositiveAction(() -> applyOverwrite(overwritten, clipView, overlapProjects))
                    .setDismissListener(dialog -> restoreOnCancel(overwritten, clipView, dialog)).showOnUiThread();
        }

        // Returns true only when overlaps were found and a confirmation dialog was requested. The
        // caller then leaves undo recording to the dialog.
        public final boolean resolveOverlap(TimelineClipView clipView) {
            TimelineUnit ep = TitlePanel.getUnitFromView(clipView);
            if (ep == null || TitlePanel.this.getActivity() == null) {
                return false;
            }
            int childCount = TitlePanel.getClipContainer(TitlePanel.this).getChildCount();
            List<TimelineUnit> overlapProjects = new ArrayList<>();
            for (int i = 0; i < childCount; i++) {
                // The dragged clip's own view is skipped by index. Every child is treated as a
                // TimelineClipView.
                if (i != TitlePanel.getDragIndex(TitlePanel.this)) {
                    TimelineUnit p2 = TitlePanel.getUnitFromView((TimelineClipView) TitlePanel.getClipContainer(TitlePanel.this).getChildAt(i));
                    if (p2 != null) {
                        // Ranges that only touch do not overlap. For example, 2000000–5000000
                        // against 5000000–7000000 is clear, but against 4000000–6000000 it
                        // overlaps.
                        boolean before = ep.getBeginUs() >= p2.getEndUs();
                        boolean after = ep.getEndUs() <= p2.getBeginUs();
                        if (!after && !before) {
                            overlapProjects.add(p2);
                        }
                    }
                }
            }
            if (overlapProjects.size() > 0) {
                promptOverwrite(overlapProjects, clipView);
                return true;
            }
            return false;
        }

        // Scrolls the track while a dragged clip is held near either edge of the screen.
        public final void autoScroll(TimelineClipView clipView, int dx) {
            if (TitlePanel.getTitleLabel(TitlePanel.this) != null && clipView != null && TitlePanel.getTrackView(TitlePanel.this) != null
                    && TitlePanel.getTimelineController(TitlePanel.this) != null) {
                boolean scrollRight = true;
                boolean scrollLeft;
                long adjust;
                // The edge argument is an x position measured against the editor width limit, with
                // a band of one eighth on each side. For example, with a width of 1080 the band is
                // 135: below 135 scrolls left and above 945 scrolls right. In between, it scrolls
                // right only when the clip's right edge is within 20 px of 1080, and left only
                // when the title label's screen x is in [0, 20).
                if (TitlePanel.getDefaultMode(TitlePanel.this) - dx >= (TitlePanel.getDefaultMode(TitlePanel.this) / 8)) {
                    if (dx >= (TitlePanel.getDefaultMode(TitlePanel.this) / 8)) {
                        int[] clipPos = new int[2];
                        clipView.getLocationOnScreen(clipPos);
                        int[] leftButtonPos = new int[2];
                        TitlePanel.getTitleLabel(TitlePanel.this).getLocationOnScreen(leftButtonPos);
                        int rightGap = TitlePanel.getDefaultMode(TitlePanel.this) - (clipPos[0] + clipView.getWidth());
                        int startx = clipPos[0];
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
                    // Each step scrolls 20 px and shifts the clip by round(zoom × 20) time units,
                    // so the clip keeps its place under the finger. For example, zoom 5000 moves
                    // it by 100000.
                    adjust = Math.round(TitlePanel.getTimelineController(TitlePanel.this).getZoom() * 20.0);
                    TitlePanel.getTrackView(TitlePanel.this).scrollBy(20, 0);
                } else if (scrollLeft) {
                    adjust = Math.round(TitlePanel.getTimelineController(TitlePanel.this).getZoom() * -20.0);
                    TitlePanel.getTrackView(TitlePanel.this).scrollBy(-20, 0);
                } else {
                    adjust = 0L;
                }
                TimelineUnit p = TitlePanel.getUnitFromView(clipView);
                // The shift happens only if both new ends stay inside the clip view's limits.
                // Otherwise the track still scrolls but the clip stays put.
                if (p != null && adjust != 0 && p.getBeginUs() + adjust >= clipView.getLimitStart() && p.getEndUs() + adjust <= clipView.getLimitEnd()) {
                    p.setBeginUs(p.getBeginUs() + adjust);
                    p.setEndUs(p.getEndUs() + adjust);
                    long duration = p.getDurationUs();
                    TitlePanel.moveClipStatic(TitlePanel.this, clipView, p.getBeginUs());
                    TitlePanel.setClipDurationStatic(TitlePanel.this, clipView, duration);
                }
            }
        }

        // srcClip is the overlapped clip and dstClip the dragged one. Only the overlapped clip is
        // trimmed or removed. Returns null when the host or either unit is missing.
        public final TitleCommand.TitleItem mergeClip(TimelineClipView srcClip, TimelineClipView dstClip) {
            TimelineUnit aP = TitlePanel.getUnitFromView(srcClip);
            TimelineUnit bP = TitlePanel.getUnitFromView(dstClip);
            if (TitlePanel.getEditorHost(TitlePanel.this) != null && aP != null && bP != null) {
                boolean deleteClip = false;
                boolean topClip = bP.getBeginUs() <= aP.getBeginUs() && bP.getEndUs() > aP.getBeginUs();
                boolean bottomClip = bP.getBeginUs() < aP.getEndUs() && bP.getEndUs() >= aP.getEndUs();
                // middleClip means the dragged clip covers this one entirely, and fullyOverlapped
                // means it lies inside this one. Both remove the clip, since trimming can't leave
                // a single piece.
                boolean middleClip = bP.getBeginUs() <= aP.getBeginUs() && bP.getEndUs() >= aP.getEndUs();
                boolean fullyOverlapped = bP.getBeginUs() >= aP.getBeginUs() && bP.getEndUs() <= aP.getEndUs();
                // The range before trimming is kept as the undo original. For a deletion, start
                // and end equal it.
                long startTime = aP.getBeginUs();
                long endTime = aP.getEndUs();
                // A partly covered clip is trimmed only if at least 100000 of it stays uncovered; otherwise it is removed.
                if (!middleClip && !fullyOverlapped) {
                    // For example, with this clip at 0–3000000 and the dragged clip at
                    // 50000–4000000, only 50000 would remain, so the clip is deleted. With the
                    // dragged clip at 2950000–4000000, the end is trimmed to 2950000.
                    if (topClip && aP.getEndUs() - bP.getEndUs() >= 100000L) {
                        aP.setBeginUs(bP.getEndUs());
                        TitlePanel.moveClipStatic(TitlePanel.this, srcClip, aP.getBeginUs());
                        TitlePanel.setClipDurationStatic(TitlePanel.this, srcClip, aP.getDurationUs());
                    } else if (bottomClip && bP.getBeginUs() - aP.getBeginUs() >= 100000L) {
                        aP.setEndUs(bP.getBeginUs());
                        TitlePanel.setClipDurationStatic(TitlePanel.this, srcClip, aP.getDurationUs());
                    } else {
                        TitlePanel.selectClipStatic(TitlePanel.this, srcClip);
                        TitlePanel.getClipContainer(TitlePanel.this).removeView(srcClip);
                        deleteClip = true;
                    }
                } else {
                    TitlePanel.selectClipStatic(TitlePanel.this, srcClip);
                    TitlePanel.getClipContainer(TitlePanel.this).removeView(srcClip);
                    deleteClip = true;
                }
                TitleCommand.TitleItem commandItem = new TitleCommand.TitleItem();
                commandItem.startTime = aP.getBeginUs();
                commandItem.endTime = aP.getEndUs();
                commandItem.originalStartTime = startTime;
                commandItem.originalEndTime = endTime;
                commandItem.unit = aP;
                commandItem.operation = deleteClip ? TitleCommand.TitleOperation.DELETE : TitleCommand.TitleOperation.TRIM;
                return commandItem;
            }
            return null;
        }
    };

    public final View.OnLongClickListener clipLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Returning false here and below leaves the long press unconsumed, so the framework
            // can still deliver a click on release.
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
                // Only clips without a text style or with a main title can be dragged.
                if (!(textUnit == null || textUnit.isMainTitle())) {
                    return false;
                }
                TitlePanel.setLoadingState(TitlePanel.this, true);
                // The resting elevation is saved for restoring in onDragFinish, and the clip is
                // raised to 10dp while dragged.
                TitlePanel.setDragOffset(TitlePanel.this, view.getElevation());
                view.setElevation(App.getAppResources().getDimension(R.dimen.t10dp));
                final int clipCount = TitlePanel.getClipContainer(TitlePanel.this).getChildCount();
                // The drag index becomes the last child whose range equals the pressed clip's. If
                // none match, the previous index stays.
                for (int i = 0; i < clipCount; i++) {
                    TimelineUnit temp = TitlePanel.getUnitFromView((TimelineClipView) TitlePanel.getClipContainer(TitlePanel.this).getChildAt(i));
                    if (temp.getBeginUs() == unit.getBeginUs() && temp.getEndUs() == unit.getEndUs()) {
                        TitlePanel.setDragIndex(TitlePanel.this, i);
                    }
                }
                // This range is the undo original and the range restored when an overwrite is
                // cancelled.
                TitlePanel.setDragStartTime(TitlePanel.this, unit.getBeginUs());
                TitlePanel.setDragEndTime(TitlePanel.this, unit.getEndUs());
                int[] clipPos = new int[2];
                view.getLocationOnScreen(clipPos);
                // If the clip's left edge is off screen or closer to it than half the handle
                // width, the track scrolls to bring it in and the clip is not made movable on this
                // press. Otherwise it becomes movable and the handle sits on its left edge.
                if (clipPos[0] < 0 || clipPos[0] < (TitlePanel.getHandleView(TitlePanel.this).getWidth() / 2)) {
                    // The target time is the playhead time plus (clip x − half the handle width −
                    // 30) pixels times the rounded zoom. For example, x = −100, a 40 px handle and
                    // zoom 1000 give the playhead time − 150000.
                    long targetMillis = (TitlePanel.getCurrentTime(TitlePanel.this) + (((long) clipPos[0]) * Math.round(TitlePanel.getTimelineController(TitlePanel.this).getZoom())))
                            - ((((long) TitlePanel.getHandleView(TitlePanel.this).getWidth()) / 2) * Math.round(TitlePanel.getTimelineController(TitlePanel.this).getZoom()))
                            - Math.round(TitlePanel.getTimelineController(TitlePanel.this).getZoom()) * 30L;
                    TitlePanel.setScrolling(TitlePanel.this, true);
                    TitlePanel.getTrackView(TitlePanel.this).scrollToTime(targetMillis);
                    view.getLocationOnScreen(clipPos);
                    TitlePanel.setTrimClip(TitlePanel.this, (TimelineClipView) view);
                } else {
                    ((TimelineClipView) view).setCanMove(true);
                    TitlePanel.getHandleView(TitlePanel.this).setX((float) (clipPos[0] - (TitlePanel.getHandleView(TitlePanel.this).getWidth() / 2)));
                    TitlePanel.getEmptyView(TitlePanel.this).setVisibility(View.VISIBLE);
                }
                TitlePanel.getTitleLabel(TitlePanel.this).setText(TitlePanel.this.formatTime(TitlePanel.getDragStartTime(TitlePanel.this)));
                TitlePanel.getTrimView(TitlePanel.this).setVisibility(View.INVISIBLE);
            }
            return false;
        }
    };

    public boolean blockedOnce = false;

    public final View.OnClickListener clipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (TitlePanel.getEditorHost(TitlePanel.this) != null && !TitlePanel.isBusyStatic(TitlePanel.this)) {
                TimelineUnit intersectedProject = TitlePanel.getUnitFromView(view);
                long currentTime = TitlePanel.getCurrentTime(TitlePanel.this);
                // Seeking goes to 160000 past the clip start if the playhead is before that point,
                // otherwise to 80000 before the end. For example, for a clip at 1000000–3000000, a
                // playhead at 500000 seeks to 1160000 and one at 3500000 seeks to 2920000. A
                // playhead inside 1160000–3000000 causes no seek.
                long minSeekTime = intersectedProject.getBeginUs() + 160000L;
                boolean clickedClipOutside = true;
                boolean playheadOutside = currentTime < minSeekTime || intersectedProject.getEndUs() < currentTime;
                long seekTime = currentTime < intersectedProject.getBeginUs() + 160000L
                        ? intersectedProject.getBeginUs() + 160000L
                        : intersectedProject.getEndUs() - 80000L;
                // With reverse or reverse-repeat on and no animation running, the click always
                // seeks to 160000 past the start and marks the animation as running.
                if (TitlePanel.getTimelineState(TitlePanel.this) != null && !TitlePanel.isAnimating(TitlePanel.this)
                        && (TitlePanel.getTimelineState(TitlePanel.this).enableReverse || TitlePanel.getTimelineState(TitlePanel.this).enableReverseRepeat)) {
                    TitlePanel.setAnimating(TitlePanel.this, true);
                    seekTime = intersectedProject.getBeginUs() + 160000L;
                } else {
                    clickedClipOutside = playheadOutside;
                }
                // Clicking a clip that is already selected commits the changes instead of
                // reselecting it.
                if (view.isSelected()) {
                    TitlePanel.commitChangesStatic(TitlePanel.this);
                } else {
                    EditorProject attr = TitlePanel.getClipAttrFromView(TitlePanel.this, view);
                    // The selected index resets to 0 unless snapping is set. Snapping is cleared
                    // after every click on an unselected clip.
                    if (!TitlePanel.isSnapping(TitlePanel.this) && attr != null) {
                        TitlePanel.setSelectedIndex(TitlePanel.this, 0);
                        attr.setSelectedIndex(TitlePanel.getSelectedIndex(TitlePanel.this));
                    }
                    TitlePanel.setSnapping(TitlePanel.this, false);
                    // Focus is requested only when no seek will follow.
                    TitlePanel.selectAndFocusStatic(TitlePanel.this, (TimelineClipView) view, !clickedClipOutside);
                }
                if (clickedClipOutside) {
                    TitlePanel.seekToStatic(TitlePanel.this, seekTime);
                }
            }
        }
    };

    public View.OnTouchListener blockTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consumes every touch, so a view it is attached to swallows all input.
            return true;
        }
    };

    public ArrayList<SubLayerSelectionView> subLayerViews = new ArrayList<>();

    public TextOverlayPresenter.BoundsListener transformListener = new TextOverlayPresenter.BoundsListener() {
        @Override
        public void onBoundsComputed(float x, float y, float width, float height, float rotation) {
            if (TitlePanel.getResizerView(TitlePanel.this) != null) {
                TitlePanel.getResizerView(TitlePanel.this).setBounds(x, y, width, height, rotation);
            }
            // The selection is cleared in both cases. While resizing, the clip path is drawn
            // again.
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

    public ResizerView.ResizeListener resizeListener = new ResizerView.ResizeListener() {
        public Rect startLabelBounds;
        public ResizerView.ResizeHandle currentHandle;

        @Override
        public void onResizeBegin(ResizerView.ResizeHandle baseHandle) {
            startLabelBounds = new Rect();
            TitlePanel.getStyleLabel(TitlePanel.this).getHitRect(startLabelBounds);
            currentHandle = baseHandle;
        }

        @Override
        public void onResizeUpdate(ResizerView.ResizeHandle activeHandle) {
            Rect currentLabelBounds = new Rect();
            TitlePanel.getStyleLabel(TitlePanel.this).getHitRect(currentLabelBounds);
            TitlePanel panel = TitlePanel.this;
            TextStyle textUnit = TitlePanel.getTextUnitStatic(panel, TitlePanel.getSelectedClip(panel));
            if (textUnit != null) {
                TitlePanel.this.markPending();
                float baseFontSize = textUnit.getNormFontSize();
                // The font size scales with the label's width against its width at resize start.
                // For example, 0.05 at 200 px becomes 0.075 at 300 px.
                float resizedFontSize = currentLabelBounds.width() * baseFontSize / startLabelBounds.width();
                textUnit.setNormFontSize(resizedFontSize);
                TitlePanel.updateTextUnitStatic(TitlePanel.this, textUnit);
                // Without an active handle this returns before the clip-attribute path below.
                if (activeHandle == null) {
                    return;
                }
                TitlePanel panel1 = TitlePanel.this;
                TitlePanel.resizeWithHandlesStatic(panel1, currentHandle, activeHandle, baseFontSize, resizedFontSize, TitlePanel.getSelectedClip(panel1));
            }
            TitlePanel panel1 = TitlePanel.this;
            if (TitlePanel.getClipAttrFromView(panel1, TitlePanel.getSelectedClip(panel1)) != null && activeHandle != null) {
                TitlePanel.this.markPending();
                TitlePanel panel2 = TitlePanel.this;
                // -1 font sizes mark a resize with no text scaling.
                TitlePanel.resizeWithHandlesStatic(panel2, currentHandle, activeHandle, -1.0F, -1.0F, TitlePanel.getSelectedClip(panel2));
            }
        }

        @Override
        public ResizerView.ResizeHandle onResizeEnd(ResizerView.ResizeHandle activeHandle) {
            // The text is applied before the clip attributes, and the handle is returned
            // unchanged.
            applyTextResize(activeHandle);
            applyClipResize(activeHandle);
            return activeHandle;
        }

        public final void applyClipResize(ResizerView.ResizeHandle activeHandle) {
            TitlePanel panel = TitlePanel.this;
            EditorProject clip = TitlePanel.getClipAttrFromView(panel, TitlePanel.getSelectedClip(panel));
            if (clip != null) {
                TitlePanel.this.markPending();
                TitlePanel.resizeClipStatic(TitlePanel.this, clip, activeHandle);
                TitlePanel.applyClipTimesStatic(TitlePanel.this, clip);
                TitlePanel panel1 = TitlePanel.this;
                TitlePanel.applyEffectAt(panel1, clip, TitlePanel.getSelectedIndex(panel1));
            }
        }

        public final void applyTextResize(ResizerView.ResizeHandle activeHandle) {
            TitlePanel panel = TitlePanel.this;
            TextStyle textUnit = TitlePanel.getTextUnitStatic(panel, TitlePanel.getSelectedClip(panel));
            if (textUnit != null) {
                TitlePanel.this.markPending();
                TitlePanel.resizeTextStatic(TitlePanel.this, textUnit, activeHandle);
                // The text unit is unlocked once its resize is applied.
                TitlePanel.setUnitLockedStatic(TitlePanel.this, textUnit, false);
            }
        }
    };

    public float scrollOffset = 0.0F;
}
