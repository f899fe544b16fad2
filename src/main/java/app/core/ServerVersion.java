package app.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's notice status: the newest notice id and when the list last changed, so the app can
 * tell whether there is anything it has not shown yet.
 */
public class ServerVersion {
    private final long maxId;
    private final long lastModified;

    /** Reads {"maxId": n, "lastModified": epoch ms}; a missing maxId throws. */
    public ServerVersion(JSONObject json) throws JSONException {
        this.maxId = json.getLong("maxId");
        this.lastModified = json.optLong("lastModified", 0L);
    }

    public long getMaxId() {
        return maxId;
    }

    public long getLastModified() {
        return lastModified;
    }
}
