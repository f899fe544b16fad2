/*
 * Maps the assets object of a media record through Gson, one field per JSON key; video renditions
 * use VideoFile, image sizes ImageFile, and audio or video previews DownloadLink.
 */
package app.media.api;

import com.google.gson.annotations.SerializedName;

import app.api.common.DownloadLink;
import app.api.image.ImageFile;
import app.api.video.VideoFile;

public final class MediaAssets {
    @SerializedName("web")
    public VideoFile web;
    @SerializedName("hd")
    public VideoFile hd;
    @SerializedName("sd")
    public VideoFile sd;
    /**
     * The JSON key "4k" starts with a digit, so it cannot be a Java field name and is mapped to
     * fourK.
     */
    @SerializedName("4k")
    public VideoFile fourK;

    @SerializedName("preview")
    public ImageFile preview;
    @SerializedName("huge_thumb")
    public ImageFile hugeThumb;
    @SerializedName("preview_1000")
    public ImageFile preview1000;

    @SerializedName("preview_mp3")
    public DownloadLink previewMp3;
    @SerializedName("waveform")
    public DownloadLink waveform;

    @SerializedName("preview_mp4")
    public DownloadLink previewMp4;
    @SerializedName("thumb_jpg")
    public DownloadLink thumbJpg;
}
