/*
 * Surface that ZoomTouchListener drives: it receives the rounded pixel offset, scaled size, scale
 * factors and normalized viewport, reports its size, and displays centre and edge snap indicators.
 */
package app.zoom;

import android.graphics.PointF;
import android.graphics.RectF;

public interface ZoomView
{
  void applyZoom(int x, int y, int width, int height, float scaleX, float scaleY, RectF viewport);

  int getWidth();

  void setVerticalSnap(boolean isVerticalSnap, boolean isTopEdge);

  void setHorizontalSnap(boolean isHorizontalSnap, boolean isLeftEdge);

  PointF getOffset();

  int getHeight();

  void setCenterSnap(boolean isCenterSnap, boolean isYSnap);
}
