package com.en.creative.video.editing.page.editor.panel;
import android.content.Intent;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import androidx.recyclerview.widget.RecyclerView;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.webstore.WebStoreActivity;
import com.en.creative.video.editing.widget.TimelineClipView;
import com.en.creative.video.editing.widget.TimelineTrackContainerView;
import com.en.creative.video.editing.widget.TrimView;

import app.recycler.RecyclerBinder;
import app.image.LayoutUtils;
import app.image.MathUtils;
import app.image.PopupHost;
import app.image.ThreadUtils;
import app.res.drawable.DevFlags;
import app.timeline.EditorProject;
import app.timeline.TimelineUnit;
import app.core.main.model.TitleClip;
import app.cache.MotionGraphicTitleUnit2;
import app.core.main.store.effect.TitleEffectItem;
import app.movie.controller.EditorFragment;
import app.movie.controller.PlaybackCallback;
import app.movie.controller.PlaybackUtils;
import app.editor.actioneffect.EditorPanelMarker;
import app.editor.actioneffect.PanelCallbacks;
import app.editor.actioneffect.ResizerProvider;
import app.editor.actioneffect.TrackSource;
import ui.editor.playback.SwitcherControl;
import app.editing.data.DataForOptions;
import app.sticker.library.TitleLibraryAdapter;
import app.store.web.WebStoreUrlHolder;
import app.core.FontCache;
import app.core.PremiumFeatures;
import app.dialog.AlertDialogs;
import app.dialog.TimelineClipCallbacks;
import app.dialog.TimelineScaleCallbacks;
import app.sticker.StickerTemplate;

import java.io.File;
import java.util.ArrayList;

