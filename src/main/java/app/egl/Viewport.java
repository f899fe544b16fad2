/*
 * Scopes a GL viewport change. Construction saves the current viewport and then sets the new one,
 * and close restores the saved rectangle.
 */
package app.egl;

import android.opengl.GLES20;

import java.nio.IntBuffer;

public final class Viewport implements Releasable {
    private final IntBuffer savedViewport;

    public Viewport(int x, int y, int w, int h) {
        savedViewport = captureViewport();
        GLES20.glViewport(x, y, w, h);
    }

    public IntBuffer captureViewport() {
        // glGetIntegerv always returns 4 values:
        // { GL_VIEWPORT_X, GL_VIEWPORT_Y, GL_VIEWPORT_WIDTH, GL_VIEWPORT_HEIGHT }
        IntBuffer vp = IntBuffer.allocate(4);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, vp);
        return vp;
    }

    @Override
    public void close() {
        // array() works because IntBuffer.allocate makes a heap buffer, and its indices 0 to 3
        // hold x, y, width and height.
        int[] vp = savedViewport.array();
        GLES20.glViewport(vp[0], vp[1], vp[2], vp[3]);
    }
}
