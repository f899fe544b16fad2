/*
 * Builds the common parameter map, holding only a uno_ver entry whose value is a fixed string that
 * ignores the given context.
 */
package app.telemetry.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class CommonParams {
    public static Map<String, Object> buildCommonParams(Context context) {
        Map<String, Object> params = new HashMap<>();
        params.put("uno_ver", getSdkVersion(context));
        return params;
    }

    public static String getSdkVersion(Context context) {
        return "1.0.1";
    }
}