public class TitlePanel extends EditorFragment implements EditorPanelMarker, TrackSource, EditorFragment.Marker
        , PopupHost, PanelCallbacks {

    public ViewSwitcher viewSwitcher;

    public View headerView;

    public ViewGroup clipContainer;

    public TrimView trimView;

    public TextView durationLabel;

    public TimelineClipView selectedClipView;

    public SwitcherControl clipProvider;

    public FrameLayout overlayLayout;

    public View indicatorView;

    public RecyclerBinder<TitleLibraryAdapter> clipStore;

    public TitleLibraryAdapter currentSegment;

    public boolean dragging;

    public boolean locked;

    public long seekTargetTime;

    public int seekTargetIndex;

    public boolean seekPending;

    /**
     * Read once, when the panel is constructed.
     */
    public boolean featureEnabled = DevFlags.isInternalUser();

    /**
     * true builds the left-edge listener. updateTrimFromTime picks a listener by the selected
     * handle side.
     */
    public final EdgeTrimListener leftTrimListener = new EdgeTrimListener(true);
    public final EdgeTrimListener rightTrimListener = new EdgeTrimListener(false);
    public ArrayList<SubLayerSelectionView> subLayerViews = new ArrayList<>();
    public float layerScale = 0.0F;

    public interface EditorHost extends EditorFragment.EditorController, ResizerProvider {

        int getClipCount();

        void moveClip(TimelineUnit unit, int type);

        DataForOptions getSelectedTrack();

        void notifyChanged();

        int getSelectedIndex2();
    }

    public PlaybackCallback timelineCallback = new PlaybackCallback() {

        @Override
        public void onSeek(long position, long duration) {
            EditorProject targetProject = null;
            // Seeks are ignored unless a drag or trim is in progress and the selected clip view
            // yields an EditorProject.
            if (isDragging(TitlePanel.this)
                    || isTrimming(TitlePanel.this)) {
                targetProject = getClipAttrFromView(TitlePanel.this,
                        getSelectedClip(TitlePanel.this));
            }
            if (targetProject == null) {
                return;
            }
            if (isDragging(TitlePanel.this)) {
                // After a seek, dragging stays on only if the clip can still move at the new time.
                setDragging(TitlePanel.this, isClipMovableStatic(TitlePanel.this,
                        targetProject));
            }
            if (isTrimming(TitlePanel.this)) {
                // The trim ends before the effect is reapplied at the selected index.
                setTrimming(TitlePanel.this, false);
                applyEffectAt(TitlePanel.this,
                        targetProject, getSelectedIndex(TitlePanel.this));
            }
        }

        @Override
        public void onProgress(long position, long duration) {
            getTrackView(TitlePanel.this).setPlayheadTime(position);
        }

        @Override
        public void onBuffer(long position, long duration) {
            getTrackView(TitlePanel.this).setPlayheadTime(position);
            // Buffering updates also move the active trim handle, while plain progress updates
            // only move the playhead.
            updateTrimFromTime(position);
        }

        @Override
        public void onSpeedChanged(int speed) {
            // Only a speed of exactly 100 ends an in-progress trim. Other speeds leave it running.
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

                    // If no handle is selected, the flag stays false, so any position commits
                    // pending changes. The same happens when the position leaves the handle's
                    // allowed range, and then neither listener is applied.
                    if (!isWithinSelectedClip) {
                        commitChangesStatic(TitlePanel.this);
                        activeProvider = null;
                    }
                }
            }

            if (activeProvider != null) {
                // The dragging flag is cleared only for this call and is then left true, whatever
                // it was before.
                EdgeTrimListener.setDragging(activeProvider, false);
                activeProvider.applyTrimValue(position);
                EdgeTrimListener.setDragging(activeProvider, true);
            }
        }
    };

    public TitleLibraryAdapter.ItemListener effectLibraryListener = new TitleLibraryAdapter.ItemListener() {

        @Override
        public void onItemAdd(MotionGraphicTitleUnit2 mgtFitem, int visibility) {

            if (isBusyStatic(TitlePanel.this) || mgtFitem == null || getHost(TitlePanel.this) == null) {
                return;
            }

            long currentPosition = getCurrentTime(TitlePanel.this);

            addTitleAt(currentPosition, mgtFitem, visibility);
        }

        public final void addTitleAt(long position, MotionGraphicTitleUnit2 mgtFitem, int visibility) {

            // A title cannot be placed where a clip already covers the position. The toast names
            // the item's caption.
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
            int rtnCode = editorProject.checkProjectFile(xmlDir);
            // Any result of zero or below stops the add without creating a clip. Only -1 shows the
            // server-connection dialog, and every other non-positive code returns silently.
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

            // Ten seconds in microseconds: 10 * 1000 * 1000 = 10,000,000. The last factor is a
            // long, but 10 * 1000 is already within int range, so nothing overflows.
            long defaultEndUs = 10 * 1000 * 1000L;
            // The snapped position is capped at 10,000,000. A snapped value of 3,200,000 stays
            // 3,200,000, while 15,000,000 becomes 10,000,000.
            long nEndTime = Math.min(snapToGridStatic(TitlePanel.this, position), defaultEndUs);

            // Locked items update the premium flag and show the duration label before the clip is
            // created.
            if (mgtFitem.isLocked()) {
                PremiumFeatures.updateFlag1(getHost(TitlePanel.this).getVideoSize(), false);
                getDurationLabel(TitlePanel.this).setVisibility(View.VISIBLE);
            }

            createClipStatic(TitlePanel.this, editorProject, position, nEndTime);

            // The new clip is located by its start time so that it can be stored in the slot.
            TimelineClipView clipView = findClipByTimeStatic(TitlePanel.this, position);
            setClipAtStatic(TitlePanel.this, 7, clipView);
        }

        @Override
        public void onItemRestore(TimelineUnit unit) {
            if (getHost(TitlePanel.this) != null && unit != null && unit.getClip() instanceof EditorProject) {
                // The third argument is a length: end minus begin, not an absolute end time.
                createClipStatic(TitlePanel.this, (EditorProject) unit.getClip(), unit.getBeginUs(),
                        unit.getEndUs() - unit.getBeginUs());
            }
        }

        @Override
        public void onItemPlay(MotionGraphicTitleUnit2 mgtFitem) {
            if (isBusyStatic(TitlePanel.this) || getHost(TitlePanel.this) == null) {
                return;
            }
            // Playback is paused by clicking the pause button, so its normal pause handling runs
            // first.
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

            editorProject.setInTimeUs(0L);
            editorProject.setOutTimeUs(defaultEndUs);


            TimelineUnit timelineUnit = new TimelineUnit();
            timelineUnit.setClip(editorProject);
            timelineUnit.setBeginUs(0L);
            timelineUnit.setEndUs(defaultEndUs);

            // The preview is placed relative to the host's selected index and clip count, with a
            // fixed length of 10,000,000 µs.
            editorProject.reopenAt(getHost(TitlePanel.this).getSelectedIndex2(), getHost(TitlePanel.this).getClipCount(), defaultEndUs);

            getHost(TitlePanel.this).moveClip(timelineUnit, 1);
        }
    };

    public TitleLibraryAdapter.EffectListener effectItemListener = new TitleLibraryAdapter.EffectListener() {

        @Override
        public void onStoreClick() {
            if (isBusyStatic(TitlePanel.this)) {
                return;
            }
            Intent intent = new Intent(TitlePanel.this.getActivity(), WebStoreActivity.class);
            intent.putExtra("RedirectUrl", WebStoreUrlHolder.getCategoryUrl("Titles"));
            intent.putExtra("KEY_ENTRY_TYPE", 1);
            intent.putExtra("KEY_USER_AGENT", true);
            // The result comes back through onActivityResult under this same request code.
            TitlePanel.this.startActivityForResult(intent, 40002);
        }

        @Override
        public void onEffectRestore(TimelineUnit unit) {
            if (getHost(TitlePanel.this) != null && unit != null && unit.getClip() instanceof TitleClip) {
                // The third argument is the unit's length, end minus begin.
                createEffectClipStatic(TitlePanel.this, (TitleClip) unit.getClip(), unit.getBeginUs(),
                        unit.getEndUs() - unit.getBeginUs());
                refreshClipViews(TitlePanel.this);
                refreshTrackLayout(TitlePanel.this);
                // Selecting the restored clip requires the refreshes above to have run first.
                RelativeLayout layout = findClipByTimeStatic(TitlePanel.this, unit.getBeginUs());
                if (layout != null) {
                    layout.callOnClick();
                }
            }
        }

        @Override
        public void onLibraryOpen() {
            if (isBusyStatic(TitlePanel.this)) {
                return;
            }
            getLibraryPanel(TitlePanel.this).setVisibility(View.VISIBLE);
            getClipStore(TitlePanel.this).recyclerView.q1(0);
            ((TitleLibraryAdapter) getClipStore(TitlePanel.this).adapter)
                    .updateTypeAvailability(getIntroClip(TitlePanel.this) != null, getOutroClip(TitlePanel.this) != null,
                            getCreditsClip(TitlePanel.this) != null);
        }

        @Override
        public void onEffectAdd(TitleEffectItem effectItem, int type, int position) {
            // isDuplicated shows its own toast before returning true, so nothing else needs to
            // report the rejection.
            if (!isBusyStatic(TitlePanel.this) && !isDuplicated(type)) {
                addEffectToTimeline(addEffectClipStatic(TitlePanel.this, getCurrentTime(TitlePanel.this), effectItem, type),
                        effectItem, type, position);
            }
        }

        @Override
        public void onEffectPlay(TitleEffectItem effectItem) {
            if (isBusyStatic(TitlePanel.this)) {
                return;
            }
            getClipProvider(TitlePanel.this).getPauseButton().callOnClick();
            TitleClip titleClip = new TitleClip(effectItem.getName());
            // The preview uses the default font and runs from 0 to the item's full duration.
            titleClip.setSourceClipId(-1L);
            FontCache.FontInfo fontInfo = FontCache.getDefaultFont();
            titleClip.setFontName(fontInfo.name);
            titleClip.setFontPath(fontInfo.path);
            titleClip.setFontStyle(fontInfo.style);
            titleClip.setTitleName(effectItem.getName());
            titleClip.setInTimeUs(0L);
            titleClip.setOutTimeUs(effectItem.getDurationUs());
            TimelineUnit timelineUnit = new TimelineUnit();
            timelineUnit.setClip(titleClip);
            timelineUnit.setBeginUs(0L);
            timelineUnit.setEndUs(titleClip.getDurationUs());
            getHost(TitlePanel.this).moveClip(timelineUnit, 1);
        }

        public final void addEffectToTimeline(TimelineUnit unit, TitleEffectItem effectItem, int type, int position) {
            TitlePanel.this.markPending();
            boolean creditsPresent = false;
            // A null unit together with a non-null item means the slot at the current time was
            // unavailable. The toast names the item's caption.
            if (unit == null && effectItem != null) {
                getHost(TitlePanel.this)
                        .showToast(String.format(TitlePanel.this.getString(R.string.panel_ti_title_effect_unavailable_position),
                                effectItem.getCaption()));
                return;
            }
            // Views and layout are refreshed before the lookup so that the clip just added can be
            // found at its begin time.
            refreshClipViews(TitlePanel.this);
            refreshTrackLayout(TitlePanel.this);
            TimelineClipView clipView = findClipByTimeStatic(TitlePanel.this, unit.getBeginUs());
            if (clipView != null) {
                clipView.callOnClick();
            }
            // Intro, outro and credits scroll the timeline to the new clip's start.
            if (isUniqueType(type)) {
                scrollToTimeStatic(TitlePanel.this, unit.getBeginUs());
            }
            ((TitleLibraryAdapter) getClipStore(TitlePanel.this).adapter)
                    .updateTypeAvailability(getIntroClip(TitlePanel.this) != null, getOutroClip(TitlePanel.this) != null,
                            getCreditsClip(TitlePanel.this) != null ? true : creditsPresent);
            // The check is posted so that it runs after the list has laid out. If the row at
            // position is not bound, holder is null and nothing is flagged.
            getClipStore(TitlePanel.this).recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    RecyclerView.ViewHolder holder = getClipStore(TitlePanel.this).recyclerView.a0(position);
                    // A visible lock icon on the chosen row is what marks the added effect as
                    // premium here.
                    if (holder != null && holder.itemView.findViewById(R.id.library_unit_lock)
                            .getVisibility() == View.VISIBLE) {
                        PremiumFeatures.updateWatermarkFlag(getHost(TitlePanel.this).getVideoSize(), false);
                        getDurationLabel(TitlePanel.this).setVisibility(View.VISIBLE);
                    }
                }
            });
            setClipAtStatic(TitlePanel.this, type, clipView);
        }

        // Intro, outro and credits may each appear only once on the timeline.
        public final boolean isDuplicated(int type) {
            // At most one of these can be 1, because type holds a single value. Types 0, 2 and 3
            // map to intro, outro and credits.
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
            // A labelRes of 0 means no duplicate was found, since 0 is never a valid Android
            // resource ID.
            if (labelRes != 0) {
                getHost(TitlePanel.this)
                        .showToast(String.format(TitlePanel.this.getString(R.string.panel_ti_title_effect_duplicated),
                                TitlePanel.this.getString(labelRes)));
                return true;
            }
            return false;
        }

        public final boolean isUniqueType(int type) {
            return type == 0 || type == 2 || type == 3;
        }
    };

    public TimelineTrackContainerView.TrackContainerListener trackContainerListener = new TimelineTrackContainerView.TrackContainerListener() {

        public boolean hasMoved = false;

        @Override
        public void onTouchReset() {
            hasMoved = false;
        }

        @Override
        public void onTrackRelease(long position, boolean byScroller) {

            if (isHostGone()) {
                return;
            }

            getHost(TitlePanel.this).getScrubber().stop();

            // Seek the player to the specified position.
            getHost(TitlePanel.this).commitSeek(position);

            if (isScrolling(TitlePanel.this) && getTrimClip(TitlePanel.this) != null) {
                getTrimClip(TitlePanel.this).refresh();
                getTrimClip(TitlePanel.this).setCanMove(true);

                int[] pos = new int[2];
                getTrimClip(TitlePanel.this).getLocationOnScreen(pos);
                // Centres the handle on the clip's left edge. A clip at screen x 300 with a 40 px
                // handle places the handle at 280, and integer division drops the odd pixel of a
                // 41 px handle.
                getHandleView(TitlePanel.this).setX(pos[0] - getHandleView(TitlePanel.this).getWidth() / 2);
                getEmptyView(TitlePanel.this).setVisibility(View.VISIBLE);

                // Clearing the trim clip makes this block run only once per release.
                setTrimClip(TitlePanel.this, null);
            }
        }

        @Override
        public void onTrackScroll(long position, boolean byUser) {

            if (isHostGone()) {
                return;
            }

            if (getHost(TitlePanel.this).getPlayerControls().isPlaying()) {
                // The scrubber follows the track only while playing. Otherwise it is stopped.
                getHost(TitlePanel.this).getScrubber().scrubTo(TitlePanel.this.timeToProgress(position));
            } else {
                getHost(TitlePanel.this).getScrubber().stop();
            }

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

        @Override
        public void onScrollEnd(long position, boolean byUser) {

            if (isHostGone()) {
                return;
            }

            if (isTapOnly(byUser)) {
                return;
            }

            getHost(TitlePanel.this).endScrub();
        }

        public final boolean isHostGone() {
            return getHost(TitlePanel.this) == null;
        }

        public final boolean isTapOnly(boolean byScroller) {
            // True only when the event did not come from the scroller and no touch movement was
            // seen since the last reset.
            return !byScroller && !hasMoved;
        }
    };

    public TimelineTrackContainerView.TrackScaleListener trackScaleListener = new TimelineTrackContainerView.TrackScaleListener() {

        @Override
        public void onHeightChanged(int track) {
            View[] views = new View[] { getOverlayLayout(TitlePanel.this), getClipContainer(TitlePanel.this) };

            // The overlay and clip container share one height: the track value plus half the
            // editor limit. For example, 200 plus half of 40 gives 220.
            track += EditorFragment.getEditorLimit() / 2;

            for (View childView : views) {
                LayoutUtils.setHeight(childView, track);
            }
        }

        @Override
        public void onScale(ScaleGestureDetector scaleGestureDetector) {
            refreshPreviewStatic(TitlePanel.this);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            refreshPreviewStatic(TitlePanel.this);
        }

        @Override
        public void onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            TimelineScaleCallbacks.onTrackScale(this, scaleGestureDetector);
        }
    };

    public boolean clipTouchHandled = false;

    public View.OnTouchListener editTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (isBusyStatic(TitlePanel.this)) {
                // While busy, the touch is consumed so that nothing beneath it reacts.
                return true;
            }

            // Hit-testing runs only when no clip is selected. It uses the clip under the playhead,
            // not the touched one.
            if (getSelectedClip(TitlePanel.this) == null) {
                long currentPosition = getCurrentTime(TitlePanel.this);
                TimelineClipView clipViewAt = findClipByTimeStatic(TitlePanel.this, currentPosition);
                if (clipViewAt != null) {
                    EditorProject mgt = getClipAttrFromView(TitlePanel.this, clipViewAt);

                    if (mgt != null) {
                        setSelectedIndex(TitlePanel.this, getResizerView(TitlePanel.this).hitTest(new PointF(event.getX(), event.getY()), mgt,
                                getResizerView(TitlePanel.this).getWidth(), getResizerView(TitlePanel.this).getHeight()));

                        // A non-negative hit index selects the clip and applies its style.
                        if (getSelectedIndex(TitlePanel.this) >= 0) {
                            setSelectedClip(TitlePanel.this, clipViewAt);
                            applyClipStyleStatic(TitlePanel.this, getSelectedIndex(TitlePanel.this), mgt);
                        }

                        // A miss (-1) falls back to index 0 before it is stored on the project.
                        setSelectedIndex(TitlePanel.this, getSelectedIndex(TitlePanel.this) != -1 ? getSelectedIndex(TitlePanel.this) : 0);
                        mgt.setSelectedIndex(getSelectedIndex(TitlePanel.this));
                    } else {
                        // A clip view without an EditorProject leaves the index at -1.
                        setSelectedIndex(TitlePanel.this, -1);
                    }

                    setSnapping(TitlePanel.this, true);

                    clipViewAt.callOnClick();

                    return true;
                }
            }

            // Returning false lets other listeners handle touches once a clip is selected or when
            // no clip lies under the playhead.
            return false;
        }
    };

    public View.OnTouchListener idleTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // This listener never consumes a touch. It only commits changes when a clip is
            // selected and no drag is in progress.
            if (isBusyStatic(TitlePanel.this)) {
                return false;
            }

            if (getSelectedClip(TitlePanel.this) == null || getDragClip(TitlePanel.this) != null) {
                return false;
            }

            commitChangesStatic(TitlePanel.this);

            return false;
        }
    };

    public final TimelineClipView.ClipLayoutCallbacks clipAdapter = new TimelineClipView.ClipLayoutCallbacks() {

        @Override
        public int getRightEdge(TimelineClipView clipView) {
            TimelineUnit timelineUnit = getUnitFromView(clipView);

            if (timelineUnit != null) {
                long endUs = timelineUnit.getEndUs();
                // The right edge is derived from the unit's end time, and the view's current right
                // edge is used when it has no unit.
                return (int) timeToProgressStatic(TitlePanel.this, endUs);
            } else {
                return clipView.getRight();
            }
        }

        @Override
        public TimelineClipView.ClipBounds getClipBounds(TimelineClipView clipView) {
            TimelineClipView.ClipBounds requestClipBounds = new TimelineClipView.ClipBounds();

            TimelineUnit timelineUnit = getUnitFromView(clipView);

            // Without a unit, the bounds keep their default field values.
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

    static {
        // Warm up the font cache off the main thread.
        ThreadUtils.cachedExecutor.submit(() -> {
            FontCache.getFontList();
        });
    }

    public static void resetPanel(TitlePanel instance) {
        // Static forwarder to the instance method, so callers holding only the instance can reach
        // it.
        instance.updateTrimView();
    }

    public static void applyEffectAt(TitlePanel instance,
                                     EditorProject extraWindow, int effectClass) {
        instance.applyEffect(extraWindow, effectClass);
    }

    public static TimelineClipView getClipAt(TitlePanel instance, int effectClass) {
        return instance.slot(effectClass);
    }

}
