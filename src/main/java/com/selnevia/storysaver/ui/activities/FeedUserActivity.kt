/*
 * Shows the feeds held in FeedCache as a vertical list, with each feed's items sorted by name, and
 * lets the user delete all of a feed's files at once. initViews builds the recycler and adapter,
 * fills the adapter and then scrolls to the position given in the intent. itemListener handles the
 * adapter's delete and empty callbacks. Every way out goes through finish, which clears FeedCache,
 * so the cached feeds last only as long as this screen. While started, the activity is registered
 * on the default EventBus and opens an OfferDialog whenever a ShowProEvent arrives.
 */
package com.selnevia.storysaver.ui.activities

import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.FeedAccountItem
import com.selnevia.storysaver.entities.HistoryDetail
import com.selnevia.storysaver.entities.HistoryFeed
import com.selnevia.storysaver.utils.CustomSwipeToRefresh
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.BaseActivity
import unnamed.ConfirmDialog
import unnamed.AppUtils
import unnamed.FeedAdapter2
import unnamed.FeedCache
import unnamed.InfiniteScrollListener
import unnamed.ItemVisibleEvent
import unnamed.OfferDialog
import unnamed.ShowProEvent
import unnamed.StateFeedVideoEvent
import unnamed.ToastUtil

class FeedUserActivity : BaseActivity() {
    private lateinit var adapter: FeedAdapter2
    private lateinit var linearManager: LinearLayoutManager
    /**
     * Read once when the activity is created; a deletion removes the feed from this list and from
     * the adapter separately.
     */
    private val feeds = FeedCache.getFeedItems()

    override fun getLayoutId(): Int {
        return R.layout.a5
    }

    override fun initViews() {
        applyStatusBarHeight(findViewById<View>(R.id.viewStatusBar))
        // Must run before showFeeds, which calls setItems on the lateinit adapter.
        setupRecycler()
        showFeeds()
    }

    private fun showFeeds() {
        // With an empty cache the screen closes at once, and finish also clears the cache.
        if (feeds.isEmpty()) {
            finish()
            return
        }
        for (i in feeds.indices) {
            sortItems(feeds[i].items)
        }
        adapter.setItems(feeds as ArrayList<Any>, -1)

        // Falls back to the first row when the extra is absent.
        val pos = intent.getIntExtra("intent_feed_user_position", 0)
        findViewById<RecyclerView>(R.id.rcvContainer).scrollToPosition(pos)
    }

    /**
     * Sorts in place, ascending by name; for example, items named "b" and "a" end up in the order
     * "a", "b".
     */
    private fun sortItems(items: ArrayList<HistoryDetail>) {
        items.sortWith(Comparator<HistoryDetail> { v1, v2 ->
            v1.name.compareTo(v2.name)
        })
    }

    private fun setupRecycler() {
        findViewById<CustomSwipeToRefresh>(R.id.swipeRefresh).isEnabled = false
        findViewById<CustomSwipeToRefresh>(R.id.swipeRefresh).isRefreshing = false

        val videoWidth = resources.getDimensionPixelSize(R.dimen.d_)
        // The adapter gets the padded width from AppUtils.getWidthWithPadding and reports deletes
        // and emptiness back through itemListener.
        adapter = FeedAdapter2(AppUtils.getWidthWithPadding(this, videoWidth), itemListener)
        linearManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rcvContainer).layoutManager = linearManager
        findViewById<RecyclerView>(R.id.rcvContainer).adapter = adapter
    }

    private val itemListener = object : FeedAdapter2.FeedCallback {
        override fun onDelete(feedItem: FeedAccountItem, position: Int) {
            // The adapter position indexes feeds directly, so the adapter's order and this list's
            // order have to match.
            val historyFeed = feeds[position]

            ConfirmDialog(this@FeedUserActivity, historyFeed, object : ConfirmDialog.ConfirmListener {
                override fun onConfirm(historyFeed: HistoryFeed) {
                    // Counts the successful deletions; a failed file does not stop the loop. For
                    // example, 3 items with 2 deleted gives 2, so the feed stays listed and the al
                    // toast shows. A feed with no items gives 0 == 0 and is removed with the ao
                    // toast.
                    var countDelete = 0
                    for (i in 0 until historyFeed.items.size) {
                        val isDeleted = AppUtils.deleteFile(historyFeed.items[i].name, historyFeed.items[i].pathAbsolute)
                        if (isDeleted) {
                            countDelete++
                        }
                    }
                    // Only drop the feed from the list when every one of its files was removed
                    if (countDelete == historyFeed.items.size) {
                        ToastUtil.showToast(this@FeedUserActivity, getString(R.string.ao), Toast.LENGTH_SHORT)
                        // Removed from the adapter by item and from feeds by object, which keeps
                        // the two in step.
                        adapter.removeItem(feedItem)
                        feeds.remove(historyFeed)
                    } else {
                        ToastUtil.showToast(this@FeedUserActivity, getString(R.string.al), Toast.LENGTH_SHORT)
                    }
                }
            }).show()
        }

        // The adapter calls this when it has nothing left to show; closing also clears FeedCache
        // through finish.
        override fun onEmpty() {
            finish()
        }
    }

    override fun initListeners() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

        findViewById<ImageView>(R.id.btnTrigger).setOnClickListener {
            AppUtils.openAdTrigger(this@FeedUserActivity)
        }

        // Hands the recycler and ItemPositionPoster to InfiniteScrollListener.
        InfiniteScrollListener(findViewById(R.id.rcvContainer), ItemPositionPoster)
    }

    object ItemPositionPoster : Function1<Int, Unit> {
        /**
         * Posts StateFeedVideoEvent(false) first and ItemVisibleEvent(position) second, in that
         * order.
         */
        override fun invoke(position: Int) {
            EventBus.getDefault().post(StateFeedVideoEvent(false))
            EventBus.getDefault().post(ItemVisibleEvent(position))
        }
    }

    /**
     * Goes straight to finish instead of the default back handling, so FeedCache is cleared here
     * too.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * Clears FeedCache before closing; the empty check in showFeeds, the back button, the back
     * press and onEmpty all end here.
     */
    override fun finish() {
        FeedCache.clearFeedItems()
        super.finish()
    }

    /**
     * Registration lasts only from onStart to onStop, so ShowProEvent is handled only while the
     * activity is visible.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * Runs on the main thread because it shows a dialog; event.from is passed on to show.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: ShowProEvent) {
        OfferDialog(this@FeedUserActivity, emptyRunnable).show(event.from)
    }

    /**
     * Does nothing; it is only passed to OfferDialog as its Runnable.
     */
    private val emptyRunnable = Runnable {

    }

}
