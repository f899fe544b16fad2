/*
 * Holds one media record read by Gson from JSON and derives the rest from its media_type string.
 * Each getter first asks isVideo, isImage or isAudio, then reads the matching entry of the nested
 * MediaAssets, and falls back to an empty string or 0 when parts are absent. Validity consults
 * BlockedIds, the download check asks MediaFiles for local files, and the selected and offline
 * flags shape getVersionedId.
 */
package app.media.api;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;
import app.api.common.NamedItem;
import app.api.image.ImageFile;
import app.api.video.BlockedIds;
import app.cache2.MediaFiles;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public final class Media implements MediaItem, Logger2 {
    @SerializedName("id")
    public String mediaId;
    @SerializedName("title")
    public String title;

    @SerializedName("duration")
    public Float duration;
    @SerializedName("bpm")
    public Integer bpm;

    /**
     * Compared exactly and case-sensitively against "video", "image" and "audio"; any other value,
     * or null, matches none of them.
     */
    @SerializedName("media_type")
    public String mediaType;
    @SerializedName("assets")
    public MediaAssets assets;

    @SerializedName("artists")
    public List<NamedItem> artists;

    /**
     * Read by isSelected; together with offline it decides the suffix getVersionedId appends.
     */
    public boolean selected = false;

    public boolean offline = false;

    @Override
    public int getType() {
        if (isVideo())
            return 0;
        if (isImage())
            return 1;
        if (isAudio())
            return 2;
        return 0;
    }

    /**
     * @return media identifier as string
     */
    @Override
    public String getId() {
        return mediaId;
    }

    /**
     * @return duration truncated to a whole number, 0 when missing
     */
    public long getDurationSeconds() {
        // Casting a float to long drops the fraction toward zero, so a duration of 12.9 gives 12.
        float durationFloat = duration == null ? 0f : duration;
        return (long) durationFloat;
    }

    /**
     * @return media title, or the identifier when the title is empty
     */
    @Override
    public String getTitle() {
        // TextUtils.isEmpty treats both null and "" as empty, so either falls back to the id.
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        return getId();
    }

    public boolean isVideo() {
        return "video".equals(mediaType);
    }

    public boolean isAudio() {
        return "audio".equals(mediaType);
    }

    public boolean isImage() {
        return "image".equals(mediaType);
    }

    public boolean isValid() {
        // Only video records can be rejected; images, audio and unknown types are always valid.
        boolean isVideo = isVideo();
        if (isVideo) {
            return isIdAllowed();
        }

        return true;
    }

    public boolean isIdAllowed() {
        // A null or empty id is refused before the BlockedIds.ids list is consulted.
        if (TextUtils.isEmpty(mediaId)) {
            return false;
        }
        if (BlockedIds.ids.contains(mediaId)) {
            HashMap<String, String> mediaParameters = new HashMap<>();
            mediaParameters.put("id", mediaId);
            return false;
        }
        return true;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * @return return url to load preview
     */
    @Override
    public String getPreviewUrl() {
        // Starts as "" so unknown types and missing assets or entries yield an empty string;
        // images use the preview_1000 file, not the preview entry.
        String result = "";
        if (isVideo()) {
            result = assets != null && assets.previewMp4 != null ? assets.previewMp4.url : "";
        } else if (isImage()) {
            ImageFile image = getPreview1000();
            if (image != null) {
                result = image.url;
            }
        } else if (isAudio()) {
            result = (assets != null && assets.previewMp3 != null) ? assets.previewMp3.url : "";
        }
        return result;
    }

    /**
     * @return return url to load thumbnail
     */
    public String getThumbnailUrl() {
        // Each type has its own entry: thumb_jpg for video, huge_thumb for images, waveform for
        // audio.
        String result = "";
        if (isVideo()) {
            result = assets != null && assets.thumbJpg != null ? assets.thumbJpg.url : "";
        } else if (isImage()) {
            result = assets != null && assets.hugeThumb != null ? assets.hugeThumb.url : "";
        } else if (isAudio()) {
            result = (assets != null && assets.waveform != null) ? assets.waveform.url : "";
        }
        return result;
    }

    public int getWidth() {
        // Video width comes from the sd rendition and image width from preview_1000; audio,
        // unknown types and absent entries keep 0.
        int result = 0;

        if (isVideo()) {
            if (assets != null && assets.sd != null) {
                result = assets.sd.width;
            }
        } else if (isImage()) {
            ImageFile image = getPreview1000();
            if (image != null) {
                result = image.width;
            }
        } else if (isAudio()) {
        }

        return result;
    }

    public int getHeight() {
        // Uses the same branches as getWidth, so both sizes come from the same asset.
        int result = 0;

        if (isVideo()) {
            if (assets != null && assets.sd != null) {
                result = assets.sd.height;
            }
        } else if (isImage()) {
            ImageFile image = getPreview1000();
            if (image != null) {
                result = image.height;
            }
        } else if (isAudio()) {
        }

        return result;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /**
     * Shared by the preview URL and size getters, so images take URL, width and height from one
     * file.
     */
    public ImageFile getPreview1000() {
        return assets != null ? assets.preview1000 : null;
    }

    public boolean isDownloaded() {
        File mediaFile = MediaFiles.fileForMedia(this);
        // The file from MediaFiles.fileForMedia counts for every type; a video also counts when
        // the movie file keyed by its id exists, and either is enough.
        boolean isDownloaded = mediaFile.exists();
        if (isVideo()) {
            isDownloaded |= MediaFiles.movieFile(getId()).exists();
        }

        return isDownloaded;
    }

    public String getVersionedId() {
        // Unselected items return the bare id; a selected item gets "_v1" and a selected offline
        // one "_4k_v1", so "abc" becomes "abc_4k_v1".
        String mediaId = this.mediaId;

        if (isSelected()) {
            if (isOffline()) {
                mediaId += "_4k";
            }

            mediaId += "_v" + 1;
        }
        return mediaId;
    }

    /**
     * This and the following overrides pass the call to the matching Logs helper with this object
     * as the first argument.
     */
    @Override
    public String getTag() {
        return Logs.getTag(this);
    }

    @Override
    public String formatDate(String logFormat, Date date) {
        return Logs.formatDate(this, logFormat, date);
    }

    @Override
    public String formatTime(String logFormat, long time) {
        return Logs.formatTime(this, logFormat, time);
    }

    @Override
    public void logErrorFormatted(String format, Object... args) {
        Logs.logErrorFormatted(this, format, args);
    }

    @Override
    public String format2(String format, Object... args) {
        return Logs.format3(this, format, args);
    }

    @Override
    public void logInfo(String logMessage) {
        Logs.logInfo(this, logMessage);
    }

    @Override
    public void logError(String logMessage) {
        Logs.logError(this, logMessage);
    }

    @Override
    public void logInfoFormatted(String format, Object... args) {
        Logs.logInfoFormatted(this, format, args);
    }

    @Override
    public void logVerbose(String logMessage) {
        Logs.logVerbose(this, logMessage);
    }

    @Override
    public void logErrorThrowable(String logMessage, final Throwable throwable) {
        Logs.logErrorThrowable(this, logMessage, throwable);
    }

    @Override
    public void logWarn(String logMessage) {
        Logs.logWarn(this, logMessage);
    }

    @Override
    public void logWarnFormatted(String format, Object... args) {
        Logs.logWarnFormatted(this, format, args);
    }

    @Override
    public void logVerboseFormatted(String format, Object... args) {
        Logs.logVerboseFormatted(this, format, args);
    }

    @Override
    public void logWarnThrowable(String logMessage, final Throwable throwable) {
        Logs.logWarnThrowable(this, logMessage, throwable);
    }
}
