/*
 * Parses the JSON body of the notice list API into a collection of Notice objects plus a total
 * count, optionally placing notices the caller already holds in front. The superclass constructor
 * reads the entity and sets status and json, which parseNotices then reads.
 */
package app.cms.client;

import app.download.ApiManager.ResultCode;
import app.notice.list.Notice;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Response Class of Notice List API
 */
public class NoticeListResponse extends BaseResponse {

    public Collection<Notice> items;
    public long totalCount;

    /**
     * Used for responses built entirely from cached notices. The caller fills items, and
     * totalCount stays 0.
     */
    public NoticeListResponse() {
    }

    public NoticeListResponse(final HttpEntity httpEntity, final Collection<Notice> savedItems) throws JSONException {
        super(httpEntity);

        final int preSize = savedItems != null ? savedItems.size() : 0;

        parseNotices(httpEntity, savedItems, preSize);
    }

    public Collection<Notice> getItems() {
        return items;
    }

    public long getTotalCount() {
        return totalCount;
    }

    /**
     * On a non-OK status, items becomes null and totalCount becomes -1. A null savedItems is
     * accepted because it is only read when preSize is non-zero.
     */
    public final void parseNotices(final HttpEntity httpEntity, final Collection<Notice> savedItems, final int preSize) throws JSONException {

        if (status != ResultCode.OK) {
            this.items = null;
            this.totalCount = -1;
            return;
        }

        final JSONArray jsonArray = json.getJSONArray("notices");

        this.items = new ArrayList<Notice>(jsonArray.length() + preSize);
        if (preSize != 0) {
            this.items.addAll(savedItems);
        }

        Object entry;
        for (int i=0; i<jsonArray.length(); i++) {
            try {
                entry = jsonArray.get(i);
                final Notice item = new Notice((JSONObject)entry);
                items.add(item);
            }
            catch (Exception e) {
                // A malformed entry becomes a null placeholder, so positions stay aligned. For
                // example, with 3 saved items and 5 entries where the second fails, the list holds
                // 8 elements and index 4 is null.
                items.add(null);
            }
        }

        // getInt throws JSONException when the key is missing, and the exception propagates out of
        // the constructor.
        totalCount = json.getInt("totalCount");
    }

}
