/*
 * Sets up and tears down an EGL 1.0 display, an OpenGL ES 2.0 context and a drawing surface on the
 * render thread, then presents frames and saves snapshots. onGlCreated builds display, config and
 * context, then calls onAfterRelease to create the surface and make it current before fetching gl
 * and calling onEglReady. The surface is a window surface over surfaceTexture when one has been
 * set, otherwise an offscreen pbuffer. onReleaseGl drops only the surface, so the context and
 * config outlive surface changes. onThreadFinish destroys both.
 */
package gl.render;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import app.effect2.SurfaceHandlerPool;

public class EGL10Renderer extends RenderThread {

	/**
	 * When non-null, onAfterRelease builds a window surface on this texture; when null it creates
	 * a pbuffer instead.
	 */
	public SurfaceTexture surfaceTexture = null;
	public EGL10 egl;
	/**
	 * Holds the single config chosen in onGlCreated; it stays null until then, which
	 * onAfterRelease treats as "EGL not set up yet".
	 */
	public EGLConfig[] configs;
	public EGLDisplay display;
	public EGLContext context;
	public EGLSurface eglSurface;
	public GL10 gl;

	public EGL10Renderer(SurfaceHandlerPool handlerPool) {
		super(handlerPool, "GLRenderer20");
		// Sentinel handles let onSurfaceTextureAvailable tell whether onGlCreated has run yet.
		display = EGL10.EGL_NO_DISPLAY;
		context = EGL10.EGL_NO_CONTEXT;
		eglSurface = EGL10.EGL_NO_SURFACE;
	}

	/**
	 * Empty hook called at the end of onGlCreated, once the surface is current and gl is set.
	 */
	public void onEglReady() {

	}

