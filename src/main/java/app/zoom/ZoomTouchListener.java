/*
 * Turns touch events on a ZoomView into pinch zoom and one-finger panning of its content. The
 * state is the zoom factor scale and the pixel translation offset, and changes to them reach the
 * view through applyTransform, which passes the rounded pixel position and size plus the visible
 * part as a normalized rectangle from computeViewport. Pinches reach setZoom through the inner
 * ScaleListener. Drags move offset within getScrollBounds and, when enabled, through applySnap. On
 * finger lift, clampRect pulls the viewport back according to mode. A ZoomCallback, when set,
 * hears pan start, each move and pan end.
 */
package app.zoom;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.math.MathUtils;

import java.lang.reflect.Field;

public class ZoomTouchListener implements View.OnTouchListener
{
  /**
   * Normalized viewport covering all content; reported when a pinch ends at minimum zoom in mode
   * 0.
   */
  public static final RectF UNIT_RECT = new RectF(0, 0, 1, 1);

  public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
  {
    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
      if (!enabled)
        return false;

      // Zoom is multiplicative: a detector factor of 1.1 at scale 2 asks for 2.2, and setZoom then
      // clamps it and keeps the view centre fixed.
      float newScale = scale * detector.getScaleFactor();
      setZoom(newScale);

      return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {
      if (!enabled)
        return;

      // Exact equality works because setZoom clamps to exactly minZoom; in bounded mode the
      // content is then pinned back to the origin and the whole content is reported as visible.
      if (scale == minZoom && mode == 0)
      {
        offset.set(0f, 0f);
        applyTransform();
        if (callback != null)
          callback.onViewportChanged(UNIT_RECT);
      }
    }
  }

  public interface ZoomCallback
  {
    /**
     * Called on each move, even when no pan was applied, and when a pinch ends at minimum zoom in
     * mode 0.
     */
    void onViewportChanged(RectF visibleRect);

    boolean isZoomEnabled();

    /**
     * Receives the viewport as it stands when the first finger goes down.
     */
    void onPanStart(RectF contentRect);

    /**
     * Receives the viewport after clampRect, which can be smaller than the true one when scale is
     * below 1.
     */
    void onPanEnd(RectF contentRect);
  }

  public            ScaleGestureDetector scaleDetector;
  public final      ZoomView             view;
  public            float                minZoom        = 0.05f;
  public            float                maxZoom        = 20;
  /**
   * Pointer whose movement drives panning; -1 means none, so findPointerIndex fails and moves are
   * ignored.
   */
  public            int                  activePointerId = -1;
  /**
   * Last position of the active pointer in view pixels, used to turn moves into deltas.
   */
  public final      PointF               lastTouch      = new PointF(0, 0);
  public            float                scale          = 1;
  public final      PointF               offset         = new PointF(0, 0); // Translation of the zoomed content, in view pixels
  public            boolean              enabled;
  /**
   * A negative value turns snapping off even when snapEnabled is set; otherwise it is the pixel
   * distance that triggers and holds a snap.
   */
  public            float                snapThreshold  = -1;
  public            boolean              snapEnabled    = false;
  /**
   * The base values feed contentWidthRatio and contentHeightRatio as base * scale / baseScale,
   * which applySnap treats as the content's size in view pixels: base 800, baseScale 1 and scale 2
   * give 1600.
   */
  public            float                baseWidthRatio = 1;
  public            float                baseHeightRatio = 1;
  public            float                baseScale = 1;
  public            float                contentWidthRatio = 1;
  public            float                contentHeightRatio = 1;
  /**
   * Touch position at which each snap engaged; -1 means not engaged. A snap holds only while the
   * finger stays within snapThreshold of this anchor.
   */
  public            float                centerXSnap    = -1;
  public            float                centerYSnap    = -1;
  public            float                leftSnap       = -1;
  public            float                rightSnap      = -1;
  public            float                topSnap        = -1;
  public            float                bottomSnap     = -1;
  // 0: content is kept inside the view, 1: content may be dragged until it leaves the view, 2: unbounded
  public            int                  mode             = 0;
  public            ZoomCallback         callback;

  public ZoomTouchListener(Context context, ZoomView view)
  {
    this.view = view;
    scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    // Shrinks the detector's minimum finger span so pinches with fingers close together still
    // count.
    setMinSpan(scaleDetector, 1);
    // Without a view every method that touches it would fail, so the listener starts disabled.
    enabled = (view == null)? false : true;
  }

  public void setMode(int mode)
  {
    this.mode = mode;
  }

