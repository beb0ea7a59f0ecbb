/*
 * Loads the story tray for the session cookie, builds a User for each tray entry, records each
 * user's name and id through FileStore and then saves the whole list. onPreExecute reports
 * onStart, loadTray splits the parameters, fetchTray requests the tray through
 * InstaRequest.fetchReelsTray and parses it, and deliverTray reports onLoaded or, on null,
 * onFailed. Here the session check callbacks call onRetry and onFailed directly instead of storing
 * a value for onPostExecute.
 */
package unnamed

import android.os.AsyncTask
import com.selnevia.storysaver.entities.User
import com.selnevia.storysaver.entities.UserInfo
import org.json.JSONObject

class UserLoadTask(private val callback: UserLoadListener) :
        AsyncTask<String, Any, ArrayList<User>?>() {

    interface UserLoadListener {
        fun onStart()
        fun onLoaded(users: ArrayList<User>)
        fun onRetry(accountId: String)
        fun onFailed()
    }

    override fun onPreExecute() {
        callback.onStart()
    }

    override fun doInBackground(vararg params: String): ArrayList<User>? = loadTray(*params)

    override fun onPostExecute(result: ArrayList<User>?) = deliverTray(result)

    protected fun loadTray(vararg params: String): ArrayList<User>? {
        // Parameters are cookie then account id; fewer than two throws
        // ArrayIndexOutOfBoundsException.
        val cookie = params[0]
        val accountId = params[1]
        return fetchTray(cookie, accountId)
    }

    protected fun deliverTray(users: ArrayList<User>?) {
        if (users == null) {
            callback.onFailed()
            return
        }
        callback.onLoaded(users)
    }

    private fun fetchTray(cookie: String, accountId: String): ArrayList<User>? {
        val response = InstaRequest.fetchReelsTray(cookie)
        // Besides the onFailed that the null result produces in onPostExecute, the session check
        // reports onRetry when login is needed and onFailed when its own request fails.
        if (response == "request_error") {
            val url = InstaRequest.buildReelMediaUrl(accountId)
            // Check the session and tell the caller when it needs a new login
            object : SessionValidator(url, cookie) {
                override fun onSessionChecked(needLogin: Boolean) {
                    if (needLogin) callback.onRetry(accountId)
                }
                override fun onRequestFailed() = callback.onFailed()
            }
            return null
        }
        try {
            val users = ArrayList<User>()
            val json = JSONObject(response)
            val array = json.getJSONArray("tray")
            (0 until array.length()).forEach {
                val obj = array.getJSONObject(it)
                // Every field is required, so one incomplete tray entry throws and the catch
                // discards the whole list.
                val userId = obj.getLong("id")
                val latestMedia = obj.getLong("latest_reel_media")
                val expiringAt = obj.getLong("expiring_at")
                val seen = obj.getLong("seen")
                val userName = parseUserField(obj, "username")
                val fullName = parseUserField(obj, "full_name")
                val urlThumb = parseUserField(obj, "profile_pic_url")
                val isFriend = parseFriendshipFlag(obj, "following")
                val user =
                    User(
                        userId,
                        latestMedia,
                        expiringAt,
                        seen,
                        userName,
                        fullName,
                        urlThumb,
                        isFriend,
                        true
                    )
                // The stored user infos are reloaded for each tray entry before this user's name
                // and id are saved with them.
                val userInfos = FileStore.loadUserInfos()
                val userInfo =
                    UserInfo(userName, userId.toString())
                FileStore.saveUserInfo(userInfo, userInfos)
                users.add(user)
            }
            // The list is saved only after every entry has parsed.
            FileStore.saveUsers(users)
            return users
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Both helpers read from the entry's nested user object and throw when it or the field is
     * missing.
     */
    private fun parseUserField(obj: JSONObject, field: String): String {
        return obj.getJSONObject("user").getString(field)
    }

    private fun parseFriendshipFlag(obj: JSONObject, field: String): Boolean {
        return obj
            .getJSONObject("user")
            .getJSONObject("friendship_status")
            .getBoolean(field)
    }

}
