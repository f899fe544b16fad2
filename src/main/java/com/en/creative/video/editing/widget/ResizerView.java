package com.en.creative.video.editing.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.en.creative.video.editing.R;

import app.dialog.ResizerCallbacks;
import app.dialog.ResizerTouchCallbacks;
import app.timeline.EditorProject;

/**
 * The frame drawn over the preview around the selected title or sticker. Dragging inside the
 * frame moves it, dragging the bottom-right corner scales and turns it; the other corners are
 * buttons. Every change is reported as {@link Bounds} in view pixels (centre, size, rotation), so
 * the panel can store the frame relative to the preview. The frame can also outline a path, such
 * as one text block of a motion title, and tell which block a touch falls in.
 */
public class ResizerView extends FrameLayout {

    /** The frame: its centre, size in pixels and rotation in degrees. */
    public static class Bounds implements Handle {
        public float centerX;
        public float centerY;
        public float width;
        public float height;
        public float rotation;

        public Bounds copy() {
            Bounds b = new Bounds();
            b.centerX = centerX;
            b.centerY = centerY;
            b.width = width;
            b.height = height;
            b.rotation = rotation;
            return b;
        }
    }

    /** Told as the frame is moved or resized: the frame at the start, while dragging, at the end. */
    public interface ResizeListener {
        void onResizeBegin(Bounds start);

        void onResizeUpdate(Bounds current);

        Bounds onResizeEnd(Bounds end);
    }

    /** Told as the frame is turned; it returns the angle to show, which may snap. */
    public interface RotateListener {
        void onRotateStart();

        float onRotate(float degree);
    }

    /** Told when a corner button or the frame's content is tapped. */
    public interface ClickListener extends View.OnClickListener {
    }

    /** Which kind of gesture a touch on the frame started. */
    public enum Touch {
        MOVE, SCALE
    }

    /** A frame state that a touch on it starts or ends; nothing happens by default. */
    public interface Handle {
        default void onResizeStart(Touch source) {
            ResizerTouchCallbacks.onResizeStart(this, source);
        }

        default void onResizeEnd(Touch source) {
            ResizerTouchCallbacks.onResizeEnd(this, source);
        }
    }

    /** Something the frame can be applied to as an offset and scale; ignored by default. */
    public interface Target {
        default void onResize(float offsetX, float offsetY, float scale) {
            ResizerCallbacks.onResize(this, offsetX, offsetY, scale);
        }
    }

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bounds bounds = new Bounds();
    private final PointF lastTouch = new PointF();
    private final float handleSize;

    private ResizeListener resizeListener;
    private RotateListener rotateListener;
    private ClickListener clickListener;
    private Path path;

    private Touch gesture;
    private Bounds startBounds;
    private float downX;
    private float downY;
    private float startAngle;
    private float startDistance;

    public ResizerView(Context context) {
        this(context, null);
    }

