/*
 * Gson-mapped name, watermark flag and uri of an item; the flag has no getter here.
 */
package app.api.model;

import com.google.gson.annotations.SerializedName;

public final class WatermarkedContent {
    @SerializedName(value="name")
    private String name;
    @SerializedName(value="is_watermarked")
    private boolean watermarked;
    @SerializedName(value="uri")
    private String uri;

    public final String getName() {
        return this.name;
    }

    public final String getUri() {
        return this.uri;
    }
}
