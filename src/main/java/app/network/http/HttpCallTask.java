package app.network.http;

import app.image.Stopwatch;

import d.e.a.logging.Logger2;

import l.d0;
import l.g0;
import l.i0;
import l.j0;
import l.j_2;
import l.k_2;

import java.io.IOException;

/**
 * Enqueues an HTTP call and hands the response body to {@link #handleBody(String)}.
 */
public class HttpCallTask implements Runnable, k_2, Logger2 {

    public Stopwatch logger = new Stopwatch();

    @Override
    public void run() {
        logger.start();
        // getUrl runs before buildRequest. A subclass must override both, or run throws before any
        // call is made.
        logInfoFormatted("Start get %s", getUrl());
        d0 client = newClient();
        g0 request = buildRequest();
        j_2 call = client.y(request);
        logger.mark();
        call.s(asCallback());
    }

    public d0 newClient() {
        return new d0();
    }

    public k_2 asCallback() {
        return this;
    }

    public g0 buildRequest() {
        // Throws NullPointerException unless overridden.
        throw null;
    }

    @Override
    public void a(j_2 call, i0 response) {
        logger.log("^_^ OK call = %s", call);
        logInfoFormatted("^_^ Response %s", response);
        j0 body = response.b();

        // Starts empty so handleBody always gets a non-null string; a missing body and a failed
        // read both give "".
        String content = "";
        try {
            if (body != null) content = body.u();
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

    /**
     * Only logs. handleBody is never called on this path, so subclasses see nothing of the
     * failure.
     */
    @Override
    public void b(j_2 call, IOException e) {
        logger.log("X_X NG call = %s", call);
        logErrorThrowable("X_X Failed", e);
    }

    public String getUrl() {
        // Throws NullPointerException unless overridden.
        throw null;
    }
}
