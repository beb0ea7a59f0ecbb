package unnamed

import android.os.AsyncTask
import com.selnevia.storysaver.entities.HighlightItem
import org.json.JSONException
import org.json.JSONObject

/**
 * Parameters are id, cookie and id2, in that order; fewer than three throws.
 */
class HighlightsLoadTask(private val callback: HighlightCallback) :
        AsyncTask<String, Any, ArrayList<HighlightItem>?>() {

    interface HighlightCallback {
        fun onStart()
        fun onLoaded(items: ArrayList<HighlightItem>)
        fun onRetry(id: String)
        fun onFailed()
    }

    override fun onPreExecute() {
        callback.onStart()
    }

    override fun doInBackground(vararg params: String): ArrayList<HighlightItem>? =
        loadHighlights(*params)

    override fun onPostExecute(result: ArrayList<HighlightItem>?) =
            deliverHighlights(result)

    protected fun loadHighlights(vararg params: String): ArrayList<HighlightItem>? {
        val id = params[0]
        val cookie = params[1]
        val id2 = params[2]
        return fetchHighlights(id, cookie, id2)
    }

    protected fun deliverHighlights(items: ArrayList<HighlightItem>?) {
        if (items == null) {
            callback.onFailed()
            return
        }
        callback.onLoaded(items)
    }

    private fun fetchHighlights(id: String, cookie: String, id2: String): ArrayList<HighlightItem>? {
        val response = InstaRequest.fetchReelsMedia(id, cookie)
        // On the error marker the task returns null, so onPostExecute calls onFailed. The
        // validator may later call onFailed or onRetry as well, so the callback can see both.
        if (response == "request_error"){
            val url = InstaRequest.buildReelMediaUrl(id2)
            // Check the session and ask the caller to retry when it is still valid
            object : SessionValidator(url, cookie) {
                override fun onSessionChecked(isValid: Boolean) {
                    // Retry is requested with id2, not id.
                    if (isValid) callback.onRetry(id2)
                }
                override fun onRequestFailed() = callback.onFailed()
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
