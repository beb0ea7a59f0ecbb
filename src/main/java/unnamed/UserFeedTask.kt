/*
 * Loads one page of items for the user in params[0] and maps it to an IgUser that holds the
 * more_available flag, the next max_id cursor and the parsed items. "request_end" is the cursor
 * that ends paging. doInBackground sets requestEnded when it sees it, and onPostExecute reports
 * onEnd before anything else. A "request_error" fetch goes to a SessionValidator and returns null,
 * which becomes onEmpty.
 */
package unnamed

import android.os.AsyncTask
import com.selnevia.storysaver.entities.IgUser
import com.selnevia.storysaver.entities.IgUserItem
import org.json.JSONArray
import org.json.JSONObject

class UserFeedTask(private val callback: UserCallback) :
    AsyncTask<String, Void, IgUser?>() {

    private var requestEnded = false

    override fun onPreExecute() {
        requestEnded = false
        callback.onStart()
    }

    override fun doInBackground(vararg params: String): IgUser? {
        // Params order is user id, end cursor, cookies, account id.
        val userId = params[0]
        val endCursor = params[1]
        val cookies = params[2]
        val accountId = params[3]
        if (endCursor == "request_end") {
            requestEnded = true
            return null
        }
        val content = InstaRequest.fetchIgtvPage(userId, endCursor, cookies)
        if (content == "request_error") {
            // The session check and onRequest use params[3], not the user id.
            val url = InstaRequest.buildReelMediaUrl(accountId)
            object : SessionValidator(url, cookies) {
                override fun onSessionChecked(needLogin: Boolean) {
                    if (needLogin) {
                        callback.onRequest(accountId)
                    }
                }

                override fun onRequestFailed() {
                    callback.onEmpty()
                }
            }
            return null
        }
        val root = JSONObject(content)
        val nextCursor: String
        val isNext = root.getBoolean("more_available")
        // A null or absent max_id becomes "request_end", so a new task started with this cursor
        // reports onEnd.
        nextCursor = if (!root.isNull("max_id")) {
            root.getString("max_id")
        } else {
            "request_end"
        }
        val items = parseItems(root.getJSONArray("items"))
        return IgUser(isNext, nextCursor, items)
    }

    /**
     * There is no empty-list check, so a page with zero items still reaches onSuccess.
     */
    override fun onPostExecute(user: IgUser?) {
        if (requestEnded) {
            callback.onEnd()
            return
        }
        if (user == null) {
            callback.onEmpty()
            return
        }
        callback.onSuccess(user)
    }

    /**
     * title, view_count and caption are optional and default to "" or 0. The remaining fields,
     * including like_count, taken_at and the first image candidate and video version, are
     * required, and a missing one throws out of parseItems.
     */
    private fun parseItems(items: JSONArray): ArrayList<IgUserItem> {
        val output = ArrayList<IgUserItem>()
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val id = item.getString("id")
            val shortCode = item.getString("code")
            val userName = item.getJSONObject("user").getString("username")
            val userThumb = item.getJSONObject("user").getString("profile_pic_url")
            val title = if (!item.isNull("title")) item.getString("title") else ""
            val duration = item.getDouble("video_duration")
            val viewCount: Long
            val likeCount: Long
            val created: Long
            var caption = ""
            viewCount = try {
                item.getLong("view_count")
            } catch (e: Exception) {
                0L
            }
            likeCount = item.getLong("like_count")
            created = item.getLong("taken_at")
            // A missing or null caption makes getJSONObject throw, which leaves caption as "".
            try {
                caption = item.getJSONObject("caption").getString("text")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Only index 0 of candidates and of video_versions is used, e.g. the first of three
            // image candidates.
            val urlThumb = item.getJSONObject("image_versions2").getJSONArray("candidates").getJSONObject(0).getString("url")
            val urlDownload = item.getJSONArray("video_versions").getJSONObject(0).getString("url")
            output.add(IgUserItem(id, shortCode, userName, userThumb, title, duration, viewCount, likeCount, created, caption, urlThumb, urlDownload))
        }
        return output
    }

    interface UserCallback {
        fun onStart()
        fun onSuccess(user: IgUser)
        fun onRequest(accountId: String)
        fun onEmpty()
        fun onEnd()
    }
}
