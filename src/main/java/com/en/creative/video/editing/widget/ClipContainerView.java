/*
 * Places a child playhead view horizontally within the padded content area, at a fraction from 0
 * to 1. The playhead is found by id after inflation, and each layout pass centers it on
 * computePlayheadX. setPlayheadPosition clamps the fraction and requests a layout so the move
 * takes effect.
 */
package com.en.creative.video.editing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.en.creative.video.editing.R;

public class ClipContainerView extends RelativeLayout {

    public float playheadPosition = 0;

    public View playheadView = null;

    public ClipContainerView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }


    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        playheadView = this.findViewById(R.id.playhead);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (playheadView != null) {
            // Half the playhead's measured width is subtracted so its center, not its left edge,
            // sits on the computed x.
            float width_half = playheadView.getMeasuredWidth() * 0.5f;
            float playhead_x = computePlayheadX(l, r) - width_half;
            playheadView.setX(playhead_x);
        }
    }

    public final float computePlayheadX(int left, int right) {
        // Scales the inner width by the fraction and offsets it by the start padding. For example,
        // with bounds 0 to 1000, 20px padding on each side and position 0.5, the result is 960 *
        // 0.5 + 20 = 500.
        return ((right - getPaddingEnd() - left - getPaddingStart()) * 1f * playheadPosition) + getPaddingStart();
    }

    public void setPlayheadPosition(float pos) {
        // Clamps the fraction to 0..1, so 1.3 becomes 1 and -0.2 becomes 0.
        playheadPosition = Math.min(Math.max(pos, 0), 1);
        requestLayout();
    }

    public void setPlayheadVisible(boolean visible) {
        playheadView.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public View getPlayheadView() {
        return playheadView;
    }

    public float getPlayheadCenterX() {
        // Because left is subtracted, the result is in this view's own coordinates and matches the
        // center used in onLayout.
        return computePlayheadX(getLeft(), getRight());
    }

    public float getPlayheadPosition() {
        return playheadPosition;
    }

    public int getInnerWidth() {
        return getWidth() - getPaddingEnd() - getPaddingStart();
    }

    public ClipContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
