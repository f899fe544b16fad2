/*
 * Asks for a download link for one image by id. It requests a jpg at a chosen height without
 * automatic download. It reduces the Gson-parsed reply to its uri string, which PostRequest then
 * passes to the callback.
 */
package app.api.request.image;

import com.google.gson.Gson;

import app.api.model.image.ImageLink;
import app.api.request.PostRequest;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.Map;

public final class ImageDownload extends PostRequest {
    public String imageId = "";
    public String height = "";
    public ImageLink response;

    @Override
    public String getTokenUrl() {
        // With no id set, the path ends right after the trailing slash.
        return "https://api.gettyimages.com/v3/downloads/images/" + this.getImageId();
    }

    public String getImageId() {
        return this.imageId;
    }

    public final ImageDownload withImageId(String imageId) {
        this.setImageId(imageId == null ? "" : imageId);
        return this;
    }

    public final ImageDownload withHeight(Integer height) {
        // withHeight(480) stores "480", while a null Integer becomes the text null.
        this.height = String.valueOf(height);
        return this;
    }

    @Override
    public void parseResponse(String json) {
        Gson gson = new Gson();
        this.response = gson.fromJson(json, ImageLink.class);
    }

    @Override
    public Map<String,String> params() {
        HashMap<String,String> hashMap = new HashMap<>();
        // This is sent as an empty string when withHeight was never called.
        hashMap.put("height", this.height);
        hashMap.put("auto_download", "false");
        hashMap.put("file_type", "jpg");
        return hashMap;
    }

    public void setImageId(String imageId) {
        Intrinsics.checkNotNullParameter(imageId, "<set-?>");
        this.imageId = imageId;
    }

    @Override
    public String parseResult() {
        String uri;
        ImageLink imageLink = this.response;
        String result = "";
        // An empty string, not null, is returned when there is no reply or the reply has no uri.
        if (imageLink != null && (uri = imageLink.getUri()) != null) {
            result = uri;
        }
        return result;
    }
}
