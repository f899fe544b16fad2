/*
 * Adapts a GLSurfaceView to RenderQueue. Posted callbacks are queued onto the view's GL thread,
 * and finish asks the view to render a frame.
 */
package app.egl;

import android.opengl.GLSurfaceView;

public class GlSurfaceHost implements RenderQueue {
    private final GLSurfaceView surface;

    public GlSurfaceHost(GLSurfaceView surface) {
        this.surface = surface;
    }

    @Override
    public void finish() {
        surface.requestRender();
    }

    @Override
    public void post(Runnable callback) {
        surface.queueEvent(callback);
    }

    public GLSurfaceView getSurface() {
        return surface;
    }
}
