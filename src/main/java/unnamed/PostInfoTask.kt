/*
 * Scrapes one Instagram post page with Jsoup and builds an IgUserItem from the JSON embedded in
 * its markup. doInBackground cuts a JSON object out of the page and reads
 * entry_data.PostPage[0].graphql.shortcode_media. Any failure gives null, which onPostExecute
 * reports as onEmpty. The index set through setIndex comes back with onSuccess, so the caller can
 * match the result to its own position.
 */
package unnamed

import android.os.AsyncTask
import android.util.Log
import com.selnevia.storysaver.entities.IgUserItem
import org.json.JSONObject
import org.jsoup.Jsoup

class PostInfoTask(private val callback: PostInfoCallback) :
    AsyncTask<String, Void, IgUserItem?>() {

    private var index = 0

    /**
     * Returns the task so calls chain, e.g. PostInfoTask(cb).setIndex(3).execute(url). It must run
     * before execute for onSuccess to receive that index.
     */
    fun setIndex(index: Int): PostInfoTask {
        this.index = index
        return this
    }

    override fun onPreExecute() {
        callback.onStart()
    }

    override fun doInBackground(vararg params: String): IgUserItem? {
        var infoItem: IgUserItem? = null
        val url = params[0]
        Log.e("crawlerInfo", "url = $url")
        // Blocking network fetch, so it must stay in doInBackground. A failed fetch gives onEmpty.
        val document = try {
            Jsoup.connect(url).get()
        } catch (e: Exception) {
            return null
        }
        val body = Jsoup.parse(document.toString()).select("body")[0]
        var bodyStr: String
        // getElementsByAttributeStarting matches attribute names with the "type" prefix, so this
        // is the first body element that has such an attribute.
        val node = body.getElementsByAttributeStarting("type").first().toString()
        try {
            // Keeps the text from the first "{" to the last "}" inclusive. If either is missing,
            // indexOf gives -1 and substring throws, which falls back to the first script element.
            bodyStr = node.substring(node.indexOf("{"), node.lastIndexOf("}") + 1)
        } catch (e2: Exception) {
            try {
                val script = body.selectFirst("script").toString()
                bodyStr = script.substring(script.indexOf("{"), script.lastIndexOf("}") + 1)
            } catch (e3: Exception) {
                return null
            }
        }
        try {
            val entryData = JSONObject(bodyStr).getJSONObject("entry_data")
            val pages = entryData.getJSONArray("PostPage")
            val graphql = pages.getJSONObject(0).getJSONObject("graphql")
            val media = graphql.getJSONObject("shortcode_media")
            val id = media.getString("id")
            val shortCode = media.getString("shortcode")
            val userName = media.getJSONObject("owner").getString("username")
            val userThumb = media.getJSONObject("owner").getString("profile_pic_url")
            // title and video_duration are required, so a post without them leaves the result
            // null.
            val userTitle = media.getString("title")
            val duration = media.getDouble("video_duration")
            val countView: Long
            val countLike: Long
            val created: Long
            var caption = ""
            countView = try {
                media.getLong("video_view_count")
            } catch (e1: Exception) {
                0L
            }
            countLike = if (!media.isNull("edge_media_preview_like")) {
                media.getJSONObject("edge_media_preview_like").getLong("count")
            } else {
                0L
            }
            created = media.getLong("taken_at_timestamp")
            if (!media.isNull("edge_media_to_caption")) {
                // A caption object whose edges array is empty makes getJSONObject(0) throw, which
                // also leaves the result null.
                caption = media.getJSONObject("edge_media_to_caption")
                    .getJSONArray("edges").getJSONObject(0).getJSONObject("node").getString("text")
            }
            val urlThumb = media.getString("thumbnail_src")
            val urlDownload = media.getString("video_url")
            infoItem = IgUserItem(id, shortCode, userName, userThumb, userTitle, duration, countView, countLike, created, caption, urlThumb, urlDownload)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return infoItem
    }

    override fun onPostExecute(item: IgUserItem?) {
        if (item == null) {
            callback.onEmpty()
            return
        }
        callback.onSuccess(item, index)
    }

    interface PostInfoCallback {
        fun onStart()
        fun onSuccess(item: IgUserItem, index: Int)
        fun onEmpty()
    }
}
