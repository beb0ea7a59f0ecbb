/*
 * Shows a user's items in a two-column grid, fetched page by page through UserFeedTask with the
 * user, cookie and account id taken from the fragment arguments, and lets items be downloaded one
 * at a time or as a selection. A fetch with an empty maxId starts over; later fetches continue
 * from the maxId of the last IgUser kept in pages. Each loaded page is appended to pages, and
 * updateEmptyState scans them to decide whether the grid, the no-item view or the connection-error
 * view is shown. EventBus events, received only between onStart and onStop, switch selection mode
 * and update the selected count on the download button.
 */
package unnamed

import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.florent37.viewanimator.ViewAnimator
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.Download
import com.selnevia.storysaver.entities.IgUser
import com.selnevia.storysaver.entities.IgUserItem
import com.selnevia.storysaver.entities.ObjInfo
import com.selnevia.storysaver.entities.User

import kotlinx.android.synthetic.main.bd.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus
import unnamed.StoryViewerFragment.Factory.BUNDLE_ACCOUNT_ID
import unnamed.StoryViewerFragment.Factory.BUNDLE_COOKIE
import unnamed.StoryViewerFragment.Factory.BUNDLE_USER

/**
 * Must be created through newInstance, because initViews reads its arguments with !! and casts the
 * user without a check.
 */
class UserStoriesFragment : AnimatedListFragment() {

    private lateinit var user: User
    private lateinit var cookie: String
    private lateinit var accountId: String

    private lateinit var gridManager: GridLayoutManager
    /**
     * Set when a fetch starts and cleared by success, empty or end, so scrolling does not start a
     * second fetch while one is running.
     */
    private var loading = false
    /**
     * Last size reported by an IgItemEvent whose isSelect is true; it is passed as the choice
     * count when the selection is downloaded.
     */
    private var downloadCount = 0
    /**
     * One IgUser per loaded page, in order. The last entry's maxId is the cursor for the next
     * page.
     */
    private val pages = ArrayList<IgUser>()
    /**
     * A single params object, reused each time setListBottomMargin changes the margins.
     */
    private val listParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    override fun getLayoutId(): Int {
        return R.layout.bd
    }

    override fun initViews() {
        adapter = UserListAdapter()

        user = arguments!!.getParcelable<Parcelable>(BUNDLE_USER) as User
        cookie = arguments!!.getString(BUNDLE_COOKIE, "")
        accountId = arguments!!.getString(BUNDLE_ACCOUNT_ID, "")

        setupRecycler()
        // An empty maxId requests the first page, so the task's onStart also clears any existing
        // items.
        fetchPage("")
    }

