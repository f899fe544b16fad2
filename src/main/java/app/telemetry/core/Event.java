package app.telemetry.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One telemetry event: a key, its data and when it was recorded (ms since the epoch).
 */
public class Event {

    public final String key;
    public final String data;
    public final long time;

    public Event(String key, String data, long time) {
        this.key = key;
        this.data = data;
        this.time = time;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("key", key).put("data", data == null ? "" : data).put("time", time);
    }

    /** The event as stored and sent: one line of JSON. */
    public String serialize() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    public static Event parse(String line) {
        try {
            JSONObject o = new JSONObject(line);
            return new Event(o.optString("key"), o.optString("data"), o.optLong("time"));
        } catch (JSONException e) {
            return null;
        }
    }
}
