/*
 * Declares post, which takes a Runnable, and a no-argument finish.
 */
package app.egl;

public interface RenderQueue {

    void post(Runnable r);

    void finish();

}
