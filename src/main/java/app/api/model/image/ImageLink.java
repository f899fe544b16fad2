/*
 * Gson-mapped download reply that carries only an image uri.
 */
package app.api.model.image;

import com.google.gson.annotations.SerializedName;

public final class ImageLink {
    @SerializedName(value="uri")
    private String uri;

    public final String getUri() {
        return this.uri;
    }
}
