/*
 * Holds one content entry built from a JSON object, keeping that object in json and copying its
 * fields into final members. Every key is read with a strict org.json getter, so the constructor
 * either fills all fields or throws.
 */
package app.asset.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentItem {

	public final String filePath;
	public final long date;
	public final int itemId;
	public final String thumbPath;
	public final String label;
	public final JSONArray tags;
	public final long size;
	public final String name;
	public final JSONObject json;

	public String getFilePath() {
		return filePath;
	}
	public String getLabel() { return label; }
	public String getName() { return name; }
	public JSONArray getTags() {return tags; }
	public String getThumbPath() {return thumbPath;}

	/**
	 * A missing or wrongly typed key throws JSONException here; ContentPageResponse catches it for
	 * each element and skips that entry.
	 */
	public ContentItem(JSONObject json) throws JSONException {
		this.json = json;
		filePath = json.getString("filePath");
		date = json.getLong("date");
		itemId = json.getInt("id");
		thumbPath = json.getString("thumbPath");
		label = json.getString("label");
		tags = json.getJSONArray("tags");
		size = json.getLong("size");
		name = json.getString("name");
	}
}
