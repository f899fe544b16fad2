package com.en.creative.video.editing.page.editor.panel;

import android.graphics.Typeface;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import app.editing.data.DataForOptions;
import app.editor.actioneffect.ClipActionListener;
import app.editor.actioneffect.ClipListHelper;
import app.editor.actioneffect.ClipListProvider;
import app.editor.actioneffect.PanelCallbacks;
import app.editor.actioneffect.ResizerProvider;
import app.image.LayoutUtils;
import app.image.PopupHost;
import app.image.PopupUtils;
import app.movie.controller.EditorFragment;
import app.recycler.RecyclerBinder;
import app.res.drawable.DevFlags;
import app.sticker.library.TitleLibraryAdapter;
import app.timeline.EditorProject;
import app.timeline.TextStyle;
import app.timeline.TimelineUnit;
import app.undo.CommandKeeper;
import app.undo.TitleCommand;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.TimelineClipView;
import com.en.creative.video.editing.widget.TimelineTrackContainerView;
import com.en.creative.video.editing.widget.TrimView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TitlePanel extends EditorFragment
        implements ClipActionListener, ClipListProvider, EditorFragment.Marker, PopupHost, PanelCallbacks {

    public EditorHost host;

    public FrameLayout clipHost;
    public View timelineRoot;
    public View touchPanel;
    public TimelineTrackContainerView clipListView;

    public TextView label;
    public View dimOverlay;

    public boolean firstThumbLoad = false;
    public boolean dragActive;

    /**
     * Read once when the panel is created. It decides whether the touch seek pane is shown.
     */
    public boolean featureEffect = DevFlags.isInternalUser();

    public RecyclerBinder<TitleLibraryAdapter> titleAdapter;
    public TitleLibraryAdapter titleLibraryAdapter;
    public CommandKeeper undoManager;
    public boolean lockUserInput;
    public boolean addingClip;

    public long pendingTimeUs;
    public long rangeStartUs;
    public long rangeEndUs;

    /**
     * One listener per edge. The flag passed fixes the edge for the life of the panel.
     */
    public final EdgeTrimListener leftTrimListener = new EdgeTrimListener(true);
    public final EdgeTrimListener rightTrimListener = new EdgeTrimListener(false);

    public TextStyleModifier styleChanger = new TextStyleModifier();
    public View textHintContainer;
    public ArrayList<SubLayerSelectionView> hintViews = new ArrayList<>();

    public View trackHint;

    public interface EditorHost extends EditorFragment.EditorController, ResizerProvider {
        void moveClip(TimelineUnit clip, int targetIndex);
        DataForOptions getSelectedTrack();
        int getClipCount();
        void notifyChanged();
        int getSelectedIndex2();

    }

    /**
     * Handles drags on one trim edge. leftSide picks which end of the selected clip is changed.
     */
    public class EdgeTrimListener implements TrimView.OnValueChangeListener {
        public boolean leftSide;
        public boolean dragging;
        public long savedStart;
        public long savedEnd;


        public EdgeTrimListener(boolean left) {
            leftSide = left;
        }

        @Override
        public void onDragMove(long offsetUs) {
            // Only this callback returns early when no clip is selected. It does so before
            // anything is marked pending.
            if (getSelectedClip(TitlePanel.this) == null) {
                return;
            }
            markPending();
            // Seeking follows the dragging flag, while the time label is shown on every move.
            if (dragging) {
                getHost(TitlePanel.this).previewSeek(offsetUs);
            }
            getHost(TitlePanel.this).getTimeLabel().show(formatTime(offsetUs));
            applyTrimTime(offsetUs, leftSide);
            // The handle is centred on the clip's left or right screen edge: x = edge -
            // handleWidth / 2. For a clip at screen x 200 and 300 px wide with a 40 px handle, the
            // right handle goes to 480.
            int offset = leftSide ? 0 : getSelectedClip(TitlePanel.this).getWidth();
            int loc[] = new int[2];
            getSelectedClip(TitlePanel.this).getLocationOnScreen(loc);
            getHandleView(TitlePanel.this).setX(offset + loc[0] - getHandleView(TitlePanel.this).getWidth() / 2);

        }

        @Override
        public void onDragEnd(long offsetUs) {
            if (dragging) {
                getHost(TitlePanel.this).commitSeek(offsetUs);
            }
            getHost(TitlePanel.this).getTimeLabel().hide();
            applyTrimTime(offsetUs, leftSide);
            // After the drag the handle returns to the screen centre. For example, (1080 - 40) / 2
            // = 520.
            getHandleView(TitlePanel.this).setX((EditorFragment.getScreenWidth() - getHandleView(TitlePanel.this).getWidth()) / 2);
            // Scroll so that the playhead lands just inside the trimmed clip
            long playtime = !leftSide ? offsetUs - 160000L : offsetUs + 160000L;
            // With the 160000 µs (0.16 s) margin, a right-edge trim ending at 5000000 µs scrolls
            // to 4840000, and a left-edge trim starting at 5000000 scrolls to 5160000.
            getTrackView(TitlePanel.this).scrollToTime(playtime);
            finishDragStatic(TitlePanel.this);
            TitleCommand.TitleItem item = new TitleCommand.TitleItem();
            TimelineUnit TitleClip = TitlePanel.getUnitFromView(getSelectedClip(TitlePanel.this));
            if (TitleClip != null) {
                item.startTime = TitleClip.getBeginUs();
                item.endTime = TitleClip.getEndUs();
                // The fields named offset and duration hold the begin and end from before the
                // drag, not an offset or a length. startTime and endTime hold the new range, and
                // applyTrackEdits relies on this pairing.
                item.offset = savedStart;
                item.duration = savedEnd;
                item.operation = TitleCommand.TitleOperation.TRIM;
                TitlePanel.setTextStylesStatic(TitlePanel.this, Collections.singletonList(item));
            }
        }

        @Override
        public void onDragStart() {
            if (dragging) {
                getHost(TitlePanel.this).beginScrub();
            }
            TimelineUnit TitleClip = TitlePanel.getUnitFromView(getSelectedClip(TitlePanel.this));
            if (TitleClip != null) {
                // These values are captured so onDragEnd can record the range from before the
                // drag. If nothing is selected, the values from the previous drag remain.
                savedStart = TitleClip.getBeginUs();
                savedEnd = TitleClip.getEndUs();
            }
        }

        @Override
        public void onScroll(boolean leftTrim, int dx) {
            if (getTrackView(TitlePanel.this) == null) return;
            getTrackView(TitlePanel.this).scrollBy(dx, 0);
        }

        /**
         * A left trim moves the begin and repositions the view at the new begin. A right trim
         * changes only the end. In both cases the view is then resized to the new duration and the
         * panel is reset.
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
            resetPanel(TitlePanel.this);
        }
    }

    /**
     * Builds a style undo command. Nothing happens if either style is null, the two are the same,
     * there is no undo manager or host, or the index is negative.
     */
    public final void applyStyleChange(final int index, final TitleCommand.TitleDetailStyle previous, final TitleCommand.TitleDetailStyle next) {
        if (previous == null || next == null) {
            return;
        }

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
                    // The reflected method runs on the style modifier with (TextStyle,
                    // TitleDetailStyle, boolean). The boolean is true only when the edited clip is
                    // the selected one. Any exception, including a signature mismatch, is only
                    // logged and no hint is shown.
                    previous.styleChangeMethod.invoke(TitlePanel.getStyleModifier(TitlePanel.this), TitleUnit, previous, selectedIndex == index);
                    TitlePanel.this.showHint(TitlePanel.this.getResString(R.string.undo_string) + ":"
                            + TitlePanel.this.getResString(R.string.undo_redo_change_title_style));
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
                    TitlePanel.this.showHint(TitlePanel.this.getResString(R.string.redo_string) + ":"
                            + TitlePanel.this.getResString(R.string.undo_redo_change_title_style));
                } catch (Exception ex) {
                    Log.e(TitlePanel.getTag2(), "redo exception: " + ex);
                }
            }
        };
        // The command is handed to the host. This method applies neither style itself.
        host.onSelectEffect(command);
    }

    public final void updateTouchSeekPane() {
        if (touchPanel == null) {
            return;
        }
        // The pane is shown and handed to the host only when the flag is set. Otherwise it is
        // hidden and its touch listener is cleared. A null pane makes this a no-op.
        touchPanel.setVisibility(featureEffect ? View.VISIBLE : View.GONE);
        if (featureEffect) {
            host.setTouchSeekPane(touchPanel);
        } else {
            touchPanel.setOnTouchListener(null);
        }
    }

    /**
     * Builds one trim/delete command from edits, with an inverted copy of each item for undo.
     */
    public final void applyTrackEdits(final List<TitleCommand.TitleItem> edits) {
        if (undoManager == null || host == null) {
            return;
        }
        // Each undo item swaps the current range with the previous one
        List<TitleCommand.TitleItem> undoList = new ArrayList<>();
        for (TitleCommand.TitleItem item : edits) {
            TitleCommand.TitleItem inverse = new TitleCommand.TitleItem();
            // Swapping the two ranges turns an edit into its inverse. For example, start 2000000,
            // end 5000000, offset 1000000, duration 5000000 becomes start 1000000, end 5000000,
            // offset 2000000, duration 5000000.
            inverse.startTime = item.offset;
            inverse.endTime = item.duration;
            inverse.offset = item.startTime;
            inverse.duration = item.endTime;
            inverse.unit = item.unit;
            inverse.operation = item.operation;
            undoList.add(inverse);
        }
        // The undo list is built before the command, so every item already holds swapped ranges.
        TitleCommand command = new TitleCommand(undoList, edits, 13, 13) {
            @Override
            public void undo() {
                TitlePanel.stopScrolling(TitlePanel.this);
                for (TitleCommand.TitleItem u : undoList) {
                    if (u.operation == TitleCommand.TitleOperation.TRIM) {
                        // The clip is looked up by the range it has now (offset, duration) and
                        // then given the range in startTime and endTime. For undo, the two ranges
                        // were already swapped when the inverse was built.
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
                // Undo and redo finish in the same order: clear the selection, show the hint, end
                // the drag, refresh.
                TitlePanel.selectAndFocusStatic(TitlePanel.this, null, false);
                TitlePanel.this.showHint(TitlePanel.this.getResString(R.string.undo_string) + ":"
                        + TitlePanel.this.getResString(R.string.undo_redo_trim_title));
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
                        // Redo finds the clip at its range from before the delete, selects it,
                        // then removes its view. If no view matches, the item is skipped.
                        TimelineClipView view = TitlePanel.findClipAtStatic(TitlePanel.this, u.offset, u.duration);
                        if (view != null) {
                            TitlePanel.selectClipStatic(TitlePanel.this, view);
                            TitlePanel.getClipContainer(TitlePanel.this).removeView(view);
                        }
                    }
                }
                TitlePanel.selectAndFocusStatic(TitlePanel.this, null, false);
                TitlePanel.this.showHint(TitlePanel.this.getResString(R.string.redo_string) + ":"
                        + TitlePanel.this.getResString(R.string.undo_redo_trim_title));
                TitlePanel.finishDragStatic(TitlePanel.this);
                TitlePanel.refreshStatic(TitlePanel.this);
            }
        };
        host.onSelectEffect(command);
    }

    public final void updateTrackEmptySpaces() {
        // Each spacer is half the screen width, for example 540 on a 1080 px screen.
        int empty = EditorFragment.getScreenWidth() / 2;
        LayoutUtils.setHeight(findView(R.id.trackPreEmpty), empty);
        LayoutUtils.setHeight(findView(R.id.trackPostEmpty), empty);
    }

    /**
     * Clip references are refreshed before the thumbs are rebuilt. The scale listener is told the
     * new maximum track width last.
     */
    public final void rebuildTimeline() {
        refreshTitleClipRefs();
        rebuildClipThumbs();
        setTrackLayoutMode(true);
        trackScaleListener.onMaxTrackWidthChanged(clipListView.getMaxTrackWidth());
    }

    public final void attachTrackListeners() {
        // The widgets are initialised before clipListView receives its listeners.
        initTimelineWidgets();
        clipListView.setScaleListener(trackScaleListener);
        clipListView.addContainerListener(trackContainerListener);
        clipListView.setOnTouchListener(idleTouchListener);
    }

    /**
     * The ClipListProvider methods below all pass this panel to ClipListHelper.
     */
    @Override
    public TimelineUnit getUnitEndingAt(int index) {
        return ClipListHelper.getUnitEndingAt(this, index);
    }

    @Override
    public int getFirstIndex() {
        return ClipListHelper.getFirstIndex(this);
    }

    @Override
    public TimelineUnit getNearestUnit(int index) {
        return ClipListHelper.getNearestUnit(this, index);
    }

    @Override
    public TimelineUnit getUnitAt(int index) {
        return ClipListHelper.getUnitAt(this, index);
    }

    @Override
    public Pair createPopupContent(int index, ViewGroup group) {
        return PopupUtils.createPopupContent(this, index, group);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_editor_title_panel;
    }

    @Override
    public int getLastIndex() {
        return ClipListHelper.getLastIndex(this);
    }

    @Override
    public int getTitleResId() {
        return R.string.panel_ti_toolbar_title;
    }

    @Override
    public TimelineUnit getUnitStartingAt(int index) {
        return ClipListHelper.getUnitStartingAt(this, index);
    }

    @Override
    public TimelineUnit getPreviousUnit(int index) {
        return ClipListHelper.getPreviousUnit(this, index);
    }

    @Override
    public int getUnitCount() {
        return ClipListHelper.getUnitCount(this);
    }

    @Override
    public TimelineUnit getNextUnit(int index) {
        return ClipListHelper.getNextUnit(this, index);
    }

    /**
     * Every setter ignores a null unit and otherwise finishes with updateTextUnitStatic. The
     * overloads taking a TitleDetailStyle unpack one field so undo and redo can call them by
     * reflection. Their boolean is ignored except in the EditorProject overloads. Only
     * styleChanger creates an instance.
     */
    public class TextStyleModifier {
        private TextStyleModifier() {}

        public void setFontStyle(TextStyle TitleUnit, int style) {
            if (TitleUnit == null) {
                return;
            }
            TitleUnit.setFontStyle(style);
            updateTextUnitStatic(TitlePanel.this, TitleUnit);
        }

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
            // Turning the border on with no positive width gives it 0.06. A positive width is
            // kept, and turning the border off leaves the width unchanged.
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
            TitleUnit.setOpacity(alpha);
            updateTextUnitStatic(TitlePanel.this, TitleUnit);
        }

        public void setTextFaceColor(TextStyle TitleUnit, TitleCommand.TitleDetailStyle para, boolean change) {
            setTextFaceColor(TitleUnit, para.faceColor, para.faceOpacity);
        }

        public void setTextFaceColor(EditorProject TitleCtrl, int titleIndex, int color, boolean change) {
            if (TitleCtrl == null) {
                return;
            }
            // titleIndex must be a valid index into getTitleDetails(). With change set, that title
            // is selected before it is edited.
            if (change) {
                setSelectedIndex(TitlePanel.this, titleIndex);
            }

            ((EditorProject.TitleDetail) TitleCtrl.getTitleDetails().get(titleIndex)).fontColor = color;
            // The title is marked dirty before clip times are applied.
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
            // Turning the face on while it is fully transparent sets its opacity to 1.
            if (enable && TitleUnit.getFaceOpacity() <= 0f) {
                TitleUnit.setOpacity(1);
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
            // Both gradient colours get the same value, so the fill is a single colour.
            TitleUnit.setFontColors(color, color);
            TitleUnit.setOpacity(alpha);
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
            // Turning the shadow on with no positive distance gives it 3.0.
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
            // Only a change of font name or path is applied. The same name and path with a
            // different typeface does nothing.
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
            // With change set, trimming is turned on and the title is selected before the edit.
            if (change) {
                setTrimming(TitlePanel.this, true);
                setSelectedIndex(TitlePanel.this, titleIndex);
            }
            EditorProject.TitleDetail titleDetail = (EditorProject.TitleDetail) TitleCtrl.getTitleDetails().get(titleIndex);
            titleDetail.typeface = typeface;
            titleDetail.fontPath = fontPath;
            TitleCtrl.markTitleDirty(titleIndex);
            applyClipTimesStatic(TitlePanel.this, TitleCtrl);
        }

        public void setTypeface(EditorProject TitleCtrl, TitleCommand.TitleDetailStyle para, boolean change) {
            setTypeface(TitleCtrl, para.effectIndex, para.typeface, para.fontPath, change);
        }
    }
}
