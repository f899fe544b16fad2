package app.net.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import d.e.a.function.Callback;

public abstract class ListTask extends ApiRequestTask {

    public Callback<List<String>> callback;

    @Override
    public Map<String, String> getParams() {
        // The map is empty, so the URL gets no query parameters.
        return new HashMap<>();
    }

    public abstract List<String> getItems();

    public ListTask setCallback(Callback<List<String>> callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void onPostExecute(String json) {
        super.onPostExecute(json);

        if(this.callback != null) {
            // This runs even when json is null after a failed request, so getItems must cope with no
            // response.
            this.callback.onResult(this.getItems());
        }
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }
}
