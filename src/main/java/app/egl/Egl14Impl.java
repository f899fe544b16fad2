/*
 * Implements the EGL binding with the static android.opengl.EGL14 methods, which take explicit
 * array offsets. Each interface method delegates to a public WithOffset variant with every offset
 * set to 0. Each variant calls EGL14, passes success to checkError with the call name, and returns
 * the raw result. Object-returning calls fail when they return the matching NO_ sentinel.
 * getInstance hands out one shared instance that a holder class creates lazily.
 */
package app.egl;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Build;

/**
 * The annotation only marks the class for API 17 lint checks; the builder selects this class on
 * SDK 17 and above.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class Egl14Impl
        extends EglBase<EGLContext, EGLConfig, EGLDisplay, EGLSurface>
        implements Egl14Api {

    public static final EGLDisplay NO_DISPLAY = EGL14.EGL_NO_DISPLAY;
    public static final EGLContext NO_CONTEXT = EGL14.EGL_NO_CONTEXT;
    public static final EGLSurface NO_SURFACE = EGL14.EGL_NO_SURFACE;

    /**
     * Returns the same instance on every call; it is created the first time InstanceHolder is
     * loaded.
     */
    public static Egl14Impl getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public EGLSurface createPbufferSurface(EGLDisplay display,
            EGLConfig config, int[] attribList) {

        return createPbufferSurfaceWithOffset(display, config, attribList, 0);
    }

    /**
     * offset is the index in attribList where the EGL_NONE-terminated list starts.
     */
    public EGLSurface createPbufferSurfaceWithOffset(EGLDisplay display,
            EGLConfig config, int[] attribList, int offset) {

        EGLSurface e = EGL14.eglCreatePbufferSurface(display, config, attribList, offset);
        checkError(e != NO_SURFACE, "eglCreatePbufferSurface");
        return e;
    }

    @Override
    public EGLSurface createWindowSurface(
            EGLDisplay display, EGLConfig config, Object window, int[] attribList) {

        return createWindowSurfaceWithOffset(display, config, window, attribList, 0);
    }

    public EGLSurface createWindowSurfaceWithOffset(
            EGLDisplay display, EGLConfig config, Object window, int[] attribList, int offset) {

        EGLSurface e = EGL14.eglCreateWindowSurface(display, config, window, attribList, offset);
        checkError(e != NO_SURFACE, "eglCreateWindowSurface");
        return e;
    }

    @Override
    public boolean destroyContext(EGLDisplay display, EGLContext context) {
        boolean r = EGL14.eglDestroyContext(display, context);
        checkError(r, "eglDestroyContext");
        return r;
    }

    @Override
    public boolean destroySurface(EGLDisplay display, EGLSurface surface) {
        boolean r = EGL14.eglDestroySurface(display, surface);
        checkError(r, "eglDestroySurface");
        return r;
    }

    @Override
    public EGLDisplay getDisplay(Object display) {
        // A non-default display must be an Integer, because the cast throws ClassCastException for
        // any other type; 0 of any Number type maps to EGL_DEFAULT_DISPLAY.
        EGLDisplay d = EGL14.eglGetDisplay(isDefaultDisplay(display) ? EGL14.EGL_DEFAULT_DISPLAY : ((Integer) display));
        checkError(d != NO_DISPLAY, "eglGetDisplay");
        return d;
    }

    @Override
    public boolean initialize(EGLDisplay display, int[] version) {
        // One array serves both outputs: the major number lands in version[0] and the minor in
        // version[1], so version needs at least two slots.
        return initializeWithOffset(display, version, 0, version, 1);
    }

    public boolean initializeWithOffset(EGLDisplay display,
            int[] major, int majorOffset, int[] minor, int minorOffset) {

        // major and minor may be different arrays; each offset picks the slot that gets written.
        boolean r = EGL14.eglInitialize(display, major, majorOffset, minor, minorOffset);
        checkError(r, "eglInitialize");
        return r;
    }

    @Override
    public boolean makeCurrent(EGLDisplay display,
            EGLSurface drawSurface, EGLSurface readSurface, EGLContext context) {

        boolean r = EGL14.eglMakeCurrent(display, drawSurface, readSurface, context);
        checkError(r, "eglMakeCurrent");
        return r;
    }

    @Override
    public boolean querySurface(EGLDisplay display,
            EGLSurface drawSurface, int attr, int[] value) {

        return querySurfaceWithOffset(display, drawSurface, attr, value, 0);
    }

    public boolean querySurfaceWithOffset(EGLDisplay display,
            EGLSurface drawSurface, int attr, int[] value, int offset) {

        boolean r = EGL14.eglQuerySurface(display, drawSurface, attr, value, offset);
        checkError(r, "eglQuerySurface");
        return r;
    }

    @Override
    public boolean swapBuffers(EGLDisplay display, EGLSurface surface) {
        boolean r = EGL14.eglSwapBuffers(display, surface);
        checkError(r, "eglSwapBuffers");
        return r;
    }

    @Override
    public Object getDefaultDisplay() {
        // The int constant is boxed to an Integer, which getDisplay's cast accepts.
        return EGL14.EGL_DEFAULT_DISPLAY;
    }

    @Override
    public int getError() {
        return EGL14.eglGetError();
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
        // Only sizes the array; chooseConfig fills it.
        return new EGLConfig[maxConfigs];
    }

    public boolean chooseConfigWithOffset(EGLDisplay display, int[] attribList, int attribOffset,
            EGLConfig[] configs, int configsOffset, int configSize, int[] numConfig, int configOffset) {

        // numConfig[configOffset] receives the match count, and at most configSize configs are
        // written into configs starting at configsOffset.
        boolean r = EGL14.eglChooseConfig(display, attribList, attribOffset,
                configs, configsOffset, configSize, numConfig, configOffset);

        checkError(r, "eglChooseConfig");
        return r;
    }

    @Override
    public boolean chooseConfig(EGLDisplay display, int[] attribList,
            EGLConfig[] configs, int configSize, int[] numConfig) {

        // All offsets are zero, so every array is read and written from index 0.
        return chooseConfigWithOffset(display, attribList, 0, configs, 0, configSize, numConfig, 0);
    }

    @Override
    public EGLContext createContext(EGLDisplay display,
            EGLConfig config, EGLContext shareContext, int[] attribList) {
        return createContextWithOffset(display, config, shareContext, attribList, 0);
    }

    public EGLContext createContextWithOffset(EGLDisplay display,
            EGLConfig config, EGLContext shareContext, int[] attribList, int offset) {

        EGLContext c = EGL14.eglCreateContext(display, config, shareContext, attribList, offset);
        // Failure is detected by comparing the result with NO_CONTEXT, since the call returns an
        // object.
        checkError(c != NO_CONTEXT, "eglCreateContext");
        return c;
    }

    /**
     * The JVM initializes this nested class once, on first access, so INSTANCE is created lazily
     * and only once.
     */
    public static class InstanceHolder {
        public static final Egl14Impl INSTANCE = new Egl14Impl();
    }

    /**
     * The public constructor still allows instances besides the shared one.
     */
    public Egl14Impl() {    }

}
