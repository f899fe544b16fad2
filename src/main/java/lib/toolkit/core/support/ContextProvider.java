package lib.toolkit.core.support;

import android.content.Context;

/**
 * Hands out the application context to code that has none of its own. App installs the one
 * instance in initLibraries; it reads App's instance on every call.
 */
public interface ContextProvider {
    Context getContext();
}
