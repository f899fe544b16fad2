package app.network.request;

import java.io.IOException;

import i.r.c.Intrinsics;

import l.a0;
import l.g0;
import l.i0;
import l.j0;
import l.y;

import m.j_2;
import m.l_2;

/**
 * Requests compressed responses and unpacks gzip bodies before later handling.
 */
public final class GzipInterceptor implements a0 {
    public final i0 decompress(i0 response) {
        // A response without a body is returned unchanged.
        if (response.b() == null) {
            return response;
        }
        String contentEncoding = response.q().c("Content-Encoding");
        // Only the exact values "gzip" and "gzip, deflate" match. Other spellings such as "GZIP"
        // pass through still compressed.
        if (contentEncoding != null && Intrinsics.areEqual(contentEncoding, "gzip") || Intrinsics.areEqual(contentEncoding, "gzip, deflate")) {
            j0 body = response.b();
            Intrinsics.checkNotNull(body);
            long contentLength = body.j();
            j0 sourceBody = response.b();
            Intrinsics.checkNotNull(sourceBody);
            m.e_2 source = sourceBody.s();
            j_2 gzippedResponseBody = new j_2(source);
            y headers = response.q().f().e();
            i0.a builder = response.u().j(headers);
            j0 typeBody = response.b();
            Intrinsics.checkNotNull(typeBody);
            String contentType = String.valueOf(typeBody.k());
            m.e_2 bufferedSource = l_2.b(gzippedResponseBody);
            response = builder.b(new l.m0.i.h_2(contentType, contentLength, bufferedSource)).c();
        }
        return response;
    }

    @Override
    public i0 intercept(a0.a chain) throws IOException {
        Intrinsics.checkNotNullParameter(chain, "chain");
        g0.a requestBuilder = chain.h().g();
        // Always added, so every request through this client asks for gzip or deflate.
        requestBuilder.a("Accept-Encoding", "gzip, deflate");
        i0 response = chain.c(requestBuilder.b());
        Intrinsics.checkNotNullExpressionValue(response, "response");
        i0 result = this.decompress(response);
        Intrinsics.checkNotNull(result);
        return result;
    }
}
