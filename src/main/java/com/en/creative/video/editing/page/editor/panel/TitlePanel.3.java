package com.en.creative.video.editing.page.editor.panel;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.View;
import app.error.MissingClipException;
import app.movie.controller.EditorFragment;
import app.movie.controller.actioneffect.ClipActionListener;
import app.editor.actioneffect.PanelCallbacks;
import app.editor.actioneffect.TrackSource;
import app.sticker.library.TitleLibraryAdapter;
import app.timeline.EditorProject;
import app.timeline.TextStyle;
import app.undo.CommandKeeper;
import app.undo.TitleCommand;
import com.en.creative.video.editing.widget.ResizerView;
import com.en.creative.video.editing.widget.TextStyleDialogFragment;
import app.image.PopupHost;
import app.recycler.RecyclerBinder;
import java.util.ArrayList;

public class TitlePanel extends EditorFragment implements ClipActionListener,
        TrackSource, EditorFragment.Marker, PopupHost, PanelCallbacks {

    public boolean isSplitting;
    public boolean fromTitleLayer;
    public CommandKeeper undoManager;

    public RecyclerBinder<TitleLibraryAdapter> clipStore;
    public View anchorView;

    public boolean isLocked;
    public long lastClickTime;
    public final EdgeTrimListener leftTrimListener = new EdgeTrimListener(true);

    public ArrayList<SubLayerSelectionView> subLayerViews = new ArrayList<>();

    /**
     * Receives edits from the text style dialog and applies them to the selected title. Each edit
     * takes a style snapshot before and after the change and passes both to
     * updateClipStylesStatic. The fields below live as long as the panel, so a snapshot taken at
     * the start of a drag is still there when the drag ends.
     */
    public TextStyleDialogFragment.TextStyleCallback textStyleCallback = new TextStyleDialogFragment.TextStyleCallback() {
        // colorReady and fontReady are set only by the dialog. While either is false, the matching
        // ensure method calls markPending before each edit.
        public boolean colorReady = false;
        public boolean fontReady = false;
        // These three are set only on an off-to-on switch of border, face or shadow. The next
        // color change for that effect clears its flag and patches the stored command instead of
        // recording a new one.
        public boolean borderToggled = false;
        public boolean faceToggled = false;
        public boolean shadowToggled = false;
        // Snapshots shared across the calls of one gesture. The undo snapshot is taken before the
        // change and the redo snapshot after it. Both stay set until the next gesture overwrites
        // them.
        public TitleCommand.TitleDetailStyle undoStyle;
        public TitleCommand.TitleDetailStyle redoStyle;

        @Override
        public void setColorReady(boolean ready) {
            this.colorReady = ready;
        }

        @Override
        public void setFontReady(boolean ready) {
            this.fontReady = ready;
        }

        // Recenters the selected text horizontally on half the touch x, leaving the other bounds
        // values as createBounds returns them. If no text unit is selected, nothing happens.
        @Override
        public void onFitWidth() {
            ensureColorReady();
            try {
                TextStyle clip = requireTimelineClip();
                Point touchPt = TitlePanel.getTouchPoint(TitlePanel.this);
                // origin is the reference bounds passed alongside target to
                // resizeWithHandlesStatic. Only target's center is changed.
                ResizerView.Scale origin = TitlePanel.getEditorHost(TitlePanel.this).createBounds();
                ResizerView.Scale target = TitlePanel.getEditorHost(TitlePanel.this).createBounds();
                // For example, a touch x of 1080 gives centerX 540.0.
                target.centerX = touchPt.x * 0.5f;
                TitlePanel.resizeTextStatic(TitlePanel.this, clip, target);
                TitlePanel.updateTextUnitStatic(TitlePanel.this, clip);
                // The same rotation goes in both rotation arguments, so this call does not turn
                // the text.
                TitlePanel.resizeWithHandlesStatic(TitlePanel.this, origin, target, clip.getRotation(), clip.getRotation(),
                        TitlePanel.getSelectedClip(TitlePanel.this));
            } catch (MissingClipException ignored) {}
        }

        // Same as onFitWidth, but on the vertical axis: a touch y of 1920 gives centerY 960.0.
        @Override
        public void onFitHeight() {
            ensureColorReady();
            try {
                TextStyle clip = requireTimelineClip();
                Point touchPt = TitlePanel.getTouchPoint(TitlePanel.this);
                ResizerView.Scale origin = TitlePanel.getEditorHost(TitlePanel.this).createBounds();
                ResizerView.Scale target = TitlePanel.getEditorHost(TitlePanel.this).createBounds();
                target.centerY = touchPt.y * 0.5f;
                TitlePanel.resizeTextStatic(TitlePanel.this, clip, target);
                TitlePanel.updateTextUnitStatic(TitlePanel.this, clip);
                TitlePanel.resizeWithHandlesStatic(TitlePanel.this, origin, target, clip.getRotation(), clip.getRotation(),
                        TitlePanel.getSelectedClip(TitlePanel.this));
            } catch (MissingClipException ignored) {}
        }

        // Drag-style handler. The undo snapshot is retaken on start and on every move, and always
        // before the change is applied. The redo snapshot is taken after the change, on start or
        // end. A command is recorded only on start or end, so plain move events change the clip
        // without adding undo entries.
        @Override
        public void onTextShadowColorChanged(int shadowColor, float shadowRadius, boolean isStart, boolean isMove, boolean isEnd) {
            ensureFontReady();
            try {
                TextStyle clip = requireTimelineClip();
                if (isStart || isMove) {
                    undoStyle = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                    // getDeclaredMethod searches only the modifier's own runtime class, not
                    // inherited methods. If the method is renamed, or its signature or declaring
                    // class changes, this throws before the change is applied and the catch drops
                    // the whole edit silently.
                    undoStyle.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTextShadowColor", TextStyle.class, TitleCommand.TitleDetailStyle.class, boolean.class);
                }
                TitlePanel.getStyleModifier(TitlePanel.this).setTextShadowColor(clip, shadowColor, shadowRadius);
                if (isStart || isEnd) {
                    redoStyle = TitlePanel.getTextInfoStatic(TitlePanel.this, clip);
                    redoStyle.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTextShadowColor", TextStyle.class, TitleCommand.TitleDetailStyle.class, boolean.class);
                }
                boolean handled = false;
                // Right after shadow was switched on, the first color change is folded into the
                // redo style of the command returned by findCommand, instead of becoming its own
                // undo step. The flag is cleared even when no command or redo style is found. It
                // stays set while there is no command keeper.
                if (shadowToggled && TitlePanel.getCommandKeeper(TitlePanel.this) != null) {
                    shadowToggled = false;
                    handled = true;
                    TitleCommand titleCmd = TitlePanel.getCommandKeeper(TitlePanel.this).findCommand(TitleCommand.class);
                    TitleCommand.TitleDetailStyle clipAttr = titleCmd != null ? titleCmd.getRedoStyle() : null;
                    if (clipAttr != null) {
                        // The radius argument is stored in shadowOpacity, matching the setter's
                        // second argument.
                        clipAttr.shadowColor = shadowColor;
                        clipAttr.shadowOpacity = shadowRadius;
                    }
                }
                if (!handled && (isStart || isEnd)) {
                    TitlePanel.updateClipStylesStatic(TitlePanel.this, TitlePanel.getUnitIndexStatic(TitlePanel.this,
                            TitlePanel.getUnitFromView(TitlePanel.getSelectedClip(TitlePanel.this))), undoStyle, redoStyle);
                }
            } catch (MissingClipException | NoSuchMethodException ignored) {}
        }

        // One-shot toggle: both snapshots are taken within this call, and a command is always
        // recorded.
        @Override
        public void onTextShadowEnabledChanged(boolean enabled) {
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
                // True only for an off-to-on switch. Switching off, or a call that leaves shadow
                // unchanged, clears the pending merge.
                shadowToggled = !timelineClipAttr.enableShadow && editedAttr.enableShadow;
                TitlePanel.updateClipStylesStatic(TitlePanel.this, TitlePanel.getUnitIndexStatic(TitlePanel.this,
                        TitlePanel.getUnitFromView(TitlePanel.getSelectedClip(TitlePanel.this))), timelineClipAttr, editedAttr);
            } catch (MissingClipException | NoSuchMethodException ignored) {}
        }

        // One-shot edit: the snapshot before and after setTextAlignment becomes a single undo
        // step.
        @Override
        public void onTextAlignmentChanged(int alignment) {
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

        // Works on two targets, and both can run in one call. First the TextStyle unit is handled
        // with the same start/move/end rules as the shadow handler. Then the EditorProject at the
        // selected index is handled. The second part has no toggle merge and reuses undoStyle and
        // redoStyle, so it overwrites the first part's snapshots.
        @Override
        public void onTextFaceColorChanged(int faceColor, float faceRadius, boolean isStart, boolean isMove, boolean isEnd) {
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
            EditorProject timelineObj = TitlePanel.getClipAttrFromView(TitlePanel.this, TitlePanel.getSelectedClip(TitlePanel.this));
            if (timelineObj != null) {
                try {
                    if (isStart || isMove) {
                        // The snapshot, the change and the commit all use getSelectedIndex. The
                        // index must stay the same within the call, or undo and redo target a
                        // different entry.
                        undoStyle = TitlePanel.getClipInfoStatic(TitlePanel.this, timelineObj, TitlePanel.getSelectedIndex(TitlePanel.this));
                        undoStyle.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTextFaceColor", EditorProject.class,
                                TitleCommand.TitleDetailStyle.class, boolean.class);
                    }
                    // The trailing true is passed as given; the face radius is not used on this
                    // path.
                    TitlePanel.getStyleModifier(TitlePanel.this).setTextFaceColor(timelineObj, TitlePanel.getSelectedIndex(TitlePanel.this), faceColor, true);
                    if (isStart || isEnd) {
                        redoStyle = TitlePanel.getClipInfoStatic(TitlePanel.this, timelineObj, TitlePanel.getSelectedIndex(TitlePanel.this));
                        redoStyle.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTextFaceColor", EditorProject.class,
                                TitleCommand.TitleDetailStyle.class, boolean.class);
                    }
                    if (isStart || isEnd) {
                        TitlePanel.updateClipStylesPairStatic(TitlePanel.this, TitlePanel.getUnitIndexStatic(TitlePanel.this,
                                TitlePanel.getUnitFromView(TitlePanel.getSelectedClip(TitlePanel.this))),
                                TitlePanel.getSelectedIndex(TitlePanel.this), undoStyle, redoStyle);
                    }
                } catch (NoSuchMethodException ignored) {}
            }
        }

        // isSerial acts as both start and end. Each serial call takes both snapshots and records
        // its own command, while a start/end pair records once at the end. With isStart alone, the
        // redo snapshot and the commit are skipped.
        @Override
        public void onTitleEffectLightColorChanged(int lightColor, boolean isSerial, boolean isStart, boolean isEnd) {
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
                if (isSerial || isEnd) {
                    TitlePanel.updateClipStylesStatic(TitlePanel.this, TitlePanel.getUnitIndexStatic(TitlePanel.this,
                            TitlePanel.getUnitFromView(TitlePanel.getSelectedClip(TitlePanel.this))), undoStyle, redoStyle);
                }
            }
        }

        // Same gesture rules as onTitleEffectLightColorChanged, applied to
        // setTitleEffectLightColor1.
        @Override
        public void onTitleEffectLightColor1Changed(int lightColor1, boolean isSerial, boolean isStart, boolean isEnd) {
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

        // Same gesture rules as onTitleEffectLightColorChanged, applied to
        // setTitleEffectLightColor2.
        @Override
        public void onTitleEffectLightColor2Changed(int lightColor2, boolean isSerial, boolean isStart, boolean isEnd) {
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

        // Same gesture rules as onTitleEffectLightColorChanged, applied to
        // setTitleEffectFaceColor. This has no link to the faceToggled merge.
        @Override
        public void onTitleEffectFaceColorChanged(int faceColor, boolean isSerial, boolean isStart, boolean isEnd) {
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

        // Same serial/start/end rules as the title effect handlers. The opacity is passed through
        // to setTextGradientColor.
        @Override
        public void onTextGradientColorChanged(int gradColor, float gradOpacity, boolean isSerial, boolean isStart, boolean isEnd) {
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

        // One-shot toggle like onTextShadowEnabledChanged. It returns early instead of throwing
        // when no text unit is selected.
        @Override
        public void onTextFaceEnabledChanged(boolean enabled) {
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
                // Arms the merge in onTextFaceColorChanged only for an off-to-on switch.
                faceToggled = !timelineClipAttr.enableFace && editedAttr.enableFace;
                TitlePanel.updateClipStylesStatic(TitlePanel.this, TitlePanel.getUnitIndexStatic(TitlePanel.this,
                        TitlePanel.getUnitFromView(TitlePanel.getSelectedClip(TitlePanel.this))), timelineClipAttr, editedAttr);
            } catch (NoSuchMethodException ignored) {}
        }

        // Same start/move/end and toggle-merge rules as onTextShadowColorChanged, applied to the
        // border. borderSize is stored in borderOpacity.
        @Override
        public void onTextBorderColorChanged(int borderColor, float borderSize, boolean isStart, boolean isMove, boolean isEnd) {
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

        // One-shot toggle. borderToggled arms the merge in onTextBorderColorChanged only for an
        // off-to-on switch.
        @Override
        public void onTextBorderEnabledChanged(boolean enabled) {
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

        // Applies the typeface to the TextStyle unit and to the EditorProject entry at the
        // selected index, each as its own undo step.
        @Override
        public void onTypefaceChanged(Typeface typeface, String familyName, String fileName) {
            ensureColorReady();
            TextStyle clip = TitlePanel.getTextUnitStatic(TitlePanel.this, TitlePanel.getSelectedClip(TitlePanel.this));
            if (clip != null) {
                // Picking the font already in use records nothing. This return also skips the
                // EditorProject branch below, even if that entry uses a different font.
                if (clip.getFontFamily().equals(familyName) && clip.getFontFileName().equals(fileName)) return;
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
            EditorProject timelineObj = TitlePanel.getClipAttrFromView(TitlePanel.this, TitlePanel.getSelectedClip(TitlePanel.this));
            if (timelineObj != null) {
                try {
                    TitleCommand.TitleDetailStyle timelineClipAttr = TitlePanel.getClipInfoStatic(TitlePanel.this, timelineObj, TitlePanel.getSelectedIndex(TitlePanel.this));
                    timelineClipAttr.styleChangeMethod = TitlePanel.getStyleModifier(TitlePanel.this).getClass().getDeclaredMethod("setTypeface", EditorProject.class,
                            TitleCommand.TitleDetailStyle.class, boolean.class);
                    // This overload gets fileName but not familyName.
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

        // One-shot edit: the snapshot before and after setFontStyle becomes a single undo step.
        @Override
        public void onFontStyleChanged(int textStyle) {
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

        // Checks only the dialog-set flag. It does not stop the edit that follows.
        public final void ensureFontReady() {
            if (!fontReady) TitlePanel.this.markPending();
        }

        public final void ensureColorReady() {
            if (!colorReady) TitlePanel.this.markPending();
        }

        // Turns a missing selection into an exception. Every caller catches it and ignores it, so
        // the handler does nothing when no text unit is selected.
        public final TextStyle requireTimelineClip() throws MissingClipException {
            TextStyle timeline = TitlePanel.getTextUnitStatic(TitlePanel.this, TitlePanel.getSelectedClip(TitlePanel.this));
            if (timeline == null) {
                throw new MissingClipException("TimelineTitleClip is null");
            }
            return timeline;
        }
    };
}
