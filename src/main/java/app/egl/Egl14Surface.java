/*
 * Runs the generic EGL setup and also keeps the api under its concrete Egl14Api type.
 */
package app.egl;

import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

public class Egl14Surface
        extends BaseEglSurface<EGLContext, EGLConfig, EGLDisplay, EGLSurface> {

    public final Egl14Api glApi;

    public Egl14Surface(SurfaceBuilder builder, Egl14Api api) {
        super(builder, api);
        glApi = api;
    }

}
