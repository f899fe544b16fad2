/*
 * Fixes EglApi's four type parameters to the android.opengl EGL14 classes.
 */
package app.egl;

import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

public interface Egl14Api
        extends EglApi<EGLContext, EGLConfig, EGLDisplay, EGLSurface> {

}
