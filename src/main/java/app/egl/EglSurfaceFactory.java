/*
 * Holds the builder that picks an EGL binding by SDK level and constructs a surface; the surface
 * classes extend this abstract type and supply the RenderSurface methods.
 */
package app.egl;

import android.os.Build;

import static android.opengl.EGL14.EGL_ALPHA_SIZE;
import static android.opengl.EGL14.EGL_BLUE_SIZE;
import static android.opengl.EGL14.EGL_BUFFER_SIZE;
import static android.opengl.EGL14.EGL_GREEN_SIZE;
import static android.opengl.EGL14.EGL_NONE;
import static android.opengl.EGL14.EGL_OPENGL_ES2_BIT;
import static android.opengl.EGL14.EGL_RED_SIZE;
import static android.opengl.EGL14.EGL_RENDERABLE_TYPE;
import static android.opengl.EGL14.EGL_SURFACE_TYPE;
import static android.opengl.EGL14.EGL_WINDOW_BIT;
import static android.opengl.EGLExt.EGL_RECORDABLE_ANDROID;

/**
 * EGL context manager
 */
public abstract class EglSurfaceFactory implements RenderSurface {

    public static class SurfaceBuilder {

        /**
         * Requests 8 bits per RGBA channel (32 in total), an ES 2 renderable config, the Android
         * recordable flag and window surface support, terminated by EGL_NONE.
         */
        public static final int[] defaultAttribs = new int[]{
                EGL_BUFFER_SIZE, 32,
                EGL_ALPHA_SIZE, 8,
                EGL_BLUE_SIZE, 8,
                EGL_GREEN_SIZE, 8,
                EGL_RED_SIZE, 8,
                EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL_SURFACE_TYPE, EGL_WINDOW_BIT,
                EGL_NONE
        };

        public String label = "";

        public int clientVersion = 2;

        /**
         * Shares the static array by default, so changing its contents affects every builder that
         * uses the default.
         */
        public int[] configAttribs = defaultAttribs;

        public final Object window = null;

        public final int width, height;

        /**
         * On SDK 17 or higher this uses EGL14 with the shared Egl14Impl, otherwise EGL10 with a
         * new Egl10Impl; the new surface is current on the calling thread when this returns.
         */
        public EglSurfaceFactory build() {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                return new Egl14Surface(this, Egl14Impl.getInstance());

            return new BaseEglSurface<>(this, Egl10Impl.create());
        }

        public SurfaceBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        public SurfaceBuilder(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static SurfaceBuilder newBuilder(int width, int height) {
        return new SurfaceBuilder(width, height);
    }

}
