/*
 * Posts a FormRequest over HttpURLConnection and reports the outcome as an HttpResult. The body is
 * either the urlencoded query string or multipart parts, chosen by request.contentType. A
 * RetryPolicy is passed through every attempt and checked for cancellation between steps. An HTTP
 * 420 reply consumes a retry, waits three seconds and resends through the same policy, so the
 * remaining count carries over. Other 4xx/5xx codes and I/O errors end the call with a result
 * carrying an error.
 */
package app.feedback;

import app.audio.recorder.IoUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class HttpSender {
    /**
     * Returned whenever the policy reports cancellation: success is true, error is null and body
     * is empty. Every other result built in send has success false, so callers must inspect error
     * and body.
     */
    public final HttpResult noResponse = new HttpResult(true, null, "");

    public HttpSender() {
    }

    /**
     * Each 420 reply consumes a retry before checking, so retriesLeft goes 3 to 2 (resend), 2 to 1
     * (resend), then 1 to 0 (stop). That allows at most two resends, or three attempts in all.
     */
    public HttpResult sendWithRetry(FormRequest request) {
        return send(request, new RetryPolicy() {
            private int retriesLeft = 3;

            @Override
            public boolean canRetry() {
                return this.retriesLeft > 0;
            }

            @Override
            public void consumeRetry() {
                this.retriesLeft -= 1;
            }

            @Override
            public HttpResult retryRequest(FormRequest request) {
                // Keep this policy so the retry count carries over
                return send(request, this);
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // cancel does nothing and isCancelled always returns false, so this policy never
                // stops a request early.
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

        });
    }

    public final HttpResult send(final FormRequest request, final RetryPolicy retryPolicy) {
        // Cancellation is polled before connecting, after opening the connection, after reading
        // the response code, and during the body read.
        if (retryPolicy.isCancelled())
            return noResponse;

        Throwable throwable = new UnknownError("sendByPost");
        HttpResult failedResult = new HttpResult(false, throwable, "unknown");

        String url = request.getUrl();
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            // Sets a JVM-wide system property on every call, not only for this connection.
            System.setProperty("http.maxConnections", "10");

            if (retryPolicy.isCancelled()) {
                return noResponse;
            }

            connection.setRequestMethod("POST");

            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            connection.setDoOutput(true);

            DataOutputStream outputStream;
            // Only this exact urlencoded type selects a query-string body; any other value,
            // including the default empty string, sends multipart.
            if ("application/x-www-form-urlencoded".equals(request.contentType)) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                final String queryString = request.getQueryString();
                try {
                    // Only UnknownHostException gets a dedicated message here; other IOExceptions
                    // fall through to the outer catch.
                    outputStream = new DataOutputStream(connection.getOutputStream());
                }
                catch (UnknownHostException e) {
                    e.printStackTrace();
                    return new HttpResult(false, e, "Failed in getOutputStream " + request.contentType);
                }
                outputStream.writeBytes(queryString);
                outputStream.flush();
            }
            else {
                // The boundary is built from the current time in hexadecimal between "===="
                // markers, so it changes from one call to the next.
                final String boundary = "====" + Long.toHexString(System.currentTimeMillis()) + "====";
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                try {
                    outputStream = new DataOutputStream(connection.getOutputStream());
                }
                catch (UnknownHostException e) {
                    e.printStackTrace();
                    return new HttpResult(false, e, "Failed in getOutputStream " + request.contentType);
                }
                // writeTo closes the PrintWriter and therefore outputStream too; if the request
                // has no params the body is empty.
                request.writeTo(new PrintWriter(outputStream), outputStream, boundary);
            }


            IoUtils.closeQuietly(outputStream);

            int httpResult = connection.getResponseCode();
            String httpMessage = connection.getResponseMessage();
            if (retryPolicy.isCancelled()) {
                return noResponse;
            }

            // Codes 400 to 599 count as failures, and 420 is the only one that is retried.
            if (400 <= httpResult && httpResult < 600) {
                if (httpResult == 420) {
                    retryPolicy.consumeRetry();
                    if (retryPolicy.canRetry()) {
                        try {
                            // Waits a fixed 3 s before each resend. An interrupt asks the policy
                            // to cancel, and the request is still resent afterwards.
                            Thread.sleep(3000);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                            retryPolicy.cancel(true);
                        }
                        return retryPolicy.retryRequest(request);
                    }

                    // Both exhausted retries and other error codes are reported as a
                    // SocketTimeoutException whose message names the HTTP code.
                    SocketTimeoutException socketTimeoutException = new SocketTimeoutException("ExampleStudio - retry times exhausted - " + 3 + ", " + httpResult);
                    return new HttpResult(false, socketTimeoutException, "Retry times exhausted : " + 3);
                }
                else {
                    SocketTimeoutException socketTimeoutException = new SocketTimeoutException("ExampleStudio - retry times exhausted - " + 3 + ", " + httpResult);
                    return new HttpResult(false, socketTimeoutException, "Result = " + httpResult + ", Message = " + httpMessage);
                }
            }
            else {
                InputStream in = null;
                BufferedReader reader = null;
                StringBuilder output = new StringBuilder();
                try {
                    in = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
                    String line;
                    // Lines are concatenated without their line breaks, and reading stops early
                    // once the policy reports cancellation.
                    while ((line = reader.readLine()) != null && !retryPolicy.isCancelled()) {
                        output.append(line);
                    }
                }
                finally {
                    IoUtils.closeQuietly(reader);
                    IoUtils.closeQuietly(in);
                    // The connection is disconnected only on this success path; the error returns
                    // above leave it open.
                    connection.disconnect();
                }
                if (retryPolicy.isCancelled()) return noResponse;

                return new HttpResult(false, null, output.toString());
            }

        }
        catch (IOException e) {
            e.printStackTrace();
            return new HttpResult(false, e, "Failed when send request");
        }
    }

    /**
     * Contract between send and its caller. canRetry and consumeRetry count 420 retries,
     * retryRequest performs the resend, and isCancelled is polled between steps.
     */
    public interface RetryPolicy {
        boolean canRetry();
        void consumeRetry();
        HttpResult retryRequest(FormRequest request);
        boolean cancel(boolean mayInterruptIfRunning);
        boolean isCancelled();
    }

    /**
     * A non-static inner class, so each result is created through an HttpSender instance.
     */
    public class HttpResult {
        public final boolean success;
        public final Throwable error;
        public final String body;
        public HttpResult(boolean success, Throwable error, String body) {
            this.success = success;
            this.error = error;
            this.body = body;
        }
    }
}
