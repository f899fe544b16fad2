package app.telemetry.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Talks to the telemetry server: POSTs events (JSON) to its "events" path and reads the upload
 * configuration from its "config" path.
 */
public class EventUploader {

    /** The answer to a configuration request. */
    public interface ConfigCallback {
        void onLoaded(UploadConfig uploadConfig);

        void onFailed(Exception e);
    }

    public final String serverUrl;

    public EventUploader(String serverUrl) {
        this.serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
    }

    /** POSTs one JSON body to "events"; true on an HTTP 2xx answer. */
    public boolean send(String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(serverUrl + "events").openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            c.disconnect();
            return code >= 200 && code < 300;
        } catch (IOException e) {
            return false;
        }
    }

    /** GETs "config" ({"maxBatchKb", "sessionTimeout", "reportInterval"}); null on failure. */
    public String fetchConfig() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl + "config").openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        try (InputStream in = c.getInputStream()) {
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n = in.read(b); n > 0; n = in.read(b)) {
                buf.write(b, 0, n);
            }
            return buf.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }
}
