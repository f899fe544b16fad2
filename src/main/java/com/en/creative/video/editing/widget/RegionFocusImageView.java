/*
 * An ImageView that darkens everything outside a focus rectangle and can outline that rectangle.
 * The rectangle is stored as fractions of the view's width and height. The attributes are read
 * once at construction, and every onDraw recomputes the pixel rectangle from the current size.
 * setDimColor and setFocusRegion redraw the view; the public fields can also be changed directly,
 * but then no redraw is triggered.
 */
package com.en.creative.video.editing.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.en.creative.video.editing.R;

public class RegionFocusImageView extends ImageView {
    /**
     * Each edge is a fraction of the view size, 0 to 1; the default covers the whole view, so
     * nothing is dimmed.
     */
    public RectF focusRegion = new RectF(0, 0, 1, 1);

    public int focusBorderColor = 0;
    public int focusBorderWidth = 0;
    public int focusBorderDashWidth = 0;
    public int focusBorderDashGap = 0;
    /**
     * Built from the dash width and gap only in updateDashEffect(), so changing those fields
     * directly has no effect on drawing until that method runs again.
     */
    public DashPathEffect dashEffect;
    public int dimColor = 0;

    /**
     * These path, rect and paint objects are reused on every draw, so onDraw allocates nothing.
     */
    public final Path focusPath = new Path();
    public final RectF regionRect = new RectF();
    public final Paint dimPaint = new Paint();
    public final Paint borderPaint = new Paint();

    public RegionFocusImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RegionFocusImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    public final void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RegionFocusImageView);
        // attribute indices within the RegionFocusImageView styleable
        focusRegion.left = a.getFloat(6, 0f);
        focusRegion.top = a.getFloat(8, 0f);
        focusRegion.right = a.getFloat(7, 1f);
        focusRegion.bottom = a.getFloat(5, 1f);
        focusBorderColor = a.getColor(1, 0);
        focusBorderWidth = a.getDimensionPixelSize(4, 0);
        focusBorderDashWidth = a.getDimensionPixelSize(3, 0);
        focusBorderDashGap = a.getDimensionPixelSize(2, 0);
        dimColor = a.getColor(0, 0);
        // The TypedArray must be recycled once all values are read.
        a.recycle();

        updateDashEffect();
    }

    public final void updateDashEffect() {
        // The interval array is {on, off}, with dash width first, and a phase of 0.
        dashEffect = new DashPathEffect(
                new float[]{focusBorderDashWidth, focusBorderDashGap}, 0f);
    }

    public int getDimColor() {
        return dimColor;
    }

    public int getFocusBorderColor() {
        return focusBorderColor;
    }

    public int getFocusBorderDashGap() {
        return focusBorderDashGap;
    }

    public int getFocusBorderDashWidth() {
        return focusBorderDashWidth;
    }

    public int getFocusBorderWidth() {
        return focusBorderWidth;
    }

    public RectF getFocusRegion() {
        return focusRegion;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (focusRegion == null)
            return;

        int w = getWidth();
        int h = getHeight();
        canvas.save();

        // draw dim region
        focusPath.reset();
        // Fractions are rounded to whole pixels; for example, w=1080 with left 0.25 and right 0.75
        // gives 270 and 810.
        regionRect.set(
                (float) Math.round(focusRegion.left * w),
                (float) Math.round(focusRegion.top * h),
                (float) Math.round(focusRegion.right * w),
                (float) Math.round(focusRegion.bottom * h));
        // The outer rectangle plus the inner one, filled with EVEN_ODD, leaves a hole, so only the
        // area outside the focus rectangle is darkened.
        focusPath.addRect(0f, 0f, w, h, Path.Direction.CW);
        focusPath.addRect(regionRect, Path.Direction.CCW);
        focusPath.setFillType(Path.FillType.EVEN_ODD);
        dimPaint.setColor(dimColor);
        dimPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(focusPath, dimPaint);

        // draw border region
        if (focusBorderWidth > 0) {
            borderPaint.setStrokeWidth(focusBorderWidth);
            borderPaint.setStrokeCap(Paint.Cap.ROUND);
            borderPaint.setStrokeJoin(Paint.Join.ROUND);
            // A selected view always gets a solid border; an unselected one is dashed only if a
            // dash width or gap is set.
            if (!this.isSelected() && (focusBorderDashWidth > 0 || focusBorderDashGap > 0)) {
                borderPaint.setPathEffect(dashEffect);
            } else {
                borderPaint.setPathEffect(null);
            }
            borderPaint.setColor(focusBorderColor);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setAntiAlias(true);
            borderPaint.setDither(true);
            canvas.drawRect(regionRect, borderPaint);
        }

        canvas.restore();
    }

    public void setDimColor(int dimColor) {
        this.dimColor = dimColor;
        invalidate();
    }

    public void setFocusRegion(RectF focusRegion) {
        // Copies the values into the existing rectangle, so the caller's RectF is not kept; null
        // resets the region to the whole view.
        this.focusRegion.set(focusRegion != null ? focusRegion : new RectF(0, 0, 1, 1));
        invalidate();
    }

}
