/*
 * Shows saved history items in three ViewPager tabs and reloads them with HistoryLoader on the
 * AsyncTask thread pool. initViews sets up the tab strip, then creates the three fragments, then
 * starts the first load. The loader's callbacks drive the refresh spinner, the empty view and the
 * container, and hand its three lists to tabs 0, 1 and 2. Each load writes false to the Hawk key
 * "is_need_read_metadata", and onResume checks it, so a later true value triggers a reload. The
 * companion functions give callers entry points to the private load, tab and data methods.
 */
package com.selnevia.storysaver.ui.activities

import android.content.Intent
import android.os.AsyncTask
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.HistoryDetail
import com.selnevia.storysaver.utils.CustomSwipeToRefresh
import com.selnevia.storysaver.utils.LineTabLayout
import com.orhanobut.hawk.Hawk
import unnamed.BaseActivity
import unnamed.AppUtils
import unnamed.FragmentTabsAdapter
import unnamed.HistoryIgFragment
import unnamed.HistoryLoader
import unnamed.HistoryPlayFragment
import unnamed.HistoryUserFragment
import unnamed.ItemsFragment

class HistoryActivity : BaseActivity() {
    companion object {
        /**
         * Does the same as a swipe refresh: it starts a new loadHistory.
         */
        fun refreshData(activity: HistoryActivity) {
            activity.loadHistory()
        }

        fun selectTab(activity: HistoryActivity, type: Int) {
            activity.setCurrentTab(type)
        }

        /**
         * type is a tab index from 0 to 2, matching the order in which setupTabs adds the
         * fragments.
         */
        fun setTabItems(activity: HistoryActivity, items: ArrayList<HistoryDetail>, type: Int) {
            activity.setTabData(items, type)
        }
    }

    /**
     * A value of -1 means no load has recorded a page yet; setupTabs reads it to choose between
     * the intent extra and the remembered page.
     */
    private var currentTab = -1
    private val fragments = arrayListOf<Fragment>()

    override fun getLayoutId(): Int {
        return R.layout.a6
    }

    override fun initViews() {
        applyStatusBarHeight(findViewById<View>(R.id.viewStatusBar))
        setupTabLayout()
        // Fragments must exist before loadHistory starts the loader, because its callbacks
        // index fragments by type.
        setupTabs()
        loadHistory()
    }