  public final void applyTransform()
  {
    // Rounds offset and scaled size to whole pixels for the view; the viewport passed alongside is
    // computed from the unrounded offset.
    view.applyZoom(Math.round(offset.x), Math.round(offset.y), Math.round(scale * view.getWidth()), Math.round(scale * view.getHeight()), scale, scale, computeViewport(offset));
  }

  public void setZoom(float newZoom)
  {
    // deltaZoom ends as old minus new scale, the clamped change with its sign flipped.
    float deltaZoom = scale;
    scale = MathUtils.clamp(newZoom, minZoom, maxZoom);
    deltaZoom -= scale;

    // Shifting by half the size change keeps the view centre on the same content point: width 1000
    // going from scale 1 to 2 gives deltaZoom -1 and dx -500, so offset goes from 0 to -500 and
    // the viewport becomes 0.25..0.75.
    final float dx = deltaZoom * 0.5f * view.getWidth();
    final float dy = deltaZoom * 0.5f * view.getHeight();

    offset.offset(dx, dy);

    applyTransform();

    // Kept in step with scale because applySnap reads these sizes.
    contentHeightRatio = baseHeightRatio * scale / baseScale;
    contentWidthRatio = baseWidthRatio * scale / baseScale;

    debugLog("scale = %s", scale);
  }

