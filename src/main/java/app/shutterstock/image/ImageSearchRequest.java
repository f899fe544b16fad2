/*
 * Searches images with the base search parameters, trimming the response to id, media type and two
 * preview asset sizes.
 */
package app.shutterstock.image;

import app.net.task.SearchTask;

import java.util.Map;

/**
 * Task for searching for stock images.
 */
public class ImageSearchRequest extends SearchTask {

    @Override
    public String getUrl() {
        return "https://api.shutterstock.com/v2/images/search";
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        // Replaces any fields value set by the base.
        params.put("fields", "page,per_page,total_count,data(id,media_type,assets/preview_1000,assets/huge_thumb)");
        return params;
    }

}