    public ResizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        LayoutInflater.from(context).inflate(R.layout.view_resizer, this, true);
        float density = context.getResources().getDisplayMetrics().density;
        handleSize = 32 * density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        framePaint.setColor(Color.WHITE);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(2 * density);
        pathPaint.setColor(Color.YELLOW);
        int[] buttons = {R.id.rz_control_corner_left_top, R.id.rz_control_corner_right_top,
                R.id.rz_control_corner_right_top_default, R.id.rz_control_corner_left_bottom, R.id.rz_content};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(v -> {
                if (clickListener != null) clickListener.onClick(v);
            });
        }
    }

    public void setResizeListener(ResizeListener listener) {
        resizeListener = listener;
    }

    public void setDegreeListener(RotateListener listener) {
        rotateListener = listener;
    }

    public void setCornerButtonClickListener(ClickListener listener) {
        clickListener = listener;
    }

    /** Places the frame: centre (x, y), size and rotation, in view pixels and degrees. */
    public void setBounds(float x, float y, float width, float height, float rotation) {
        bounds.centerX = x;
        bounds.centerY = y;
        bounds.width = width;
        bounds.height = height;
        bounds.rotation = rotation;
        placeChildren();
        invalidate();
    }

    /** The same as setBounds, for a frame restored by undo or redo. */
    public void setGeometry(float x, float y, float width, float height, float rotation) {
        setBounds(x, y, width, height, rotation);
    }

    /** Outlines path inside the frame. */
    public void setPath(Path path) {
        this.path = path;
        invalidate();
    }

    /** Outlines path, the block at index of a multi-block title. */
    public void showPath(Path path, int index) {
        setPath(path);
    }

    /** Drops the outline. */
    public void clearSelection() {
        path = null;
        invalidate();
    }

    /** Where the last touch on the frame went down, in view pixels. */
    public PointF getLastTouchPoint() {
        return new PointF(lastTouch.x, lastTouch.y);
    }

    /**
     * The index of the text block of title under point (view pixels in a width x height
     * preview), or -1 when the point is in none of them.
     */
    public int hitTest(PointF point, EditorProject title, int width, int height) {
        return findBlock(point, title, width, height);
    }

    /** The same as hitTest, for a tap on the frame's content. */
    public int hitTestTextIndex(PointF point, EditorProject title, int width, int height) {
        return findBlock(point, title, width, height);
    }

    private int findBlock(PointF point, EditorProject title, int width, int height) {
        if (title == null || width <= 0 || height <= 0) {
            return -1;
        }
        for (int i = 0; i < title.getPathCount(); i++) {
            Path block = title.getPathAt(i);
            if (block == null) {
                continue;
            }
            // The blocks are built at half the canvas scale; bring them to this view's size.
            RectF box = new RectF();
            block.computeBounds(box, true);
            Path scaled = new Path(block);
            android.graphics.Matrix m = new android.graphics.Matrix();
            float canvasWidth = title.getDocument().getOutputProfile().getWidth() * 0.5f;
            float canvasHeight = title.getDocument().getOutputProfile().getHeight() * 0.5f;
            m.setScale(width / canvasWidth, height / canvasHeight);
            scaled.transform(m);
            Region region = new Region();
            region.setPath(scaled, new Region(0, 0, width, height));
            if (region.contains(Math.round(point.x), Math.round(point.y))) {
                return i;
            }
        }
        return -1;
    }

    /** Puts the content box and the corner buttons around the frame. */
    private void placeChildren() {
        View content = findViewById(R.id.rz_content);
        LayoutParams lp = (LayoutParams) content.getLayoutParams();
        lp.width = Math.max(1, Math.round(bounds.width));
        lp.height = Math.max(1, Math.round(bounds.height));
        content.setLayoutParams(lp);
        content.setX(bounds.centerX - bounds.width / 2);
        content.setY(bounds.centerY - bounds.height / 2);
        content.setRotation(bounds.rotation);
        float halfW = bounds.width / 2;
        float halfH = bounds.height / 2;
        corner(R.id.rz_control_corner_left_top, -halfW, -halfH);
        corner(R.id.rz_control_corner_right_top, halfW, -halfH);
        corner(R.id.rz_control_corner_right_top_default, halfW, -halfH);
        corner(R.id.rz_control_corner_left_bottom, -halfW, halfH);
        corner(R.id.rz_control_corner_right_bottom, halfW, halfH);
    }

    private void corner(int id, float dx, float dy) {
        View v = findViewById(id);
        double r = Math.toRadians(bounds.rotation);
        float x = (float) (bounds.centerX + dx * Math.cos(r) - dy * Math.sin(r));
        float y = (float) (bounds.centerY + dx * Math.sin(r) + dy * Math.cos(r));
        v.setX(x - v.getWidth() / 2f);
        v.setY(y - v.getHeight() / 2f);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The scale handle and the inside of the frame are dragged; a tap inside is passed to the content.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN
                && (onScaleHandle(event.getX(), event.getY()) || insideFrame(event.getX(), event.getY()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(x, y);
                gesture = onScaleHandle(x, y) ? Touch.SCALE : insideFrame(x, y) ? Touch.MOVE : null;
                if (gesture == null) {
                    return false;
                }
                downX = x;
                downY = y;
                startBounds = bounds.copy();
                startAngle = angleTo(x, y);
                startDistance = Math.max(1f, distanceTo(x, y));
                startBounds.onResizeStart(gesture);
                if (gesture == Touch.SCALE && rotateListener != null) rotateListener.onRotateStart();
                if (resizeListener != null) resizeListener.onResizeBegin(startBounds.copy());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (gesture == Touch.MOVE) {
                    bounds.centerX = startBounds.centerX + (x - downX);
                    bounds.centerY = startBounds.centerY + (y - downY);
                } else if (gesture == Touch.SCALE) {
                    float factor = distanceTo(x, y) / startDistance;
                    bounds.width = startBounds.width * factor;
                    bounds.height = startBounds.height * factor;
                    float degree = startBounds.rotation + (angleTo(x, y) - startAngle);
                    degree = ((degree % 360) + 360) % 360;
                    bounds.rotation = rotateListener != null ? rotateListener.onRotate(degree) : degree;
                } else {
                    return false;
                }
                placeChildren();
                invalidate();
                if (resizeListener != null) resizeListener.onResizeUpdate(bounds.copy());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (gesture == null) {
                    return false;
                }
                Touch ended = gesture;
                gesture = null;
                bounds.onResizeEnd(ended);
                if (resizeListener != null) {
                    Bounds result = resizeListener.onResizeEnd(bounds.copy());
                    if (result != null) {
                        setBounds(result.centerX, result.centerY, result.width, result.height, result.rotation);
                    }
                }
                if (ended == Touch.MOVE && event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.hypot(x - downX, y - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    findViewById(R.id.rz_content).performClick();
                }
                return true;
            default:
                return false;
        }
    }

    private float distanceTo(float x, float y) {
        return (float) Math.hypot(x - bounds.centerX, y - bounds.centerY);
    }

    private float angleTo(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - bounds.centerY, x - bounds.centerX));
    }

    private boolean onScaleHandle(float x, float y) {
        View handle = findViewById(R.id.rz_control_corner_right_bottom);
        float cx = handle.getX() + handle.getWidth() / 2f;
        float cy = handle.getY() + handle.getHeight() / 2f;
        return getVisibility() == VISIBLE && Math.hypot(x - cx, y - cy) <= handleSize;
    }

    /** Whether (x, y) falls in the frame once the frame's rotation is undone. */
    private boolean insideFrame(float x, float y) {
        double r = Math.toRadians(-bounds.rotation);
        float dx = x - bounds.centerX;
        float dy = y - bounds.centerY;
        float lx = (float) (dx * Math.cos(r) - dy * Math.sin(r));
        float ly = (float) (dx * Math.sin(r) + dy * Math.cos(r));
        return getVisibility() == VISIBLE && Math.abs(lx) <= bounds.width / 2 && Math.abs(ly) <= bounds.height / 2;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (bounds.width <= 0 || bounds.height <= 0) {
            return;
        }
        canvas.save();
        canvas.rotate(bounds.rotation, bounds.centerX, bounds.centerY);
        canvas.drawRect(bounds.centerX - bounds.width / 2, bounds.centerY - bounds.height / 2,
                bounds.centerX + bounds.width / 2, bounds.centerY + bounds.height / 2, framePaint);
        canvas.restore();
        if (path != null) {
            canvas.drawPath(path, pathPaint);
        }
    }
}
