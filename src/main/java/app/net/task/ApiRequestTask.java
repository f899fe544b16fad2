/*
 * Runs one JSON HTTP request on an AsyncTask background thread. Subclasses fill in getUrl,
 * getParams, getHttpMethod, getRequestBody and parseResponse. doInBackground builds the address,
 * sets the headers, writes any body, reads the reply, calls parseResponse and returns the raw
 * JSON, or null on failure. setLibraryPath picks the Authorization token and setLibraryIds picks
 * the current id pair, both by LibraryType.
 */
package app.net.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;

import app.cache2.MiscUtil;
import app.download.ApiManager;
import app.image.Stopwatch;

import d.e.a.logging.Logger2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class ApiRequestTask extends AsyncTask<Void, Void, String> implements Logger2 {

    /**
     * Shared by all tasks. Gson is thread-safe, so background tasks running in parallel may use
     * it.
     */
    public static final Gson gson = new Gson();

    public enum LibraryType {
        OLD_LIBRARY,
        EXTRA_LIBRARY,
        PRODUCE
    }

    // bearer tokens sent in the Authorization header, one per library
    public String extraLibraryPath = "YOUR_EXTRA_LIBRARY_TOKEN";

    public String produceLibraryPath = "YOUR_PRODUCE_LIBRARY_TOKEN";

    public String currentPath = "YOUR_DEFAULT_LIBRARY_TOKEN";

    public String extraLibraryIdA = "64365839";
    public String extraLibraryIdB = "64365824";

    public String produceIdA = "67500107";
    public String produceIdB = "67500104";

    public String currentIdA = "55068607";
    public String currentIdB = "55068586";

    public int page = 1;

    /**
     * Throws a NullPointerException unless a subclass overrides it, so each concrete task must
     * supply its own URL. parseResponse and getParams behave the same way.
     */
    public String getUrl(){
        throw null;
    }

    public String getRequestBody() {
        return "";
    }

    public void parseResponse(String json) {
        throw null;
    }

    public String getHttpMethod() {
        return "GET";
    }

    public Map<String, String> getParams() {
        throw null;
    }


    @Override
    public String doInBackground(Void... voids) {

        String encodedUrl = null;
        HttpURLConnection connection = null;
        URL address = null;
        Stopwatch stopwatch = new Stopwatch();

        stopwatch.setTag(getTag());

        String url = this.getUrl();
        encodedUrl = MiscUtil.buildUrl(ApiManager.toTestServer(url), getParams());
        try {
            address = new URL(encodedUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        try {

            stopwatch.split();

            stopwatch.split();
            connection = (HttpURLConnection)address.openConnection();

            connection.setRequestMethod(getHttpMethod());

            // Reads currentPath at run time, so setLibraryPath must be called before execute for
            // the request to carry another library's token.
            connection.addRequestProperty("Authorization", "Bearer " + this.currentPath);

            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            // Runs after the method and headers are set, because getOutputStream inside
            // writeRequestBody opens the connection, and header changes after that would fail.
            writeRequestBody(connection);

            connection.connect();

            stopwatch.logFormat("connected : %s", encodedUrl);

            stopwatch.split();

            // Reading the status completes the request. A 4xx or 5xx status makes getInputStream
            // below throw an IOException, so the task returns null.
            stopwatch.logFormat("status = %s", connection.getResponseCode());

            stopwatch.split();

            String json = MiscUtil.readStream(connection.getInputStream());

            stopwatch.logFormat("read as = \n%s", json);

            stopwatch.split();

            // Parsing happens on the background thread, before the raw JSON reaches onPostExecute,
            // so subclasses can read their parsed fields there.
            parseResponse(json);

            stopwatch.log("onFetched");

            stopwatch.log("Done");

            return json;
        } catch (IOException e){
            e.printStackTrace();
        } finally {
            if(connection != null){
                connection.disconnect();
            }
        }
        return null;
    }



    public final void writeRequestBody(HttpURLConnection connection) {
        String body = this.getRequestBody();
        // TextUtils.isEmpty treats null and "" alike, so either value skips output and leaves the
        // request without a body.
        if(!TextUtils.isEmpty(body)){
            connection.setDoOutput(true);
            try {
                DataOutputStream stream = new DataOutputStream(connection.getOutputStream());
                // The body is sent as UTF-8 bytes.
                stream.write(body.getBytes("UTF-8"));
                stream.flush();
                // An IOException while writing is only printed, and the request still goes on to
                // connect.
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setLibraryIds(LibraryType libraryType) {
        // OLD_LIBRARY matches neither branch, so the current ids keep whatever values they already
        // hold.
        if(libraryType == LibraryType.EXTRA_LIBRARY) {
            this.currentIdA = this.extraLibraryIdA;
            this.currentIdB = this.extraLibraryIdB;
        } else if(libraryType == LibraryType.PRODUCE) {
            this.currentIdA = this.produceIdA;
            this.currentIdB = this.produceIdB;
        }
    }

    public void setLibraryPath(LibraryType libraryType) {

        // As with the ids, OLD_LIBRARY leaves currentPath unchanged, while the other two types
        // copy in their own token.
        if(libraryType == LibraryType.EXTRA_LIBRARY) {
            this.currentPath = this.extraLibraryPath;
        } else if(libraryType == LibraryType.PRODUCE) {
            this.currentPath = this.produceLibraryPath;
        }
    }
}
