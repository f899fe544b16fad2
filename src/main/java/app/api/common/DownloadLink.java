/*
 * Gson model that holds the "url" value of a download entry.
 */
package app.api.common;

import com.google.gson.annotations.SerializedName;

public final class DownloadLink {

    @SerializedName(value = "url")
    public String url;
}
