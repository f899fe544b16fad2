/*
 * Gson model that holds a single "name" string read from JSON.
 */
package app.api.common;

import com.google.gson.annotations.SerializedName;

public final class NamedItem {

    @SerializedName(value = "name")
    public String name;
}
