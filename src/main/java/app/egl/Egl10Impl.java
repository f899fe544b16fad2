/*
 * Implements EglApi over the javax.microedition.khronos EGL10 interface obtained from
 * EGLContext.getEGL(). Each wrapper calls the matching EGL10 method, passes its success to
 * checkError with the call name, and returns the raw result. Calls that return objects count as
 * failed when they return the matching NO_ sentinel. The sentinels and the default display come
 * from EGL10 constants and are handed out through the EglDefaults methods.
 */
package app.egl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * EGL 1.0 api
 */
public class Egl10Impl
        extends EglBase<EGLContext, EGLConfig, EGLDisplay, EGLSurface>
        implements EglApi<EGLContext, EGLConfig, EGLDisplay, EGLSurface> {

    /**
     * Typed as Object because getDisplay accepts any native display object, not only this
     * constant.
     */
    public static final Object DEFAULT_DISPLAY = EGL10.EGL_DEFAULT_DISPLAY;
    public static final EGLDisplay NO_DISPLAY = EGL10.EGL_NO_DISPLAY;
    public static final EGLContext NO_CONTEXT = EGL10.EGL_NO_CONTEXT;
    public static final EGLSurface NO_SURFACE = EGL10.EGL_NO_SURFACE;
    /**
     * Set once in the constructor; every wrapper goes through this instance.
     */
    public final EGL10 egl;

    /**
     * Returns a new instance on each call rather than a shared one.
     */
    public static Egl10Impl create() {
        return new Egl10Impl();
    }

    @Override
    public boolean destroySurface(EGLDisplay display, EGLSurface surface) {
        boolean r = egl.eglDestroySurface(display, surface);
        checkError(r, "eglDestroySurface");
        return r;
    }

    @Override
    public EGLDisplay getDisplay(Object display) {
        // isDefaultDisplay also accepts a Number equal to 0, so Integer 0 maps to the EGL10
        // default display; any other value passes through unchanged. Failure shows as a returned
        // NO_DISPLAY.
        EGLDisplay d = egl.eglGetDisplay(isDefaultDisplay(display) ? DEFAULT_DISPLAY : display);
        checkError(d != NO_DISPLAY, "eglGetDisplay");
        return d;
    }

    @Override
    public boolean initialize(EGLDisplay display, int[] version) {
        // version must hold at least two ints: EGL10 writes the major number into version[0] and
        // the minor into version[1].
        boolean r = egl.eglInitialize(display, version);
        checkError(r, "eglInitialize");
        return r;
    }

    @Override
    public boolean makeCurrent(EGLDisplay display,
            EGLSurface drawSurface, EGLSurface readSurface, EGLContext context) {

        boolean r = egl.eglMakeCurrent(display, drawSurface, readSurface, context);
        checkError(r, "eglMakeCurrent");
        return r;
    }

    @Override
    public boolean querySurface(EGLDisplay display,
            EGLSurface drawSurface, int attr, int[] value) {

        boolean r = egl.eglQuerySurface(display, drawSurface, attr, value);
        checkError(r, "eglQuerySurface");
        return r;
    }

    @Override
    public boolean swapBuffers(EGLDisplay display, EGLSurface surface) {
        boolean r = egl.eglSwapBuffers(display, surface);
        checkError(r, "eglSwapBuffers");
        return r;
    }

    @Override
    public Object getDefaultDisplay() {
        return DEFAULT_DISPLAY;
    }

    @Override
    public int getError() {
        // checkError reads this after every wrapped call.
        return egl.eglGetError();
    }

    @Override
    public EGLContext getNoContext() {
        return NO_CONTEXT;
    }

    @Override
    public EGLSurface getNoSurface() {
        return NO_SURFACE;
    }

    @Override
    public EGLConfig[] newConfigArray(int maxConfigs) {
        // Only allocates the array; chooseConfig fills its slots.
        return new EGLConfig[maxConfigs];
    }

    @Override
    public boolean chooseConfig(EGLDisplay display, int[] attribList,
            EGLConfig[] configs, int configSize, int[] numConfig) {

        boolean r = egl.eglChooseConfig(display, attribList, configs, configSize, numConfig);
        checkError(r, "eglChooseConfig");
        return r;
    }

    @Override
    public EGLContext createContext(EGLDisplay display,
            EGLConfig config, EGLContext shareContext, int[] attribList) {

        EGLContext c = egl.eglCreateContext(display, config, shareContext, attribList);
        // eglCreateContext returns an object, so failure is detected by comparing it with
        // NO_CONTEXT.
        checkError(c != NO_CONTEXT, "eglCreateContext");
        return c;
    }

    @Override
    public EGLSurface createPbufferSurface(EGLDisplay display,
            EGLConfig config, int[] attribList) {

        EGLSurface s = egl.eglCreatePbufferSurface(display, config, attribList);
        checkError(s != NO_SURFACE, "eglCreatePbufferSurface");
        return s;
    }

    @Override
    public EGLSurface createWindowSurface(EGLDisplay display,
            EGLConfig config, Object window, int[] attribList) {

        EGLSurface s = egl.eglCreateWindowSurface(display, config, window, attribList);
        checkError(s != NO_SURFACE, "eglCreateWindowSurface");
        return s;
    }

    public Egl10Impl() {
        // The cast assumes the platform EGL object implements EGL10.
        egl = (EGL10) EGLContext.getEGL();
    }

    @Override
    public boolean destroyContext(EGLDisplay display, EGLContext context) {
        boolean r = egl.eglDestroyContext(display, context);
        checkError(r, "eglDestroyContext");
        return r;
    }
}
