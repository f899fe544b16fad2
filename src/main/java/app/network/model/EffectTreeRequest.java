/*
 * Describes the effect-tree API call. It takes its endpoint from ApiManager, adds fixed query
 * parameters to the base set, and parses the HTTP body into an EffectTreeResponse.
 */
package app.network.model;

import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONException;

import app.download.ApiManager;
import app.network.response.JsonRequest;

public class EffectTreeRequest extends JsonRequest<EffectTreeResponse> {

    @Override
    public EffectTreeResponse parse(HttpEntity entity) throws JSONException {
        return new EffectTreeResponse(entity);
    }

    @Override
    public String getPath() {
        return ApiManager.getEffectTreeUrl();
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = super.getParams();

        // Both values are constant strings, so every call asks for the same content version and
        // category.
        params.put("contentVer", "7.0");
        params.put("categoryId", "-1");

        return params;
    }
    
}