  public void setMinSpan(ScaleGestureDetector detector, int minSpan)
  {
    try
    {
      // Reflection on the detector's private field; if the field is missing or inaccessible, the
      // exception is printed and the default span stays.
      Field field = detector.getClass().getDeclaredField("mMinSpan");

      field.setAccessible(true);
      field.set(detector, minSpan);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void setMaxZoomLimit(int maxZoomLimit)
  {
    // The integer clamp keeps the limit at least 1, so minimum zoom is its reciprocal: 4 gives a
    // range of 0.25..4, while 0 or a negative limit gives exactly 1..1.
    final float fixedMaxZoom = MathUtils.clamp(maxZoomLimit, 1, Integer.MAX_VALUE);

    setMaxZoom(fixedMaxZoom);
    setMinZoom(1f / fixedMaxZoom);
  }

  public void setSnapThreshold(float threshold)
  {
    snapThreshold = threshold;
  }

  public final RectF computeViewport(PointF offset)
  {
    final float viewWidth = view.getWidth();

    final float viewHeight = view.getHeight();
    // Viewport in normalized content units: width 1000, scale 2 and offset.x -500 give left 0.25,
    // and adding a width of 1/scale gives right 0.75.
    final RectF visibleRect = new RectF(-offset.x/viewWidth/scale, -offset.y/viewHeight/scale, 0, 0);

    visibleRect.right = visibleRect.left + 1f/scale;
    visibleRect.bottom = visibleRect.top + 1f/scale;

    return visibleRect;
  }

  public float getMaxZoom()
  {
    return maxZoom;
  }

  public float getMinZoom()
  {
    return minZoom;
  }

  public int getViewHeight()
  {
    return view.getHeight();
  }

  public int getViewWidth()
  {
    return view.getWidth();
  }

  @Override
  public boolean onTouch(final View v, MotionEvent event)
  {
    if (!enabled)
      return false;

    // Enumerate touch events
    final int ACTION_DOWN = MotionEvent.ACTION_DOWN;
    final int ACTION_MOVE = MotionEvent.ACTION_MOVE;
    final int ACTION_CANCEL = MotionEvent.ACTION_CANCEL;
    final int ACTION_UP = MotionEvent.ACTION_UP;
    final int ACTION_POINTER_UP = MotionEvent.ACTION_POINTER_UP;

    // Let the ScaleGestureDetector inspect all events.
    scaleDetector.onTouchEvent(event);

    // The detector sees every event first, so isInProgress below reflects the current pinch.
    switch (event.getActionMasked())
    {
      case ACTION_DOWN:
      {
        lastTouch.set(event.getX(), event.getY());
        // The first finger becomes the panning pointer.
        activePointerId = event.getPointerId(0);
        if (callback != null)
        {
          callback.onPanStart(computeViewport(offset));
        }
        break;
      }

      case ACTION_MOVE:
      {
        final RectF bounds = getScrollBounds();
        // -1 when the tracked pointer is not in this event, for instance after a cancel reset it;
        // the move is then dropped.
        final int pointerIndex = event.findPointerIndex(activePointerId);

        if (pointerIndex == -1)
          break;

        final PointF position = new PointF(event.getX(pointerIndex), event.getY(pointerIndex));
        final float dx = position.x - lastTouch.x;
        final float dy = position.y - lastTouch.y;

        // Bound translation
        final float boundedDeltaX = MathUtils.clamp(dx, Math.min(bounds.left, bounds.right) - offset.x, Math.max(bounds.left, bounds.right) - offset.x);
        // Both deltas are clamped so that offset plus delta stays between the bounds. min and max
        // are needed because in mode 0 below scale 1 left exceeds right. Example: in mode 0 with
        // width 1000 and scale 2 the bounds are -1000..0, so at offset.x -900 a dx of -300 is cut
        // to -100.
        final float boundedDeltaY = MathUtils.clamp(dy, Math.min(bounds.top, bounds.bottom) - offset.y, Math.max(bounds.top, bounds.bottom) - offset.y);

        // Pans only with a single finger outside a pinch, so a pinch does not also drag the
        // content.
        if (!scaleDetector.isInProgress() && event.getPointerCount() == 1)
        {
          offset.offset(boundedDeltaX, boundedDeltaY);
          if (snapThreshold >= 0 && snapEnabled)
            applySnap(position);

          applyTransform();
        }
        // lastTouch advances even when not panning, so the first drag after a pinch does not jump
        // by the whole pinch movement.
        lastTouch.set(position.x, position.y);
        if (callback != null)
        {
          callback.onViewportChanged(computeViewport(offset));
        }
        break;
      }

      case ACTION_POINTER_UP:
      {
        final int pointerIndex = event.getActionIndex();
        final int pointerId = event.getPointerId(pointerIndex);

        if (pointerId == activePointerId)
        {
          // When the panning finger lifts, the other of the first two pointers takes over and
          // lastTouch is re-seeded at it to avoid a jump.
          final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
          lastTouch.set(event.getX(newPointerIndex), event.getY(newPointerIndex));
          activePointerId = event.getPointerId(newPointerIndex);
        }
        break;
      }

      case ACTION_CANCEL:
      {
        activePointerId = -1;
        break;
      }

      case ACTION_UP:
      {
        activePointerId = -1;

        RectF viewport = computeViewport(offset);
        RectF newViewport = clampRect(viewport);
        if (!viewport.equals(newViewport))
        {
          // The clamped normalized difference is turned back into pixels: scale 2, width 1000 and
          // offset.x 200 give left -0.1, which is clamped to 0, so offset moves by -0.1*2*1000 =
          // -200 to 0.
          offset.offset((viewport.left - newViewport.left) * scale * view.getWidth(), (viewport.top - newViewport.top) * scale * view.getHeight());
          applyTransform();
        }
        // All six snap indicators are cleared, since a snap lasts only while dragging.
        view.setCenterSnap(false, false);
        view.setCenterSnap(false, true);
        view.setHorizontalSnap(false, false);
        view.setHorizontalSnap(false, true);
        view.setVerticalSnap(false, false);
        view.setVerticalSnap(false, true);

        if (callback != null)
        {
          callback.onPanEnd(newViewport);
        }
        break;
      }
    }

    return true;
  }

  public void zoomToRect(RectF rect)
  {
    if (rect == null || !enabled)
      return;

    // An aspect-preserved fit would need both the destination and the rect aspect ratios,
    // so the zoom is approximated by averaging the rect's width and height.
    final float dstWidth = view.getWidth();
    final float dstHeight = view.getHeight();

    // Averaging the two reciprocal extents approximates a fit: a rect 0.5 wide and 0.25 high gives
    // (2+4)/2 = 3; a zero width gives infinity, which the clamp turns into maxZoom.
    scale = MathUtils.clamp((1.0f / rect.width() + 1.0f / rect.height()) / 2f, minZoom, maxZoom);
    contentHeightRatio = baseHeightRatio * scale / baseScale;
    contentWidthRatio = baseWidthRatio * scale / baseScale;

    // Puts the rect's top-left corner at the view origin; unlike setZoom, there is no centring, no
    // callback and no snap update.
    final float dx = -rect.left * dstWidth * scale;
    final float dy = -rect.top * dstHeight * scale;

    offset.set(dx, dy);
    applyTransform();
  }

  public float computeFitScale(RectF rect)
  {
    // 0 means no result for a null rect or a disabled listener; otherwise it uses the same formula
    // as zoomToRect without applying it.
    if (rect == null || !enabled)
      return 0.0f;

    return MathUtils.clamp((1.0f / rect.width() + 1.0f / rect.height()) / 2f, minZoom, maxZoom);
  }

  public float getScale()
  {
    return scale;
  }

  public final RectF getScrollBounds() // Returns the allowed offset ranges in view coordinate space
  {
    final int viewWidth = view.getWidth();
    final int viewHeight = view.getHeight();

    // The scroll bounds between no-scroll position and fully scrolled position
    final float left, right, top, bottom;
    switch (mode)
    {
      case 1:
      {
        // Ranges from the content lying just off the left and top edges to lying just off the
        // right and bottom edges.
        left = -viewWidth * scale;
        right = viewWidth;
        top = -viewHeight * scale;
        bottom = viewHeight;
        break;
      }
      case 2:
      {
        // Infinite bounds make the clamps in onTouch pass deltas through untouched.
        left = Float.NEGATIVE_INFINITY;
        right = Float.POSITIVE_INFINITY;
        top = Float.NEGATIVE_INFINITY;
        bottom = Float.POSITIVE_INFINITY;
        break;
      }
      default:
      {
        // Mode 0 keeps offset between size*(1-scale) and 0. At scale 2 on width 1000 that is
        // -1000..0, which keeps the view covered; at scale 0.5 it is 500..0, so left exceeds right
        // and the shrunk content stays inside.
        left = viewWidth * (1f - scale);
        right = 0;
        top = viewHeight * (1f - scale);
        bottom = 0;
      }
    }

    return new RectF(left, top, right, bottom);
  }

  public final void applySnap(PointF pos)
  {
    final float viewWidth = view.getWidth();
    final float viewHeight = view.getHeight();

    // Compares the content centre in view pixels with the view centre; xZoomedOut is the offset
    // that centres the content, -500 for width 1000 at scale 2.
    float xOffset = viewWidth * scale / 2 + offset.x;
    float xZoomedOut = viewWidth / 2 * (1 - scale);
    if (Math.abs(xOffset - view.getWidth() / 2) <= snapThreshold)
    {
      // The first position seen inside the zone becomes the anchor, and offset is pinned while the
      // finger stays within snapThreshold of it; leaving the zone clears the anchor. Each of the
      // six snaps follows this pattern.
      if (centerXSnap < 0)
        centerXSnap = pos.x;
      if (Math.abs(pos.x - centerXSnap) < snapThreshold)
      {
        offset.x = xZoomedOut;
      }
    }
    else
    {
      centerXSnap = -1;
    }

    // The indicator shows only when the pinned value holds exactly, which a free drag rarely
    // produces.
    if (offset.x == xZoomedOut)
    {
      view.setCenterSnap(true, false);
    }
    else
      view.setCenterSnap(false, false);

    float yOffset = viewHeight * scale / 2 + offset.y;
    float yZoomedOut = viewHeight / 2 * (1 - scale);
    if (Math.abs(yOffset - view.getHeight() / 2) <= snapThreshold)
    {
      if (centerYSnap < 0)
        centerYSnap = pos.y;
      if (Math.abs(pos.y - centerYSnap) < snapThreshold)
        offset.y = yZoomedOut;
    }
    else
    {
      centerYSnap = -1;
    }

    if (offset.y == yZoomedOut)
    {
      view.setCenterSnap(true, true);
    }
    else
      view.setCenterSnap(false, true);

    // contentWidthRatio is treated as the content's pixel width, centred inside the scaled view
    // box. Width 1000, scale 1 and content 800 give a margin of 100, so leftEdge -100 and
    // rightEdge 100 place the content's left or right edge on the view's.
    float contentLeft = offset.x + (viewWidth * scale - contentWidthRatio)/2;
    float rightLeft = offset.x + contentWidthRatio + (viewWidth * scale - contentWidthRatio)/2;
    float rightEdge = viewWidth - contentWidthRatio - (viewWidth * scale - contentWidthRatio)/2;
    float leftEdge = 0 - (viewWidth * scale - contentWidthRatio)/2;

    // The right and then left edge checks run after the centre check, so they may override its
    // pinned offset.x.
    if (Math.abs(rightLeft - viewWidth) <= snapThreshold)
    {
      if (rightSnap < 0)
        rightSnap = pos.x;
      if (Math.abs(pos.x - rightSnap) < snapThreshold)
        offset.x = rightEdge;
    }
    else
    {
      rightSnap = -1;
    }

    if (offset.x == rightEdge)
    {
      view.setHorizontalSnap(true, false);
    }
    else
      view.setHorizontalSnap(false, false);

    if (Math.abs(contentLeft - (0f)) <= snapThreshold)
    {
      if (leftSnap < 0)
        leftSnap = pos.x;
      if (Math.abs(pos.x - leftSnap) < snapThreshold)
        offset.x = leftEdge;
    }
    else
    {
      leftSnap = -1;
    }

    if (offset.x == leftEdge)
    {
      view.setHorizontalSnap(true, true);
    }
    else
      view.setHorizontalSnap(false, true);

    float bottomTop = offset.y + contentHeightRatio + (viewHeight * scale - contentHeightRatio)/2;
    float topEdge = 0 - (viewHeight * scale - contentHeightRatio)/2;
    float bottomEdge = viewHeight - contentHeightRatio - (viewHeight * scale - contentHeightRatio)/2;

    // The left side of this comparison is the content's top edge in view pixels.
    if (Math.abs((viewHeight * scale - contentHeightRatio)/2 + offset.y - 0) <= snapThreshold)
    {
      if (topSnap < 0)
        topSnap = pos.y;
      if (Math.abs(pos.y - topSnap) < snapThreshold)
        offset.y = topEdge;
    }
    else
    {
      topSnap = -1;
    }

    if (offset.y == topEdge)
    {
      view.setVerticalSnap(true, true);
    }
    else
      view.setVerticalSnap(false, true);

    if (Math.abs(bottomTop - viewHeight) <= snapThreshold)
    {
      if (bottomSnap < 0)
        bottomSnap = pos.y;
      if (Math.abs(pos.y - bottomSnap) < snapThreshold)
        offset.y = bottomEdge;
    }
    else
    {
      bottomSnap = -1;
    }

    if (offset.y == bottomEdge)
    {
      view.setVerticalSnap(true, false);
    }
    else
      view.setVerticalSnap(false, false);
  }

  // Prevent zooming outside the image.
  public final RectF clampRect(RectF viewport) // content coordinate space, values normalized.
  {
    RectF clampedRect = new RectF(viewport);

    // Mode 2 is unbounded and is left unclamped.
    if (mode == 0)
    {
      // Clamp to full view
      if (clampedRect.left < 0)
      {
        // Mode 0 shifts the viewport back into 0..1, keeping its size when it fits. At scale 0.5 a
        // viewport of -0.3..1.7 first becomes 0..2 and then 0..1, so a viewport wider than the
        // content is trimmed rather than moved.
        final float delta = clampedRect.right - clampedRect.left;
        clampedRect.left = 0;
        clampedRect.right = delta;
      }
      if (clampedRect.right > 1)
      {
        clampedRect.left = Math.max(0, clampedRect.left - (clampedRect.right - 1));
        clampedRect.right = 1;
      }
      if (clampedRect.top < 0)
      {
        final float delta = clampedRect.bottom - clampedRect.top;
        clampedRect.top = 0;
        clampedRect.bottom = delta;
      }
      if (clampedRect.bottom > 1)
      {
        clampedRect.top = Math.max(0, clampedRect.top - (clampedRect.bottom - 1));
        clampedRect.bottom = 1;
      }
    }
    else if (mode == 1)
    {
      // Keep the viewport touching the content
      if (clampedRect.right < 0)
      {
        // Mode 1 only requires overlap: a viewport of -0.8..-0.3 shifts to -0.5..0, keeping its
        // width.
        clampedRect.left = clampedRect.left - clampedRect.right;
        clampedRect.right = 0;
      }
      if (clampedRect.left > 1)
      {
        clampedRect.right = clampedRect.right + 1 - clampedRect.left;
        clampedRect.left = 1;
      }
      if (clampedRect.bottom < 0)
      {
        clampedRect.top = clampedRect.top - clampedRect.bottom;
        clampedRect.bottom = 0;
      }
      if (clampedRect.top > 1)
      {
        clampedRect.bottom = clampedRect.bottom + 1 - clampedRect.top;
        clampedRect.top = 1;
      }
    }

    return clampedRect;
  }

  public void reset()
  {
    // Snap anchors and content sizes are left as they are.
    activePointerId = -1;
    lastTouch.set(0.0f, 0.0f);
    offset.set(0.0f, 0.0f);
    scale = 1;
    // Skipped while disabled, since the constructor disables the listener when view is null.
    if (enabled)
      applyTransform();
  }

  public void setSnapEnabled(boolean snapEnabled)
  {
    this.snapEnabled = snapEnabled;
  }

  public void setBaseWidthRatio(float baseWidthRatio)
  {
    this.baseWidthRatio = baseWidthRatio;
  }

  public void setBaseHeightRatio(float baseHeightRatio)
  {
    this.baseHeightRatio = baseHeightRatio;
  }

  public void setBaseScale(float baseScale)
  {
    this.baseScale = baseScale;
  }

  public void setMaxZoom(float maxZoom)
  {
    this.maxZoom = maxZoom;
  }

  public void setMinZoom(float minZoom)
  {
    this.minZoom = minZoom;
  }

  public static void debugLog(String message, Object... args)
  {
  }

  public void setCallback(ZoomCallback callback)
  {
    this.callback = callback;
  }
}
