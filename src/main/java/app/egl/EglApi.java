/*
 * Generic EGL operations over four type parameters, so BaseEglSurface can drive either the EGL10
 * or the EGL14 binding with one code path. Boolean results report success; object results are the
 * binding's NO_ sentinel on failure.
 */
package app.egl;

/**
 * Unify EGL api
 */
public interface EglApi<
        Context, Config, Display, Surface>
        extends EglDefaults<Context, Config, Display, Surface> {

    Display getDisplay(Object display);

    boolean initialize(Display display, int[] version);

    boolean destroySurface(Display display, Surface surface);

    boolean destroyContext(Display display, Context context);

    boolean querySurface(Display display, Surface surface, int attr, int[] value);

    int getError();

    boolean makeCurrent(Display display, Surface drawSurface, Surface readSurface, Context context);

    boolean swapBuffers(Display display, Surface surface);

    /**
     * configSize caps how many configs are written into configs; numConfig[0] receives the match
     * count.
     */
    boolean chooseConfig(Display display, int[] attribList,
                         Config[] configs, int configSize, int[] numConfig);

    Context createContext(Display display, Config config,
                          Context shareContext, int[] attribList);

    Surface createPbufferSurface(Display display, Config config, int[] attribList);

    Surface createWindowSurface(Display display, Config config,
                                Object window, int[] attribList);

}
