/*
 * Turns a reply's item list into CmsItem objects after BaseResponse has read the body and status.
 * The list comes from resultList[0].items when resultList exists, and from itemList otherwise.
 */
package app.cms.client;

import app.core.CmsItem;
import app.download.ApiManager;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemListResponse extends BaseResponse {
    public ArrayList<CmsItem> getItems() {
        return items;
    }

    /**
     * Null until parse succeeds; it stays null for a non-OK status and for the no-argument
     * constructor.
     */
    ArrayList<CmsItem> items = null;

    public ItemListResponse() {
    }

    /**
     * Reads only this.status and this.json; the entity argument is not used, since super has
     * already read the body.
     */
    private void parse(HttpEntity entity) throws JSONException {
        if (this.status != ApiManager.ResultCode.OK) {
            this.items = null;
            return;
        }
        JSONArray mJSONArray;
        JSONObject json = this.json;
        if (json.has("resultList")) {
            mJSONArray = json.getJSONArray("resultList").getJSONObject(0).getJSONArray("items");
        } else {
            mJSONArray = json.getJSONArray("itemList");
        }
        int sz = mJSONArray.length();
        this.items = new ArrayList<>(sz);
        // Each element must have guid, name, downloadURL, thumbnailURL and mkId. If one is
        // missing, the call throws, the stack trace is printed and that element is skipped.
        for (int i = 0; i < mJSONArray.length(); i++) {
            try {
                JSONObject data = (JSONObject) mJSONArray.get(i);
                CmsItem item = new CmsItem();
                item.guid = data.getString("guid");
                // Absent optional keys get different defaults: refGuid becomes null, iapItemId
                // becomes an empty string and animate becomes false.
                item.refGuid = data.has("refGUID") ? data.getString("refGUID") : null;
                item.name = data.getString("name");
                item.downloadUrl = data.getString("downloadURL");
                item.thumbnailUrl = data.getString("thumbnailURL");
                item.mkId = data.getLong("mkId");
                if (data.has("iapItemId")) {
                    item.iapItemId = data.getString("iapItemId");
                } else {
                    item.iapItemId = "";
                }
                if (data.has("animate")) {
                    item.animate = data.getBoolean("animate");
                }else{
                    item.animate = false;
                }
                this.items.add(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ItemListResponse init
    public ItemListResponse(HttpEntity entity) throws JSONException {
        // parse must run after super, which sets the status and json that parse reads.
        super(entity);
        parse(entity);
    }
}
