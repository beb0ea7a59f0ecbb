/*
 * Loads one page of the Instagram web feed timeline in the background and turns it into a
 * FeedAccount of posts, each with its media URLs. doInBackground takes one of three routes. It
 * stops at once on the "request_end" cursor. It hands a failed fetch or an unparsable page to a
 * SessionValidator. Otherwise it parses the page. onPostExecute, on the main thread, then reads
 * the requestEnded flag set on the worker side and picks one of onEnd, onEmpty or onSuccess.
 * Passing the returned cursor as params[0] of a new task gets the next page.
 */
package unnamed

import android.os.AsyncTask
import com.selnevia.storysaver.entities.FeedAccount
import com.selnevia.storysaver.entities.FeedAccountItem
import com.selnevia.storysaver.entities.FeedUrlItem
import com.selnevia.storysaver.entities.UserInfo
import org.json.JSONException
import org.json.JSONObject

/**
 * Con AsyncTask lấy bảng tin Instagram (phân trang end_cursor)
 */
class FeedTask(private val callback: FeedCallback) :
    AsyncTask<String, Void, FeedAccount?>() {

    /**
     * Set only when the cursor is "request_end", so onPostExecute can tell the end of paging apart
     * from an ordinary null result.
     */
    private var requestEnded = false

    override fun onPreExecute() {
        requestEnded = false
        callback.onStart()
    }

    override fun doInBackground(vararg params: String): FeedAccount? {
        // Params order is end cursor, cookies, account id.
        val endCursor = params[0]
        val cookies = params[1]
        val accountId = params[2]
        // This is the same value stored as nextCursor below when page_info has no end_cursor, so
        // it means the previous page was the last.
        if (endCursor == "request_end") {
            requestEnded = true
            return null
        }
        val content = InstaRequest.fetchFeedPage(endCursor, cookies)
        if (content == "request_error") {
            val url = InstaRequest.buildReelMediaUrl(accountId)
            // Built for the reel media URL of params[2], and its outcome comes only through these
            // overrides. The null returned here also makes onPostExecute report onEmpty.
            object : SessionValidator(url, cookies) {
                // A session that needs a new login is reported through onRequest; otherwise
                // nothing is reported from here.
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
        try {
            val root = JSONObject(content)
            val timeline = root.getJSONObject("data").getJSONObject("user").getJSONObject("edge_web_feed_timeline")
            val isNext: Boolean
            // Stays "request_end" when end_cursor is JSON null or absent, so a new task started
            // with it reports onEnd. isNext is read on its own and is not checked against this
            // value.
            var nextCursor = "request_end"
            val pageInfo = timeline.getJSONObject("page_info")
            isNext = pageInfo.getBoolean("has_next_page")
            if (!pageInfo.isNull("end_cursor")) {
                nextCursor = pageInfo.getString("end_cursor")
            }
            val edges = timeline.getJSONArray("edges")
            val accountItems = ArrayList<FeedAccountItem>()
            for (i in 0 until edges.length()) {
                val node = edges.getJSONObject(i).getJSONObject("node")
                val id = node.getJSONObject("owner").getLong("id")
                val shortCode = node.getString("shortcode")
                val accountProfile = node.getJSONObject("owner").getString("profile_pic_url")
                val accountUserName = node.getJSONObject("owner").getString("username")
                val accountFullName = node.getJSONObject("owner").getString("full_name")
                // A post with no location object gets an empty location name, so the page still
                // parses.
                val accountLocationName: String = try {
                    node.getJSONObject("location").getString("name")
                } catch (e: JSONException) {
                    e.printStackTrace()
                    ""
                }
                val countsLike = node.getJSONObject("edge_media_preview_like").getLong("count")
                // Catching every exception also covers an empty caption edges array, where
                // getJSONObject(0) throws. The caption then becomes "".
                val caption: String = try {
                    node.getJSONObject("edge_media_to_caption").getJSONArray("edges")
                        .getJSONObject(0).getJSONObject("node").getString("text")
                } catch (e: Exception) {
                    e.printStackTrace()
                    ""
                }
                val created = node.getLong("taken_at_timestamp")
                val urlItems = ArrayList<FeedUrlItem>()
                // A sidecar post adds one FeedUrlItem per child, e.g. three for a three-child
                // sidecar. Any other post adds one for itself.
                if (!node.isNull("edge_sidecar_to_children")) {
                    val edgesChild = node.getJSONObject("edge_sidecar_to_children").getJSONArray("edges")
                    for (j in 0 until edgesChild.length()) {
                        val nodeChild = edgesChild.getJSONObject(j).getJSONObject("node")
                        val idChild = nodeChild.getString("id")
                        val isVideoChild = nodeChild.getBoolean("is_video")
                        val urlThumbChild = nodeChild.getString("display_url")
                        // video_url is read only for videos, so an image without that key still
                        // parses. An image downloads from its display URL.
                        val urlDownloadChild = if (!isVideoChild) urlThumbChild else nodeChild.getString("video_url")
                        val widthChild = nodeChild.getJSONObject("dimensions").getInt("width")
                        val heightChild = nodeChild.getJSONObject("dimensions").getInt("height")
                        urlItems.add(FeedUrlItem(idChild, isVideoChild, urlThumbChild, widthChild, heightChild, urlDownloadChild))
                    }
                } else {
                    val idNode = node.getString("id")
                    val isVideoNode = node.getBoolean("is_video")
                    val urlThumbNode = node.getString("display_url")
                    val urlDownloadNode = if (!isVideoNode) urlThumbNode else node.getString("video_url")
                    val widthNode = node.getJSONObject("dimensions").getInt("width")
                    val heightNode = node.getJSONObject("dimensions").getInt("height")
                    urlItems.add(FeedUrlItem(idNode, isVideoNode, urlThumbNode, widthNode, heightNode, urlDownloadNode))
                }
                // Runs for every post. An owner with several posts on the page is therefore passed
                // to saveUserInfo once per post, each time with a freshly loaded list.
                FileStore.saveUserInfo(
                    UserInfo(accountUserName, id.toString()),
                    FileStore.loadUserInfos()
                )
                accountItems.add(
                    FeedAccountItem(
                        id, shortCode, accountProfile, accountUserName, accountFullName,
                        accountLocationName, countsLike, caption, created, urlItems
                    )
                )
            }
            return FeedAccount(isNext, nextCursor, accountItems)
        } catch (e: Exception) {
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
    }

    /**
     * The end marker is checked first, so onEnd wins even though the result is null. A null result
     * and a page with no posts both become onEmpty.
     */
    override fun onPostExecute(feed: FeedAccount?) {
        if (requestEnded) {
            callback.onEnd()
            return
        }
        if (feed == null) {
            callback.onEmpty()
            return
        }
        val items = feed.items
        if (items == null || items.isEmpty()) {
            callback.onEmpty()
            return
        }
        callback.onSuccess(feed)
    }

    interface FeedCallback {
        fun onStart()
        fun onSuccess(account: FeedAccount)
        fun onRequest(userName: String)
        fun onEmpty()
        fun onEnd()
    }
}
