/*
 * Sentinels and a config array factory that each binding supplies to generic code.
 */
package app.egl;

public interface EglDefaults<
        Context, Config, Display, Surface> {

    Context getNoContext();

    Object getDefaultDisplay();

    Surface getNoSurface();

    Config[] newConfigArray(int maxConfigs);

}
