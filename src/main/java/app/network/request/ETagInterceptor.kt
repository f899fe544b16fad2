/*
 * Adds an If-None-Match header carrying the given etag to each request, and sends the request
 * unchanged when the etag is null or fails the character check.
 */
package app.network.request

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 为请求加上 If-None-Match 头；etag 含有非法字符时原样放行
 */
public class ETagInterceptor(public val etag: String?): Interceptor {

    public override fun intercept(chain: Interceptor.Chain): Response {
        if(etag == null){
            return chain.proceed(chain.request())
        }

        // Copying to a local val lets the compiler treat the value as a non-null String.
        val e = this.etag

        if(!isValidEtag(e)){
            return chain.proceed(chain.request())
        }

        val newRequest = chain.request().newBuilder().
            header("If-None-Match", e).
            build()
        return chain.proceed(newRequest)
    }

    public fun isValidEtag(etag: String): Boolean {
        for (c in etag) {
            // Rejects control characters other than tab, and any character from DEL upward, so an
            // etag ending in a newline is not sent.
            if ((c <= '\u001f' && c != '\t') || c >= '\u007f') {
                return false
            }
        }
        return true
    }
}
