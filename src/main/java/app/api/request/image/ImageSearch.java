/*
 * Image search that only sets the creative image search endpoint.
 */
package app.api.request.image;

import app.api.request.SearchRequest;

public final class ImageSearch extends SearchRequest {
    @Override
    public String getTokenUrl() {
        return "https://api.gettyimages.com/v3/search/images/creative";
    }
}
