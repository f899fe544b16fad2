/*
 * Gson model of one video file: its file size as a long, its integer height and width, and a
 * format string.
 */
package app.api.video;

import com.google.gson.annotations.SerializedName;

public final class VideoFile {

    @SerializedName(value = "file_size")
    public long fileSize;

    @SerializedName(value = "height")
    public int height;

    @SerializedName(value = "width")
    public int width;

    @SerializedName(value = "format")
    public String format;
}
