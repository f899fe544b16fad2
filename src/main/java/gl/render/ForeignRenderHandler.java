/*
 * Wraps a render handler whose class the effect supplies at runtime. The constructor reads the
 * effect from the args map, asks it for that class, and builds an instance reflectively with the
 * same args. Every RenderHandler call is forwarded to that delegate, and the ShapeContainer calls
 * go through its asShapeModifier(), so the delegate class must also implement ShapeContainer. Only
 * the initialized flag is kept locally.
 */
package gl.render;

import app.effect2.Effect;
import java.lang.reflect.Constructor;
import java.util.Map;

public class ForeignRenderHandler extends RenderHandler
    implements ShapeContainer {
  public void addShape(GLShape shape) {
    delegate.asShapeModifier().addShape(shape);
  }

  public int[] checkAndUpdateViewPort() {
    return delegate.checkAndUpdateViewPort();
  }

  public void drawRenderObj(Map<String, Object> args) {
    delegate.drawRenderObj(args);
  }

  public void enableShape(int idx, boolean flag) {
    delegate.asShapeModifier().enableShape(idx, flag);
  }

  public float getDisplayAspectRatio() {
    return delegate.getDisplayAspectRatio();
  }

  public int getOutFBObj() {
    return delegate.getOutFBObj();
  }

  public int getOutFBTexID() {
    return delegate.getOutFBTexID();
  }

  public void init(Map<String, Object> args) {
    // The flag is set only after the delegate's init returns, so an exception there leaves it
    // false.
    delegate.init(args);
    initialized = true;
  }

  public boolean isInitialized() {
    return initialized;
  }

  public void predrawRenderObj(int viewWidth, int viewHeight) {
    delegate.predrawRenderObj(viewWidth, viewHeight);
  }

  public void predrawRenderObj(Map<String, Object> args) {
    delegate.predrawRenderObj(args);
  }

  public void prepare(Map<String, Object> args) {
    delegate.prepare(args);
  }

  public void release() {
    // Cleared after the delegate releases; a later init sets it again.
    delegate.release();
    initialized = false;
  }

  public void restoreViewPort(int[] i) {
    delegate.restoreViewPort(i);
  }

  public void setIsOESInput(Boolean isOESInput) {
    delegate.setIsOESInput(isOESInput);
  }

  public void setRenderCallback(GLLog.RendererCallback rendererCallback) {
    delegate.setRenderCallback(rendererCallback);
  }

  public GLShape shapeAt(int idx) {
    return delegate.asShapeModifier().shapeAt(idx);
  }

  public int shapeCount() {
    return delegate.asShapeModifier().shapeCount();
  }

  private static final String TAG = "GLRenderHandlerForeign";
  public final RenderHandler delegate;
  public boolean initialized = false;

  public ForeignRenderHandler(Map<String, Object> args) {
    log(TAG);
    // The "mGLFX" entry must hold an Effect; the whole map, not just this entry, is handed on to
    // the delegate's constructor.
    Effect fx = (Effect) args.get("mGLFX");
    Class glClazz = fx.getForeignClass();
    delegate = createForeignHandler(glClazz, args);
  }

  public final void log(String mesg) {
  }

  /**
   * Instantiates the given handler class through its Map constructor.
   */
  public static RenderHandler createForeignHandler(
      Class<? extends RenderHandler> clazz,
      Map<String, Object> args
  ) {
    Class[] parameters = {Map.class};
    Constructor<? extends RenderHandler> constructor;
    try {
      // getConstructor only finds a public constructor taking exactly one Map; without one the
      // class is rejected as an argument error.
      constructor = clazz.getConstructor(parameters);
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException(e);
    }
    try {
      // Any failure while constructing, including an exception thrown inside the constructor, is
      // rethrown as IllegalStateException.
      return constructor.newInstance(args);
    } catch (Throwable throwable) {
      throw new IllegalStateException(throwable);
    }
  }

}
