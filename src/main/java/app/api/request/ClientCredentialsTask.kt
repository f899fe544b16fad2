/*
 * Obtains an access token with the client-credentials grant and caches it in the tokenStore shared
 * with TokenFetcher. doInBackground skips the network while the stored expiry is still in the
 * future. Otherwise it POSTs the form body built from params() to getTokenUrl, passed through
 * ApiManager.toTestServer, and hands the reply to parseResponse, which records the token and its
 * expiry. TokenFetcher requests read that token for their Bearer header, so this task should
 * finish before they run.
 */
package app.api.request

import android.text.TextUtils
import app.cache2.MiscUtil
import com.google.gson.Gson
import java.io.DataOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Calendar
import java.util.HashMap
import org.json.JSONObject

/*
    Access tokens
 */
class ClientCredentialsTask: TokenFetcher() {

    companion object {
        val gson = Gson()
    }

    /**
     * Write failures are only logged, and the request still proceeds.
     */
    private fun writeFormBody(conn: HttpURLConnection?) {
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

    override fun getBody(): String {
        return MiscUtil.joinAsString(params())
    }

    /**
     * Expiry is now plus expires_in seconds, so expires_in 3600 at 10:00 stores 11:00. A missing
     * key throws JSONException, which doInBackground catches and turns into null.
     */
    override fun parseResponse(result: String) {
        val jsonObject = JSONObject(result)
        val credential = jsonObject.getString("access_token")
        tokenStore.name = credential
        val calendar = Calendar.getInstance()
        val expiresIn = jsonObject.getInt("expires_in")
        calendar.add(Calendar.SECOND, expiresIn)
        tokenStore.date = calendar.time
    }

    /**
     * Returns an empty string when the cached token is still valid, null when building the URL,
     * connecting or parsing fails, and the raw response body otherwise.
     */
    override fun doInBackground(vararg requests: Void?): String? {
        val now = Calendar.getInstance()
        // if we have a valid token stored do not execute
        if (tokenStore.date?.equals(null) == false &&
            (tokenStore.date?.compareTo(now.time) ?: 0 >= 0)
        ) {
            return ""
        }

        var result: String? = null
        val url: URL
        val urlParameters: String = app.download.ApiManager.toTestServer(getTokenUrl())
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
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.setRequestProperty("Accept", "application/json")

            // send the client credentials
            this.writeFormBody(connection)

            // handle response
            connection.connect()
            // Reading the status code sends the request. The inputStream read below then throws
            // for error statuses, and that ends in the catch returning null.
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

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
    }

    override fun params(): Map<String, String> {
        val map = HashMap<String, String>()
        map["client_id"] = apiKey
        map["client_secret"] = apiSecret
        map["grant_type"] = "client_credentials"
        return map
    }

    override fun getHttpMethod(): String {
        return "POST"
    }

    override fun getTokenUrl(): String {
        return "https://api.gettyimages.com/oauth2/token"
    }
}
