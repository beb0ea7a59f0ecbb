/*
 * Fetches one post page by URL with Jsoup on a worker thread, cuts the JSON object embedded in the
 * page and turns its shortcode_media entry into a FeedAccountItem with its media items.
 * onPreExecute reports onStart, doInBackground runs loadAccount, then parseAccount, then
 * parseUrlItems and parseUrlItem, and onPostExecute passes the result to deliverAccount. A fetch
 * error, a page with no extractable JSON or a missing shortcode_media path ends as a null result
 * and onFailed.
 */
package unnamed

import android.os.AsyncTask
import com.selnevia.storysaver.entities.FeedAccountItem
import com.selnevia.storysaver.entities.FeedUrlItem
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class AccountLoadTask(private val callback: AccountCallback) :
        AsyncTask<String, Any, FeedAccountItem>() {

    interface AccountCallback {
        fun onStart()
        fun onLoaded(account: FeedAccountItem)
        fun onFailed()
    }

    override fun onPreExecute() {
        callback.onStart()
    }

    override fun doInBackground(vararg params: String): FeedAccountItem? =
        loadAccount(*params)

    override fun onPostExecute(result: FeedAccountItem?) =
        deliverAccount(result)

    protected fun loadAccount(vararg params: String?): FeedAccountItem? {
        // Only the first parameter is read, as the page URL; an empty array throws, and a null
        // first element throws through the not-null assertion.
        val url = params[0]!!
        return parseAccount(url)
    }

    protected fun deliverAccount(account: FeedAccountItem?) {
        // A null result is the only failure signal parseAccount returns, so it maps to onFailed.
        if (account == null) {
            callback.onFailed()
            return
        }
        callback.onLoaded(account)
    }

    private fun parseAccount(url: String): FeedAccountItem? {
        var document: Document? = null
        try {
            // Any network or HTTP exception is swallowed, leaving document null so the method
            // falls through to return null.
            document = Jsoup.parse(
                    Jsoup.connect(url)
                            .get()
                            .toString()
            )
        } catch (e: Exception) {

        }
        if (document != null) {
            val body = document.select("body")[0]
            // The first body element with an attribute whose name starts with "type" is taken as
            // its HTML text.
            val element = body.getElementsByAttributeStarting("type").first().toString()
            // Cut the embedded JSON object out of the page, falling back to the first script tag
            var jsonText = ""
            try {
                // The cut runs from the first "{" to just past the last "}"; for the text x
                // {"a":{}} y, index1 is 2 and index2 is 10, giving {"a":{}}. With no "{" indexOf
                // returns -1 and substring throws, which triggers the fallback.
                val index1 = element.indexOf("{")
                val index2 = element.lastIndexOf("}") + 1
                jsonText = element.substring(index1, index2)
            } catch (e: Exception) {
                try {
                    // The fallback applies the same cut to the first script tag in the body.
                    val element = body.selectFirst("script").toString()
                    val index1 = element.indexOf("{")
                    val index2 = element.lastIndexOf("}") + 1
                    jsonText = element.substring(index1, index2)
                } catch (e: Exception) {

                }
            }
            // An unchanged jsonText means neither cut succeeded.
            if (jsonText == "")
                return null
            var json: JSONObject? = null
            try {
                // The path is entry_data, then PostPage[0], then graphql, then shortcode_media;
                // any missing step returns null.
                json = JSONObject(jsonText)
                        .getJSONObject("entry_data")
                        .getJSONArray("PostPage")
                        .getJSONObject(0)
                        .getJSONObject("graphql")
                        .getJSONObject("shortcode_media")
            } catch (e: Exception) {
                return null
            }
            if (json != null) {
                // These fields have no catch around them, so a missing one throws out of the
                // method rather than returning null.
                val shortCode = json.getString("shortcode")
                val urlThumb = json.getString("display_url")
                val id = json.getJSONObject("owner").getString("id")
                val userName = json.getJSONObject("owner").getString("username")
                val fullName = json.getJSONObject("owner").getString("full_name")
                // likes stays 0 when edge_media_preview_like is absent or JSON null.
                var likes = 0L
                if (!json.isNull("edge_media_preview_like"))
                    likes = json.getJSONObject("edge_media_preview_like").getLong("count")
                var caption = ""
                // caption stays empty when the post has no caption edge.
                try {
                    caption = json.getJSONObject("edge_media_to_caption")
                            .getJSONArray("edges")
                            .getJSONObject(0)
                            .getJSONObject("node")
                            .getString("text")
                } catch (e: Exception) {

                }
                val timestamp = json.getLong("taken_at_timestamp")
                val items = parseUrlItems(json)
                // The owner id string is converted to Long, so a non-numeric id throws
                // NumberFormatException; the sixth argument is passed as an empty string.
                return FeedAccountItem(
                    id.toLong(), shortCode, urlThumb, userName, fullName, "",
                    likes, caption, timestamp, items
                )
            }
        }
        return null
    }

    private fun parseUrlItems(obj: JSONObject): ArrayList<FeedUrlItem> {
        val list = ArrayList<FeedUrlItem>()
        // A post without edge_sidecar_to_children is a single media item read from the post object
        // itself; otherwise each child node becomes one item, in array order.
        if (obj.isNull("edge_sidecar_to_children")) {
            val item = parseUrlItem(obj)
            list.add(item)
        } else {
            val array = obj.getJSONObject("edge_sidecar_to_children").getJSONArray("edges")
            (0 until array.length()).forEach {
                val node = array.getJSONObject(it).getJSONObject("node")
                list.add(parseUrlItem(node))
            }
        }
        return list
    }

    private fun parseUrlItem(obj: JSONObject): FeedUrlItem {
        val id = obj.getString("id")
        val isVideo = obj.getBoolean("is_video")
        val urlThumb = obj.getString("display_url")
        val width = obj.getJSONObject("dimensions").getInt("width")
        val height = obj.getJSONObject("dimensions").getInt("height")
        // Videos download from video_url, while images use display_url as both thumbnail and
        // download URL.
        val urlDownload = if (isVideo)
            obj.getString("video_url")
        else
            urlThumb
        return FeedUrlItem(id, isVideo, urlThumb, width, height, urlDownload)
    }


}
