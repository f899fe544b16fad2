/*
 * Abstract supplier of a UnoCore implementation through getImpl.
 */
package app.analytics3;

import app.telemetry.core.UnoCore;

public abstract class AnalyticsProvider {
    public abstract UnoCore getImpl();
}
