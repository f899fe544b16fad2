package com.en.creative.video.editing.page.editor.panel;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.widget.InAppPurchaseLiteDialog;
import com.en.creative.video.editing.widget.ResizerView;
import com.en.creative.video.editing.widget.TextInputDialogFragment;
import com.en.creative.video.editing.widget.TimelineClipView;
import com.en.creative.video.editing.widget.TimelineTrackContainerView;
import com.en.creative.video.editing.widget.TrimView;

import app.image.PopupHost;
import app.res.drawable.DevFlags;
import app.studio.editor.analytics.Analytics;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import app.effect.model.EffectCatalog;
import app.effect.model.VideoEffect;
import app.core.FontCache;
import app.core.PremiumFeatures;
import app.timeline.EditorProject;
import app.timeline.MediaClip;
import app.timeline.Project;
import app.timeline.TextStyle;
import app.timeline.TimelineEditor;
import app.timeline.TimelineUnit;
import app.movie.controller.EditorFragment;
import app.movie.controller.TextOverlayPresenter;
import app.editing.data.DataForOptions;
import app.editor.actioneffect.EditorPanelMarker;
import app.editor.actioneffect.PanelCallbacks;
import app.editor.actioneffect.ResizerProvider;
import app.editor.actioneffect.TrackSource;
import app.undo.CommandKeeper;
import app.dialog.ZoomController;
import java.util.List;

public class TitlePanel extends EditorFragment implements EditorPanelMarker, TrackSource, EditorFragment.Marker, PopupHost, PanelCallbacks {

    public interface EditorHost extends EditorFragment.EditorController, ResizerProvider {
        int getSelectedIndex2();
        int getClipCount();
        void moveClip(TimelineUnit timelineUnit, int i);
        DataForOptions getSelectedTrack();
        void notifyChanged();
    }

    public View editorContainer;
    public TimelineTrackContainerView trackContainer;
    public ViewGroup clipContainer2;
    public TrimView trimView;
    public ZoomController clipEditor;
    public View playheadView, cursorView;
    public ViewSwitcher viewSwitcher;
    public View editorPanelView, bottomBar;
    public ResizerView resizerView;
    public TextView titleLabel;
    public View firstActionButton;
    public View applyButton, cancelButton;
    public boolean isDragging;
    public boolean initialized = false;
    public int selectedIndex = -1;
    public TimelineClipView activeTitleClip;
    public TimelineClipView selectedClipView;
    public EditorHost host;
    public TimelineUnit draggedClip;
    public TimelineUnit creditsTitle;
    public TimelineUnit outroTitle;
    public Path clipPath;
    public boolean isLocked;
    public CommandKeeper undoManager;
    public boolean fromTitleLayer;
    public final EdgeTrimListener leftTrimListener = new EdgeTrimListener(true);
    public DataForOptions selectedPanel;
    public TextOverlayPresenter editorHost;

    /**
     * Unit, index and view are read before the dialog opens, so the callback acts on the clip
     * selected now, not on whatever is selected when it returns.
     */
    public final void editClipText(int i, EditorProject pr) {
        if (k() == null || pr == null) return;

        EditorProject.TitleDetail detail = (EditorProject.TitleDetail) pr.getTitleDetails().get(i);
        TimelineUnit unit = getUnitFromViewStatic(selectedClipView);
        int unitIndex = getUnitIndex(unit);
        TimelineClipView clipView = selectedClipView;

        TextInputDialogFragment dialog = new TextInputDialogFragment();
        dialog.setInitialText(detail.text);
        dialog.hideDurationArea();
        dialog.setCallback(new TextInputDialogFragment.InputCallback() {
            @Override
            public void onInput(String result, long duration, int actionType) {
                TimelineUnit oldUnit = unit;
                if (oldUnit == null) return;

                // Action 0 applies the text; action 1 opens the style dialog. The old text and
                // length are read before applying, so the second call receives both the before and
                // the after values.
                if (actionType == 0) {
                    String oldText = detail.text;
                    long startTime = oldUnit.getDurationUs();

                    applyClipNameStatic(TitlePanel.this, clipView, i, result, duration);
                    addTextClipAtStatic(TitlePanel.this, unitIndex, i, oldText, result, startTime, duration);
                } else if (actionType == 1) {
                    openStyleDialogStatic(TitlePanel.this);
                }
            }
        });
        dialog.p3(k().S2(), "EditText");
    }

