/*
 * Draws a seek bar's track by hand: a gray line, a tall mark at step baseProgress, optional short
 * ticks at the other steps, and a colored line from the mark to the current progress. The drawing
 * appears only after setupProgressDrawable installs a drawable whose draw calls drawMarks.
 * drawMarks works out the x position of each step from getMax and compares it with getProgress.
 * The setters only store values and do not redraw.
 */
package com.en.creative.video.editing.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.en.creative.video.editing.R;

public class MarkedSeekBar extends SeekBar {
    /**
     * Distance in px that the base mark reaches above and below the track.
     */
    public int baseMarkHeight = 10;
    /**
     * Step index where the base mark is drawn and where the highlighted range starts.
     */
    public int baseProgress = 50;
    /**
     * Stroke width in px for every line; it also sets the tick length and the half-stroke gap
     * beside the base mark.
     */
    public int strokeWidth = getResources().getDimensionPixelSize(R.dimen.progress_stroke_width);
    public final int grayColor = Color.GRAY;
    public boolean isDrawSegment = false;

    public final int segmentColor = Color.parseColor("#C8C8C8");

    public final int progressColor = getResources().getColor(R.color.app_main_blue);

    public MarkedSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyThumbOffset();
    }

    public MarkedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyThumbOffset();
    }

    // Draws the track, the base mark and the highlighted range between the base and the current progress.
    public final void drawMarks(Canvas canvas) {
        float width = (getWidth() - getPaddingStart() - getPaddingEnd());
        // This is the vertical center of the content area, half its height, not the full height.
        float height = (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        Paint paint = new Paint();
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(grayColor);
        canvas.drawLine(0, height, width, height, paint);
        paint.setColor(segmentColor);
        float base = 0;
        float progress = 0;
        int count = 0;
        // Steps across the width in increments of width / getMax, with count as the step index;
        // for example, width 400 and max 100 give 4 px steps at 101 positions, 0 to 400. Comparing
        // rounded values keeps the last step at the right edge despite float drift.
        for (float i = 0; Math.round(i) <= Math.round(width); i += width / getMax(), count++) {
            if (count == baseProgress) {
                base = i;
                canvas.drawLine(i, height - baseMarkHeight, i, height + baseMarkHeight, paint);
            } else {
                // Records the x of the current progress step; when progress equals baseProgress it
                // stays 0, but the range line is skipped in that case.
                progress = count == getProgress() ? i : progress;
                if (isDrawSegment) {
                    canvas.drawLine(i, height, i + strokeWidth, height, paint);
                }
            }
        }

        paint.setColor(progressColor);
        if (baseProgress != getProgress()) {
            // The range starts half a stroke past the base mark on the side of the progress; for
            // example, stroke 6 starts it at base + 3 when progress is to the right.
            canvas.drawLine(getProgress() > baseProgress ? base + (Math.round(strokeWidth / 2)) : base - (Math.round(strokeWidth / 2)), height, progress, height, paint);
        }
    }

    /**
     * On KitKat and older, sets the thumb offset to half the thumb's intrinsic width, so a 24 px
     * thumb gets an offset of 12.
     */
    public final void applyThumbOffset() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            Drawable thumb = getThumb();
            if (thumb != null && getThumbOffset() != thumb.getIntrinsicWidth() / 2) {
                setThumbOffset(thumb.getIntrinsicWidth() / 2);
            }
        }
    }

    /**
     * Alpha and color filter calls are ignored, so all drawing comes from drawMarks with its fixed
     * colors.
     */
    public void setupProgressDrawable() {
        setProgressDrawable(new android.graphics.drawable.Drawable() {
            @Override
            public void draw(Canvas canvas) {
                drawMarks(canvas);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(android.graphics.ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                return 0;
            }
        });
    }

    public void setBaseMarkHeight(int baseMarkHeight) {
        this.baseMarkHeight = baseMarkHeight;
    }

    public void setBaseProgress(int baseProgress) {
        this.baseProgress = baseProgress;
    }

    public void setIsDrawSegment(boolean isDrawSegment) {
        this.isDrawSegment = isDrawSegment;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
