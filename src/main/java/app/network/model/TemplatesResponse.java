/*
 * Parses the templates reply. After a successful base parse, Gson converts only the first entry of
 * the "templates" array into one Template; otherwise the field stays null.
 */
package app.network.model;

import com.google.gson.Gson;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.response.ApiResponse;

public class TemplatesResponse extends ApiResponse {

    public Template templates;

    public TemplatesResponse(HttpEntity entity) throws JSONException {
        super(entity);

        if (isSuccess()) {
            JSONArray ta = json.getJSONArray("templates");
            if (ta != null) {
                // A missing "templates" key or an empty array throws JSONException out of the
                // constructor.
                JSONObject jsonObject = ta.getJSONObject(0);
                templates = new Gson().fromJson(jsonObject.toString(), Template.class);
            }
        }
    }

    public Template getTemplates() {
        return templates;
    }

}