    private fun setupRecycler() {
        gridManager = GridLayoutManager(context, 2)
        // Other view types fill one of the two columns, so regular items show two to a row.
        gridManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // View types 1 and 2 take the full row
                return when (adapter.getItemViewType(position)) {
                    1, 2 -> 2
                    else -> 1
                }
            }
        }

        rcvContainer.layoutManager = gridManager
        // Starts with an empty list; items are added only as fetchPage delivers pages.
        adapter.bindItems(user, ArrayList<Any>(), object : SelectionAdapter.SelectionListener {
            override fun onItemClicked(user: User, item: Any) {
                val clickedItem = item as IgUserItem
                val igUserItems = ArrayList<IgUserItem>()
                igUserItems.add(clickedItem)
                // A single tap opens the dialog for just that item with a choice count of 1,
                // whether or not selection mode is on.
                showDownloadDialog(getDownloads(clickedItem), 1, igUserItems)
            }

            override fun onLoadMore() {
                fetchPage(pages[pages.size - 1].maxId)
            }

        })
        rcvContainer.adapter = adapter
    }

    private fun getDownloads(item: IgUserItem): ArrayList<Download> {
        val downloads = ArrayList<Download>()
        // Each item yields exactly one Download, so the list has as many entries as the items it
        // came from.
        downloads.add(
            Download(
                item.id,
                FileStore.nextFileNumber("tv@", item.shortCode),
                item.shortCode,
                "tv@",
                item.userName,
                item.description,
                item.userThumb,
                item.urlThumb,
                item.urlDownload,
                true
            )
        )
        return downloads
    }

    private fun fetchPage(maxId: String) {
        // When offline, no task starts: the refresh spinner stops, a toast appears and loading
        // keeps its previous value.
        if (!AppUtils.isNetworkAvailable(context!!)) {
            swipeRefresh?.isRefreshing = false
            ToastUtil.showToastResId(context!!, R.string.dm, Toast.LENGTH_SHORT)
            return
        }
        UserFeedTask(object : UserFeedTask.UserCallback {
            override fun onStart() {
                loading = true
                // Only a first-page request clears the adapter and pages, so a refresh replaces
                // the list while later pages append to it.
                if (maxId.isEmpty()) {
                    swipeRefresh?.isRefreshing = true
                    adapter.clearItems()
                    pages.clear()
                }
                adapter.setState(AdapterState.State.LOADING)
            }

            override fun onSuccess(igUser: IgUser) {
                loading = false
                swipeRefresh?.isRefreshing = false
                // The page is stored before updateEmptyState runs, so its items count toward the
                // empty check.
                pages.add(igUser)
                updateEmptyState(false)
                showUserItems(igUser)
            }

            override fun onEmpty() {
                // This callback posts its work to the main looper; it marks the adapter as ERROR
                // and shows the connection-error view only if no stored page holds items.
                Handler(Looper.getMainLooper()).post {
                    adapter.setState(AdapterState.State.ERROR)
                    loading = false
                    swipeRefresh?.isRefreshing = false
                    updateEmptyState(true)
                }
            }

            override fun onEnd() {
                // Marks the adapter EMPTY; if no stored page has items, updateEmptyState(false)
                // shows the no-item view.
                adapter.setState(AdapterState.State.EMPTY)
                loading = false
                swipeRefresh?.isRefreshing = false
                updateEmptyState(false)
            }

            override fun onRequest(accountId: String) {
                EventBus.getDefault().post(LoggedOutEvent(true, accountId))
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
            user.userId.toString(),
            maxId,
            cookie,
            accountId
        )
    }

    private fun showUserItems(igUser: IgUser) {
        adapter.addItems(igUser.items as ArrayList<Any>, -1)
    }

    /**
     * Example: with connectError true but an earlier page holding three items, the grid stays
     * visible and the error view stays hidden.
     */
    private fun updateEmptyState(connectError: Boolean) {
        val items = ArrayList<Any>()
        for (i in pages.indices) {
            items.addAll(pages[i].items)
        }

        // All three views are hidden first, so exactly one of them is visible afterwards.
        llNoItem?.visibility = View.GONE
        rcvContainer?.visibility = View.GONE
        llConnectError?.visibility = View.GONE

        if (items.isEmpty()) {
            if (connectError) {
                llConnectError?.visibility = View.VISIBLE
            } else {
                llNoItem?.visibility = View.VISIBLE
            }
        } else {
            rcvContainer?.visibility = View.VISIBLE
        }
    }

    override fun setListeners() {
        rcvContainer.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (gridManager.findLastVisibleItemPosition() < (gridManager.itemCount - 1)) {
                    return
                }

                if (loading) {
                    return
                }

            }

            // Requests the next page when the scroll state changes while the list cannot move
            // further down and no fetch is running.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (recyclerView.canScrollVertically(1)) {
                    return
                }

                if (loading) {
                    return
                }
                fetchPage(pages[pages.size - 1].maxId)
            }
        })

        // Pull-to-refresh and the retry button both restart from the first page.
        swipeRefresh.setOnRefreshListener { fetchPage("") }

        btnTryAgain.setOnClickListener { fetchPage("") }

        // Leaves selection mode here and broadcasts CancelSelectEvent for tab 2, the same tab
        // number this fragment filters on.
        btnCancel.setOnClickListener {
            setSelectionMode(false)
            EventBus.getDefault().post(CancelSelectEvent(true, 2))
        }

        btnDownload.setOnClickListener {
            if (!AppUtils.isNetworkAvailable(context!!)) ToastUtil.showToastResId(context!!, R.string.dm, Toast.LENGTH_SHORT) else downloadSelectedItems()
        }

        btnHowToUse.setOnClickListener { AppUtils.openTip(context) }
    }

    private fun downloadSelectedItems() {
        val selectedItems = adapter.selectedList
        // An empty selection only shows a toast, and no dialog opens.
        if (selectedItems.isEmpty()) {
            ToastUtil.showToast(context!!, getString(R.string.b3), Toast.LENGTH_SHORT)
            return
        }

        val downloads = ArrayList<Download>()
        for (item in selectedItems)
            downloads.addAll(getDownloads(item as IgUserItem))

        // The choice count comes from the last IgItemEvent, not from selectedItems.size.
        showDownloadDialog(downloads, downloadCount, selectedItems as ArrayList<IgUserItem>)
    }

    private fun showDownloadDialog(downloads: ArrayList<Download>, choicesCount: Int, selectedItems: ArrayList<IgUserItem>) {
        // The dialog width comes from AppUtils.getWidthWithPadding, using the activity and this
        // padding dimension.
        val padding = resources.getDimensionPixelSize(R.dimen.fs)
        DownloadPreviewDialog(
            context!!,
            "tv@", AppUtils.getWidthWithPadding(activity!!, padding)
        ).bindWithInfo(user, downloads, choicesCount, selectedItems as ArrayList<ObjInfo>).show()
    }

    override fun onStart() {
        super.onStart()
        // Subscribers below receive events only while the fragment is started, since unregistering
        // happens in onStop.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: SelectModeEvent) {
        // Only events for tab 2 apply to this fragment.
        if (event.positionTab != 2)
            return

        setSelectionMode(event.isSelectMode)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: IgItemEvent) {
        // Events with isSelect false are ignored, so the previous count and label stay as they
        // were.
        if (!event.isSelect) return
        downloadCount = event.size
        txtDownload.text = "${getString(R.string.b2)} (${event.size})"
    }

    override fun setSelectionMode(inSelection: Boolean) {
        adapter.setSelectionMode(inSelection)

        // Stops any running bar animation so that a show and a hide never run on layoutDownload at
        // the same time.
        animator.cancel()
        if (inSelection) {
            txtDownload.text = "${getString(R.string.b2)} (0)"

            // Starts from the bar's current alpha and offset, so reversing partway continues
            // smoothly; the bar becomes visible when the animation begins.
            animator = ViewAnimator.animate(layoutDownload)
                .alpha(layoutDownload.alpha, 1f)
                .onStart { layoutDownload?.visibility = View.VISIBLE }
                .translationY(layoutDownload.translationY, 0f)
                .duration(200)
                .start()

            // While the bar is shown the list bottom margin is dq; when hidden it is fx, the same
            // value used for the top margin.
            setListBottomMargin(resources.getDimension(R.dimen.dq).toInt())
        } else {
            // The bar fades out and moves down 50 pixels, and it is set to GONE only when the
            // animation stops.
            animator = ViewAnimator.animate(layoutDownload)
                .alpha(layoutDownload.alpha, 0f)
                .translationY(layoutDownload.translationY, 50f)
                .duration(200)
                .onStop { layoutDownload?.visibility = View.GONE }
                .start()
            setListBottomMargin(resources.getDimension(R.dimen.fx).toInt())
        }
    }

    private fun setListBottomMargin(bottom: Int) {
        val side = resources.getDimension(R.dimen.fw).toInt()
        val top = resources.getDimension(R.dimen.fx).toInt()
        // fw is used on both sides; only the bottom margin depends on selection mode.
        listParams.setMargins(side, top, side, bottom)
        rcvContainer.layoutParams = listParams
    }

    companion object {
        /**
         * Stores the three values under the same keys that initViews reads back.
         */
        fun newInstance(user: User, cookie: String, accountId: String): UserStoriesFragment {
            val fragment = UserStoriesFragment()
            val bundle = Bundle()
            bundle.putParcelable(BUNDLE_USER, user)
            bundle.putString(BUNDLE_COOKIE, cookie)
            bundle.putString(BUNDLE_ACCOUNT_ID, accountId)
            fragment.arguments = bundle
            return fragment
        }
    }
}
