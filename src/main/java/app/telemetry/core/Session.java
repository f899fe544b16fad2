package app.telemetry.core;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One telemetry session of the app: its id and running time, and the server it reports to.
 * Uploads go as one JSON batch {"device", "session", "params", "events": [...]}; the events a
 * batch carried leave the store once the server took them.
 */
public class Session {

    private static String deviceId;
    /** Rough size of one stored event in a batch, for deciding when the queue is full. */
    private static final int EVENT_BYTES = 160;

    private Context context;
    private String serverUrl;
    private EventStore store;
    private Map<String, Object> commonParams;
    private String sessionId;
    private long durationSeconds;
    private EventUploader uploader;

    public static void setDeviceId(String id) {
        deviceId = id;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        this.uploader = new EventUploader(serverUrl);
    }

    public void setStore(EventStore store) {
        this.store = store;
    }

    public void setCommonParams(Map<String, Object> commonParams) {
        this.commonParams = commonParams;
    }

    /** Reads the id of the session that was running (a new one when there is none). */
    public void load() {
        sessionId = context.getSharedPreferences("telemetry", Context.MODE_PRIVATE)
                .getString("session", UUID.randomUUID().toString());
    }

    /** Asks the server for the upload settings, off the calling thread. */
    public void fetchConfig(final EventUploader.ConfigCallback callback) {
        new Thread(() -> {
            try {
                JSONObject o = new JSONObject(uploader.fetchConfig());
                UploadConfig config = new UploadConfig();
                config.setMaxBatchKb(o.optInt("maxBatchKb", config.getMaxBatchKb()));
                config.setSessionTimeout(o.optInt("sessionTimeout", config.getSessionTimeout()));
                config.setReportInterval(o.optInt("reportInterval", config.getReportInterval()));
                callback.onLoaded(config);
            } catch (Exception e) {
                callback.onFailed(e);
            }
        }, "UnoConfig").start();
    }

    public void start() {
        sessionId = UUID.randomUUID().toString();
        durationSeconds = 0;
        context.getSharedPreferences("telemetry", Context.MODE_PRIVATE).edit().putString("session", sessionId).apply();
    }

    public void tick(int elapsedSeconds) {
        durationSeconds += elapsedSeconds;
    }

    public void stop(int elapsedSeconds) {
        durationSeconds += elapsedSeconds;
        store.add("session_end", String.valueOf(durationSeconds), System.currentTimeMillis());
    }

    public int estimateSize(int pendingCount) {
        return pendingCount * EVENT_BYTES;
    }

    /**
     * Sends the leading events that fit in maxBytes as one batch; returns how many were sent
     * (0 when the server did not take them).
     */
    public int upload(List<Event> events, int maxBytes) {
        try {
            JSONArray batch = new JSONArray();
            int size = 0;
            int count = 0;
            for (Event e : events) {
                String line = e.serialize();
                if (count > 0 && size + line.length() > maxBytes) {
                    break;
                }
                batch.put(e.toJson());
                size += line.length();
                count++;
            }
            JSONObject body = new JSONObject().put("device", deviceId).put("session", sessionId)
                    .put("params", new JSONObject(commonParams == null ? new java.util.HashMap<>() : commonParams))
                    .put("events", batch);
            if (count > 0 && uploader.send(body.toString())) {
                store.removeAll(events.subList(0, count));
                return count;
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
