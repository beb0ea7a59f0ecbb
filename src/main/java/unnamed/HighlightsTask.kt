/*
 * Fetches the highlight tray for the user in params[0], using the cookies in params[1], and maps
 * each tray entry to a Highlight. When the fetch returns "request_error", parseHighlights gives
 * back an empty list. When parsing fails, it keeps the entries read before the failure.
 * onPostExecute turns an empty list into onEmpty.
 */
package unnamed

import android.os.AsyncTask
import com.selnevia.storysaver.entities.Highlight
import org.json.JSONObject

/**
 * Con AsyncTask lấy danh sách highlight (tray) của người dùng
 */
class HighlightsTask(private val callback: HighlightsCallback) :
    AsyncTask<String, Void, ArrayList<Highlight>>() {

    override fun onPreExecute() {
        callback.onStart()
    }

    override fun doInBackground(vararg params: String): ArrayList<Highlight> {
        val userId = params[0]
        val cookies = params[1]
        return parseHighlights(userId, cookies)
    }

    override fun onPostExecute(items: ArrayList<Highlight>?) {
        if (items == null || items.isEmpty()) {
            callback.onEmpty()
            return
        }
        callback.onSuccess(items)
    }

    private fun parseHighlights(userId: String, cookies: String): ArrayList<Highlight> {
        val items = ArrayList<Highlight>()
        val content = InstaRequest.fetchHighlights(userId, cookies)
        if (content == "request_error") {
            return items
        }
        try {
            val root = JSONObject(content)
            val tray = root.getJSONArray("tray")
            for (i in 0 until tray.length()) {
                val node = tray.getJSONObject(i)
                val id = node.getString("id")
                val latestReelMedia = node.getLong("latest_reel_media")
                val title = node.getString("title")
                val mediaCount = node.getInt("media_count")
                val urlThumb = node.getJSONObject("cover_media").getJSONObject("cropped_image_version").getString("url")
                items.add(Highlight(id, latestReelMedia, title, mediaCount, urlThumb))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return items
    }

    interface HighlightsCallback {
        fun onStart()
        fun onSuccess(items: ArrayList<Highlight>)
        fun onEmpty()
    }
}
