/*
 * Loads one account's profile and searches users on IO-dispatched coroutines, reporting progress
 * through one shared state stream. Each request first posts a "_pre" string, then either a result
 * or an "_error" string. Account lookups post an Account, or an AccountLogoutEvent when the
 * session is expired, while search results go to a separate user-list stream. Observers must
 * therefore check the type of each state value.
 */
package unnamed

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.selnevia.storysaver.entities.Account
import com.selnevia.storysaver.entities.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class AccountSearchViewModel : ViewModel() {

    /**
     * Carries mixed values: status strings, Account or AccountLogoutEvent, exposed read-only
     * through state.
     */
    private val stateLiveData = MutableLiveData<Any>()
    private val stateLazy: Lazy<LiveData<Any>> = lazy {
        stateLiveData
    }

    private val respondListUserLiveData = MutableLiveData<ArrayList<User>>()
    private val respondListLazy: Lazy<LiveData<ArrayList<User>>> = lazy {
        respondListUserLiveData
    }

    /**
     * Holds the latest search so a new query can cancel the one still running.
     */
    private var searchJob: Job? = null

    val state: LiveData<Any> by stateLazy

    val respondListUser: LiveData<ArrayList<User>> by respondListLazy

    fun requestAccount(accountId: String, cookie: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // postValue is needed because this block runs on an IO thread, not the main thread.
            stateLiveData.postValue("request_account_pre")

            val respond = InstaRequest.fetchReelMedia(accountId, cookie)

            // A failed fetch triggers a session check instead of an immediate error, so an expired
            // cookie becomes a logout event.
            if (respond == "request_error") {
                val url = InstaRequest.buildReelMediaUrl(accountId)

                // Checks whether the session behind the cookie is still valid
                object : SessionValidator(url, cookie) {
                    override fun onSessionChecked(isExpired: Boolean) {
                        if (isExpired) {
                            stateLiveData.postValue(AccountLogoutEvent(accountId))
                        }
                    }

                    override fun onRequestFailed() {
                        stateLiveData.postValue("request_account_error")
                    }
                }

                // Skips JSON parsing; the validator callbacks alone decide what state gets posted.
                return@launch
            }

            // A body that is not JSON or lacks a field is reported as a request error.
            try {
                val respondObject = JSONObject(respond)
                // Throws if "id" is missing or not numeric, which lands in the catch below.
                val userId = respondObject.getLong("id")
                val userName = getUserField(respondObject, "username")
                val fullName = getUserField(respondObject, "full_name")
                val userThumb = getUserField(respondObject, "profile_pic_url")

                stateLiveData.postValue(Account(accountId, userId, userName, fullName, userThumb))
            } catch (exception: Exception) {
                exception.printStackTrace()
                stateLiveData.postValue("request_account_error")
            }
        }
    }

    /**
     * Reads a string from the nested "user" object; a missing object or field throws, and the
     * caller turns that into request_account_error.
     */
    private fun getUserField(respond: JSONObject, field: String): String {
        val userObject = respond.getJSONObject("user")
        return userObject.getString(field)
    }

    fun searchUsers(query: String?, cookie: String?) {
        // Asks the previous search job to cancel before launching the new one.
        searchJob?.cancel()
        searchJob = viewModelScope.launch(Dispatchers.IO) {
            stateLiveData.postValue("request_search_pre")

            // A null query or cookie is reported as an error right after the pre state, without
            // any request.
            if (query == null || cookie == null) {
                stateLiveData.postValue("request_search_error")
            } else {
                val respond = InstaRequest.searchUsers(query, cookie)

                if (respond == "request_error") {
                    stateLiveData.postValue("request_search_error")

                    return@launch
                }

                try {
                    val respondArray = JSONObject(respond).getJSONArray("users")
                    val instaUserList = arrayListOf<User>()

                    // For example, a "users" array of 3 entries yields 3 User objects in the same
                    // order, but one entry missing a field aborts the whole list.
                    for (index in 0 until respondArray.length()) {
                        val userObject = respondArray.getJSONObject(index)
                        val userId = userObject.getLong("pk")
                        val userName = userObject.getString("username")
                        val userFullName = userObject.getString("full_name")
                        val userThumb = userObject.getString("profile_pic_url")
                        val latestReelMedia = userObject.getLong("latest_reel_media")

                        // Fields that the search response lacks are filled with 0L and false.
                        val instaUser = User(userId, latestReelMedia, 0L, 0L, userName, userFullName, userThumb, false, false)
                        instaUserList.add(instaUser)
                    }

                    // Success is posted only to respondListUser, so state stays at
                    // request_search_pre.
                    respondListUserLiveData.postValue(instaUserList)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    stateLiveData.postValue("request_search_error")
                }
            }
        }
    }
}