	@Override
	public void onGlCreated() {
		logInfo("initEGL");
		egl = (EGL10) EGLContext.getEGL();

		display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if (display == EGL10.EGL_NO_DISPLAY) {
			throw new RuntimeException("eglGetDisplay failed : " + GLUtils.getEGLErrorString(egl.eglGetError()));
		}

		// eglInitialize writes the major and minor EGL version into the two slots.
		int versions[] = new int[2];
		if (!egl.eglInitialize(display, versions)) {
			throw new RuntimeException("eglInitialize failed : " + GLUtils.getEGLErrorString(egl.eglGetError()));
		}

		// 8 bits per RGBA channel (32 in total), ES 2 renderable and window-capable; only one slot
		// is requested, so configs[0] is reused for the context and every surface.
		int configAttribs[] = { EGL10.EGL_BUFFER_SIZE, 32, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_RED_SIZE, 8,
				EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT, EGL10.EGL_NONE };
		int numConfigs[] = new int[1];
		configs = new EGLConfig[1];
		if (!egl.eglChooseConfig(display, configAttribs, configs, 1, numConfigs)) {
			throw new RuntimeException("eglChooseConfig failed : " + GLUtils.getEGLErrorString(egl.eglGetError()));
		}

		// do not share context
		int[] contextAttributes = new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
				EGL14.EGL_NONE };
		context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, contextAttributes);

		// The surface has to be created and made current before getGL and onEglReady, so any GL
		// calls made in the hook target this context.
		onAfterRelease();
		gl = (GL10) context.getGL();
		if (gl == null)
			throw new RuntimeException("initEGL failed : mGL == null");

		onEglReady();
	}

	// window surface when a texture is set, otherwise an offscreen pbuffer
	@Override
	public void onAfterRelease() {
		if (configs == null)
			return;
		if (surfaceTexture != null) {

			eglSurface = egl.eglCreateWindowSurface(display, configs[0], surfaceTexture, null);

		} else {
			// The pbuffer takes its size from getViewWidth and getViewHeight at the time it is created.
			int surfaceAttribs[] = { EGL10.EGL_WIDTH, getViewWidth(), EGL10.EGL_HEIGHT, getViewHeight(), EGL10.EGL_NONE };
			eglSurface = egl.eglCreatePbufferSurface(display, configs[0], surfaceAttribs);
		}

		// Also fails here if eglCreateContext returned no context, because that result is not
		// checked earlier.
		if (eglSurface == EGL10.EGL_NO_SURFACE || context == EGL10.EGL_NO_CONTEXT) {
			throw new RuntimeException("eglCreateWindowSurface failed : " + GLUtils.getEGLErrorString(egl.eglGetError()));
		}

		if (!egl.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
			throw new RuntimeException("eglMakeCurrent failed : " + GLUtils.getEGLErrorString(egl.eglGetError()));
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture) {
		logInfo("setSurface:");
		this.surfaceTexture = surfaceTexture;
	
		// Before onGlCreated only the field is stored, and the first onAfterRelease picks it up;
		// afterwards requestRelease is called instead of building a surface here.
		if (display != EGL10.EGL_NO_DISPLAY && context != EGL10.EGL_NO_CONTEXT) {
			requestRelease();
		}
	}

	@Override
	public void onFrameDrawn() {
		egl.eglSwapBuffers(display, eglSurface);
		checkGlError("eglSwapBuffers");
	}

	@Override
	public void onThreadFinish() {
		logInfo("destroyEGL");
		if (egl != null) {
			// The context is released from the thread, the surface and context are destroyed and the
			// display is terminated; both handles are reset to sentinels.
			egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(display, eglSurface);
			egl.eglDestroyContext(display, context);
			egl.eglTerminate(display);
		}
		context = EGL10.EGL_NO_CONTEXT;
		eglSurface = EGL10.EGL_NO_SURFACE;
	}

	@Override
	public void onReleaseGl() {
		// Only the surface goes, so onAfterRelease can build a new one against the same context
		// and config.
		if (egl != null)
			egl.eglDestroySurface(display, eglSurface);
		eglSurface = EGL10.EGL_NO_SURFACE;
	}

	@Override
	public void saveSnapshot(Bitmap.CompressFormat format, String fileName) throws IOException {
		// The -1 sizes fall back to the view size, and the image is flipped by default.
		saveSnapshotResized(format, fileName, -1, -1, true);
	}

	@Override
	public void saveSnapshotResized(Bitmap.CompressFormat format, String fileName,
			int savedWidth, int savedHeight, boolean flipped) throws IOException {
		logInfo("doSaveFrame()");

		// Flushing first makes sure pending draw commands land before the pixels are read back.
		GLES20.glFlush();
		if (savedWidth <= 0 || savedHeight <= 0) {
			savedWidth = this.getViewWidth();
			savedHeight = this.getViewHeight();
		}

		// One int per RGBA pixel: a 640x480 read allocates 307200 ints.
		IntBuffer ib = IntBuffer.allocate(savedWidth * savedHeight);
		gl.glReadPixels(0, 0, savedWidth, savedHeight, GL10.GL_RGBA,
				GL10.GL_UNSIGNED_BYTE, ib);
		checkGlError("glReadPixels");

		// optionally flip vertically, GL rows start at the bottom
		Bitmap bmp;
		if (flipped) {
			Bitmap unflipped = Bitmap.createBitmap(savedWidth, savedHeight,
					Bitmap.Config.ARGB_8888);
			unflipped.copyPixelsFromBuffer(ib);
			Matrix matrix = new Matrix();
			// The matrix maps y to H − y; with H = 480, row 0 lands at 480 and row 479 at 1, so
			// the rows come out reversed.
			float[] flip = { 1, 0, 0, 0, -1, savedHeight, 0, 0, 1 };
			matrix.setValues(flip);
			bmp = Bitmap.createBitmap(unflipped, 0, 0, savedWidth, savedHeight,
					matrix, true);
			unflipped.recycle();
		} else {
			bmp = Bitmap.createBitmap(savedWidth, savedHeight,
					Bitmap.Config.ARGB_8888);
			bmp.copyPixelsFromBuffer(ib);
		}
		BufferedOutputStream bos = null;
		try {
			// The stream is closed in finally even if compress throws; quality 100 is the highest
			// compress setting.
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
