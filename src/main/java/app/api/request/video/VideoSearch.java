/*
 * Video search that only sets the creative video search endpoint.
 */
package app.api.request.video;

import app.api.request.SearchRequest;

public final class VideoSearch extends SearchRequest {
    @Override
    public String getTokenUrl() {
        return "https://api.gettyimages.com/v3/search/videos/creative";
    }
}
