/*
 * Lifecycle callbacks for surface creation, size change, frame drawing, release and destroy, each
 * given the surface.
 */
package app.egl;

public interface RendererCallbacks {

    void onSurfaceCreated(EglSurfaceFactory surface);

    void onSurfaceChanged(EglSurfaceFactory surface, int width, int height);

    void onDrawFrame(EglSurfaceFactory surface);

    void onRelease(EglSurfaceFactory surface);

    void onDestroy(EglSurfaceFactory surface);

}
