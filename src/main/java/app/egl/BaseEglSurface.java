/*
 * Sets up a complete EGL rendering target in the constructor through a generic EglApi, so one code
 * path serves either binding: get and initialize the default display, choose one config, create a
 * context, create a window or pbuffer surface, then make them current. The public fields then hold
 * that shared state for size queries and buffer swaps. release destroys the surface before the
 * context.
 */
package app.egl;

import app.gfx.Exceptions;

import static android.opengl.EGL14.EGL_CONTEXT_CLIENT_VERSION;
import static android.opengl.EGL14.EGL_HEIGHT;
import static android.opengl.EGL14.EGL_NONE;
import static android.opengl.EGL14.EGL_WIDTH;

/**
 * Base EGL surface creator
 */
public class BaseEglSurface<Context, Config, Display, Surface>
        extends EglSurfaceFactory {

    public EglApi<Context, Config, Display, Surface> api;

    public Context context;
    public Display display;
    public Config config;
    public Surface surface;

    public BaseEglSurface(SurfaceBuilder builder, EglApi<Context, Config, Display, Surface> api) {

        this.api = api;
        display = api.getDisplay(api.getDefaultDisplay());

        int[] version = new int[2];
        // version receives the EGL major and minor numbers, so it needs two slots; nothing reads
        // them afterwards.
        api.initialize(display, version);

        int[] numConfigs = new int[1];
        Config[] configs = api.newConfigArray(1);

        // Asks for one matching config only; the first match goes into configs[0].
        api.chooseConfig(display, builder.configAttribs, configs, 1, numConfigs);

        config = configs[0];

        try {
            // Requests a context of builder.clientVersion, 2 by default, with no share context;
            // the list ends with EGL_NONE.
            context = api.createContext(display, config, api.getNoContext(),
                    new int[]{ EGL_CONTEXT_CLIENT_VERSION, builder.clientVersion, EGL_NONE });

            // A non-null builder window gives an on-screen surface; otherwise a pbuffer of
            // builder.width by builder.height, e.g. 640 by 480.
            if (builder.window != null) {
                surface = api.createWindowSurface(display, config, builder.window,
                        new int[]{ EGL_NONE });
            } else {
                surface = api.createPbufferSurface(display, config,
                        new int[]{ EGL_WIDTH, builder.width,
                                EGL_HEIGHT, builder.height,
                                EGL_NONE });
            }


            api.makeCurrent(display, surface, surface, context);
        } catch (Throwable t) {
            // A failure from here frees what was already created; release skips fields that are
            // still null.
            release();
            Exceptions.throwUnchecked(t);
        }
    }

    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    public void swapBuffers() {
        api.swapBuffers(display, surface);
    }

    @Override
    public int getHeight() {
        // Sizes come from the live surface, not from the builder values.
        int[] h = new int[1];
        api.querySurface(display, surface, EGL_HEIGHT, h);
        return h[0];
    }

    @Override
    public int getWidth() {
        int[] w = new int[1];
        api.querySurface(display, surface, EGL_WIDTH, w);
        return w[0];
    }

    @Override
    public void release() {

        // The null checks short-circuit before api is used, so a repeated release does nothing;
        // other methods need api and must be called before release.
        if (surface != null && surface != api.getNoSurface()) {
            api.destroySurface(display, surface);
            surface = null;
        }

        if (context != null && context != api.getNoContext()) {
            api.destroyContext(display, context);
            context = null;
        }

        api = null;
        display = null;
    }

}