    /**
     * The tap-to-edit text replaces the template text unless it is credits (3) with no renderer
     * font path.
     */
    public final void ensureTapHint(TextStyle unit, int i) {
        if (unit.getRendererFontPath() != null || i != 3) {
            unit.setText(App.getAppContext().getResources()
                .getString(com.en.creative.video.editing.R.string.panel_ti_tap_to_edit));
        }
    }

    /**
     * Material codes: 0 is intro, 2 outro and 3 credits, as applyTitleEffect maps them. Returns
     * null when nothing can be placed.
     */
    public final TimelineUnit createClip(long nowUs, VideoEffect effect, int material) {
        Project outPrj = host.getVideoSize();

        // Materials 1, 8 and 9 are never placed on top of an existing title clip at the playhead.
        if ((material == 1 || material == 8 || material == 9)
                && findClipByTime(nowUs) != null) {
            return null;
        }

        // Free-placed materials get only the gap after nowUs; all others get a fixed 5 s
        // (5,000,000 µs). The gap is measured before nowUs is moved for intro, outro and credits,
        // but those use the fixed value anyway.
        long space = (material == 1 || material == 6 || material == 8 || material == 9)
                ? freeSpaceAfter(nowUs)
                : 5000000;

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

        if (space <= 0) return null;

        TextStyle ts = createTextStyle(effect, material);
        // Duration is capped by the effect's own length; a 3 s gap with a 4 s effect gives
        // 3,000,000 µs.
        space = Math.min(space, effect.getDurationUs());
        applyTitleEffect(ts, outPrj.isPortrait(), material);

        return createTimelineUnit(ts, nowUs, space);
    }

    /**
     * The active title clip is chosen only when focusing is requested, the clip is under the
     * playhead and both reverse options are off.
     */
    public final void rebuildTrackViews(boolean bFocusLast) {
        clipContainer2.removeAllViews();

        int count = getSelectedIndex();
        for (int i = 0; i < count; i++) {
            TimelineUnit unit = getTitleClip(i);
            TimelineClipView view = createClipView(unit);
            if (isUnitActive(unit) && bFocusLast &&
                    selectedPanel.enableReverse == false &&
                    selectedPanel.enableReverseRepeat == false) {
                activeTitleClip = view;

                resizerView.findViewById(com.en.creative.video.editing.R.id.rz_control_corner_right_top)
                    .setVisibility(View.GONE);
                resizerView.findViewById(com.en.creative.video.editing.R.id.rz_control_corner_right_top_default)
                    .setVisibility(View.VISIBLE);
            }

            clipContainer2.addView(view);
        }
    }

    /**
     * Returns false only when bounds exist and the resizer is shown. Bounds are fractions of the
     * parent size: centerX 0.5 on a 1080 px parent gives 540.
     */
    public final boolean isClipMovable(EditorProject prj) {
        if (prj == null) return true;

        Point screen = getParentSize();
        EditorProject.Bounds b = prj.getBounds();

        if (b != null) {
            prj.setCenterX(resizerView.getWidth());
            prj.setCenterY(resizerView.getHeight());
            clipPath = prj.getPathAt(selectedIndex);

            boundsCallback.onBoundsComputed(b.centerX * screen.x, b.centerY * screen.y, b.width * screen.x,
                b.height * screen.y, b.radius);
            resizerView.setVisibility(View.VISIBLE);
            return false;
        }

        logError("Null on coord! showMGTPosition");
        return true;
    }

