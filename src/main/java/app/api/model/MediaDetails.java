/*
 * Holds media metadata that Gson fills from JSON keys in snake_case through the SerializedName
 * annotations. The class has no setters, so values only arrive by deserialization. Format and
 * media type are read but have no getter here.
 */
package app.api.model;

import com.google.gson.annotations.SerializedName;

public final class MediaDetails {
    @SerializedName(value="bit_depth")
    private String bitDepth;
    @SerializedName(value="compression")
    private String compression;
    @SerializedName(value="content_type")
    private String contentType;
    @SerializedName(value="format")
    private String format;
    @SerializedName(value="frame_rate")
    private String frameRate;
    /**
     * Height and width are ints, so they read as 0 when the JSON omits them.
     */
    @SerializedName(value="height")
    private int height;
    @SerializedName(value="media_type")
    private String mediaType;
    @SerializedName(value="name")
    private String name;
    @SerializedName(value="width")
    private int width;

    public final String getBitDepth() {
        return this.bitDepth;
    }

    public final String getCompression() {
        return this.compression;
    }

    public final String getContentType() {
        return this.contentType;
    }

    public final String getFrameRate() {
        return this.frameRate;
    }

    public final int getHeight() {
        return this.height;
    }

    public final String getName() {
        return this.name;
    }

    public final int getWidth() {
        return this.width;
    }
}
