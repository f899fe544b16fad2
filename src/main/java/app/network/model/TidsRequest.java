/*
 * Builds the request that fetches templates by id. The caller sets tids through the chaining
 * setter, getParams sends it as a string, and the reply is parsed as a TemplatesResponse.
 */
package app.network.model;

import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONException;

import app.download.ApiManager;
import app.network.response.JsonRequest;

public class TidsRequest extends JsonRequest<TemplatesResponse> {

    public long tids;

    @Override
    public TemplatesResponse parse(HttpEntity entity) throws JSONException {
        return new TemplatesResponse(entity);
    }

    @Override
    public String getPath() {
        return ApiManager.getTemplateByIdsUrl();
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = super.getParams();

        // String concatenation does the conversion, so tids 42 is sent as "42" and a field that
        // was never set is sent as "0".
        params.put("tids", tids + "");

        return params;
    }

    public TidsRequest setTids(long tids) {
        this.tids = tids;
        return this;
    }
}
