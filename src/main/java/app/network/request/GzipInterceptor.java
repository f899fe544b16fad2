/*
 * Adds an Accept-Encoding header to each outgoing request and, on the way back, wraps a
 * gzip-encoded response body so readers get the decompressed bytes. intercept builds the changed
 * request, lets the chain run it, then passes the response through decompress.
 */
package app.network.request;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.GzipSource;
import okio.Okio;

public final class GzipInterceptor implements Interceptor {
    public final Response decompress(Response response) {
        // A response with no body has nothing to decompress and is returned unchanged.
        if (response.body() == null) {
            return response;
        }
        String contentEncoding = response.headers().get("Content-Encoding");
        // Only the exact header values "gzip" and "gzip, deflate" lead into the wrapping branch;
        // any other encoding, or a missing header, returns the response as it came.
        if (contentEncoding != null && Intrinsics.areEqual(contentEncoding, "gzip") || Intrinsics.areEqual(contentEncoding, "gzip, deflate")) {
            ResponseBody body = response.body();
            Intrinsics.checkNotNull(body);
            // The length given to the new body is the one the compressed body reports.
            long contentLength = body.contentLength();
            ResponseBody sourceBody = response.body();
            Intrinsics.checkNotNull(sourceBody);
            okio.BufferedSource source = sourceBody.source();
            GzipSource gzippedResponseBody = new GzipSource(source);
            // The headers are copied into the new response as they are.
            Headers headers = response.headers().newBuilder().build();
            Response.Builder builder = response.newBuilder().headers(headers);
            ResponseBody typeBody = response.body();
            Intrinsics.checkNotNull(typeBody);
            String contentType = String.valueOf(typeBody.contentType());
            okio.BufferedSource bufferedSource = Okio.buffer(gzippedResponseBody);
            // The gunzipping source is buffered and read lazily, so decompression happens only as
            // the caller consumes the body.
            response = builder.body(new okhttp3.internal.http.RealResponseBody(contentType, contentLength, bufferedSource)).build();
        }
        return response;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Intrinsics.checkNotNullParameter(chain, "chain");
        Request.Builder requestBuilder = chain.request().newBuilder();
        // Added before proceeding so the server may answer compressed, which decompress then
        // handles.
        requestBuilder.addHeader("Accept-Encoding", "gzip, deflate");
        Response response = chain.proceed(requestBuilder.build());
        Intrinsics.checkNotNullExpressionValue(response, "response");
        Response result = this.decompress(response);
        Intrinsics.checkNotNull(result);
        return result;
    }
}
