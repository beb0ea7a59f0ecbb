/*
 * Checks whether a cookie-based session is still valid by sending one GET request with that cookie
 * and a fixed User-Agent header, then reports the result through one of two abstract callbacks.
 * Subclasses get the login verdict in onSessionChecked, and get onRequestFailed when the body is
 * missing or any exception occurs.
 */
package unnamed

import org.json.JSONObject
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

abstract class SessionValidator(private val url: String, private val cookie: String) {

    init {
        // The request runs synchronously during construction, on whichever thread creates the
        // object, so a callback may fire before the constructor returns.
        checkSession()
    }

    abstract fun onSessionChecked(needLogin: Boolean)
    abstract fun onRequestFailed()

    private fun checkSession() {
        try {
            val client = OkHttpClient()
                .newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .build()

            val request = Request.Builder()
                .url(url)
                .addHeader("Cookie", cookie)
                .addHeader(
                    "User-Agent",
                    "Instagram 10.3.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+"
                )
                .get()
                .build()

            // use closes the response when the block exits, including on the early return or an
            // exception.
            client.newCall(request).execute().use { response ->
                val body = response.body() ?: run {
                    onRequestFailed()
                    // This return leaves checkSession entirely, so onSessionChecked is not called.
                    return
                }
                val json = JSONObject(body.string())
                // needLogin is false only when error_title or status is absent and message is
                // neither value. For example, {"status":"ok","message":"x"} gives false. A body
                // without message, or one that is not JSON, throws JSONException, and the catch
                // turns that into onRequestFailed.
                if ((json.isNull("error_title") || json.isNull("status"))
                    && json.getString("message") != "login_required"
                    && json.getString("message") != "checkpoint_required"
                ) {
                    onSessionChecked(false)
                } else {
                    onSessionChecked(true)
                }
            }
        } catch (e: Exception) {
            // This also catches exceptions thrown from inside onSessionChecked.
            e.printStackTrace()
            onRequestFailed()
        }
    }
}
