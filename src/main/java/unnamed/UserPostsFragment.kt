/*
 * Shows a user's posts in a three-column grid, loading them page by page through a background task
 * and letting the user pick posts to download. initViews reads the user and cookie written by
 * newInstance, sets up the grid and adapter, then loads the first page with an empty cursor. Each
 * loaded page is kept in postUsers, so the next request can continue from the last page's
 * endCursor. Scrolling to the end, swipe-to-refresh and the retry button all go through loadPage,
 * whose callbacks toggle the loading flag and choose which of the list, empty or error views is
 * shown. Selection mode is switched by EventBus events while the fragment is started, and the
 * chosen posts are turned into Download and FeedAccountItem lists for a preview dialog.
 */
package unnamed

import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.florent37.viewanimator.ViewAnimator
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.Download
import com.selnevia.storysaver.entities.FeedAccountItem
import com.selnevia.storysaver.entities.FeedUrlItem
import com.selnevia.storysaver.entities.ObjInfo
import com.selnevia.storysaver.entities.PostUser
import com.selnevia.storysaver.entities.PostUserItem
import com.selnevia.storysaver.entities.User
import com.selnevia.storysaver.utils.CustomSwipeToRefresh

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus

class UserPostsFragment : AnimatedListFragment() {
    private lateinit var user: User
    private lateinit var cookie: String
    private lateinit var gridManager: GridLayoutManager
    /**
     * Set in a task's onStart and cleared in onLoaded, onFailed or onEnd; both scroll callbacks
     * check it so that reaching the bottom while a page is loading starts no new request.
     */
    private var loading = false
    /**
     * Last selection size reported by a PostItemEvent; the download button passes it as the
     * dialog's choice count, while a single tap passes 1.
     */
    private var downloadCount = 0
    /**
     * One entry per loaded page, in load order; a first-page load clears it, so the last entry
     * holds the cursor for the next page.
     */
    private val postUsers = ArrayList<PostUser>()
    /**
     * Reused by updateListMargins and set as the RecyclerView's params each time, so these margins
     * replace whatever params the list had before.
     */
    private val layoutParams = RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT
    )

    override fun getLayoutId(): Int {
        return R.layout.bd
    }

    override fun initViews() {
        adapter = PostUserAdapter()
        // Both values come from newInstance; the !! and the cast throw if the arguments are
        // absent, and a missing cookie falls back to the given default.
        user = arguments!!.getParcelable<User>("bundle_user") as User
        cookie = arguments!!.getString("bundle_cookie", "")
        initRecyclerView()
        // An empty cursor makes the first load reset the adapter and the page list before filling
        // them.
        loadPage("")
    }

    private fun initRecyclerView() {
        gridManager = GridLayoutManager(context, 3)
        // Items whose view type is 1 or 2 take all three columns; every other item takes one cell,
        // so ordinary posts sit three to a row.
        gridManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val type = adapter.getItemViewType(position)
                return if (type == 1 || type == 2) 3 else 1
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rcvContainer).layoutManager = gridManager
        adapter.bindItems(user, arrayListOf(), object : SelectionAdapter.SelectionListener {
            override fun onItemClicked(user: User, item: Any) {
                // A single tap previews just this post: its media become Download entries, the
                // choice count is 1 and the post is the only feed item.
                item as PostUserItem
                val downloads = item.toDownloads()
                showDownloadDialog(downloads, 1, arrayListOf(item))
            }

            override fun onLoadMore() {
                // Reads the last entry of postUsers, so it needs at least one loaded page.
                loadPage(postUsers[postUsers.size - 1].endCursor)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rcvContainer)
            .adapter = adapter
    }

    /**
     * Expands one post into one Download per media item. All of them share the post's short code
     * and caption, the fragment user's name and thumbnail, and one file number taken from
     * FileStore once before the loop; a post with three items gives three Downloads with the same
     * file number but their own ids and URLs.
     */
    private fun PostUserItem.toDownloads(): ArrayList<Download> {
        val downloads = ArrayList<Download>()
        val shortCode = shortCode
        val caption = caption
        val fileNumber = FileStore.nextFileNumber("p@", shortCode)
        val userName = user.userName
        val userThumb = user.userThumb
        for (i in items.indices) {
            val itemId = items[i].itemId
            val urlThumb = items[i].urlThumb
            val widthThumb = items[i].widthThumb
            val heightThumb = items[i].heightThumb
            val urlDownload = items[i].urlDownload
            val video = items[i].isVideo
            val download = Download(
                itemId, fileNumber, shortCode, "p@", userName,
                caption, userThumb, urlThumb, widthThumb, heightThumb, urlDownload, video
            )
            downloads.add(download)
        }
        return downloads
    }

    // An empty cursor reloads the list from the first page.
    private fun loadPage(cursor: String) {
        // Without a network, any spinner started by a swipe is stopped, a toast is shown and no
        // task starts, so the loading flag and page list stay as they are.
        if (!AppUtils.isNetworkAvailable(context!!)) {
            val swipeRefresh = view
                ?.findViewById<CustomSwipeToRefresh>(R.id.swipeRefresh)
            swipeRefresh?.isRefreshing = false
            ToastUtil.showToastResId(context!!, R.string.dm, Toast.LENGTH_SHORT)
            return
        }
        // The task gets the user id, cursor and cookie as its three string parameters and runs on
        // AsyncTask's thread pool executor instead of the serial default.
        PostUserLoadTask(object : PostUserLoadTask.PostUserCallback {
                override fun onStart() {
                    loading = true
                    // Only a first-page load resets state, so pages from an earlier load are not
                    // mixed in; later pages are appended.
                    if (cursor == "") {
                        val swipeRefresh = view
                            ?.findViewById<CustomSwipeToRefresh>(R.id.swipeRefresh)
                        swipeRefresh?.isRefreshing = true
                        adapter.clearItems()
                        adapter.setState(AdapterState.State.LOADING)
                        postUsers.clear()
                    }
                }

                // The page is recorded before updateEmptyState counts items across all pages, then
                // its items are appended at the adapter's end.
                override fun onLoaded(postUser: PostUser) {
                    loading = false
                    val swipeRefresh = view
                        ?.findViewById<CustomSwipeToRefresh>(R.id.swipeRefresh)
                    swipeRefresh?.isRefreshing = false
                    postUsers.add(postUser)
                    updateEmptyState(false)
                    showPostUser(postUser)
                }

                // The error view appears only when no page held so far has items; with earlier
                // pages loaded, the list stays visible and the adapter shows its error state.
                override fun onFailed() {
                    adapter.setState(AdapterState.State.ERROR)
                    loading = false
                    val swipeRefresh = view
                        ?.findViewById<CustomSwipeToRefresh>(R.id.swipeRefresh)
                    swipeRefresh?.isRefreshing = false
                    updateEmptyState(true)
                }

                override fun onEnd() {
                    // Marks the adapter EMPTY, then chooses the visible view from the pages
                    // already held.
                    adapter.setState(AdapterState.State.EMPTY)
                    loading = false
                    val swipeRefresh = view
                        ?.findViewById<CustomSwipeToRefresh>(R.id.swipeRefresh)
                    swipeRefresh?.isRefreshing = false
                    updateEmptyState(false)
                }
            })
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, user.userId.toString(), cursor, cookie)
    }

    /**
     * Hides all three views, then shows one: the list when any loaded page has items, else the
     * connection error view if isConnectError is true, else the no-items view. For example, two
     * pages holding 0 and 12 items show the list.
     */
    private fun updateEmptyState(isConnectError: Boolean) {
        val items: MutableList<Any> = ArrayList()
        for (i in postUsers.indices) {
            items.addAll(postUsers[i].items)
        }
        view?.findViewById<View>(R.id.llNoItem)?.visibility = View.GONE
        view?.findViewById<RecyclerView>(R.id.rcvContainer)?.visibility = View.GONE
        view?.findViewById<View>(R.id.llConnectError)?.visibility = View.GONE
        if (items.isEmpty()) {
            if (isConnectError) view?.findViewById<View>(R.id.llConnectError)?.visibility =
                View.VISIBLE else view?.findViewById<View>(R.id.llNoItem)?.visibility =
                View.VISIBLE
        } else view?.findViewById<RecyclerView>(R.id.rcvContainer)?.visibility =
            View.VISIBLE
    }

    private fun showPostUser(postUser: PostUser) {
        // The cast needs the page's items to be an ArrayList at runtime; otherwise it throws
        // ClassCastException.
        val items = postUser.items as ArrayList<Any>
        adapter.addItems(items, -1)
    }

    override fun setListeners() {
        requireView().findViewById<RecyclerView>(R.id.rcvContainer).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Acts only once the last item is visible and no load is running.
                if (gridManager.findLastVisibleItemPosition() < gridManager.itemCount - 1) return
                if (loading) return
                val lastPageIndex = postUsers.size - 1
                // Continues from the last page's cursor; before the first page arrives nothing is
                // requested.
                if (lastPageIndex >= 0 && lastPageIndex <= postUsers.size - 1) loadPage(postUsers[postUsers.size - 1].endCursor)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Applies the same end-of-list rule when scrolling state changes: if the list
                // cannot scroll further down and nothing is loading, the next page is requested.
                if (recyclerView.canScrollVertically(1)) return
                if (loading) return
                if (postUsers.isNotEmpty()) loadPage(postUsers[postUsers.size - 1].endCursor)
            }
        })
        // Refresh and retry both restart from the first page.
        requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeRefresh).setOnRefreshListener { loadPage("") }
        requireView().findViewById<LinearLayout>(R.id.btnTryAgain).setOnClickListener { loadPage("") }
        // Leaves selection mode here and posts a CancelSelectEvent tagged with tab 1, the same tab
        // number this fragment accepts in SelectModeEvent.
        requireView().findViewById<RelativeLayout>(R.id.btnCancel).setOnClickListener {
            setSelectionMode(false)
            EventBus.getDefault().post(CancelSelectEvent(true, 1))
        }
        requireView().findViewById<RelativeLayout>(R.id.btnDownload).setOnClickListener {
            if (!AppUtils.isNetworkAvailable(context!!)) {
                ToastUtil.showToastResId(context!!, R.string.dm, Toast.LENGTH_SHORT)
            } else collectDownloads()
        }
        requireView().findViewById<LinearLayout>(R.id.btnHowToUse).setOnClickListener { AppUtils.openTip(context) }
    }

    /**
     * Builds one flat Download list from every selected post, in selection order; with nothing
     * selected a toast is shown and no dialog opens. Each selected item is cast to PostUserItem,
     * so the selection must hold only posts.
     */
    private fun collectDownloads() {
        val selectedList = adapter.selectedList
        if (selectedList.isEmpty()) {
            ToastUtil.showToast(context!!, getString(R.string.b3), Toast.LENGTH_SHORT)
            return
        }
        val downloads = ArrayList<Download>()
        for (i in selectedList.indices) {
            val postDownloads = (selectedList[i] as PostUserItem).toDownloads()
            downloads.addAll(postDownloads)
        }
        showDownloadDialog(downloads, downloadCount, selectedList as ArrayList<PostUserItem>)
    }

    private fun showDownloadDialog(
        items: ArrayList<Download>,
        choicesCount: Int,
        postUserItems: ArrayList<PostUserItem>
    ) {
        val padding = resources.getDimensionPixelSize(R.dimen.fs)
        val dialog = DownloadPreviewDialog(
            context!!,
            "p@",
            AppUtils.getWidthWithPadding(
                activity!!,
                padding
            )
        )
        // The cast to ArrayList<ObjInfo> is unchecked because of type erasure, so it succeeds at
        // runtime whatever the element type.
        dialog.bindWithInfo(user, items, choicesCount, postUserItems.toFeedItems() as ArrayList<ObjInfo>).show()
    }

    /**
     * Converts each selected post and its media into the FeedAccountItem and FeedUrlItem types the
     * dialog takes, keeping order. The first FeedAccountItem argument is fixed at 0, and each
     * media item's thumbnail URL is passed as its display URL.
     */
    private fun ArrayList<PostUserItem>.toFeedItems(): ArrayList<FeedAccountItem> {
        val accountItems = ArrayList<FeedAccountItem>()
        for (i in indices) {
            val shortCode = this[i].shortCode
            val urlThumb = this[i].urlThumb
            val name = this[i].name
            val fullName = this[i].fullName
            val location = this[i].location
            val likes = this[i].likes
            val caption = this[i].caption
            val time = this[i].time
            val feedUrls = ArrayList<FeedUrlItem>()
            for (j in this[i].items.indices) {
                val itemId = this[i].items[j].itemId
                val isVideo = this[i].items[j].isVideo
                val urlDisplay = this[i].items[j].urlThumb
                val widthThumb = this[i].items[j].widthThumb
                val heightThumb = this[i].items[j].heightThumb
                val urlDownload = this[i].items[j].urlDownload
                val feedUrlItem = FeedUrlItem(
                    itemId, isVideo, urlDisplay, widthThumb, heightThumb, urlDownload
                )
                feedUrls.add(feedUrlItem)
            }
            val feedAccountItem = FeedAccountItem(
                0,
                shortCode,
                urlThumb,
                name,
                fullName,
                location,
                likes,
                caption,
                time,
                feedUrls
            )
            accountItems.add(feedAccountItem)
        }
        return accountItems
    }

    override fun onStart() {
        super.onStart()
        // Registered only between onStart and onStop, so events posted while the fragment is
        // stopped do not reach it.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: SelectModeEvent) {
        // Only events for tab 1 apply here; selection changes for other tabs are ignored.
        if (event.positionTab != 1) return
        setSelectionMode(event.isSelectMode)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: PostItemEvent) {
        // Deselect events are ignored, so the count and the button label keep the last selected
        // size.
        if (!event.isSelect) return
        downloadCount = event.size
        requireView().findViewById<TextView>(R.id.txtDownload).text = "${getString(R.string.b2)} (${event.size})"
    }

    /**
     * Cancels any running panel animation first so that show and hide never overlap, then animates
     * from the panel's current alpha and offset, so reversing halfway carries on from where it
     * stopped. Showing makes the panel visible as it starts and enlarges the list's bottom margin.
     * Hiding slides it 50 px down while fading, sets it GONE only when done, and makes the bottom
     * margin equal to the top margin.
     */
    override fun setSelectionMode(isSelectMode: Boolean) {
        adapter.setSelectionMode(isSelectMode)
        animator.cancel()
        if (isSelectMode) {
            // The label restarts at zero each time selection mode opens.
            requireView().findViewById<TextView>(R.id.txtDownload).text = "${getString(R.string.b2)} (0)"
            animator = ViewAnimator.animate(view?.findViewById<View>(R.id.layoutDownload))
                .alpha(requireView().findViewById<View>(R.id.layoutDownload).alpha, 1f)
                .onStart { view?.findViewById<View>(R.id.layoutDownload)?.visibility = View.VISIBLE }
                .translationY(requireView().findViewById<View>(R.id.layoutDownload).translationY, 0f)
                .duration(200L)
                .start()
            updateListMargins(resources.getDimension(R.dimen.dq).toInt())
        } else {
            animator = ViewAnimator.animate(view?.findViewById<View>(R.id.layoutDownload))
                .alpha(requireView().findViewById<View>(R.id.layoutDownload).alpha, 0f)
                .translationY(requireView().findViewById<View>(R.id.layoutDownload).translationY, 50f)
                .duration(200L)
                .onStop { view?.findViewById<View>(R.id.layoutDownload)?.visibility = View.GONE }
                .start()
            updateListMargins(resources.getDimension(R.dimen.fx).toInt())
        }
    }

    private fun updateListMargins(bottomMargin: Int) {
        // Side and top margins come from fixed dimensions; only the bottom margin changes with
        // selection mode.
        val sideMargin = resources.getDimension(R.dimen.fw).toInt()
        val topMargin = resources.getDimension(R.dimen.fx).toInt()
        layoutParams.setMargins(sideMargin, topMargin, sideMargin, bottomMargin)
        requireView().findViewById<RecyclerView>(R.id.rcvContainer).layoutParams = layoutParams
    }

    companion object {
        /**
         * The bundle keys must match the ones read in initViews.
         */
        fun newInstance(user: User, cookie: String): UserPostsFragment {
            val fragment = UserPostsFragment()
            val bundle = Bundle()
            bundle.putParcelable("bundle_user", user)
            bundle.putString("bundle_cookie", cookie)
            fragment.arguments = bundle
            return fragment
        }
    }
}
