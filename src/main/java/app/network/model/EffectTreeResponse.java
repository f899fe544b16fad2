/*
 * Parses the effect-tree reply. Once the base class has read the body and found status "ok", Gson
 * maps the first element of the "effectTree" array into an EffectTree.
 */
package app.network.model;

import com.google.gson.Gson;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.response.ApiResponse;

public class EffectTreeResponse extends ApiResponse {

    /**
     * Stays null unless the reply succeeded.
     */
    public EffectTree effectTree;

    public EffectTreeResponse(HttpEntity entity) throws JSONException {
        super(entity);
        
        if(isSuccess()){
            JSONArray ta = json.getJSONArray("effectTree");
            if(ta != null) {
                // Only element 0 is kept. A missing key or an empty array throws JSONException,
                // and that exception leaves the constructor.
                JSONObject jsonObject = ta.getJSONObject(0);
                effectTree = new Gson().fromJson(jsonObject.toString(), EffectTree.class);
            }
        }
    }

    public EffectTree getEffectTree(){
        return effectTree;
    }
    
}
