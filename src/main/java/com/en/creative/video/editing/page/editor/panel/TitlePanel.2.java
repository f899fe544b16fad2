package com.en.creative.video.editing.page.editor.panel;
import android.view.View;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.ResizerView;
import app.image.PopupHost;
import app.timeline.EditorProject;
import app.movie.controller.EditorFragment;
import app.editor.actioneffect.EditorPanelMarker;
import app.editor.actioneffect.PanelCallbacks;
import app.editor.actioneffect.TrackSource;
import lib.video.core.page.panel.title.TitleController;
import app.core.PremiumFeatures;

public class TitlePanel extends EditorFragment
        implements EditorPanelMarker, TrackSource, EditorFragment.Marker,
        PopupHost, PanelCallbacks {

    public TitleController titleController;
    public View anchorView;
    public boolean isDragging;

    public ResizerView.RotateListener rotateListener = new ResizerView.RotateListener() {
        @Override
        public void onRotateStart() {
            if (getHost(TitlePanel.this) != null) {
                getHost(TitlePanel.this).getAngleIndicator().show();
            }
        }

        @Override
        public float onRotate(float degree) {
            float anchor = 90;
            // Both operands are cast to int, so the quarter-turn count truncates toward zero, e.g.
            // 179.6 gives 1.
            int angle = (int) degree / (int) anchor;
            float left = degree % anchor;
            // Snap to the nearest right angle when within 5 degrees of it
            boolean isLeft = 0 <= left && left <= 5;
            boolean isRight = anchor - 5 <= left && left <= anchor;
            float newAngle;
            if (isLeft || isRight) {
                // Snapped result is (whole quarter turns + 1 if near the upper edge) × 90, e.g.
                // 357° gives angle 3 and left 87, so 4 × 90 = 360°.
                newAngle = (angle + (isRight ? 1 : 0)) * anchor;
                // Wraps a full turn back to 0, so 360° is shown and stored as 0°.
                if (newAngle >= anchor * 4) newAngle -= anchor * 4;
                if (getHost(TitlePanel.this) != null) {
                    getHost(TitlePanel.this).getAngleIndicator().setText(Math.round(newAngle) + "°");
                    // Feedback fires only when the snapped angle differs from the stored one, so
                    // it happens once on entering a snap zone, not on every move inside it.
                    if (getZoomLevel(TitlePanel.this) != newAngle) {
                        getHost(TitlePanel.this).performSnapFeedback();
                    }
                }
            } else {
                newAngle = degree;
                if (getHost(TitlePanel.this) != null) {
                    getHost(TitlePanel.this).getAngleIndicator().setText(Math.round(newAngle) + "°");
                }
            }
            // Stores the returned angle so the next call can tell whether the snap target changed.
            setZoomLevel(TitlePanel.this, newAngle);
            return newAngle;
        }
    };
    public ResizerView.ClickListener cornerClickListener = new ResizerView.ClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.rz_control_corner_left_top) {
                getPreviewView(TitlePanel.this).callOnClick();
                PremiumFeatures.updateFlag1(getHost(TitlePanel.this).getEditorContext(), true);
                PremiumFeatures.updateFlag16(getHost(TitlePanel.this).getEditorContext(), true);
                getDurationLabel(TitlePanel.this).setVisibility(hasOverlapStatic(TitlePanel.this) ? View.VISIBLE : View.INVISIBLE);
            } else if (id == R.id.rz_control_corner_right_top) {
                getApplyButton(TitlePanel.this).callOnClick();

            } else if (id == R.id.rz_control_corner_left_bottom) {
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
                        setSelectedIndex(TitlePanel.this,
                                getResizerView(TitlePanel.this).hitTestTextIndex(getResizerView(TitlePanel.this).getLastTouchPoint(),
                                        attr, getResizerView(TitlePanel.this).getWidth(), getResizerView(TitlePanel.this).getHeight()));
                        // Style is applied only when the touch point hit a text block, because -1
                        // means no block.
                        if (getSelectedIndex(TitlePanel.this) >= 0) {
                            applyClipStyleStatic(TitlePanel.this, getSelectedIndex(TitlePanel.this),
                                    getClipAttrFromView(TitlePanel.this, getSelectedClip(TitlePanel.this)));
                        }
                        // Touching outside any text block keeps the current selection
                        setSelectedIndex(TitlePanel.this, getSelectedIndex(TitlePanel.this) == -1 ? selected : getSelectedIndex(TitlePanel.this));
                        // The index is pushed into the attributes and focus is refreshed only when
                        // the selection actually changed.
                        if (getSelectedIndex(TitlePanel.this) != selected) {
                            attr.setSelectedIndex(getSelectedIndex(TitlePanel.this));
                            selectAndFocusStatic(TitlePanel.this, getSelectedClip(TitlePanel.this), true);
                        }
                    } else {
                        // Without clip attributes there is nothing to select, so the selection is
                        // cleared.
                        setSelectedIndex(TitlePanel.this, -1);
                    }
                }
            }
        }
    };
    public TextStyleModifier textStyleModifier = new TextStyleModifier();
}
