/*
 * Reads an HTTP entity body into a JSON object and turns its "status" field into an
 * ApiManager.ResultCode, which the response subclasses check before reading their own keys from
 * json. The no-argument constructor leaves json null with status OK. Any failure while reading or
 * parsing escapes unchecked through sneakyThrow.
 */
package app.cms.client;

import android.util.Log;

import app.download.ApiManager;

import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BaseResponse {
    private static final String TAG = "g";
    protected final JSONObject json;
    private String rawBody = null;
    ApiManager.ResultCode status = ApiManager.ResultCode.OK;

    public ApiManager.ResultCode getStatus() {
        return status;
    }

    // BaseResponse init
    public BaseResponse() {
        this.rawBody = null;
        this.json = null;
        status = ApiManager.ResultCode.OK;
    }

    public BaseResponse(HttpEntity entity) {
        try {
            rawBody = EntityUtils.toString(entity);
            Log.i(TAG, rawBody);
            json = new JSONObject(rawBody);
            String statusString = json.getString("status");
            if (statusString == null) {
                status = ApiManager.ResultCode.ERROR;
                Log.e(TAG, "statusString == null");
                return;
            }
            // Upper-cases with Locale.US before valueOf, so "ok" and "Ok" both map to OK; an
            // unknown value throws IllegalArgumentException, which the catch below rethrows.
            status = ApiManager.ResultCode.valueOf(statusString.toUpperCase(Locale.US));
            if (status != ApiManager.ResultCode.OK) {
                Log.e(TAG, "mStatus: " + status);
            }
        } catch (Throwable localThrowable) {
            // Rethrows the original throwable, checked or not, so an IO or JSON error leaves the
            // constructor even though none is declared.
            throw sneakyThrow(localThrowable);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
