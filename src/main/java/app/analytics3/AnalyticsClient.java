/*
 * Forwards each AnalyticsSink call to the UnoCore instance fetched from Analytics on every call,
 * after the constructor initialises it with the app key, secret and options.
 */
package app.analytics3;

import android.content.Context;

import app.telemetry.core.UnoCore;

import java.util.Map;

public class AnalyticsClient implements AnalyticsSink {

    public AnalyticsClient(Context context, String appKey, String appSecret, Map<String, Object> options) {
        UnoCore impl = Analytics.getInstance();
        // init is handed the application context rather than the one passed in.
        Context appCtx = context.getApplicationContext();
        impl.init(appCtx, appKey, appSecret, options);
    }

    @Override
    public void stop() {
        UnoCore impl = Analytics.getInstance();
        impl.onStop();
    }

    @Override
    public void logEvent(String section, String label) {
        UnoCore impl = Analytics.getInstance();
        impl.recordEvent(section, label);
    }

    @Override
    public void flush() {
        UnoCore impl = Analytics.getInstance();
        impl.onStart();
    }
}
