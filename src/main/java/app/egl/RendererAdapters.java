/*
 * Adapts GLSurfaceView.Renderer objects to RendererCallbacks so they can run on these EGL
 * surfaces. Each callback forwards to the renderer with null for the GL10 argument. Only
 * DefaultRendererAdapter forwards onRelease, to ReleasingRenderer.release.
 */
package app.egl;

import android.opengl.GLSurfaceView;

import app.render.CallbackGlView.ReleasingRenderer;

import javax.microedition.khronos.egl.EGLConfig;

public final class RendererAdapters {

    public static RendererCallbacks wrap(ReleasingRenderer r) {
        return new DefaultRendererAdapter(r);
    }

    public static class RendererAdapter<E extends GLSurfaceView.Renderer>
            implements RendererCallbacks {

        public final E renderer;

        public RendererAdapter(E r) {
            renderer = r;
        }

        @Override
        public void onSurfaceCreated(EglSurfaceFactory surface) {
            final Object config = surface.getConfig();
            // Only an EGL10 config matches the javax EGLConfig type, so renderers on an EGL14
            // surface receive null here.
            renderer.onSurfaceCreated(null, config instanceof EGLConfig ? (EGLConfig) config : null);
        }

        @Override
        public void onSurfaceChanged(EglSurfaceFactory surface, int width, int height) {
            renderer.onSurfaceChanged(null, width, height);
        }

        @Override
        public void onDrawFrame(EglSurfaceFactory surface) {
            renderer.onDrawFrame(null);
        }

        /**
         * Empty in the base adapter, because GLSurfaceView.Renderer has no release method.
         */
        @Override
        public void onRelease(EglSurfaceFactory surface) {

        }

        @Override
        public void onDestroy(EglSurfaceFactory surface) {

        }
    }

    /**
     * Forwards onRelease to ReleasingRenderer.release; onDestroy stays a no-op.
     */
    public static class DefaultRendererAdapter
            extends RendererAdapter<ReleasingRenderer> {

        public DefaultRendererAdapter(ReleasingRenderer r) {
            super(r);
        }

        @Override
        public void onRelease(EglSurfaceFactory surface) {
            renderer.release();
        }
    }

}
