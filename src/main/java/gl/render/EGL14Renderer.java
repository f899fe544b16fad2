/*
 * Manages an EGL14 display, OpenGL ES 2.0 context and window surface on the render thread,
 * presents frames with optional presentation timestamps, and saves snapshots. onGlCreated
 * initializes the display, picks one config, creates an unshared context and then calls
 * onAfterRelease, which wraps nativeSurface in a window surface and makes it current.
 * onSurfaceAvailable swaps in a new Surface; onReleaseGl destroys only the EGL surface, keeping
 * the context. onThreadFinish unbinds, then destroys the context and surface and terminates the
 * display.
 */
package gl.render;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.effect2.SurfaceHandlerPool;

/**
 * Targeted at API 18 because EGLExt.eglPresentationTimeANDROID is used in onFrameDrawn.
 */
@TargetApi(18)
public class EGL14Renderer extends RenderThread {
	public EGLDisplay display;
	public EGLContext context;
	public EGLSurface eglSurface;
	/**
	 * The Surface every window surface is built on; onAfterRelease always creates a window
	 * surface, so this must be set before that runs.
	 */
	public Surface nativeSurface = null;
	/**
	 * Null until onGlCreated chooses a config, and onAfterRelease returns early while it is null.
	 */
	public EGLConfig[] configs = null;

	public EGL14Renderer(SurfaceHandlerPool handlerPool) {
		this(handlerPool, "GLRenderer");
	}

	public EGL14Renderer(SurfaceHandlerPool handlerPool, String name) {
		super(handlerPool, name);
		// Sentinel handles let onSurfaceAvailable tell whether EGL has been set up yet.
		display = EGL14.EGL_NO_DISPLAY;
		context = EGL14.EGL_NO_CONTEXT;
		eglSurface = EGL14.EGL_NO_SURFACE;
	}


	/**
	 * called when gl and egl created at render thread
	 */
	public void onEglReady() {
	}

