package app.subscription.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A message model of the web store page: built from the JSON the page sends, and turned back into
 * JSON for the page.
 */
public class StoreJsonModel {

    private static final Gson gson = new Gson();

    /** The object in json as a T, or null when json is not such an object. */
    public static <T> T parseFromJSON(Class<T> type, String json) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    /** Each element of the JSON array as a T; an empty list when json is not an array. */
    public static <T> List<T> parseFromJSONArray(Class<T> type, String json) {
        List<T> list = new ArrayList<>();
        try {
            JsonElement root = JsonParser.parseString(json);
            if (root.isJsonArray()) {
                for (JsonElement e : root.getAsJsonArray()) {
                    list.add(gson.fromJson(e, type));
                }
            }
        } catch (JsonParseException | IllegalStateException e) {
            // not JSON: no items
        }
        return list;
    }

    public String toJSON() {
        return gson.toJson(this);
    }
}
