/*
 * Gson-mapped download reply that carries only a video uri.
 */
package app.api.model.video;

import com.google.gson.annotations.SerializedName;

public final class VideoLink {
    @SerializedName(value="uri")
    private String uri;

    public final String getUri() {
        return this.uri;
    }
}
