/*
 * Draws a selection outline over its area: a caller hands in a Path through setPath, and each
 * onDraw first paints the whole canvas with a fully transparent fill, then maps the path through
 * the matrix into a reusable path and strokes it. The paints, matrix and reusable path are built
 * once in initPaints, which both constructors call.
 */
package com.en.creative.video.editing.page.editor.panel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.en.creative.video.editing.App;

public class SubLayerSelectionView extends View {

    public Paint strokePaint;

    public Paint fillPaint;

    public Path path;

    public Path transformedPath;

    public Matrix matrix;

    public SubLayerSelectionView(Context context) {
        super(context);
        initPaints();
    }

    public SubLayerSelectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    public final void initPaints() {
        strokePaint = new Paint();
        strokePaint.setPathEffect(null);
        // Converts 3dp to pixels with the app's display metrics, so at a density of 2.0 the stroke
        // is 6px wide.
        strokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, App.getAppResources().getDisplayMetrics()));
        strokePaint.setColor(0xFF00D3E1);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        // Color 0 is fully transparent black.
        fillPaint.setColor(0);

        transformedPath = new Path();
        matrix = new Matrix();
        // A 1x1 scale about the origin is the identity, so the drawn path matches the source until
        // the public matrix is changed.
        matrix.setScale(1.0f, 1.0f, 0.0f, 0.0f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPaint(fillPaint);

        if (path != null) {
            // The same transformedPath object is reused for every frame, so onDraw allocates no
            // new Path.
            transformedPath.reset();
            path.transform(matrix, transformedPath);
            canvas.drawPath(transformedPath, strokePaint);
        }
    }

    /**
     * setup target path to draw
     *
     * @param targetPath
     */
    public void setPath(Path targetPath) {
        // Returns early only when both the old and the new path are null; passing the same
        // non-null path again still invalidates, which redraws a path changed in place.
        if (this.path == targetPath && targetPath == null) {
            return;
        }

        // Keeps the caller's Path reference, so later edits to that object show on the next draw.
        this.path = targetPath;

        // if the target path is NULL, we'll erase by draw an empty path for clear
        invalidate();
    }
}
