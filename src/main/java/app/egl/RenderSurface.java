/*
 * Surface contract: size queries, buffer swap, chosen config and release.
 */
package app.egl;

public interface RenderSurface {

    int getHeight();

    int getWidth();

    void swapBuffers();

    Object getConfig();

    void release();

}
