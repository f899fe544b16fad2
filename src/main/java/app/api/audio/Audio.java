/*
 * Gson models for audio: Audio carries an id, a license and search metadata, AudioResponse wraps a
 * list of them under the "audio" key, and AudioItemsResponse reads a "data" list of AudioItem
 * entries, each holding an id, an error string and a download link.
 */
package app.api.audio;

import com.google.gson.annotations.SerializedName;

import app.api.common.DownloadLink;
import app.api.common.SearchMetadata;

import java.util.ArrayList;
import java.util.List;

public final class Audio {

    @SerializedName(value = "license")
    public String license;

    @SerializedName(value = "metadata")
    public SearchMetadata metadata = new SearchMetadata();

    @SerializedName(value = "audio_id")
    public String audioId;

    /**
     * Sets only the id and the license. The metadata stays the fresh SearchMetadata from its
     * field, whose strings are all empty.
     */
    public static Audio create(String audioId, String license) {

        Audio audio = new Audio();
        audio.audioId = audioId;
        audio.license = license;

        return audio;
    }

    public static final class AudioResponse {

        @SerializedName(value = "audio")
        public List<Audio> audio = new ArrayList<>();
    }

    public static final class AudioItemsResponse {

        @SerializedName(value = "data")
        public List<AudioItem> data;
    }

    public static final class AudioItem {

        @SerializedName(value = "audio_id")
        public String audioId;

        @SerializedName(value = "error")
        public String error;

        @SerializedName(value = "download")
        public DownloadLink download;

    }
}
