/*
 * Loads one page of a user's timeline media by cursor and cookie and parses it into a PostUser
 * holding the has-next flag, the next cursor and the page's posts. loadPostUser splits the
 * parameters, fetchPostUser requests the page through InstaRequest.fetchMediaPage, writes the raw
 * response to a file and parses each edge with parsePostUserItem and parseDetailItems. The
 * requestEnded field is set on the worker side and read in deliverPostUser, so a cursor already at
 * the end marker is reported as onEnd rather than onFailed. A caller pages forward by passing back
 * the endCursor of the previous PostUser as the next cursor.
 */
package unnamed

import android.os.AsyncTask
import com.selnevia.storysaver.entities.DetailPostUser
import com.selnevia.storysaver.entities.PostUser
import com.selnevia.storysaver.entities.PostUserItem
import org.json.JSONObject

class PostUserLoadTask(private val callback: PostUserCallback) :
        AsyncTask<String, Any, PostUser?>() {

    companion object {
    }

    interface PostUserCallback {
        fun onStart()
        fun onLoaded(postUser: PostUser)
        fun onFailed()
        fun onEnd()
    }

    /**
     * Set only when the cursor given is the end marker; deliverPostUser checks it before the null
     * test, so an ended list is not reported as a failure.
     */
    private var requestEnded = false

    override fun onPreExecute() {
        requestEnded = false
        callback.onStart()
    }

    override fun doInBackground(vararg params: String): PostUser? =
        loadPostUser(*params)

    override fun onPostExecute(result: PostUser?) =
        deliverPostUser(result)

    protected fun loadPostUser(vararg params: String): PostUser? {
        // Parameters are user id, page cursor and cookie, in that order; fewer than three throws
        // ArrayIndexOutOfBoundsException.
        val userId = params[0]
        val nextId = params[1]
        val cookie = params[2]
        return fetchPostUser(userId, nextId, cookie)
    }

    protected fun deliverPostUser(postUser: PostUser?) {
        // The end check comes first because an ended request also returns null.
        if (requestEnded) {
            callback.onEnd()
            return
        }
        if (postUser == null) {
            callback.onFailed()
            return
        }
        callback.onLoaded(postUser)
    }

    private fun fetchPostUser(userId: String, nextId: String, cookie: String): PostUser? {
        // "request_end" as cursor means there are no more pages
        var endCursor = "request_end"
        // endCursor starts as the end marker, so a last page with has_next_page false returns a
        // PostUser whose cursor is "request_end"; passing that back as nextId ends the next call
        // here without a request.
        if (nextId == endCursor){
            requestEnded = true
            return null
        }
        else{
            val response = InstaRequest.fetchMediaPage(userId, nextId, cookie)
            if (response == "request_error"){
                return null
            }
            // The raw response is written to postUser.txt through AppUtils on every fetched page,
            // before parsing.
            AppUtils.writeTextFile(response, "postUser.txt")
            var edge: JSONObject? = null
            try{
                // The optJSONObject chain yields null when data, user or the media edge is
                // missing, and malformed JSON is swallowed; either way edge stays null and the
                // method returns null.
                edge = JSONObject(response)
                    .optJSONObject("data")?.optJSONObject("user")?.optJSONObject("edge_owner_to_timeline_media")
            } catch (e: Exception){
            }
            if(edge != null){
                // page_info and edges are required; a missing one ends the same way, with onFailed.
                try {
                    val isNext = edge.getJSONObject("page_info").getBoolean("has_next_page")
                    // end_cursor is read only when has_next_page is true.
                    if(isNext) endCursor = edge.getJSONObject("page_info").getString("end_cursor")
                    val posts = ArrayList<PostUserItem>()
                    val nodes = edge.getJSONArray("edges")
                    (0 until nodes.length()).forEach {
                        val node = nodes.getJSONObject(it)
                        val post = parsePostUserItem(node)
                        posts.add(post)
                    }
                    return PostUser(isNext, endCursor, posts)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return null
        }
    }

    /**
     * Each edge wraps the post in a node object; the fourth and fifth constructor arguments are
     * passed as empty strings.
     */
    private fun parsePostUserItem(obj: JSONObject): PostUserItem {
        val node = obj.getJSONObject("node")
        val id = node.getString("id")
        val code = node.getString("shortcode")
        val urlThumb = node.getString("thumbnail_src")
        val owner = node.getJSONObject("owner")
        val userName = owner.getString("username")
        // Unlike AccountLoadTask, the like count is required here, so a post without it throws and
        // fetchPostUser's catch discards the whole page.
        val likes = node.getJSONObject("edge_media_preview_like").getLong("count")
        var caption = ""
        try {
            // caption stays empty when the post has no caption edge.
            caption = node.getJSONObject("edge_media_to_caption")
                .getJSONArray("edges")
                .getJSONObject(0)
                .getJSONObject("node")
                .getString("text")
        } catch (e: Exception) {
        }
        val timestamp = node.getLong("taken_at_timestamp")
        val items = parseDetailItems(node)
        return PostUserItem(
            id, code, userName, "", "",
            likes, caption, timestamp, urlThumb, items
        )
    }

    /**
     * A post without edge_sidecar_to_children yields one entry read from the post itself, and a
     * carousel yields one entry per child node; videos download from video_url and images reuse
     * display_url.
     */
    private fun parseDetailItems(obj: JSONObject): ArrayList<DetailPostUser> {
        val list = ArrayList<DetailPostUser>()
        if (obj.isNull("edge_sidecar_to_children")) {
            val id = obj.getString("id")
            val isVideo = obj.getBoolean("is_video")
            val urlThumb = obj.getString("display_url")
            val urlDownload = if (isVideo)
                obj.getString("video_url")
            else
                urlThumb
            val width = obj.getJSONObject("dimensions").getInt("width")
            val height = obj.getJSONObject("dimensions").getInt("height")
            list.add(DetailPostUser(id, isVideo, urlThumb, width, height, urlDownload))
        } else {
            val array = obj.getJSONObject("edge_sidecar_to_children").getJSONArray("edges")
            (0 until array.length()).forEach {
                val node = array.getJSONObject(it).getJSONObject("node")
                val id = node.getString("id")
                val isVideo = node.getBoolean("is_video")
                val urlThumb = node.getString("display_url")
                val urlDownload = if (isVideo)
                    node.getString("video_url")
                else
                    urlThumb
                val width = node.getJSONObject("dimensions").getInt("width")
                val height = node.getJSONObject("dimensions").getInt("height")
                list.add(DetailPostUser(id, isVideo, urlThumb, width, height, urlDownload))
            }
        }
        return list
    }

}
