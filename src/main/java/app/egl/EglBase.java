/*
 * Helpers shared by both bindings: default display detection and error checks.
 */
package app.egl;

import android.annotation.SuppressLint;

import com.torletro.media.opengl.GLMoreUtils;

import javax.microedition.khronos.egl.EGL10;

public abstract class EglBase<Context, Config, Display, Surface>
        implements EglApi<Context, Config, Display, Surface> {

    /**
     * True for the EGL10 default-display object, or for any Number whose int value is 0, e.g.
     * Integer 0 or Long 0; Integer 1 gives false.
     */
    @SuppressLint("InlinedApi")
    public static boolean isDefaultDisplay(Object display) {
        return display == EGL10.EGL_DEFAULT_DISPLAY || display instanceof Number && ((Number)display).intValue() == 0;
    }

    /**
     * Convenient checkError
     *
     * @see GLMoreUtils
     */
    public void checkError(boolean cond, String call) {
        GLMoreUtils.check(cond, getError(), call);
    }
}
