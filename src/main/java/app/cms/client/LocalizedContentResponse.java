/*
 * Builds SoundClip objects of one given SoundType from a reply's "contents" array after
 * BaseResponse has read the body and status. The top-level locale, publishDate and totalSize are
 * read leniently. The raw JSON object of each clip that is built is kept in itemsJson in the same
 * order.
 */
package app.cms.client;

import app.audio.clip.SoundClip;
import app.audio.clip.SoundLibrary;
import app.download.ApiManager;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalizedContentResponse extends BaseResponse {
    ArrayList<SoundClip> items = null;
    private String locale;
    private JSONArray itemsJson = new JSONArray();
    private long publishDate;
    private int totalSize = 0;
    public JSONArray getItemsJson() {
        return this.itemsJson;
    }
    public long getPublishDate() {
        return publishDate;
    }
    public ArrayList<SoundClip> getItems() {
        return items;
    }
    public int getTotalSize() {
        return totalSize;
    }

    public LocalizedContentResponse(SoundLibrary.SoundType type, HttpEntity entity) throws JSONException {
        super(entity);
        parse(type, json);
    }

    private void parse(SoundLibrary.SoundType type, JSONObject json) throws JSONException {
        if (this.status != ApiManager.ResultCode.OK) {
            this.items = null;
            return;
        }
        // The opt getters never throw: a missing locale gives an empty string and missing numbers
        // give 0.
        this.locale = json.optString("locale");
        this.publishDate = json.optLong("publishDate");
        this.totalSize = json.optInt("totalSize");
        // "contents" is required; without it JSONException leaves the constructor.
        JSONArray mJSONArray = json.getJSONArray("contents");
        int sz = mJSONArray.length();
        this.items = new ArrayList<>(sz);
        for (int i = 0; i < mJSONArray.length(); i++) {
            // Any exception for one element drops just that clip, without logging, before it
            // reaches items or itemsJson.
            try {
                JSONObject data = mJSONArray.getJSONObject(i);
                SoundClip item = new SoundClip();
                item.type = type;
                item.name = data.optString("name");
                // JSON keys are copied into fields whose names differ: category to localPath, date
                // to size, label to displayName, composer to shortTitle, demoPath to coverUrl,
                // purchase to isLocal, size to width and keyId to height.
                item.localPath = data.optString("category");
                item.size = data.optLong("date");
                long duration = data.optLong("duration");
                // The stored duration is the JSON value times 1,000,000, so 3 becomes 3,000,000; a
                // missing duration stays 0.
                item.duration = duration * 1000000;
                item.displayName = data.optString("label");
                item.shortTitle = data.optString("composer");
                item.filePath = data.optString("filePath");
                item.coverUrl = data.optString("demoPath");
                item.isLocal = data.optBoolean("purchase");
                item.width = data.optInt("size");
                item.height = data.optInt("keyId");
                // artist is set only when categoryId exists, as its decimal text, so 12 becomes
                // "12"; a non-integer value throws and the whole clip is dropped.
                if (data.has("categoryId")) {
                    item.artist = String.valueOf(data.getInt("categoryId"));
                }
                this.items.add(item);
                this.itemsJson.put(data);
            } catch (Exception e) {
                // pass
            }
        }
    }


}
