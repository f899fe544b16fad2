/*
 * Requests image licenses: ids queued with addLicense form the JSON body, the subscription id goes
 * in the query, and getItems returns the download URLs of the parsed reply.
 */
package app.shutterstock.image;

import app.api.image.Image;
import app.api.image.Image.ImageItem;
import app.api.image.Image.ImageItemsResponse;
import app.api.image.Image.ImageResponse;
import app.net.task.ListTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Task for requesting image licenses.
 */
public class ImageLicensesRequest extends ListTask {

    public ImageResponse request = new ImageResponse();
    public ImageItemsResponse licenses;

    @Override
    public String getUrl() {
        return "https://api.shutterstock.com/v2/images/licenses";
    }

    @Override
    public String getRequestBody() {
        // An empty queue leaves the body to the base class.
        if(request.images.size() > 0)
            return gson.toJson(this.request);
        else return super.getRequestBody();
    }


    @Override
    public void parseResponse(String response) {
        ImageItemsResponse d = gson.fromJson(response, ImageItemsResponse.class);
        logVerboseFormatted("d = \n%s", gson.toJson(d));
        this.licenses = d;
    }

    @Override
    public Map<String, String> getParams() {
        // A new map, so no base-class parameters are included; it holds only subscription_id,
        // taken from the inherited currentIdB.
        Map<String, String> params = new HashMap<>();
        params.put("subscription_id", currentIdB);
        return params;
    }

    @Override
    public List<String> getItems() {
        // Empty when nothing was parsed; null as soon as any item lacks a download, discarding
        // URLs gathered before it.
        List<String> urls = new ArrayList<>();
        if(licenses != null && licenses.data != null) {
            for(ImageItem item : this.licenses.data) {
                if(item.download == null)
                    return null; // item has no download link
                urls.add(item.download.url);
            }
        }
        return urls;
    }

    public ImageLicensesRequest addLicense(String id) {
        request.images.add(Image.create(id));
        return this;
    }
}