    /**
     * After the rebuild, the new view is found by its start time and clicked, which selects it.
     */
    public final TimelineUnit createClipFromTemplate(EditorProject pr, long startUs, long durationUs) {
        TimelineUnit result = createTitleClip(pr, startUs, durationUs);

        restoreSelection();
        finishDrag();

        TimelineClipView clipView = findClipByTime(startUs);

        if (clipView != null) {
            setClipTitle(clipView, ((EditorProject.TitleDetail) pr.getTitleDetails().get(0)).text);
            clipView.callOnClick();
        }
        return result;
    }

    public final void hideControls() {
        getUnitFromViewStatic(activeTitleClip);

        viewSwitcher.setVisibility(View.INVISIBLE);
        editorPanelView.setVisibility(View.INVISIBLE);
        bottomBar.setVisibility(View.INVISIBLE);
        trackContainer.setVisibility(View.INVISIBLE);
        viewSwitcher.setOnClickListener(null);
    }

    public final void openEditor() {
        if (k() == null) return;

        TimelineUnit unit = getUnitFromViewStatic(selectedClipView);
        TextStyle ts = getTextUnit(selectedClipView);
        int index = getUnitIndex(unit);

        if (unit == null || ts == null) return;
        // With no active title clip, any open EditText or EditStyle dialog is closed before a new
        // one opens.
        if (activeTitleClip == null) {
            saveState();
        }

        TextInputDialogFragment che = new TextInputDialogFragment();
        che.setInitialText(ts.getText())
                .setInitialDuration(unit.getDurationUs())
                .setMaxDuration(getMaxDuration() - 500000L)
                .setCallback(new TextInputDialogFragment.InputCallback() {
                    @Override
                    public void onInput(String str, long j, int i) {
                        if (i == 0) {
                            if (getHost(TitlePanel.this) == null) return;
                            String str2 = ts.getText();
                            long c2 = unit.getDurationUs();
                            updateUnitStatic(TitlePanel.this, unit, ts, index, str, j);
                            addTextClipStatic(TitlePanel.this, index, str2, str, c2, j);

                        } else if (i == 1) {
                            openStyleDialogStatic(TitlePanel.this);
                        }
                    }
                });
        che.p3(k().S2(), "EditText");
    }

