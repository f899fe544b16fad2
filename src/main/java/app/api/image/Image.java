/*
 * Gson models for images: Image carries an id and search metadata, ImageResponse wraps a list of
 * them under "images", and ImageItemsResponse reads a "data" list of ImageItem entries, each
 * holding an id, an error string and a download link.
 */
package app.api.image;

import com.google.gson.annotations.SerializedName;

import app.api.common.DownloadLink;
import app.api.common.SearchMetadata;

import java.util.ArrayList;
import java.util.List;

public final class Image {

    @SerializedName(value = "metadata")
    public SearchMetadata metadata = new SearchMetadata();

    @SerializedName(value = "image_id")
    public String imageId;

    /**
     * Sets only the id. The metadata stays a new SearchMetadata whose strings are all empty.
     */
    public static Image create(String imageId) {
        Image image = new Image();
        image.imageId = imageId;
        return image;
    }

    public static final class ImageResponse {

        @SerializedName(value = "images")
        public List<Image> images = new ArrayList<>();

    }

    public static final class ImageItemsResponse {

        @SerializedName(value = "data")
        public List<ImageItem> data;
    }

    public static final class ImageItem {

        @SerializedName(value = "image_id")
        public String imageId;

        @SerializedName(value = "error")
        public String error;

        @SerializedName(value = "download")
        public DownloadLink download;

    }
}
