/*
 * Base AsyncTask for authenticated JSON calls to the API. doInBackground builds the URL from
 * getTokenUrl and the query map from params(). It sends a getHttpMethod request carrying a Bearer
 * token from the shared tokenStore, the API key and an Accept-Language from the device locale,
 * writes getBody if it is non-empty, and passes the response text to parseResponse. Subclasses
 * supply these hooks; the base sends a GET with no body and only checks that the reply is JSON.
 */
package app.api.request

import android.os.AsyncTask
import android.text.TextUtils
import app.content.files.FileInfo
import app.audio.recorder.LocaleUtils
import app.cache2.MiscUtil
import java.io.DataOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import org.json.JSONObject

/*
    Access tokens
 */
open class TokenFetcher() : AsyncTask<Void?, Void?, String?>() {

    /**
     * One FileInfo is shared by every instance and subclass: name holds the access token and date
     * holds its expiry, as set by ClientCredentialsTask.
     */
    companion object {
        val tokenStore =
            FileInfo()
    }

    var apiKey = "YOUR_API_KEY"
    var apiSecret = "YOUR_API_SECRET"
    @JvmField var retryCount = 1
    var payload: String = ""

    /**
     * Output is enabled only for a non-empty body, so a request with no body never opens an output
     * stream; write errors are logged and ignored.
     */
    fun writeBody(conn: HttpURLConnection?) {
        val urlParameters: String = getBody()
        if (!TextUtils.isEmpty(urlParameters)) {
            conn!!.setDoOutput(true)
            try {
                val wr = DataOutputStream(conn.outputStream)
                wr.writeBytes(urlParameters)
                wr.flush()
                wr.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    open fun getBody(): String {
        return ""
    }

    /**
     * Runs inside the try block of doInBackground, so a throw here makes the task return null
     * instead of the body.
     */
    open fun parseResponse(result: String) {
        // only checks that the response is valid JSON
        JSONObject(result)
    }


    override fun doInBackground(vararg requests: Void?): String? {
        var result: String? = null
        val url: URL
        // params() is called outside the try blocks, so an exception from it is not turned into a
        // null result.
        val urlParameters = MiscUtil.buildUrl(
            app.download.ApiManager.toTestServer(getTokenUrl()),
            params()
        )
        try {
            url = URL(urlParameters)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            return null
        }
        var connection: HttpURLConnection? = null
        try {
            // Create connection
            connection = url.openConnection() as HttpURLConnection
            connection.setRequestMethod(getHttpMethod())
            connection.addRequestProperty(
                "Authorization",
                "Bearer " + tokenStore.name
            )
            connection.addRequestProperty("Api-Key", apiKey)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Language", getAcceptLanguage())

            // send the request body
            this.writeBody(connection)

            // handle response
            connection.connect()
            // Reading the status completes the exchange even when writeBody already connected by
            // opening the output stream. An error status makes inputStream throw, and the catch
            // then returns null.
            connection.responseCode
            result = MiscUtil.readStream(connection.inputStream)
            this.parseResponse(result)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            connection?.disconnect()
        }
        return result
    }

    /**
     * Checks run in a fixed order and the first match wins, so a German locale gives de. A locale
     * that matches none yields an empty string, which is still sent as the header value.
     */
    fun getAcceptLanguage(): String {
        var lang = ""
        if (LocaleUtils.isChinese()) {
            lang = "zh-HK"
        } else if (LocaleUtils.isGerman()) {
            lang = "de"
        } else if (LocaleUtils.isFrench()) {
            lang = "fr"
        } else if (LocaleUtils.isItalian()) {
            lang = "it"
        } else if (LocaleUtils.isJapanese()) {
            lang = "ja"
        } else if (LocaleUtils.isSpanish()) {
            lang = "es"
        } else if (LocaleUtils.isKorean()) {
            lang = "ko"
        } else if (LocaleUtils.isBrazilianPortuguese()) {
            lang = "pt-BR"
        } else if (LocaleUtils.isRussian()) {
            lang = "ru"
        } else if (LocaleUtils.isIndonesian()) {
            lang = "id"
        } else if (LocaleUtils.isThai()) {
            lang = "th"
        } else if (LocaleUtils.isPortuguesePortugal()) {
            lang = "pt-PT"
        } else if (LocaleUtils.isCzech()) {
            lang = "cs"
        } else if (LocaleUtils.isDutch()) {
            lang = "nl"
        } else if (LocaleUtils.isSwedish()) {
            lang = "sv"
        } else if (LocaleUtils.isPolish()) {
            lang = "pl"
        } else if (LocaleUtils.isTurkish()) {
            lang = "tr"
        } else if (LocaleUtils.isVietnamese()) {
            lang = "vi"
        }
        return lang
    }

    /**
     * The base throws, so any subclass run through this class's doInBackground must override it;
     * ClientCredentialsTask does.
     */
    open fun params(): Map<String, String> {
        throw NullPointerException()
    }

    open fun getHttpMethod(): String {
        return "GET"
    }

    open fun getTokenUrl(): String {
        return "https://api.gettyimages.com/oauth2/token"
    }
}
