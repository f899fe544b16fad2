package app.notice.list;

import org.json.JSONObject;

/**
 * One notice of the notice list, as the CMS sends it ({"id", "date", "feature",
 * "featureDescription", "link", "actionName"}); also stored as JSON (Gson) in the notice cache.
 */
public class Notice {

    public long id;
    public String date;
    public String feature;
    public String featureDescription;
    public String link;
    public String actionName;

    public Notice() {
    }

    public Notice(JSONObject json) {
        id = json.optLong("id", -1L);
        date = json.optString("date", "");
        feature = json.optString("feature", "");
        featureDescription = json.optString("featureDescription", "");
        link = json.optString("link", "");
        actionName = json.optString("actionName", "");
    }

    public long getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getFeature() {
        return feature;
    }

    public String getFeatureDescription() {
        return featureDescription;
    }

    public String getLink() {
        return link;
    }

    public String getActionName() {
        return actionName;
    }
}
