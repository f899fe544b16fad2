/*
 * Hands out the UnoCore implementation chosen by the static UnoCore.provider.
 */
package app.analytics3;

import app.telemetry.core.UnoCore;

public final class Analytics {
    public static UnoCore getInstance() {
        return UnoCore.provider.getImpl();
    }
}
