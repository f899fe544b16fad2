package com.en.creative.video.editing.page.editor.panel;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import app.cache.MotionGraphicsCache;
import app.dialog.InAppPurchaseCallbacks;
import app.dialog.ZoomController;
import app.editor.actioneffect.ClipActionListener;
import app.editor.actioneffect.PanelCallbacks;
import app.editor.actioneffect.TrackSource;
import app.image.PopupHost;
import app.movie.controller.EditorFragment;
import app.movie.controller.TextOverlayPresenter;
import app.sticker.library.TitleLibraryAdapter;
import app.timeline.Clip;
import app.timeline.EditorProject;
import app.timeline.TextStyle;
import app.timeline.TimelineUnit;
import app.undo.CommandKeeper;
import app.undo.TitleCommand;
import analytics.FlurryAgentUtils;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.InAppPurchaseDialog;
import com.en.creative.video.editing.widget.ResizerView;
import com.en.creative.video.editing.widget.TimelineClipView;
import com.en.creative.video.editing.widget.TrimView;
import ui.editor.playback.SwitcherControl;
import java.util.ArrayList;

public class TitlePanel extends EditorFragment
        implements ClipActionListener, TrackSource, EditorFragment.Marker, PopupHost, PanelCallbacks {

    // --- UI & Layout ---
    public TextView titleLabel;
    public TextView endTimeText;
    public View playheadView;
    public View firstActionButton;
    public View applyButton;
    public View cancelButton;
    public ViewSwitcher viewSwitcher;
    public ResizerView resizerView;
    public ZoomController clipEditor;
    public TrimView trimView;

    // --- State & Data ---
    public int dragIndex;
    public long dragOriginTime;

    // Cached references to the special title clips of the project
    public TimelineUnit draggedClip;
    public TimelineUnit outroTitle;
    public TimelineUnit creditsTitle;
    public TimelineClipView cachedClipView;
    public TimelineClipView selectedClipView;
    
    // --- Controllers & Logic ---
    public EditorHost host;
    public TextOverlayPresenter editorHost;
    public View cursorView;
    public View previewView;

    // --- Listeners ---
    public final EdgeTrimListener leftTrimListener = new EdgeTrimListener(true);
    public final EdgeTrimListener rightTrimListener = new EdgeTrimListener(false);
    public SwitcherControl clipProvider;

    // --- Feature & State Flags ---
    public boolean initialized = false;
    /**
     * The mode is read once, when the panel is created.
     */
    public int defaultMode = EditorFragment.getEditorLimit();
    public CommandKeeper undoManager;

    // --- Helpers & Collections ---
    public ArrayList<SubLayerSelectionView> subLayerViews = new ArrayList<>();
    public TextStyleModifier textStyleModifier = new TextStyleModifier(null);
    public View anchorView;
    public ViewGroup clipContainer2;

    // States 
    public boolean fromTitleLayer;
    public boolean isLocked;

    public final TimelineClipView getClipViewAt(int index) {
        ViewGroup group = clipContainer2;
        // Out-of-range indices, including -1, and a missing container give null instead of
        // throwing.
        if (group != null && index >= 0 && index < group.getChildCount()) {
            return (TimelineClipView) clipContainer2.getChildAt(index);
        } else {
            return null;
        }
    }


    /**
     * Shows the in-app purchase dialog; once the purchase completes the titles are reloaded.
     */
    public final void showPurchaseDialog() {
        host.showPurchaseDialog(new InAppPurchaseDialog.PurchaseCallback() {
            @Override
            public void onComplete() {
                // Reloading the adapter lets the purchased titles show, and the duration label is
                // then hidden.
                FlurryAgentUtils.logIapPurchasePage(19);
                ((TitleLibraryAdapter) getTitleAdapter(TitlePanel.this).adapter).reloadTitles();
                getDurationLabel(TitlePanel.this).setVisibility(View.INVISIBLE);
            }
            @Override
            public void onRestoreStart() {
                InAppPurchaseCallbacks.onStart(this);
            }
            @Override
            public void onCancel() {
                InAppPurchaseCallbacks.onRetry(this);
            }
            @Override
            public void onDismiss() {
                InAppPurchaseCallbacks.onCancel(this);
            }
            @Override
            public void onFail() {
                InAppPurchaseCallbacks.onOther(this);
            }
            @Override
            public void onError(int errorCode) {
                InAppPurchaseCallbacks.onStates(this, errorCode);
            }
        });
    }

    /**
     * Returns the clip view whose time range contains the given time, or null.
     */
    public final TimelineClipView findClipByTime(long absoluteTime) {
        for (int i = 0; i < clipContainer2.getChildCount(); i++) {
            TimelineClipView childView = (TimelineClipView) clipContainer2.getChildAt(i);
            TimelineUnit titleModel = getUnitFromViewStatic(childView);
            // The range is half-open: a time equal to a clip's end belongs to the next clip, so
            // two adjacent clips never both match. Example: clips [0, 3000) and [3000, 5000) with
            // time 3000 give the second clip.
            if (titleModel.getBeginTime() <= absoluteTime && absoluteTime < titleModel.getEndTime()) {
                return childView;
            }
        }
        return null;
    }

    /**
     * Walks all units of the track and remembers the intro, outro and credits title clips.
     */
    public final void refreshTitleClipRefs() {
        // The three references are cleared first so that a title removed since the last walk does
        // not stay cached.
        draggedClip = null;
        outroTitle = null;
        creditsTitle = null;

        for (int i = 0; i < getUnitCount(); i++) {
            TimelineUnit clip = getTrackClipAt(i);
            TextStyle text = getTextUnitOf(clip);
            if (text == null) {
                continue;
            }

            // The checks are exclusive and run in track order. A style that reports several kinds
            // counts only as the first one tested, and when several clips share a kind the last
            // one in the track wins.
            if (text.isIntroTitle()) {
                draggedClip = clip;
            } else if (text.isOutroTitle()) {
                outroTitle = clip;
            } else if (text.isCreditsTitle()) {
                creditsTitle = clip;
            }
        }
    }

    /**
     * Finds another clip view, other than the one at the skipped index, with the same time range as the given unit.
     */
    public final TimelineClipView findClipForUnit(TimelineUnit clip, int baseIndex) {
        for (int i = 0; i < clipContainer2.getChildCount(); i++) {
            // The view at baseIndex is skipped so a clip never matches itself. A negative
            // baseIndex skips nothing. The first view with the exact same begin and end is
            // returned.
            if (i == baseIndex) continue;
            TimelineClipView childView = (TimelineClipView) clipContainer2.getChildAt(i);
            TimelineUnit childUnit = getUnitFromViewStatic(childView);
            if (childUnit.getBeginTime() == clip.getBeginTime() && childUnit.getEndTime() == clip.getEndTime()) {
                return childView;
            }
        }
        return null;
    }

    /**
     * Sets the title text shown on the clip view, if any.
     */
    public final void setClipTitle(TimelineClipView view, String text) {
        if (view == null) return;
        TextView titleView = view.findViewById(R.id.item_view_title);
        // A null text leaves the current label unchanged.
        if (text != null) {
            titleView.setText(text);
        }
    }

    /**
     * Replaces a title's text and shifts its start by the given offset, then rebuilds the track
     * views and reselects the view at the given index.
     */
    public final void updateTitleClip(TimelineUnit clip, TextStyle text, int text2, String src, long text3) {
        markPending();
        text.getText();
      
        // The duration is read before any field changes, so resizeClipInTrack receives the clip's
        // old duration.
        long text4 = clip.getDuration();
        text.setText(src);
        long i = text3;
        // The same offset moves both the unit and its text style, so their start times stay
        // aligned. Example: begin 2000 and offset 500 give 2500 for both.
        clip.setBeginTime(clip.getBeginTime() + i);
        text.setStartTime(text.getStartTime() + i);
        TextStyle.Coordinates p = text.getCoordinates();
        // Position, alignment and rotation are kept. Only the two size arguments are passed as
        // -1f.
        text.setCoordinates(p.coordX, p.coordY, -1f, -1f, p.horizontalAlign, p.verticalAlign, p.rotateAngle);
        clip.setClip(text);
        updateTextUnit(text);
        resizeClipInTrack(clip, text4);
        
        restoreSelection();
        refreshPreview();
        finishDrag();

        // The selected view is looked up by index only after the refresh steps have run. It is
        // null if the index is out of range.
        selectedClipView = getClipViewAt(text2);
    }

    /**
     * Records an undoable add (types 0-3, 6-10) or remove (type 11) of a title clip.
     */
    public final void recordAddOrRemoveTitle(int changeType, TimelineClipView view) {
        if (undoManager == null || host == null || view == null) return;

        TimelineUnit deltaTime = getUnitFromViewStatic(view);
        // Types 0-3 and 6-10 record an add and type 11 records a remove. Any other type records
        // nothing.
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
                if (deltaTime == null) return;
                // The old unit is null and the new one is the added unit. Redo re-adds the unit
                // and undo selects it again.
                host.executeCommand(new TitleCommand(null, deltaTime, changeType, changeType) {
                        @Override
                        public void redo() {
                            stopScrolling(TitlePanel.this);
                            // The clip type decides which library callback re-adds the unit. Any
                            // other clip type only shows the hint and refreshes.
                            if (deltaTime.getClip() instanceof TextStyle) {
                                getLibraryCallback(TitlePanel.this).onPackSelected(deltaTime);
                            } else if (deltaTime.getClip() instanceof EditorProject) {
                                getLibraryListener(TitlePanel.this).onPackChosen(deltaTime);
                            }
                            String cached = MotionGraphicsCache.obtain().resolveClipTitle(deltaTime);
                            TitlePanel.this.showHint(String.format(TitlePanel.this.getString(R.string.redo_string_add_title),
                                    cached == null ? TitlePanel.this.getString(R.string.FX_None) : cached));
                            refreshStatic(TitlePanel.this);
                        }
                        @Override
                        public void undo() {
                            stopScrolling(TitlePanel.this);
                            TimelineUnit clipWidgetUnit = getUnitFromView(getSelectedClip(TitlePanel.this));
                            // Pending edits of the selected view are committed only when it covers
                            // exactly this unit's time range, before the selection moves.
                            if (clipWidgetUnit != null && clipWidgetUnit.getBeginTime() == deltaTime.getBeginTime()
                                    && clipWidgetUnit.getEndTime() == deltaTime.getEndTime()) {
                                commitChangesStatic(TitlePanel.this);
                            }
                            selectUnitStatic(TitlePanel.this, deltaTime);
                            restoreSelectionStatic(TitlePanel.this);
                            finishDragStatic(TitlePanel.this);
                            String cached = MotionGraphicsCache.obtain().resolveClipTitle(deltaTime);
                            TitlePanel.this.showHint(String.format(TitlePanel.this.getString(R.string.undo_string_add_title),
                                    cached == null ? TitlePanel.this.getString(R.string.FX_None) : cached));
                            refreshStatic(TitlePanel.this);
                        }
                    });
                break;
            // For a remove the roles are swapped: the removed unit is the old value and the new
            // one is null.
            case 11:
                host.executeCommand(new TitleCommand(deltaTime, null, changeType, changeType) {
                        @Override
                        public void redo() {
                            stopScrolling(TitlePanel.this);
                            TimelineUnit clipWidgetUnit = getUnitFromView(getSelectedClip(TitlePanel.this));
                            if (clipWidgetUnit != null && clipWidgetUnit.getBeginTime() == deltaTime.getBeginTime()
                                    && clipWidgetUnit.getEndTime() == deltaTime.getEndTime()) {
                                commitChangesStatic(TitlePanel.this);
                            }
                            selectUnitStatic(TitlePanel.this, deltaTime);
                            restoreSelectionStatic(TitlePanel.this);
                            finishDragStatic(TitlePanel.this);
                            String cached = MotionGraphicsCache.obtain().resolveClipTitle(deltaTime);
                            TitlePanel.this.showHint(String.format(TitlePanel.this.getString(R.string.redo_string_remove_title),
                                    cached == null ? TitlePanel.this.getString(R.string.FX_None) : cached));
                            refreshStatic(TitlePanel.this);
                        }
                        @Override
                        public void undo() {
                            stopScrolling(TitlePanel.this);
                            // Here the EditorProject type is tested before TextStyle, the reverse
                            // of the add case. Nothing is re-added when the unit is null.
                            if (deltaTime != null && deltaTime.getClip() instanceof EditorProject) {
                                getLibraryListener(TitlePanel.this).onPackChosen(deltaTime);
                            } else if (deltaTime != null && deltaTime.getClip() instanceof TextStyle) {
                                getLibraryCallback(TitlePanel.this).onPackSelected(deltaTime);
                            }
                            String cached = MotionGraphicsCache.obtain().resolveClipTitle(deltaTime);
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


    public final void setupTrimView() {
        trimView.setLeftOnValueChangeListener(leftTrimListener);
        trimView.setRightOnValueChangeListener(rightTrimListener);
        trimView.setTrimBoundaryViewBackground(
            c.i.f.e.f_2.c(
                getContext(),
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
        if (undoManager == null || host == null || index < 0) {
            return;
        }
        // The two longs are compared and later passed on as durations. Identical text and duration
        // record no command, so the undo stack gets no no-op entries.
        boolean durationDel = oldTextStyle != newTextStyle;
        boolean moved = !TextUtils.equals(oldText, newText);
        if (!durationDel && !moved) {
            return;
        }
        
        TitleCommand c = new TitleCommand(slider, slider, oldText, newText, oldTextStyle, newTextStyle, 15, 15) {
            @Override
            public void undo() {
                scrollToIndexStatic(TitlePanel.this, index);
                applyTextEdit(oldText, oldTextStyle);
                // When both text and duration changed, the text hint wins.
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
            public final void applyTextEdit(String text, long duration) {
                TimelineClipView selectedClip = getClipAt(TitlePanel.this, index);
                EditorProject attr = getClipAttrFromView(TitlePanel.this, selectedClip);
                // The edit applies only when the view at the index has EditorProject attributes.
                // Otherwise undo and redo change nothing but still scroll and show the hint.
                if (attr == null) return;
                applyClipNameStatic(TitlePanel.this, selectedClip, slider, text, duration);
            }
        };
        host.executeCommand(c);
    }

    /**
     * Applies the clip layout to the timeline.
     */
    public final void applyClipLayout(TimelineClipView view, long delayMs) {
        applyClipLayoutInternal(view, delayMs);
        view.setBackgroundResource(R.drawable.bg_material_item);

        TextStyle text4 = getTextUnit(view);
        EditorProject clipDetail = getClipAttr(view);
        TextView title = view.findViewById(R.id.item_view_title);

        // A TextStyle takes precedence over project attributes for the label text.
        if (text4 != null) {
            title.setText(text4.getText());
        } else if (clipDetail != null) {
            // An empty detail list or an empty first text leaves the label as it was.
            if (clipDetail.getTitleDetails().size() > 0) {
                if (((EditorProject.TitleDetail) clipDetail.getTitleDetails().get(0)).text.length() > 0) {
                    title.setText(((EditorProject.TitleDetail) clipDetail.getTitleDetails().get(0)).text);
                }
            }
            // The project is seeked to the given time, and its centre is set from the resizer's
            // full width and height. Both are 0 until the resizer has been laid out.
            clipDetail.seekTo(delayMs);
            clipDetail.setCenterX(resizerView.getWidth());
            clipDetail.setCenterY(resizerView.getHeight());
        }
    }

    /**
     * Records an undoable change of a text clip's text and/or duration.
     */
    public final void addStickerClip(int i, String oldText, String newText, long oldCoordX, long newCoordX) {
        if (undoManager == null || host == null || i < 0) {
            return;
        }
        // A command is recorded only when the text or the long value differs.
        boolean durationUpdated = oldCoordX != newCoordX;
        boolean didMove = !TextUtils.equals(oldText, newText);
        if (!durationUpdated && !didMove) {
            return;
        }
        
        TitleCommand c = new TitleCommand(oldText, newText, oldCoordX, newCoordX, 14, 14) {
            @Override
            public void undo() {
                scrollToIndexStatic(TitlePanel.this, i);
                applyTimeEdit(oldText, oldCoordX);
                // Unlike addTextClip, the duration hint takes priority over the text hint when
                // both changed.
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
                scrollToIndexStatic(TitlePanel.this, i);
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
                TimelineClipView view = getClipAt(TitlePanel.this, i);
                if (view == null) return;
                TimelineUnit model = getUnitFromView(view);
                TextStyle text = getTextUnitStatic(TitlePanel.this, view);
                // The edit needs both a timeline unit and a TextStyle at the index. A missing one
                // leaves the clip unchanged.
                if (model == null || text == null) return;
                updateUnitStatic(TitlePanel.this, model, text, i, absoluteTime, startTime);
            }
        };
        host.executeCommand(c);
    }
    
    public final void setupViewSwitchGesture() {
        // Before a play click is passed on, pending edits of the selected clip are committed.
        clipProvider = new SwitcherControl(viewSwitcher, host.getPlayerHost(), 0, 1) {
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
            // The helper gives both branches a single call into the base play handling.
            public final void callSuperPlay(View view) {
                super.onPlayClicked(view);
            }
        };
        host.setPlayerControls(clipProvider);
    }

    /**
     * Records an undoable title style change; undo and redo re-apply the stored style through its method.
     */
    public final void recordTitleStyleChange(int i, int index, TitleCommand.TitleDetailStyle oldStyle,
            TitleCommand.TitleDetailStyle newStyle) {
        // Null styles and styles equal by isSameAs are not recorded.
        if (oldStyle == null || newStyle == null) return;
        if (undoManager == null || host == null || i < 0 || oldStyle.isSameAs(newStyle)) return;
        
        TitleCommand c = new TitleCommand(oldStyle, newStyle, 16) {
            @Override
            public void undo() {
                scrollToIndexStatic(TitlePanel.this, i);
                TimelineClipView view = getClipAt(TitlePanel.this, i);
                EditorProject clip = getClipAttrFromView(TitlePanel.this, view);
                // The last argument tells the style method whether the clip at this index is the
                // currently selected one.
                int curIndex = getUnitIndexStatic(TitlePanel.this, getUnitFromView(getSelectedClip(TitlePanel.this)));
                try {
                    oldStyle.styleChangeMethod.invoke(
                        getStyleModifier(TitlePanel.this), clip, oldStyle, curIndex == i);
                    TitlePanel.this.showHint(TitlePanel.this.getString(R.string.undo_string) + ":"
                            + TitlePanel.this.getString(R.string.undo_redo_change_title_style));
                } catch (Exception e) {
                    // Reflection failures are logged and swallowed. The hint is skipped and
                    // nothing is rethrown.
                    Log.e(getTag2(), "undo exception: " + e);
                }
            }
            @Override
            public void redo() {
                scrollToIndexStatic(TitlePanel.this, i);
                TimelineClipView view = getClipAt(TitlePanel.this, i);
                EditorProject clip = getClipAttrFromView(TitlePanel.this, view);
                int curIndex = getUnitIndexStatic(TitlePanel.this, getUnitFromView(getSelectedClip(TitlePanel.this)));
                try {
                    newStyle.styleChangeMethod.invoke(
                        getStyleModifier(TitlePanel.this), clip, newStyle, curIndex == i);
                    TitlePanel.this.showHint(TitlePanel.this.getString(R.string.redo_string) + ":"
                            + TitlePanel.this.getString(R.string.undo_redo_change_title_style));
                } catch (Exception e) {
                    Log.e(getTag2(), "redo exception: " + e);
                }
            }
        };
        host.executeCommand(c);
    }
    
    /**
     * Requires host to be set. The resizer starts hidden and forwards its resize, rotate and
     * corner events to this panel's listeners.
     */
    public final void setupResizer() {
        resizerView = host.getResizer(R.id.editorTitleResizer);
        endTimeText = resizerView.findViewById(R.id.rz_content_text);
        cursorView = findViewById2(R.id.editorTitlePreview);
        editorHost = new TextOverlayPresenter();
        editorHost.setTextView(endTimeText);
        editorHost.setAnchorView(cursorView);
        editorHost.setIconView((ImageView) findViewById2(R.id.titleTest));
        editorHost.setContainerView(resizerView);
        editorHost.setListener(transformListener);
        resizerView.setVisibility(View.INVISIBLE);
        resizerView.setResizeListener(resizeListener);
        resizerView.setDegreeListener(rotateListener);
        resizerView.setCornerButtonClickListener(cornerClickListener);

        // The right-top corner shows its custom control in place of the default one.
        resizerView.findViewById(R.id.rz_control_corner_right_top).setVisibility(View.VISIBLE);
        resizerView.findViewById(R.id.rz_control_corner_right_top_default).setVisibility(View.GONE);
        host.setSeekTouchListener(editTouchListener);
        host.setPaneTouchListener(idleTouchListener);
    }

    /**
     * Records an undoable move/resize of a title in the preview.
     */
    public final void recordPreviewPositionChange(ResizerView.Geometry s, ResizerView.Geometry g, float aUndo, float aRedo,
            TimelineClipView view) {
        boolean noChange = isSameGeometry(s, g);
        if (undoManager == null || host == null || noChange) return;
        
        TimelineUnit model = getUnitFromViewStatic(view);
        if (model == null) return;
        // The index is captured when the change is recorded, so undo and redo scroll to where the
        // unit was at that time.
        final int targetIndex = getUnitIndex(model);
        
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
            public final void applyPreviewPosition(ResizerView.Geometry s, TimelineUnit model, boolean isUndo) {
                if (model == null || getHost(TitlePanel.this) == null) return;
                scrollToIndexStatic(TitlePanel.this, targetIndex);
                
                Clip clip = model.getClip();
                boolean showOutline = false;
              
                if (clip instanceof TextStyle) {
                    TextStyle text = (TextStyle) clip;
                    // The font size is set before the resize so the new geometry is applied with
                    // the matching size. Undo uses the old size and redo the new one.
                    text.setNormFontSize(isUndo ? aUndo : aRedo);
                    resizeTextStatic(TitlePanel.this, text, s);
                    setUnitLockedStatic(TitlePanel.this, text, false);
                    showOutline = true;
                } else if (clip instanceof EditorProject) {
                    EditorProject clipAttr = (EditorProject) clip;
                    resizeClipStatic(TitlePanel.this, clipAttr, s);
                    applyClipTimesStatic(TitlePanel.this, clipAttr);
                    // A negative selected index is clamped to 0 before use.
                    applyEffectAt(TitlePanel.this, clipAttr,
                            Math.max(0, getSelectedIndex(TitlePanel.this)));
                    showOutline = true;
                }
              
                // The resizer frame is moved only for text or project clips, and only while a clip
                // view is selected and a resizer exists.
                if (showOutline && getSelectedClip(TitlePanel.this) != null
                        && getResizerView(TitlePanel.this) != null) {
                    getResizerView(TitlePanel.this).setGeometry(
                        s.x, s.y, s.width, s.height, s.rotation);
                }
            }
        };
        host.executeCommand(c);
    }
    
    public final void setupActionButtons() {
        playheadView = findViewById2(R.id.titleActionArea);
        // The four buttons and anchorView must be assigned before this runs, since their listeners
        // are set without null checks.
        firstActionButton.setOnClickListener(view -> {
            onDeleteClick(view);
        });
        applyButton.setOnClickListener(view -> {
            onStyleClick(view);
        });
        cancelButton.setOnClickListener(view -> {
            onEditClick(view);
        });
        setupClipListeners();
        anchorView.setOnClickListener(view -> {
            onScrollToClick(view);
        });
    }

    @Override
    public void onPanelReady() {
        super.onPanelReady();
        // The state is saved only after the base class has finished its own setup.
        saveState();
    }

}
