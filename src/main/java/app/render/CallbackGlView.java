/*
 * Hosts OpenGL drawing in a view that puts itself between GLSurfaceView and a ReleasingRenderer.
 * It receives every renderer callback on the GL thread and passes it on. When the view pauses or
 * its surface is destroyed, it queues one release() call onto the GL thread. The shared
 * surfaceReady flag makes sure at most one release is queued for each onSurfaceCreated.
 */
package app.render;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView that forwards rendering to a {@link ReleasingRenderer} and asks it to release
 * on the GL thread when the surface is paused or destroyed.
 */
public final class CallbackGlView extends GLSurfaceView implements GLSurfaceView.Renderer {

	/**
	 * A renderer that also frees its GL resources; release() runs on the GL thread through
	 * queueEvent.
	 */
	public interface
	ReleasingRenderer extends Renderer {
		void
		release();
	}

	/**
	 * Set under the view's lock on the GL thread and cleared under the same lock by
	 * releaseCallback.
	 */
	public boolean surfaceReady;

	private ReleasingRenderer callback;

	/**
	 * Reads callback when it runs, so a null callback at that point skips the release.
	 */
	public final Runnable releaseTask = new Runnable() {
		@Override
		public void
		run() {
			if (callback != null) {
				callback.release();
			}
		}
	};

	public
	CallbackGlView(Context context) {
		super(context);
	}

	@Override
	public void setRenderer(Renderer renderer) {
		// A ReleasingRenderer is wrapped: the view registers itself so it can track surface
		// creation. Any other renderer is registered directly and this view's callbacks never run,
		// so surfaceReady stays false and no release is queued.
		if (renderer instanceof ReleasingRenderer) {
			callback = (ReleasingRenderer)renderer;
			super.setRenderer(this);
		} else {
			callback = null;
			super.setRenderer(renderer);
		}
	}

	@Override
	public void
	surfaceDestroyed(SurfaceHolder holder) {
		// The release is queued before the superclass handles the destruction.
		releaseCallback();
		super.surfaceDestroyed(holder);
	}

	public final void
	releaseCallback() {
		// The check and the clear happen together under the lock, so repeated pause or destroy
		// calls queue only one release for each surface creation.
		synchronized (this) {
			if (!surfaceReady) return;
			surfaceReady = false;
		}
		if (callback != null) {
			queueEvent(releaseTask);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
		// Marks the surface live so that a later pause or destroy queues a release.
		synchronized (this) {
			surfaceReady = true;
		}

		// Reads the field once into a local so the null check and the call use the same reference.
		Renderer renderer = callback;
		if (renderer != null) renderer.onSurfaceCreated(gl10, eglConfig);
  	}

	@Override
	public void onSurfaceChanged(GL10 gl10, int width, int height) {
		Renderer renderer = callback;
		if (renderer != null) renderer.onSurfaceChanged(gl10, width, height);
  	}

	@Override
	public void onDrawFrame(GL10 gl10) {
		Renderer renderer = callback;
		if (renderer != null) renderer.onDrawFrame(gl10);
  	}

	@Override
	public void onPause() {
		// Queued before super.onPause, the same order as in surfaceDestroyed.
		releaseCallback();
		super.onPause();
	}
  }