    /**
     * When the clip has both a text unit and project data, the resizer ends up hidden because the
     * project check runs last.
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

    public final TimelineUnit createTitleClip(EditorProject purpose, long startUs, long durUs) {
        purpose.setInPointUs(0);
        purpose.setOutPointUs(durUs);
        TimelineUnit p = new TimelineUnit();
        p.setContent(purpose);
        p.setBeginUs(startUs);
        p.setEndUs(durUs + startUs);

        Project proj = host.getVideoSize();
        int index = TimelineEditor.countClipsBefore(proj, 1, startUs);
        proj.addClip(1, index, p);
        return p;
    }

    public final void hideAnimatedPanel() {
        if (selectedClipView != null) {
            cursorView.setAlpha(0.0f);
            cursorView.setVisibility(View.VISIBLE);
            cursorView.animate().alpha(1.0f).setDuration(50L).start();
        } else {
            cursorView.setVisibility(View.GONE);
        }
        cursorView.setVisibility(View.GONE);
    }

    /**
     * Title clips live on track 1 and the matching placeholder clips on track 0, so both tracks
     * stay in step.
     */
    public final TimelineUnit createTimelineUnit(TextStyle style, long start, long duration) {
        style.setInPointUs(0);
        style.setOutPointUs(duration);
        TimelineUnit unit = new TimelineUnit();

        unit.setContent(style);
        unit.setBeginUs(start);
        unit.setEndUs(start + duration);

        int track;
        Project rawProj = host.getVideoSize();
        // Intro: the first main clip is replaced, the title goes first on track 1, the other
        // tracks are pushed back past it, and a default clip of the same span is put at the start
        // of track 0.
        if (style.isIntro()) {
            removeClipAt(0);
            rawProj.addClip(1, 0, unit);
            TimelineEditor.shiftTrack(rawProj, duration, 0);
            TimelineEditor.shiftAllTracks(rawProj, getTitleClip(0).getEndUs(), 1);
            rawProj.addClip(0, 0, createDefaultClip(unit.getBeginUs(), unit.getDurationUs()));

        } else if (style.isOutro()) {
            // Without credits the outro is appended after the last title and starts at the current
            // timeline end. With credits it is inserted just before them and keeps its computed
            // start.
            if (creditsTitle == null) {
                track = getSelectedIndex();
                removeClipAt(getMainTrackSize() - 1);
                unit.setBeginUs(getTimelineEnd());
                unit.setEndUs(getTimelineEnd() + duration);
            } else {
                track = getSelectedIndex() - 1;
            }

            rawProj.addClip(1, track, unit);
            TimelineUnit unit2 = createDefaultClip(unit.getBeginUs(), unit.getDurationUs());
            rawProj.addClip(0, creditsTitle != null ? getMainTrackSize() - 1 : getMainTrackSize(), unit2);
            // With credits the later title clips are shifted past the new outro's end, and track 0
            // is closed up afterwards.
            if (creditsTitle != null) {
                TimelineEditor.shiftClips(rawProj, unit.getEndUs(), 1, track + 1, getSelectedIndex());
                TimelineEditor.closeTrackGaps(rawProj, 0);
            }

        } else if (style.isCredits()) {
            // Credits replace the last main clip and are always appended at the timeline end.
            int tc = getMainTrackSize() - 1;
            removeClipAt(tc);
            unit.setBeginUs(getTimelineEnd());
            unit.setEndUs(getTimelineEnd() + duration);
            rawProj.addClip(1, getSelectedIndex(), unit);
            TimelineUnit unit2 = createDefaultClip(unit.getBeginUs(), unit.getDurationUs());
            rawProj.addClip(0, getMainTrackSize(), unit2);

        } else {
            // Plain titles are inserted at the index that keeps track 1 sorted by start time.
            rawProj.addClip(1, TimelineEditor.countClipsBefore(rawProj, 1, start), unit);
        }
        return unit;
    }

