/*
 * Fetches the audio genre list from the stock media API with no query parameters, parses the reply
 * into a DataWrapper and hands it to an optional callback once the task finishes.
 */
package app.shutterstock.audio;

import app.api.common.DataWrapper;
import d.e.a.function.Callback;
import app.net.task.ApiRequestTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Task for requesting audio genres.
 */
public class AudioGenresRequest extends ApiRequestTask {

    public DataWrapper genres;

    public Callback<DataWrapper> callback;

    @Override
    public String getUrl() {
        return "https://api.shutterstock.com/v2/audio/genres";
    }

    @Override
    public void parseResponse(String response) {
        genres = gson.fromJson(response, DataWrapper.class);
        logVerboseFormatted("d = %s\n%s", genres.data.size(), gson.toJson(genres));
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    public AudioGenresRequest setCallback(Callback<DataWrapper> callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void onPostExecute(String status) {
        // The callback runs after the base handling and receives genres, which is still null if
        // parseResponse never ran.
        super.onPostExecute(status);
        if(this.callback != null) {
            this.callback.onResult(genres);
        }
    }
}
