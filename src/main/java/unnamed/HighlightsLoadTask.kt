package unnamed

import android.os.AsyncTask
import com.selnevia.storysaver.entities.HighlightItem
import org.json.JSONException
import org.json.JSONObject

/**
 * Parameters are highlight id, cookie and account id, in that order; fewer than three throws.
 */
class HighlightsLoadTask(private val callback: HighlightCallback) :
        AsyncTask<String, Any, ArrayList<HighlightItem>?>() {

    interface HighlightCallback {
        fun onStart()
        fun onLoaded(items: ArrayList<HighlightItem>)
        fun onRetry(id: String)
        fun onFailed()
    }

    /**
     * Set by the session check on the worker thread when login is needed; onPostExecute then
     * reports onRetry with it on the main thread, in place of onFailed.
     */
    private var loggedOutId: String? = null

    override fun onPreExecute() {
        callback.onStart()
    }

    override fun doInBackground(vararg params: String): ArrayList<HighlightItem>? =
        loadHighlights(*params)

    override fun onPostExecute(result: ArrayList<HighlightItem>?) =
            deliverHighlights(result)

    protected fun loadHighlights(vararg params: String): ArrayList<HighlightItem>? {
        val highlightId = params[0]
        val cookie = params[1]
        val accountId = params[2]
        return fetchHighlights(highlightId, cookie, accountId)
    }

    protected fun deliverHighlights(items: ArrayList<HighlightItem>?) {
        if (items == null) {
            val id = loggedOutId
            if (id != null) callback.onRetry(id) else callback.onFailed()
            return
        }
        callback.onLoaded(items)
    }

    private fun fetchHighlights(highlightId: String, cookie: String, accountId: String): ArrayList<HighlightItem>? {
        val response = InstaRequest.fetchReelsMedia(highlightId, cookie)
        // On the error marker the task returns null, so onPostExecute calls onFailed, or onRetry
        // with accountId when the session check says login is needed.
        if (response == "request_error"){
            val url = InstaRequest.buildReelMediaUrl(accountId)
            // Check the session; an expired one is reported as onRetry after the task
            object : SessionValidator(url, cookie) {
                override fun onSessionChecked(needLogin: Boolean) {
                    // Retry is requested with accountId, not highlightId.
                    if (needLogin) loggedOutId = accountId
                }
                override fun onRequestFailed() {}
            }
            return null
        }
        try {
            val items = ArrayList<HighlightItem>()
            val json = JSONObject(response)
            // Only the first entry of reels_media is read.
            val array = json.getJSONArray("reels_media")
                    .getJSONObject(0)
                    .getJSONArray("items")
            (0 until array.length()).forEach {
                val obj = array.getJSONObject(it)
                val itemId = obj.getString("id")
                val itemCode = obj.getString("code")
                val itemTaken = obj.getLong("taken_at")
                val image = obj.getJSONObject("image_versions2")
                        .getJSONArray("candidates")
                        .getJSONObject(0)
                        .getString("url")
                var videoUrl = ""
                try {
                    // An item without video_versions is kept with the marker
                    // "request_url_video_error" in place of a video URL.
                    videoUrl = obj.getJSONArray("video_versions")
                        .getJSONObject(0)
                        .getString("url")
                } catch (e: JSONException) {
                    videoUrl = "request_url_video_error"
                    e.printStackTrace()
                }
                val item = HighlightItem(itemId, itemCode, itemTaken, image, videoUrl)
                items.add(item)
            }
            return items
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

}
