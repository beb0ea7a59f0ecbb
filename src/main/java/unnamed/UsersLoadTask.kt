/*
 * Searches users by a query string with a cookie and returns one User per search result.
 * onPreExecute reports onStart, loadUsers and fetchUsers request and parse the results through
 * InstaRequest.searchUsers, and deliverUsers reports onLoaded or, on null, onFailed.
 */
package unnamed

import android.os.AsyncTask
import com.selnevia.storysaver.entities.User
import org.json.JSONObject

class UsersLoadTask(private val callback: UserListCallback) :
        AsyncTask<String, Any, ArrayList<User>?>() {

    interface UserListCallback {
        fun onStart()
        fun onLoaded(users: ArrayList<User>)
        fun onFailed()
    }

    override fun onPreExecute() {
        callback.onStart()
    }

    override fun doInBackground(vararg params: String): ArrayList<User>? =
        loadUsers(*params)

    override fun onPostExecute(result: ArrayList<User>?) =
        deliverUsers(result)

    protected fun loadUsers(vararg params: String?): ArrayList<User>? {
        // Parameters are query then cookie; a null one throws through the not-null assertion.
        val query = params[0]!!
        val cookie = params[1]!!
        return fetchUsers(query, cookie)
    }

    protected fun deliverUsers(users: ArrayList<User>?) {
        if (users == null){
            callback.onFailed()
            return
        }
        callback.onLoaded(users)
    }

    private fun fetchUsers(query: String?, cookie: String?): ArrayList<User>? {
        if (query == null || cookie == null)
            return null
        val response = InstaRequest.searchUsers(query, cookie)
        // The error marker, and any JSON failure caught below, yields null and thus onFailed.
        if (response == "request_error")
            return null
        try {
            val users = ArrayList<User>()
            val json = JSONObject(response)
            val array = json.getJSONArray("users")
            (0 until array.length()).forEach {
                val obj = array.getJSONObject(it)
                val id = obj.getLong("pk")
                val userName = obj.getString("username")
                val fullName = obj.getString("full_name")
                val urlThumb = obj.getString("profile_pic_url")
                val latestMedia = obj.getLong("latest_reel_media")
                // Search results carry no expiry or seen times, so both are passed as 0, with the
                // friend flag and the final flag both false.
                val user = User(id, latestMedia, 0, 0, userName, fullName, urlThumb, false, false)
                users.add(user)
            }
            return users
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

}
