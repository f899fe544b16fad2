/*
 * Gson model for one page of search results: a message, the page number, the page size, the total
 * count and the Media list under "data".
 */
package app.api.common;

import com.google.gson.annotations.SerializedName;

import app.media.api.Media;

import java.util.List;

public final class PagedResponse {

    /**
     * Starts empty, so a reply without a "message" key leaves "" rather than null.
     */
    @SerializedName(value = "message")
    public String message = "";

    @SerializedName(value = "page")
    public int page;

    @SerializedName(value = "per_page")
    public int perPage;

    @SerializedName(value = "total_count")
    public int totalCount;

    @SerializedName(value = "data")
    public List<Media> data;
}
