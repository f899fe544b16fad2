/*
 * Defines the lifecycle and drawing calls every render handler provides, with a shared reference
 * counter and no-op defaults for crop and texture-size updates.
 */
package gl.render;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class RenderHandler {

	public abstract void setIsOESInput(Boolean b);

	public abstract void setRenderCallback(GLLog.RendererCallback callback);
  public abstract void predrawRenderObj(int texID, int startIndex);
	
  public abstract void predrawRenderObj(Map<String, Object>args);

	public abstract int[] checkAndUpdateViewPort();
	
	public abstract void restoreViewPort(int[]viewPort);
	
	public abstract float getDisplayAspectRatio();

	public abstract void drawRenderObj(Map<String, Object> args);

	/**
	 * Starts at 0; atomic updates keep concurrent increments and decrements from being lost.
	 */
	private AtomicInteger mRefCount = new AtomicInteger(0);
	
  public abstract void release();
  
  public abstract void init(Map<String,Object> params);
  
  public void updateCrop(){};
  
  public void updateOriginalTextureSize() {}
  
  /**
   * Returns the count after the change, e.g. two increments give 2, then one decrement gives 1.
   */
  public int incRefCount() {
		return mRefCount.incrementAndGet();
	}
	
	public int decRefCount() {
		return mRefCount.decrementAndGet();
	}
	
  public abstract int getOutFBTexID();

  public abstract int getOutFBObj();

  public abstract void prepare(Map<String,Object> params);
  
  public abstract boolean isInitialized();
  
  public ShapeContainer asShapeModifier(){
  	// Class.cast throws ClassCastException itself when this handler does not implement
  	// ShapeContainer.
  	ShapeContainer cast = ShapeContainer.class.cast(this);
  	if(cast != null) {
  		return cast;
  	}else {
  		throw new ClassCastException("cannot be cast to ShapeModifier!");
  	}
  }
}
