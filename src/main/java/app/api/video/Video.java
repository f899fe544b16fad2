/*
 * Gson models for videos: Video carries an id, a size, a format and search metadata, VideoResponse
 * wraps a list of them under "videos", and VideoItemsResponse reads a "data" list of VideoItem
 * entries, each with an id, an error string, a download link and an integer allotment charge.
 */
package app.api.video;

import com.google.gson.annotations.SerializedName;

import app.api.common.DownloadLink;
import app.api.common.SearchMetadata;

import java.util.ArrayList;
import java.util.List;

public final class Video {

    @SerializedName(value = "video_id")
    public String videoId;

    @SerializedName(value = "size")
    public String size;

    @SerializedName(value = "metadata")
    public SearchMetadata metadata = new SearchMetadata();

    @SerializedName(value = "format")
    public String format;

    /**
     * Arguments are taken in the order id, size, format. The metadata stays a new SearchMetadata
     * whose strings are all empty.
     */
    public static final Video create(String videoId, String size, String format) {

        Video video = new Video();

        video.videoId = videoId;
        video.size = size;
        video.format = format;

        return video;
    }

    public static final class VideoItemsResponse {

        @SerializedName(value = "data")
        public List<VideoItem> data;
    }

    public static final class VideoItem {

        /**
         * Stays 0 when the key is absent, because Gson leaves primitive fields it does not find
         * untouched.
         */
        @SerializedName(value = "allotment_charge")
        public int allotmentCharge;

        @SerializedName(value = "error")
        public String error;

        @SerializedName(value = "video_id")
        public String videoId;

        @SerializedName(value = "download")
        public DownloadLink download;
    }

    public static final class VideoResponse {

        @SerializedName(value = "videos")
        public List<Video> videos = new ArrayList<>();
    }
}
