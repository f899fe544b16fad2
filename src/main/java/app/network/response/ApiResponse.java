/*
 * Reads an API reply once, in the constructor: the entity body is parsed as a JSON object, its
 * "status" decides success, and any failure is kept in error. Subclasses parse json only when
 * isSuccess() is true; Callback carries success, error and completion events.
 */
package app.network.response;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {

    public final HttpEntity entity;

    public JSONObject json;

    public Exception error;

    public ApiResponse(HttpEntity entity) {
        this.entity = entity;
        String body = null;
        String status = null;
        try {
            body = EntityUtils.toString(entity);
            json = new JSONObject(body);

            Log.i(getClass().getSimpleName(), "json = " + json);

            status = json.getString("status");
        } catch (JSONException | IOException e) {
            json = null;
            error = e;
            e.printStackTrace();
        }

        // Any status other than "ok" is an error; the raw body (if read) becomes its message.
        if (!"ok".equalsIgnoreCase(status)) {
            // If reading or parsing failed, status is null, so the caught exception is replaced
            // here; its message is the body, or null when nothing was read.
            error = new Exception(body == null ? status : body);
        }
    }

    public Exception getError() {
        return error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public interface Callback<Type> {

        void onSuccess(Type responseObject);

        void onError(Exception error);

        void onComplete();

    }
}
