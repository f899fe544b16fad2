/*
 * Requests video licenses: each queued entry carries an id, size and format, the entries form the
 * JSON body, the subscription id travels as a query parameter, and getItems lists the download
 * URLs.
 */
package app.shutterstock.video;

import app.api.video.Video;
import app.api.video.Video.VideoItem;
import app.api.video.Video.VideoItemsResponse;
import app.api.video.Video.VideoResponse;
import app.net.task.ListTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Task for requesting video licenses.
 */
public class VideoLicensesRequest extends ListTask {

    public VideoResponse request = new VideoResponse();

    public VideoItemsResponse licenses;

    @Override
    public String getUrl() {
        return "https://api.shutterstock.com/v2/videos/licenses";
    }

    @Override
    public String getRequestBody() {
        // Only a non-empty queue is serialized; otherwise the base body is used.
        if(request.videos.size() > 0)
            return gson.toJson(this.request);
        else
            return super.getRequestBody();
    }

    @Override
    public void parseResponse(String response) {
        VideoItemsResponse d = gson.fromJson(response, VideoItemsResponse.class);
        logVerboseFormatted("d = \n%s", gson.toJson(d));
        licenses = d;
    }

    @Override
    public Map<String, String> getParams() {
        // Unlike the image request this uses currentIdA, and it carries nothing from the base
        // parameters.
        Map<String, String> params = new HashMap<>();
        params.put("subscription_id", currentIdA);
        return params;
    }

    @Override
    public List<String> getItems() {
        // Empty without parsed data; null if any item has no download, even after URLs were added.
        List<String> urls = new ArrayList<>();
        if(licenses != null && licenses.data != null) {
            for(VideoItem item : this.licenses.data) {
                if(item.download == null)
                    return null; // item has no download link
                urls.add(item.download.url);
            }
        }
        return urls;
    }

    /**
     * Returns this so calls can be chained before the task runs.
     */
    public VideoLicensesRequest addLicense(String id, String size, String format) {
        request.videos.add(Video.create(id, size, format));
        return this;
    }
}