    public final void setViewVisible(View vw, boolean isVisible) {
        if (vw == null) return;
        vw.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean H1(MenuItem menuItem) {
        super.H1(menuItem);

        if (menuItem.getItemId() == com.en.creative.video.editing.R.id.editorMenuApply) {
            // A repeated tap within the debounce window is consumed without applying again.
            if (isDebounced()) return true;

            if (hasChanges) logTitleApply();
            if (selectedClipView != null) commitChanges();

            // The premium offer appears only when the remote flag is on and a premium title or
            // style is used. Every path resets the editor; only completion logs reason 19 and
            // hides the duration label.
            if (RemoteConfig.getBoolean(RemoteConfigKey.SHOW_IAPLITE_PAGE) &&
                    (hasPremiumTitle() || hasPremiumStyle())) {
                InAppPurchaseLiteDialog dialog = new InAppPurchaseLiteDialog();
                Bundle bundle = new Bundle();
                bundle.putString("EXTRA_CONTENT", C0().getString(
                    com.en.creative.video.editing.R.string.try_premium_mgt));
                bundle.putBoolean("HIDE_FEATURE_VIEW", true);
                bundle.putInt("EXTRA_LAUNCH_IAP_REASON", 19);

                dialog.J2(bundle);
                dialog.setPurchaseFlow(host);
                dialog.setListener(new InAppPurchaseLiteDialog.RejectListener() {
                    @Override
                    public void onClosed() {
                        getDurationLabel(TitlePanel.this).setVisibility(View.VISIBLE);
                        getHost(TitlePanel.this).resetEditor();
                    }

                    @Override
                    public void onComplete() {
                        Analytics.logIapPage(19);
                        getDurationLabel(TitlePanel.this).setVisibility(View.INVISIBLE);
                        getHost(TitlePanel.this).resetEditor();
                    }
                });
                dialog.p3(n0(), "InAppPurchaseLiteDialog");
            } else {
                host.resetEditor();
            }
            return true;
        }
        return false;
    }

    /**
     * Portrait text is enlarged by 1.5, or by 1.2 for credits; a norm size of 0.1 becomes 0.15.
     * Text still showing the tap placeholder is never scaled.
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
            // Material 8 is premium when its renderer font path is a catalog effect name. Material
            // 9 is premium when its text is a built-in name.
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

        String placeholder = App.getResString(com.en.creative.video.editing.R.string.panel_ti_tap_to_edit);
        if (ts.getText().equals(placeholder)) return;

        if (isPortrait)
            ts.setNormFontSize(ts.getNormFontSize() * fontScale);
    }

    /**
     * The interval is half-open: a clip is active from its begin up to, but not including, its
     * end. Only intro, outro and credits count.
     */
    public final boolean isUnitActive(TimelineUnit lp) {
        long time = host.getCurrentTimeUs();
        if (lp.getBeginUs() > time || time >= lp.getEndUs()) return false;

        TextStyle unit = getTextUnitOf(lp);
        if (unit == null) return false;

        return unit.isIntro() || unit.isOutro() || unit.isCredits();
    }

    public final void updateButtons() {
        boolean bShowFree = selectedClipView != null;
        // The playhead view is shown only to internal users; the action buttons need a selected
        // clip.
        if (DevFlags.isInternalUser())
            playheadView.setVisibility(View.VISIBLE);
        else
            playheadView.setVisibility(View.GONE);

        firstActionButton.setEnabled(bShowFree);
        applyButton.setEnabled(bShowFree);
        cancelButton.setEnabled(bShowFree);
    }

    public final TextStyle createTextStyle(VideoEffect effect, int material) {
        TextStyle st = new TextStyle(effect.getTemplate().copy());
        if (!st.hasPresetText()) ensureTapHint(st, material);

        FontCache.FontItem fi;
        if (st.getFontInfo() != null) {
            fi = findFontByName(st.getFontInfo().getName());
        } else {
            fi = FontCache.createDefaultFont();
        }

        st.setFontName(fi.name);
        st.setFontPath(fi.path);
        st.setTypeface(fi.typeface);
        // These defaults are written only when the feature is off, so enabled settings from the
        // template are kept.
        if (st.getFontColorNum() < 2) {
            st.setGradientDirection(90);
        }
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

        st.setInPointUs(0);
        st.setOutPointUs(effect.getDurationUs());
        // -1 is passed as the maximum duration for new title styles.
        st.setMaxDurationUs(-1);

        return st;
    }

    public final boolean isAnyClipHighlighted() {
        if (clipContainer2 == null) return false;

        for (int i = 0; i < clipContainer2.getChildCount(); i++) {
            if (((TimelineClipView) clipContainer2.getChildAt(i)).isHighlighted()) {
                return true;
            }
        }
        return false;
    }

    public final void refreshPanels() {
        refreshToolbar();
        refreshTimeline();
    }

    /**
     * Hit test: b must fall in a 5×5 square centred on a, be on the same corner and differ in
     * angle by under 5. For a at (100, 100) the square spans 97.5 to 102.5.
     */
    public final boolean isHandleHit(ResizerView.HandleState a, ResizerView.HandleState b) {
        float size = 5.0F;
        float left = a.x - size / 2.0F;
        float top = a.y - size / 2.0F;

        RectF rect = new RectF(left, top, left + size, top + size);
        if (rect.contains(b.x, b.y) &&
            a.corner == b.corner &&
            Math.abs(a.angle - b.angle) < size) {
            return true;
        }
        return false;
    }

    public final void setClipWidth(TimelineClipView clipView, long durationUs) {
        int widthPx = (int) timeToProgress(durationUs);
        ViewGroup.LayoutParams lp = clipView.getLayoutParams();
        if (lp == null) {
            // -1 is MATCH_PARENT, so the clip fills the row height.
            lp = new RelativeLayout.LayoutParams(widthPx, -1);
        }
        lp.width = widthPx;
        clipView.setLayoutParams(lp);
    }

    /**
     * The trim range runs from the end of the nearest earlier title to the start of the nearest
     * later one. Neighbours ending at 2 s and starting at 7 s give [2 s, 7 s]. The clip itself
     * fails both tests and never limits itself.
     */
    public final TrimView.TrimRangeInfo getTrimInfo(View view) {
        TimelineUnit unit = getUnitFromViewStatic(view);
        if (unit == null) return null;

        // The lower bound never goes below draggedClip's duration when draggedClip is set.
        long minStart = draggedClip != null ? draggedClip.getDurationUs() : 0;
        long maxEnd = getTimeline().getContentDuration();

        for (int i = 0; i < getSelectedIndex(); i++) {
            TimelineUnit u = getTitleClip(i);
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

    public final void hideClipControls() {
        getClipAttr(selectedClipView);
        getTextUnit(selectedClipView);

        playheadView.setVisibility(View.GONE);
    }

    public final TimelineClipView createClipLayout(TimelineUnit unit) {
        TimelineClipView clipView = new TimelineClipView(k());
        clipView.setTag(com.en.creative.video.editing.R.id.timeline_unit, unit);
        clipView.setScaleInfo(clipAdapter);
        setClipWidth(clipView, unit.getDurationUs());
        return clipView;
    }

    /**
     * The scaler is synced first so the rebuilt views and the trim view share the same time scale.
     * Rebuilding with false never sets the active title clip.
     */
    public final void restoreSelection() {
        syncScaler();
        refreshTitleClipRefs();
        rebuildClipThumbs();
        rebuildTrackViews(false);
        trackScaleListener.onScaleChanged(trackContainer.getMaxTrackWidth());
    }

    @Override
    public CommandKeeper getUndoManager() {
        return undoManager;
    }

    public final TimelineClipView createClipView(TimelineUnit unit) {
        // The right limit is the start of the credits, else of the outro, capped by content
        // duration. A result of 0 means no limit, so the full content duration is used.
        long maxEnd = creditsTitle != null ? creditsTitle.getBeginUs()
                : (outroTitle != null ? outroTitle.getBeginUs() : 0);
        maxEnd = Math.min(maxEnd, getTimeline().getContentDuration());

        if (maxEnd == 0) {
            maxEnd = getTimeline().getContentDuration();
        }

        LayoutInflater inflater = LayoutInflater.from(f0());
        TimelineClipView clipView = (TimelineClipView) inflater.inflate(
                com.en.creative.video.editing.R.layout.material_item_view, clipContainer2, false);
        clipView.setTag(com.en.creative.video.editing.R.id.timeline_unit, unit);

        clipView.setScaleInfo(clipAdapter);
        clipView.setTimeScaler(clipEditor);
        clipView.setLimitStart(draggedClip != null ? draggedClip.getDurationUs() : 0L);
        clipView.setLimitEnd(maxEnd);
        clipView.setOffsetChangedListener(clipDragListener);
        bindClipView(clipView, unit.getDurationUs());
        moveClip(clipView, unit.getBeginUs());
        bindClickListeners(clipView);
        return clipView;
    }

    public final void applyClipTimes(EditorProject prj) {
        if (prj != null) prj.applyTimes();
        notifyOwner();
    }

    /**
     * Only a main clip with a link is removed. Pos 0 clears the next clip's link, any other pos
     * clears the previous clip's link, then track 0 is closed up.
     */
    public final void rebindClip(int pos) {
        Project proj = host.getVideoSize();
        TimelineUnit unit = getMainClip(pos);
        MediaClip i = getUnitInfo(unit);

        if (i != null && i.hasLink()) {
            if (pos == 0) {
                TimelineUnit next = proj.getClip(0, pos + 1);
                clearClipLink(next, true);
            } else {
                TimelineUnit previous = proj.getClip(0, pos - 1);
                clearClipLink(previous, false);
            }
            removeMainClip(pos);
            TimelineEditor.closeTrackGaps(host.getVideoSize(), 0);
        }
    }

    public final void showPathAt(EditorProject prj, int i) {
        Path path = prj.getPathAt(i);
        if (path != null) {
            resizerView.showPath(path, 0);
        }
    }

    public final void refresh() {
        if (host == null) return;

        // Premium flags are refreshed even when there is no title label.
        PremiumFeatures.updateTitleFeatures(host.getVideoSize(), true);
        PremiumFeatures.updateTextFeatures(host.getVideoSize(), true);

        if (titleLabel == null) return;
        titleLabel.setVisibility(hasOverlap() ? View.VISIBLE : View.INVISIBLE);
    }

    public final void resetSelection() {
        markPending();
        recordAddOrRemoveTitle(11, selectedClipView);
        selectClip(selectedClipView);
        restoreSelection();
        commitChanges();
        updateTextUnit(null);
        finishDrag();
    }

    public final void notifyOwner() {
        if (host == null) return;
        host.notifyChanged();
    }

    /**
     * Mirror of createTimelineUnit: removes the title and its track-0 placeholder by the same
     * index rules.
     */
    public final void selectUnit(TimelineUnit unit2) {
        if (unit2 == null) return;

        TextStyle ts = getTextUnitOf(unit2);
        Project prj = host.getVideoSize();

        if (ts != null && ts.isIntro()) {
            TimelineUnit unit3 = getTitleClip(0);
            // This is the negative intro length: begin 0 and end 3,000,000 give -3,000,000, which
            // pulls every track back by 3 s.
            long l = unit3.getBeginUs() - unit3.getEndUs();

            removeTitleClip(0);
            rebindClip(0);

            TimelineEditor.shiftTrack(prj, 0L, 0);
            TimelineEditor.shiftAllTracks(prj, l, 0);

        } else if (ts != null && ts.isOutro()) {
            int track;
            int clip;

            // The outro is the last title, or the second to last when credits follow it; the same
            // holds for its main-track clip.
            if (creditsTitle == null) {
                track = getSelectedIndex() - 1;
                clip = getMainTrackSize() - 1;

            } else {
                track = getSelectedIndex() - 2;
                clip = getMainTrackSize() - 2;
            }

            removeTitleClip(track);
            rebindClip(clip);

            if (creditsTitle != null) {
                TimelineEditor.shiftClips(prj, unit2.getBeginUs(), 1, track, getSelectedIndex());
            }

        } else if (ts != null && ts.isCredits()) {
            removeTitleClip(getSelectedIndex() - 1);
            rebindClip(getMainTrackSize() - 1);

        } else {
            int track = findClipIndex(unit2.getBeginUs(), unit2.getEndUs());
            removeTitleClip(track);
        }
    }

    public final void syncScaler() {
        clipEditor = trackContainer.getScaler();
        trimView.setTimeScaler(clipEditor);
    }

    @Override
    public void Q1() {
        super.Q1();
        if (k() == null) return;

        if (editorContainer == null) {
            return;
        }

        // Controls are hidden on Q1 only while an active title clip exists.
        if (activeTitleClip != null) {
            hideControls();
        }
    }

    public final void selectClip(TimelineClipView tlv) {
        selectUnit(getUnitFromViewStatic(tlv));
    }

    public final void updateTextUnit(TextStyle style) {
        setUnitLocked(style, true);
    }

    public final void commitChanges() {
        selectAndFocus(null, true);
    }

    /**
     * Bounds are recomputed before the presenter gets the style; a full layout runs only when
     * isLocked is true.
     */
    public final void setUnitLocked(TextStyle ts, boolean isLocked) {
        if (ts != null) ts.updateBounds();

        editorHost.setStyle(ts);
        if (isLocked) editorHost.layout();

        editorHost.refresh();
        notifyOwner();
    }

    public final void saveState() {
        closeFragmentByTag("EditText");
        closeFragmentByTag("EditStyle");
    }
}
