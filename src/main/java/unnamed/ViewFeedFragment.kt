/*
 * Shows a paged feed. Each FeedTask run yields one FeedAccount page, which is stored in
 * feedAccounts and whose items are appended to the adapter. The last page's endCursor is the
 * cursor for the next request, and an empty cursor means a fresh load that clears everything
 * first. Next pages come from the scroll listener or the adapter's retry callback. The loading
 * flag, set in onStart and cleared by every result callback, keeps the scroll listener from
 * overlapping requests.
 */
package unnamed

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.AccountLogin
import com.selnevia.storysaver.entities.FeedAccount
import com.orhanobut.hawk.Hawk
import kotlinx.android.synthetic.main.bd.*
import org.greenrobot.eventbus.EventBus

class ViewFeedFragment : BaseFragment() {

    private lateinit var adapter: FeedAdapter

    private lateinit var linearManager: LinearLayoutManager

    /**
     * Holds one entry per page received since the last fresh load; updateEmptyState flattens all
     * of them.
     */
    private val feedAccounts: ArrayList<FeedAccount> = ArrayList()

    private lateinit var accountLogin: AccountLogin

    private var loading: Boolean = false

    override fun getLayoutId(): Int = R.layout.bd

    override fun initViews() {
        setupRecyclerView()
        fetchFeed("")
    }

    private fun setupRecyclerView() {
        // loadMoreListener is declared below, but as a property initializer it is already set when
        // this runs after construction.
        adapter = FeedAdapter(
            AppUtils.getWidthWithPadding(
                activity!!,
                resources.getDimensionPixelSize(R.dimen.d_)
            ),
            loadMoreListener
        )
        linearManager = LinearLayoutManager(context)
        rcvContainer.layoutManager = linearManager
        rcvContainer.adapter = adapter
    }

    private val loadMoreListener: FeedAdapter.RetryCallback =
        object : FeedAdapter.RetryCallback {
            override fun retry() {
                // This needs at least one stored page, since it indexes the last element of
                // feedAccounts, and it does not check loading.
                val endCursor = feedAccounts[feedAccounts.size - 1].endCursor
                fetchFeed(endCursor)
            }
        }

    override fun setListeners() {
        rcvContainer.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Fetches the next page only when the last item is visible, a page is loaded and
                // no request is pending.
                if (linearManager.findLastVisibleItemPosition() < linearManager.itemCount - 1) return
                if (loading || feedAccounts.isEmpty()) return
                val endCursor = feedAccounts[feedAccounts.size - 1].endCursor
                fetchFeed(endCursor)
            }
        })

        // Refresh and the retry button both restart from an empty cursor.
        swipeRefresh.setOnRefreshListener { fetchFeed("") }

        btnTryAgain.setOnClickListener { fetchFeed("") }

        btnHowToUse.setOnClickListener { AppUtils.openTip(context) }

        InfiniteScrollListener(rcvContainer, ItemClickHandler)
    }

    fun scrollToTop(): Boolean {
        try {
            val position = linearManager.findFirstVisibleItemPosition()
            // First visible positions 0 and 1 count as already at the top. In that case, or if an
            // exception is thrown, nothing scrolls and the result is false.
            if (position > 1) {
                // Scrolling is smooth only for short distances; from position 10 up the list
                // jumps. Example: 7 scrolls smoothly, 25 jumps.
                if (position < 10) rcvContainer.smoothScrollToPosition(0)
                else rcvContainer.scrollToPosition(0)
                return true
            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
        return false
    }

    private fun fetchFeed(cursor: String) {
        if (!AppUtils.isNetworkAvailable(context!!)) {
            swipeRefresh?.isRefreshing = false
            EventBus.getDefault().post(NoInternetFragEvent(true))
            return
        }

        // The stored login is reread on every request, so a changed account applies to the next
        // fetch.
        accountLogin = Hawk.get("data_account_in_use")
        FeedTask(object : FeedTask.FeedCallback {
            override fun onRequest(accountId: String) {
                EventBus.getDefault().post(AccountSelectEvent(true, accountId))
            }

            override fun onStart() {
                loading = true
                // Only a fresh load resets the adapter and the pages; page requests keep both.
                if (cursor == "") {
                    adapter.clearItems()
                    adapter.setState(AdapterState.State.LOADING)
                    feedAccounts.clear()
                    swipeRefresh?.isRefreshing = true
                }
            }

            override fun onSuccess(feedAccount: FeedAccount) {
                loading = false
                swipeRefresh?.isRefreshing = false
                // The page is stored before updateEmptyState so that its items count toward the
                // choice of view.
                feedAccounts.add(feedAccount)
                updateEmptyState(false)
                addAccountItems(feedAccount)
            }

            override fun onEmpty() {
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        adapter.setState(AdapterState.State.ERROR)
                        loading = false
                        swipeRefresh?.isRefreshing = false
                        updateEmptyState(true)
                    }
                })
            }

            override fun onEnd() {
                // The list is marked finished without adding a page; with no stored items the
                // no-item panel shows.
                adapter.setState(AdapterState.State.EMPTY)
                loading = false
                swipeRefresh?.isRefreshing = false
                updateEmptyState(false)
            }
        }).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            cursor, accountLogin.cookie, accountLogin.accountId
        )
    }

    private fun addAccountItems(account: FeedAccount) {
        // The cast succeeds for any ArrayList at runtime, whatever its element type, because
        // generics are erased.
        adapter.addItems(account.items as ArrayList<Any>, -1)
    }

    /**
     * Shows exactly one view: the list if any page has items, otherwise the error panel when error
     * is true, else the no-item panel. Example: two empty pages with error false show llNoItem.
     */
    private fun updateEmptyState(error: Boolean) {
        val items = ArrayList<Any>()
        for (i in feedAccounts.indices)
            items.addAll(feedAccounts[i].items)

        llNoItem?.visibility = View.GONE
        rcvContainer?.visibility = View.GONE
        llConnectError?.visibility = View.GONE
        if (items.isEmpty()) {
            if (error) llConnectError?.visibility = View.VISIBLE
            else llNoItem?.visibility = View.VISIBLE
        } else rcvContainer?.visibility = View.VISIBLE
    }
}
