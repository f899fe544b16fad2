/*
 * Gson model of search tracking values. Each of the four strings starts empty, so a missing key
 * reads as "" instead of null.
 */
package app.api.common;

import com.google.gson.annotations.SerializedName;

public final class SearchMetadata {

    @SerializedName(value = "customer_id")
    public String customerId = "";

    @SerializedName(value = "search_id")
    public String searchId = "";

    @SerializedName(value = "geo_location")
    public String geoLocation = "";

    @SerializedName(value = "number_viewed")
    public String numberViewed = "";

}
