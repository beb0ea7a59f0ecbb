/*
 * Loads a user's current story reel with a cookie and turns it into a Story with its items.
 * onPreExecute reports onStart, loadStory splits the parameters, fetchStory requests the reel
 * through InstaRequest.fetchUserReel, and parseStory with parseStoryItems builds the result.
 * deliverStory maps a null result to onRetry when loggedOutId was set by the session check,
 * otherwise to onFailed, and a non-null result to onLoaded.
 */
package unnamed

import android.os.AsyncTask
import com.selnevia.storysaver.entities.Story
import com.selnevia.storysaver.entities.StoryItem
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Parameters are userId, cookie and accountId, in that order.
 */
class StoryLoadTask(private val callback: StoryCallback) :
        AsyncTask<String, Any, Story?>() {

    interface StoryCallback {
        fun onStart()
        fun onLoaded(story: Story)
        fun onRetry(accountId: String)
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

    override fun doInBackground(vararg params: String): Story? = loadStory(*params)

    override fun onPostExecute(result: Story?) = deliverStory(result)

    protected fun loadStory(vararg params: String): Story? {
        val userId = params[0]
        val cookie = params[1]
        val accountId = params[2]
        return fetchStory(userId, cookie, accountId)
    }

    /**
     * loggedOutId is non-null only when the session check reported that login is needed.
     */
    protected fun deliverStory(story: Story?) {
        if (story == null) {
            val accountId = loggedOutId
            if (accountId != null) callback.onRetry(accountId) else callback.onFailed()
            return
        }
        callback.onLoaded(story)
    }

    private fun fetchStory(userId: String, cookie: String, accountId: String): Story? {
        val response = InstaRequest.fetchUserReel(userId, cookie)
        // On the error marker the task returns null, so onPostExecute calls onFailed, or onRetry
        // with accountId when the session check says login is needed.
        if (response == "request_error") {
            // The session check URL is built from accountId, not from the userId whose reel was
            // requested.
            val url = InstaRequest.buildReelMediaUrl(accountId)
            // Check the session; an expired one is reported as onRetry after the task
            object : SessionValidator(url, cookie) {
                override fun onSessionChecked(needLogin: Boolean) {
                    if (needLogin) loggedOutId = accountId
                }

                override fun onRequestFailed() {}
            }
            return null
        }
        return parseStory(response)
    }

    private fun parseStory(response: String): Story? {
        try {
            if (response != "request_error") {
                val json = JSONObject(response)
                // optLong gives 0 when id, latest_reel_media, expiring_at or seen is missing, but
                // items is required, so a missing array throws, is caught and returns null.
                val userId = json.optLong("id")
                val latestMedia = json.optLong("latest_reel_media")
                val expiringAt = json.optLong("expiring_at")
                val seen = json.optLong("seen")
                val array = json.getJSONArray("items")
                val items = parseStoryItems(array)
                return Story(userId, latestMedia, expiringAt, seen, items)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    private fun parseStoryItems(array: JSONArray): ArrayList<StoryItem> {
        val items = ArrayList<StoryItem>()
        (0 until array.length()).forEach {
            // Each item's id, code, times and first image candidate are required; one missing
            // field throws out of parseStoryItems and the whole story becomes null.
            val obj = array.getJSONObject(it)
            val itemId = obj.getString("id")
            val itemCode = obj.getString("code")
            val itemTaken = obj.getLong("taken_at")
            val itemExpire = obj.getLong("expiring_at")
            val imageUrl = obj.getJSONObject("image_versions2")
                .getJSONArray("candidates")
                .getJSONObject(0)
                .getString("url")
            // Image items carry no video_versions, so for them videoUrl holds the marker
            // "request_url_video_error" rather than a URL.
            var videoUrl = ""
            try {
                videoUrl = obj.getJSONArray("video_versions")
                    .getJSONObject(0)
                        .getString("url")
            } catch (e: JSONException) {
                videoUrl = "request_url_video_error"
                e.printStackTrace()
            }
            val item =
                StoryItem(itemId, itemCode, itemTaken, itemExpire, imageUrl, videoUrl)
            items.add(item)
        }
        return items
    }
}
