/*
 * Searches stock video with the base search parameters unchanged, overriding only the endpoint.
 */
package app.shutterstock.video;

import app.net.task.SearchTask;

import java.util.Map;

/**
 * Task for searching for stock video.
 */
public class VideoSearchRequest extends SearchTask {

    @Override
    public String getUrl() {
        return "https://api.shutterstock.com/v2/videos/search";
    }

    @Override
    public Map<String, String> getParams() {
        return super.getParams();
    }
}
