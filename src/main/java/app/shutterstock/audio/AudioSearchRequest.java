/*
 * Searches audio through the base search task, optionally filtered by a genre set with setGenre.
 */
package app.shutterstock.audio;

import android.text.TextUtils;

import app.net.task.SearchTask;

import java.util.Map;

/**
 * Task for searching for audio.
 */
public class AudioSearchRequest extends SearchTask {

    public String genre;

    @Override
    public String getUrl() {
        return "https://api.shutterstock.com/v2/audio/search";
    }

    @Override
    public void parseResponse(String response) {
        super.parseResponse(response);
        logErrorFormatted("gen = %s, total = %s", genre, result.totalCount);
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        // TextUtils.isEmpty treats null and empty alike. Without a genre the response is trimmed
        // to the listed fields; with one, results are filtered and sorted by title ascending and
        // no fields limit is added.
        if (TextUtils.isEmpty(genre)) {
            params.put("fields", "page,per_page,total_count,data(id,media_type,duration,bpm,title,assets/preview_mp3,assets/waveform)");
        } else {
            params.put("genre", genre);
            params.put("sort", "title");
            params.put("sort_order", "asc");
        }
        return params;
    }

    public AudioSearchRequest setGenre(String genre) {
        this.genre = genre;
        return this;
    }
}
