/*
 * Parses one page of content items. BaseResponse decodes the body and status, then parse reads the
 * optional paging values and turns each element of "contents" into a ContentItem, keeping the raw
 * element objects in itemsJson in the same order. A second constructor runs the same parse on a
 * JSONObject that is passed in directly.
 */
package app.cms.client;

import app.asset.model.ContentItem;
import app.download.ApiManager;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentPageResponse extends BaseResponse {
    ArrayList<ContentItem> items = new ArrayList<>();
    JSONArray itemsJson = new JSONArray();
    /**
     * Stays 100 unless the reply has a pageSize key; publishDate and totalSize stay 0 when their
     * keys are absent.
     */
    private long pageSize = 100;
    private long publishDate;
    private long totalSize;
    public JSONArray getItemsJson() {
        return this.itemsJson;
    }
    public ArrayList<ContentItem> getItems() {
        return items;
    }
    public JSONObject getJson() {
        return json;
    }
    public long getPageSize() { return pageSize; }
    public long getPublishDate() {
        return publishDate;
    }
    public long getTotalSize() { return totalSize; }

    public ContentPageResponse(HttpEntity entity) throws JSONException {
        super(entity);
        JSONObject json = this.json;
        parse(json);
    }

    private void parse(JSONObject json) throws JSONException {
        // A non-OK status leaves items null, so getItems returns null, and leaves itemsJson empty.
        if (this.status != ApiManager.ResultCode.OK) {
            this.items = null;
            return;
        }
        if (json.has("publishDate")) {
            this.publishDate = json.getLong("publishDate");
        }
        if (json.has("totalSize")) {
            this.totalSize = json.getLong("totalSize");
        }
        if (json.has("pageSize")) {
            this.pageSize = json.getLong("pageSize");
        }
        JSONArray mJSONArray;
        // Unlike the paging keys, "contents" is required; without it JSONException leaves the
        // constructor.
        mJSONArray = json.getJSONArray("contents");
        int sz = mJSONArray.length();
        this.items = new ArrayList<>(sz);
        for (int i = 0; i < sz; i++) {
            // An element that is not an object or lacks a ContentItem key is logged and skipped.
            // put runs only after add succeeds, so items and itemsJson keep equal length.
            try {
                JSONObject data = (JSONObject) mJSONArray.get(i);
                ContentItem item = new ContentItem(data);
                this.items.add(item);
                itemsJson.put(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Replaces "contents" in the stored json without touching items. Any exception yields false,
     * including when json is null because the JSONObject constructor was used.
     */
    public boolean putContents(JSONArray contents) {
        try {
            this.json.put("contents", contents);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Runs BaseResponse's no-argument constructor, so status is OK and the stored json stays null;
     * only the passed object is parsed.
     */
    public ContentPageResponse(JSONObject json) throws JSONException {
        parse(json);
    }
}