    private fun loadHistory() {
        // Written before the load starts, so the onResume check stays false until something sets
        // the key to true again.
        Hawk.put("is_need_read_metadata", false)
        // Records the page that is visible when each load begins.
        currentTab = findViewById<ViewPager>(R.id.vpgHistory).currentItem

        HistoryLoader(object : HistoryLoader.HistoryCallback {
            override fun onLoading() {
                // The ?. skips the change when a view is not found.
                findViewById<CustomSwipeToRefresh>(R.id.swipeRefresh)?.isRefreshing = true
                findViewById<View>(R.id.llNoItem)?.visibility = View.INVISIBLE
                findViewById<View>(R.id.rlContainer)?.visibility = View.INVISIBLE
            }

            override fun onLoaded(itemsStory: ArrayList<HistoryDetail>, itemsFeed: ArrayList<HistoryDetail>, itemsIg: ArrayList<HistoryDetail>) {
                findViewById<CustomSwipeToRefresh>(R.id.swipeRefresh)?.isRefreshing = false
                findViewById<View>(R.id.llNoItem)?.visibility = View.INVISIBLE
                findViewById<View>(R.id.rlContainer)?.visibility = View.VISIBLE
                // Story items go to tab 0 (HistoryPlayFragment), feed items to tab 1
                // (HistoryUserFragment) and ig items to tab 2 (HistoryIgFragment).
                setTabItems(this@HistoryActivity, itemsStory, 0)
                setTabItems(this@HistoryActivity, itemsFeed, 1)
                setTabItems(this@HistoryActivity, itemsIg, 2)
            }

            // Shows the no-item view and hides the container when the loader reports no items.
            override fun onEmpty() {
                findViewById<CustomSwipeToRefresh>(R.id.swipeRefresh)?.isRefreshing = false
                findViewById<View>(R.id.llNoItem)?.visibility = View.VISIBLE
                findViewById<View>(R.id.rlContainer)?.visibility = View.INVISIBLE
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun setupTabs() {
        fragments.add(HistoryPlayFragment())
        fragments.add(HistoryUserFragment())
        fragments.add(HistoryIgFragment())

        findViewById<ViewPager>(R.id.vpgHistory).adapter = FragmentTabsAdapter(supportFragmentManager, fragments)
        // With a limit of 3, all pages stay attached, so every fragment exists when setTabItems
        // fills it.
        findViewById<ViewPager>(R.id.vpgHistory).offscreenPageLimit = fragments.size
        // On the first call from initViews, currentTab is still -1, so the starting page comes
        // from "intent_history_tab", which defaults to 0.
        if (currentTab == -1) {
            findViewById<ViewPager>(R.id.vpgHistory).currentItem = intent.getIntExtra("intent_history_tab", 0)
        } else {
            findViewById<ViewPager>(R.id.vpgHistory).currentItem = currentTab
        }
    }

    /**
     * Every fragment must be an ItemsFragment for the cast to succeed, and an index outside 0..2
     * throws.
     */
    private fun setTabData(items: ArrayList<HistoryDetail>, type: Int) {
        (fragments[type] as ItemsFragment).setItems(items as ArrayList<Any>)
    }

    override fun initListeners() {
        findViewById<ImageView>(R.id.btnTrigger).setOnClickListener {
            AppUtils.openAdTrigger(this@HistoryActivity)
        }

        // Goes through onBackPressed, so the normal back handling applies.
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { onBackPressed() }
        findViewById<LinearLayout>(R.id.btnHowToUse).setOnClickListener {
            startActivity(Intent(this@HistoryActivity, TipActivity::class.java))
        }
        // Each of the three buttons moves the pager to its fixed tab index.
        findViewById<ImageView>(R.id.btnStory).setOnClickListener {
            selectTab(this@HistoryActivity, 0)
        }
        findViewById<ImageView>(R.id.btnFeed).setOnClickListener {
            selectTab(this@HistoryActivity, 1)
        }
        findViewById<ImageView>(R.id.btnIg).setOnClickListener {
            selectTab(this@HistoryActivity, 2)
        }
        findViewById<CustomSwipeToRefresh>(R.id.swipeRefresh).setOnRefreshListener {
            refreshData(this@HistoryActivity)
        }
    }

    override fun onResume() {
        super.onResume()
        // Hawk.get falls back to false when the key has never been written.
        if (isNeedRefresh()) {
            loadHistory()
        }
    }

    private fun isNeedRefresh(): Boolean {
        return Hawk.get("is_need_read_metadata", false)
    }

    private fun setupTabLayout() {
        findViewById<LineTabLayout>(R.id.lineTabLayout).setupWithViewPager(findViewById(R.id.vpgHistory), 3, AppUtils.getScreenWidth(this@HistoryActivity), object : LineTabLayout.OnTabSelectedListener {
            // Both colors are read once, when the listener object is created.
            private val selectedColor = resources.getColor(R.color.ct)
            private val normalColor = resources.getColor(R.color.ci)

            override fun onTabSelected(position: Int) {
                // Tints the selected tab's button with one color and the other two with the normal
                // color; any position other than 0 or 1 is treated as tab 2.
                when (position) {
                    0 -> {
                        findViewById<ImageView>(R.id.btnStory).setColorFilter(selectedColor)
                        findViewById<ImageView>(R.id.btnFeed).setColorFilter(normalColor)
                        findViewById<ImageView>(R.id.btnIg).setColorFilter(normalColor)
                    }
                    1 -> {
                        findViewById<ImageView>(R.id.btnStory).setColorFilter(normalColor)
                        findViewById<ImageView>(R.id.btnFeed).setColorFilter(selectedColor)
                        findViewById<ImageView>(R.id.btnIg).setColorFilter(normalColor)
                    }
                    else -> {
                        findViewById<ImageView>(R.id.btnStory).setColorFilter(normalColor)
                        findViewById<ImageView>(R.id.btnFeed).setColorFilter(normalColor)
                        findViewById<ImageView>(R.id.btnIg).setColorFilter(selectedColor)
                    }
                }
            }
        })
    }

    /**
     * Does no range check; the shown callers pass only 0, 1 or 2.
     */
    private fun setCurrentTab(type: Int) {
        findViewById<ViewPager>(R.id.vpgHistory).currentItem = type
    }
}
