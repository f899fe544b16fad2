/*
 * canDispatch accepts any callback, null included, and notifyViewport ignores its arguments, so
 * neither changes state.
 */
package app.zoom;

import android.graphics.RectF;

public final class ZoomCallbackHelper
{
  public static boolean canDispatch(ZoomTouchListener.ZoomCallback callback)
  {
    return true;
  }

  @SuppressWarnings("unused")
  public static void notifyViewport(ZoomTouchListener.ZoomCallback callback, RectF visibleRect)
  {
  }
}
