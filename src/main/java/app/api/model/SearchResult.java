/*
 * Gson-mapped search reply with a total count and separate image and video lists.
 */
package app.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class SearchResult {
    /**
     * Both lists use VideoClip as their element type.
     */
    @SerializedName(value="images")
    private List<VideoClip> images;
    @SerializedName(value="result_count")
    private int resultCount;
    @SerializedName(value="videos")
    private List<VideoClip> videos;

    public final List<VideoClip> getImages() {
        return this.images;
    }

    public final int getResultCount() {
        return this.resultCount;
    }

    public final List<VideoClip> getVideos() {
        return this.videos;
    }
}
