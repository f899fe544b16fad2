package app.analytics3;

import android.content.Context;
import android.provider.Settings;

import java.util.Map;

/**
 * The app's telemetry entry: one AnalyticsClient over UnoCore, started by init with the
 * server URL and the parameters every event carries. Before init every call does nothing.
 */
public final class UnoAnalytics {

    private static AnalyticsSink sink;

    private UnoAnalytics() {
    }

    /** The device is told apart by its Android id. */
    public static synchronized void init(Context context, String serverUrl, Map<String, Object> commonParams) {
        if (sink != null) {
            return;
        }
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        sink = new AnalyticsClient(context, serverUrl, deviceId == null || deviceId.isEmpty() ? "unknown" : deviceId, commonParams);
    }

    public static void sendEvent(String category, String action) {
        if (sink != null) {
            sink.logEvent(category, action);
        }
    }

    /** A screen came to the front (AnalyticsSink.flush starts the session clock). */
    public static void startSession() {
        if (sink != null) {
            sink.flush();
        }
    }

    public static void endSession() {
        if (sink != null) {
            sink.stop();
        }
    }
}
