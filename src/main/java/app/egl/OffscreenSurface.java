package app.egl;

import android.opengl.GLES20;

/**
 * An offscreen EGL surface (pbuffer and its own context) with a texture of the same size that
 * the frames drawn on this context go into.
 */
public final class OffscreenSurface {

    private BaseEglSurface<Object, Object, Object, Object> egl;
    private final int width;
    private final int height;
    private final int[] texture = {0};

    @SuppressWarnings("unchecked")
    public OffscreenSurface(int width, int height) {
        this.width = width;
        this.height = height;
        egl = (BaseEglSurface<Object, Object, Object, Object>)
                EglSurfaceFactory.newBuilder(width, height).setLabel("OffscreenSurface").build();
    }

    /** Makes the context current on this thread. */
    public void makeCurrent() {
        egl.api.makeCurrent(egl.display, egl.surface, egl.surface, egl.context);
    }

    /** The texture (GL_TEXTURE_2D, width x height), made on the first call (context current). */
    public int getTexture() {
        if (texture[0] == 0) {
            GLES20.glGenTextures(1, texture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        }
        return texture[0];
    }

    public void swapBuffers() {
        egl.swapBuffers();
    }

    /** With drop, the context is already gone: only the EGL objects are let go. */
    public void release(boolean drop) {
        if (!drop && texture[0] != 0) {
            GLES20.glDeleteTextures(1, texture, 0);
        }
        texture[0] = 0;
        if (egl != null) {
            egl.release();
            egl = null;
        }
    }
}
