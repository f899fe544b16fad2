/*
 * Gson model of one image file: its URL, with an integer width and height.
 */
package app.api.image;

import com.google.gson.annotations.SerializedName;

public final class ImageFile {

    @SerializedName(value = "url")
    public String url;

    @SerializedName(value = "width")
    public int width;

    @SerializedName(value = "height")
    public int height;

}
