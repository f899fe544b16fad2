/*
 * Runs one asynchronous HTTP exchange that subclasses configure by overriding getUrl, buildRequest
 * and handleBody. run builds a fresh client and request, then enqueues the call. OkHttp later
 * invokes onResponse or onFailure on its own thread, and a successful response's body text is
 * logged and passed to handleBody. The public Stopwatch field is started and marked in run and
 * logged from both callbacks.
 */
package app.network.http;

import app.image.Stopwatch;

import d.e.a.logging.Logger2;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

/**
 * Enqueues an HTTP call and hands the response body to {@link #handleBody(String)}.
 */
public class HttpCallTask implements Runnable, Callback, Logger2 {

    public Stopwatch logger = new Stopwatch();

    @Override
    public void run() {
        logger.start();
        logInfoFormatted("Start get %s", getUrl());
        OkHttpClient client = newClient();
        Request request = buildRequest();
        Call call = client.newCall(request);
        logger.mark();
        // enqueue returns at once, so run ends before any response arrives.
        call.enqueue(asCallback());
    }

    public OkHttpClient newClient() {
        return new OkHttpClient();
    }

    public Callback asCallback() {
        return this;
    }

    public Request buildRequest() {
        // Throws NullPointerException unless overridden.
        throw null;
    }

    @Override
    public void onResponse(Call call, Response response) {
        logger.log("^_^ OK call = %s", call);
        logInfoFormatted("^_^ Response %s", response);
        ResponseBody body = response.body();

        String content = "";
        // A read failure leaves content empty, so handleBody still runs with "", just as it does
        // for a missing body.
        try {
            if (body != null) content = body.string();
        } catch (IOException e) {
            e.printStackTrace();
        }

        logInfoFormatted("Answer = %s", content);
        handleBody(content);
    }

    public void handleBody(String body) {
        // Throws NullPointerException unless overridden.
        throw null;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        logger.log("X_X NG call = %s", call);
        logErrorThrowable("X_X Failed", e);
    }

    public String getUrl() {
        // Throws NullPointerException unless overridden.
        throw null;
    }
}
