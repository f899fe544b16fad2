/*
 * Stand-in (stubs/device, on the test class path only, not in the app) for the device's EGL 1.0
 * driver (com.google.android.gles_jni.EGLImpl, the object that
 * EGLContext.getEGL() hands out) in the tests and the start. Robolectric shadows EGL14 but not
 * EGL10, and it cannot: the sandbox never takes javax.* classes, so EGL10, EGLContext and the
 * driver they load come from the plain class path, where shadows do not apply and the real
 * class's native methods are missing. This class comes first on the test class path instead.
 * Like Robolectric's ShadowEGL14 it hands out display, config, context and surface handles and
 * answers success, so the app's own render code (EGL10Renderer, Egl10Impl) runs on; nothing is
 * drawn.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/** EGL 1.4 with one display and one kind of config; every call succeeds. */
public class EGLImpl implements EGL10 {

    /** Any non-zero value: zero is what the driver returns for "none". */
    private static final long HANDLE = 1;

    private EGLDisplay currentDisplay = EGL_NO_DISPLAY;
    private EGLContext currentContext = EGL_NO_CONTEXT;
    private EGLSurface currentDraw = EGL_NO_SURFACE;
    private EGLSurface currentRead = EGL_NO_SURFACE;

    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return new EGLDisplayImpl(HANDLE);
    }

    /** Reports EGL 1.4, as ShadowEGL14 does. */
    @Override
    public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
        if (majorMinor != null) {
            majorMinor[0] = 1;
            majorMinor[1] = 4;
        }
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        return "";
    }

    /** Every requested slot gets a config; with no array only the count is asked for. */
    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs,
            int configSize, int[] numConfig) {
        return eglGetConfigs(display, configs, configSize, numConfig);
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize,
            int[] numConfig) {
        int count = configs == null ? 1 : Math.min(configSize, configs.length);
        for (int i = 0; configs != null && i < count; i++) {
            configs[i] = new EGLConfigImpl(HANDLE);
        }
        if (numConfig != null) {
            numConfig[0] = count;
        }
        return true;
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute,
            int[] value) {
        value[0] = 0;
        return true;
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share,
            int[] attribs) {
        return new EGLContextImpl(HANDLE);
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute,
            int[] value) {
        value[0] = 0;
        return true;
    }

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
            int[] attribs) {
        return new EGLSurfaceImpl(HANDLE);
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
        return new EGLSurfaceImpl(HANDLE);
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap,
            int[] attribs) {
        return new EGLSurfaceImpl(HANDLE);
    }

    /** No surface sizes are kept: the answer is 0. */
    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute,
            int[] value) {
        value[0] = 0;
        return true;
    }

    @Override
    public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw,
            EGLSurface read, EGLContext context) {
        currentDisplay = display;
        currentDraw = draw;
        currentRead = read;
        currentContext = context;
        return true;
    }

    @Override
    public synchronized EGLContext eglGetCurrentContext() {
        return currentContext;
    }

    @Override
    public synchronized EGLDisplay eglGetCurrentDisplay() {
        return currentDisplay;
    }

    @Override
    public synchronized EGLSurface eglGetCurrentSurface(int readdraw) {
        return readdraw == EGL_READ ? currentRead : currentDraw;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
        return true;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    @Override
    public boolean eglReleaseThread() {
        return true;
    }

    @Override
    public boolean eglWaitGL() {
        return true;
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }

    @Override
    public int eglGetError() {
        return EGL_SUCCESS;
    }
}
