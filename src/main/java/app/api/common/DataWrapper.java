/*
 * Gson model that reads the "data" key of a JSON object as a list of strings.
 */
package app.api.common;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class DataWrapper {

    @SerializedName(value = "data")
    public List<String> data;
}
