/*
 * Requests audio licenses: ids are queued with addLicense before the task runs and sent as a JSON
 * body, and the reply's download URLs are exposed through getItems.
 */
package app.shutterstock.audio;

import app.api.audio.Audio;
import app.api.audio.Audio.AudioItem;
import app.api.audio.Audio.AudioItemsResponse;
import app.api.audio.Audio.AudioResponse;
import app.net.task.ListTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Task for requesting audio licenses.
 */
public class AudioLicensesRequest extends ListTask {

    public AudioResponse request = new AudioResponse();

    public AudioItemsResponse licenses;

    @Override
    public String getUrl() {
        return "https://api.shutterstock.com/v2/audio/licenses";
    }

    @Override
    public String getRequestBody() {
        // With no queued license the body falls back to the base class default.
        if(request.audio.size() > 0)
            return gson.toJson(this.request);
        else
            return super.getRequestBody();
    }

    @Override
    public void parseResponse(String response) {
        AudioItemsResponse d = gson.fromJson(response, AudioItemsResponse.class);
        logVerboseFormatted("d = \n%s", gson.toJson(d));
        licenses = d;
    }

    @Override
    public List<String> getItems() {
        // Empty when no response or data was parsed; null, dropping URLs already collected, as
        // soon as one item has no download.
        List<String> urls = new ArrayList<>();
        if(licenses != null && licenses.data != null) {
            for(AudioItem item : licenses.data) {
                if(item.download == null)
                    return null; // item has no download link
                urls.add(item.download.url);
            }
        }
        return urls;
    }

    public AudioLicensesRequest addLicense(String id) {
        // Every id is queued with the same fixed license name.
        request.audio.add(Audio.create(id, "premier_music_comp"));
        return this;
    }
}
