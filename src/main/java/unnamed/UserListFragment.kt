/*
 * Lists users for the account in use, loading them with UserLoadTask and showing either the list
 * or an error panel. loadUsers runs on init, on pull-to-refresh, on the retry button and on a
 * ReloadAccountEvent. Each non-empty load fills the adapter and then rewrites the stored
 * favorites. The fragment receives bus events only between onStart and onStop.
 */
package unnamed

import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.Account
import com.selnevia.storysaver.entities.AccountLogin
import com.selnevia.storysaver.entities.User
import com.selnevia.storysaver.ui.activities.StoriesActivity
import com.orhanobut.hawk.Hawk
import kotlinx.android.synthetic.main.be.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus

class UserListFragment : BaseFragment() {

    /**
     * The User goes into the Intent as an extra. After the activity starts, an ad is shown and
     * another is loaded under the same key.
     */
    private val userAdapter: UserAdapter =
        UserAdapter(object : UserAdapter.UserClickListener {
            override fun onUserClick(user: User) {
                val intent = Intent(context, StoriesActivity::class.java)
                intent.putExtra("intent_user", user)
                startActivity(intent)

                AdHelper.showAd(context, "_it_user")
                AdHelper.loadAd(context, "_it_user")
            }
        }, UserAdapter.ViewMode.Mode.NORMAL)

    override fun getLayoutId(): Int = R.layout.be

    override fun initViews() {
        val account = Hawk.get<Account>("account_using")
        rcvUsers.layoutManager = LinearLayoutManager(context)
        userAdapter.setAccount(account)
        userAdapter.setKeyAd("12_ad_user")
        rcvUsers.adapter = userAdapter
        loadUsers()
    }

    override fun onResume() {
        super.onResume()
        // Rebinds every row on resume without reloading the list.
        userAdapter.notifyDataSetChanged()
    }

    override fun setListeners() {
        swipeRefresh.setOnRefreshListener { loadUsers() }

        btnTryAgain.setOnClickListener { loadUsers() }
    }

    private fun loadUsers() {
        val login = Hawk.get<AccountLogin>("data_account_in_use")
        // With no network, no task starts: the spinner is stopped and a NoInternetFragEvent is
        // posted instead.
        if (!AppUtils.isNetworkAvailable(context!!)) {
            swipeRefresh?.isRefreshing = false
            EventBus.getDefault().post(NoInternetFragEvent(true))
            return
        }

        // The task's parameters are the cookie, then the account id, in that order.
        UserLoadTask(object : UserLoadTask.UserLoadListener {
            // Only posts an AccountSelectEvent with this account id; the fragment does nothing
            // more itself.
            override fun onRetry(accountId: String) {
                EventBus.getDefault().post(AccountSelectEvent(true, accountId))
            }

            override fun onStart() {
                swipeRefresh.isRefreshing = true
                rcvUsers?.visibility = View.INVISIBLE
                llConnectError?.visibility = View.INVISIBLE
            }

            override fun onLoaded(users: ArrayList<User>) {
                swipeRefresh?.isRefreshing = false
                // An empty result looks the same as a failure: the list is hidden and the error
                // panel is shown.
                if (users.isEmpty()) {
                    rcvUsers?.visibility = View.INVISIBLE
                    llConnectError?.visibility = View.VISIBLE
                } else {
                    rcvUsers?.visibility = View.VISIBLE
                    llConnectError?.visibility = View.INVISIBLE
                    userAdapter.updateUsers(users, true)
                    mergeFavorites(users)
                }
            }

            override fun onFailed() {
                // Unlike the other callbacks, this one posts its view changes to the main looper
                // before touching views.
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        swipeRefresh?.isRefreshing = false
                        rcvUsers?.visibility = View.INVISIBLE
                        llConnectError?.visibility = View.VISIBLE
                    }
                })
            }
        }).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            login.cookie, login.accountId
        )
    }

    /**
     * Updates each stored favorite in place. A favorite matched in users is replaced by that User,
     * and its story flag is set when timeLatestReelMedia exceeds timeSeen (latest 200, seen 150
     * gives 50, so true; equal times give false). A favorite that is not matched gets the flag
     * cleared. The list is saved back under the account-specific key.
     */
    private fun mergeFavorites(users: ArrayList<User>) {
        val account = Hawk.get<Account>("account_using")
        val favorites: ArrayList<User> = Hawk.get("list_favorite${account.id}", ArrayList())
        for (i in favorites.indices) {
            for (j in users.indices) {
                if (favorites[i].userId == users[j].userId) {
                    favorites[i] = users[j]
                    favorites[i].setStoryFavorite(
                        (users[j].timeLatestReelMedia - users[j].timeSeen) > 0
                    )
                    break
                }
                // This is reached only when nothing matched up to the last index, because a match
                // breaks out first.
                if (j == users.size - 1) {
                    favorites[i].setStoryFavorite(false)
                }
            }
        }
        Hawk.put("list_favorite${account.id}", favorites)
    }

    public override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    public override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: NotifyStoryFragEvent) {
        // Rebinds only when the event's flag is true.
        if (event.isNotify) {
            userAdapter.notifyDataSetChanged()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: ReloadAccountEvent) {
        // Reloads only when isCraw is true.
        if (event.isCraw) {
            loadUsers()
        }
    }
}
