/*
 * Parses the noticeStatus object of an OK reply into a ServerVersion; on a non-OK status the field
 * stays null.
 */
package app.cms.client;

import android.util.Log;

import app.core.ServerVersion;
import app.download.ApiManager;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeStatusResponse extends BaseResponse {
    public static final String TAG = "d.c.a.x.i.p";
    public ServerVersion noticeStatus;

    public NoticeStatusResponse(HttpEntity entity) throws JSONException {
        super(entity);

        if (status != ApiManager.ResultCode.OK) {
            return;
        }

        // getJSONObject throws when the key is missing, which aborts the constructor; only
        // failures inside ServerVersion are caught, leaving noticeStatus null.
        JSONObject json = this.json.getJSONObject("noticeStatus");
        try {
            noticeStatus = new ServerVersion(json);
        } catch (Exception e) {
            Log.e(TAG, "Exception: ", e);
            noticeStatus = null;
        }
    }

    /**
     * Returns ServerVersion's max id, or -1 when nothing was parsed.
     */
    public long getNoticeDuration() {
        if (noticeStatus != null) {
            return noticeStatus.getMaxId();
        }

        return -1;
    }

    public ServerVersion getNoticeStatus() {
        return this.noticeStatus;
    }

}
