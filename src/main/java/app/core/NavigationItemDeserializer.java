/*
 * Turns deep-link JSON into the matching NavigationItem subclass by its navigation_page value, and
 * builds default items from a GuidType.
 */
package app.core;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

public class NavigationItemDeserializer implements JsonDeserializer<NavigationItem> {

    /**
     * A null type, or any type other than Title or Transition, gives null; the two known types get
     * index 0 and, for titles, an empty pack.
     */
    public static NavigationItem createItem(DeeplinkHelper.GuidType type) {
        if (type == null)
            return null;

        NavigationItem item = null;
        if (type.equals (DeeplinkHelper.GuidType.Title)) {
            TitleItem ti = new TitleItem();
            ti.titlePack = "";
            ti.titleIndex = 0;
            item = ti;
        } else if (type.equals (DeeplinkHelper.GuidType.Transition)) {
            TransitionDeeplink ti = new TransitionDeeplink ();
            ti.transitionClipIndex = 0;
            item = ti;
        }
        return item;
    }

    @Override
    public NavigationItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final JsonObject jsonObject = json.getAsJsonObject();
        // A JSON object without navigation_page makes get return null, so getAsString throws
        // NullPointerException.
        String pageType = jsonObject.get ("navigation_page").getAsString();
        if (pageType.equals ("transition")) {
            // A plain Gson without this deserializer registered parses the subclass, so the call
            // does not come back here.
            return new Gson ().fromJson(jsonObject, TransitionDeeplink.class);
        } else if (pageType.equals ("title")) {
            return new Gson ().fromJson(jsonObject, TitleItem.class);
        } else
            return null;
    }
}
