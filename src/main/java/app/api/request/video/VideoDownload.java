/*
 * Asks for a download link for one video by id, at a size chosen through a VideoClip.Quality code,
 * without automatic download. It reduces the Gson-parsed reply to its uri string, which
 * PostRequest then passes to the callback.
 */
package app.api.request.video;

import com.google.gson.Gson;

import app.api.model.VideoClip;
import app.api.model.video.VideoLink;
import app.api.request.PostRequest;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;
import java.util.Map;

public final class VideoDownload extends PostRequest {
    public VideoLink response;
    public String size = "";
    public String videoId = "";

    @Override
    public String getTokenUrl() {
        // With no id set, the path ends right after the trailing slash.
        return "https://api.gettyimages.com/v3/downloads/videos/" + this.getVideoId();
    }

    public String getVideoId() {
        return this.videoId;
    }
    public final VideoDownload withVideoId(String videoId) {
        this.setVideoId(videoId == null ? "" : videoId);
        return this;
    }

    @Override
    public void parseResponse(String json) {
        Gson gson = new Gson();
        this.response = gson.fromJson(json, VideoLink.class);
    }

    @Override
    public Map<String, String> params() {
        HashMap<String,String > hashMap = new HashMap<>();
        // This is sent as an empty string unless withSize was called first.
        hashMap.put("size", this.size);
        hashMap.put("auto_download", "false");
        return hashMap;
    }

    public void setVideoId(String videoId) {
        Intrinsics.checkNotNullParameter(videoId, "<set-?>");
        this.videoId = videoId;
    }

    @Override
    public String parseResult() {
        String uri;
        VideoLink videoLink = this.response;
        String result = "";
        // An empty string, not null, is returned when there is no reply or the reply has no uri.
        if (videoLink != null && (uri = videoLink.getUri()) != null) {
            result = uri;
        }
        return result;
    }

    public final VideoDownload withSize(VideoClip.Quality videoSize) {
        Intrinsics.checkNotNullParameter(videoSize, "videoSize");
        // The request carries the quality's code string, not the enum itself.
        this.size = videoSize.getCode();
        return this;
    }
}