	/**
	 * initializes egl and creates the context and surface
	 */
	@Override
	public void onGlCreated() {
		logInfo("initEGL, at thread %d",  Thread.currentThread().hashCode());

		display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (display == EGL14.EGL_NO_DISPLAY) {
			throw new RuntimeException("eglGetDisplay failed : "
					+ GLUtils.getEGLErrorString(EGL14.eglGetError()));
		}

		int versions[] = new int[2];
		// Major version goes into versions[0] and minor into versions[1].
		if (!EGL14.eglInitialize(display, versions, 0, versions, 1)) {
			throw new RuntimeException("eglInitialize failed : "
					+ GLUtils.getEGLErrorString(EGL14.eglGetError()));
		}

		int configAttribs[] = { EGL14.EGL_BUFFER_SIZE, 32, EGL14.EGL_ALPHA_SIZE,
				8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_RED_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE,
				EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE,
				EGL14.EGL_WINDOW_BIT, EGL14.EGL_NONE };
		int numConfigs[] = new int[1];
		configs = new EGLConfig[1];
		// Only one slot is filled, so the first matching config (8 bits per RGBA channel, ES 2,
		// window-capable) is used for the context and every surface.
		if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0,
				configs.length, numConfigs, 0)) {
			throw new RuntimeException("eglChooseConfig failed : "
					+ GLUtils.getEGLErrorString(EGL14.eglGetError()));
		}

		// do not share context
		int[] contextAttributes = new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
				EGL14.EGL_NONE };
		context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);

		// The surface is made current before onEglReady, so GL work in the hook runs against this
		// context.
		onAfterRelease();

		onEglReady();

	}

	/**
	 * egl initialized, create eglSurface
	 */
	@Override
	public void onAfterRelease() {
		if (configs == null)
			return;
		int surfaceAttribs[] = { EGL14.EGL_NONE };
		eglSurface = EGL14.eglCreateWindowSurface(display, configs[0],
				nativeSurface, surfaceAttribs, 0);
		if (eglSurface == EGL14.EGL_NO_SURFACE
				|| context == EGL14.EGL_NO_CONTEXT) {
			// EGL_BAD_NATIVE_WINDOW gets its own message, separate from every other creation
			// failure.
			if (EGL14.eglGetError() == EGL14.EGL_BAD_NATIVE_WINDOW)
				throw new RuntimeException(
						"eglCreateWindowSurface returned  EGL_BAD_NATIVE_WINDOW. ");

			throw new RuntimeException("eglCreateWindowSurface failed : "
					+ GLUtils.getEGLErrorString(EGL14.eglGetError()));
		}
		if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
			throw new RuntimeException("eglMakeCurrent failed : "
					+ GLUtils.getEGLErrorString(EGL14.eglGetError()));
		}

	}

	@Override
	public void onSurfaceAvailable(Surface surface) {
		logInfo("setSurface:");
		this.nativeSurface = surface;
		
		// Before the display and context exist, the Surface is only stored for the first
		// onAfterRelease; afterwards requestRelease is called.
		if (display != EGL14.EGL_NO_DISPLAY && context != EGL14.EGL_NO_CONTEXT) {
			requestRelease();
		}

	}

	@Override
	public void onFrameDrawn() {
		// presentationTime is multiplied by 1000 before being passed to EGL, e.g. 33333 becomes
		// 33333000. When timestamps are enabled but the time is negative, neither branch runs, so
		// nothing is swapped for that frame.
		if (presentationTimeEnabled && presentationTime >= 0) {
			logInfo("swapBuffer: add presentation time: %d", presentationTime);
			EGLExt.eglPresentationTimeANDROID(display, eglSurface, presentationTime * 1000L);
			EGL14.eglSwapBuffers(display, eglSurface);
			checkGlError("eglSwapBuffers");
		} 
		if (!presentationTimeEnabled) {
			logInfo("swapBuffer: no presentation time");
			EGL14.eglSwapBuffers(display, eglSurface);
			checkGlError("eglSwapBuffers");
		}
	}

	@Override
	public void onThreadFinish() {
		logInfo("destroyEGL");
		// The context is unbound first if it is current on this thread, so it is not destroyed
		// while still bound here.
		if (EGL14.eglGetCurrentContext().equals(context)) {
			EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE,
					EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		}
		EGL14.eglDestroyContext(display, context);
		EGL14.eglDestroySurface(display, eglSurface);
		EGL14.eglTerminate(display);

		context = EGL14.EGL_NO_CONTEXT;
		eglSurface = EGL14.EGL_NO_SURFACE;

	}

	@Override
	public void onReleaseGl() {
		// The context and config survive, so a new window surface can be created for the next
		// Surface.
		EGL14.eglDestroySurface(display, eglSurface);
		eglSurface = EGL14.EGL_NO_SURFACE;
	}

	@Override
	public void saveSnapshot(Bitmap.CompressFormat format, String fileName) throws IOException {
		// The -1 sizes fall back to the view size, and the image is flipped.
		saveSnapshotResized(format, fileName, -1, -1, true);
	}

	@Override
	public void saveSnapshotResized(Bitmap.CompressFormat format, String fileName,
			int savedWidth, int savedHeight, boolean flipped) throws IOException {
		logInfo("doSaveFrame(), \"%s\", size %dx%d", fileName, savedWidth,
				savedHeight);
		GLES20.glFlush();
		if (savedWidth <= 0 || savedHeight <= 0) {
			savedWidth = this.getViewWidth();
			savedHeight = this.getViewHeight();
		}
		// Four bytes per pixel in a direct buffer: 640x480 gives 1228800 bytes.
		ByteBuffer buf = ByteBuffer.allocateDirect(savedWidth * savedHeight * 4);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		// Reads from (0,0), the bottom-left corner in GL coordinates, so without a flip the image
		// is upside down.
		GLES20.glReadPixels(0, 0, savedWidth, savedHeight, GLES20.GL_RGBA,
				GLES20.GL_UNSIGNED_BYTE, buf);
		checkGlError("glReadPixels");

		// optionally flip vertically, GL rows start at the bottom
		Bitmap bmp;
		if (flipped) {
			Bitmap unflipped = Bitmap.createBitmap(savedWidth, savedHeight,
					Bitmap.Config.ARGB_8888);
			unflipped.copyPixelsFromBuffer(buf);
			Matrix matrix = new Matrix();
			// The matrix maps y to H − y, which reverses row order; e.g. with H = 720, row 0 maps
			// to 720.
			float[] flip = { 1, 0, 0, 0, -1, savedHeight, 0, 0, 1 };
			matrix.setValues(flip);
			bmp = Bitmap.createBitmap(unflipped, 0, 0, savedWidth, savedHeight,
					matrix, true);
			// The unflipped bitmap is only an intermediate and is recycled right after the flipped
			// copy is made.
			unflipped.recycle();
		} else {
			bmp = Bitmap.createBitmap(savedWidth, savedHeight,
					Bitmap.Config.ARGB_8888);
			bmp.copyPixelsFromBuffer(buf);
		}

		BufferedOutputStream bos = null;
		try {
			// The stream is closed in finally even if compress throws; bmp is recycled only after
			// compress returns.
			bos = new BufferedOutputStream(new FileOutputStream(fileName));
			boolean saveSucc = bmp.compress(format, 100, bos);
			logInfo("doSaveFrame(), bitmap.compress: %b", saveSucc);
			bmp.recycle();
		} finally {
			if (bos != null)
				bos.close();
		}

		logInfo("doSaveFrame(), Done");
	}

}
