package com.selnevia.storysaver.ui.activities

import android.content.Context
import android.os.AsyncTask
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.AccountLogin
import com.selnevia.storysaver.entities.Download
import com.selnevia.storysaver.entities.Highlight
import com.selnevia.storysaver.entities.HighlightItem
import com.selnevia.storysaver.entities.User
import com.selnevia.storysaver.utils.CustomSwipeToRefresh
import com.makeramen.roundedimageview.RoundedImageView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.AdHelper
import unnamed.AppUtils
import unnamed.BaseActivity
import unnamed.ClickDownloadEvent
import unnamed.DownloadPreviewDialog
import org.greenrobot.eventbus.EventBus
import unnamed.FileStore
import unnamed.HighlightAdapter
import unnamed.HighlightsLoadTask
import unnamed.LoggedOutDialog
import unnamed.OfferDialog
import unnamed.SelectModeEvent
import unnamed.SelectedItemEvent
import unnamed.SelectionAdapter
import unnamed.ShowProEvent
import unnamed.ToastUtil

class ItemHighlightActivity : BaseActivity() {

    private lateinit var user: User
    private lateinit var highlight: Highlight
    private var cookie: String = ""
    private var accountId: String = ""

    private val adapter = HighlightAdapter()
    /**
     * Last size reported by SelectedItemEvent; startDownload passes it to the preview dialog.
     */
    private var selectedCount = 0

    private var selectMode = false
    /**
     * Both popup fields are lateinit, so setupPopup must run before the menu is shown or
     * setSelectLabel is called, or an UninitializedPropertyAccessException is thrown.
     */
    private lateinit var popupWindow: PopupWindow
    private lateinit var popupView: View
    /**
     * Holds the running bar animation so applyDownloadBar can cancel it before starting the
     * opposite one.
     */
    private var animator = ViewAnimator()

    /**
     * One shared params object; updateListMargins changes it and reassigns it to the list on every
     * bar toggle.
     */
    private val listLayoutParams = RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT
    )

    override fun getLayoutId() = R.layout.activity_item_highlight

    override fun initViews() {
        applyStatusBarHeight(findViewById(R.id.viewStatusBar))

        // The casts throw if the extras have other types, and the !! calls throw if the cookie or
        // account id extra is absent.
        user = intent.getParcelableExtra<Parcelable>("intent_user") as User
        highlight = intent.getSerializableExtra("intent_highlight") as Highlight
        cookie = intent.getStringExtra("intent_cookie")!!
        accountId = intent.getStringExtra("intent_account_id")!!

        Glide.with(applicationContext).load(highlight.urlThumb)
            .into(findViewById<RoundedImageView>(R.id.imvThumb))
        findViewById<TextView>(R.id.txtUserName).text = highlight.title
        findViewById<TextView>(R.id.txtTime).text =
            AppUtils.formatTimestamp(highlight.latestReelMedia)

        // Loading starts before setupPopup, but results come back through the callback, so the
        // popup exists by then.
        loadHighlights(highlight.id, cookie, accountId)
        setupPopup()

        trackExitEvent()
    }

    private fun trackExitEvent() {
        val context: Context = this
        if (!AdHelper.isAdEnabled(context)) {
            return
        }
        AdHelper.logEvent(context, "_it_highlight_exit")
    }

    /**
     * Without a network this only stops the refresh spinner and shows a toast, so a
     * pull-to-refresh never stays spinning.
     */
    private fun loadHighlights(highlightId: String?, cookie: String?, accountId: String?) {
        if (!AppUtils.isNetworkAvailable(this)) {
            findViewById<CustomSwipeToRefresh>(R.id.swipeRefresh)?.isRefreshing = false
            ToastUtil.showToastResId(this, R.string.no_internet_connection, android.widget.Toast.LENGTH_SHORT)
            return
        }

        // The thread pool executor lets this task run in parallel with other AsyncTasks instead of
        // waiting in the serial queue.
        HighlightsLoadTask(HighLightCallback()).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            highlightId,
            cookie,
            accountId
        )
    }

    private inner class HighLightCallback : HighlightsLoadTask.HighlightCallback {
        override fun onStart() {
            findViewById<CustomSwipeToRefresh>(R.id.swipeRefresh).isRefreshing = true
        }

        override fun onFailed() {
            // View changes go through runOnUiThread, as in onRetry.
            runOnUiThread {
                findViewById<CustomSwipeToRefresh>(R.id.swipeRefresh)?.isRefreshing = false
                findViewById<View>(R.id.llConnectError)?.visibility = View.VISIBLE
            }
        }

        override fun onRetry(accountId: String) {
            runOnUiThread {
                LoggedOutDialog(this@ItemHighlightActivity, accountId, object : LoggedOutDialog.LoggedOutCallback {
                    override fun onLogBackIn() {
                        AppUtils.startLoginActivity(this@ItemHighlightActivity, "https://www.instagram.com/accounts/login/")
                    }

                    override fun onSwitchAccount(account: AccountLogin) {
                        AppUtils.openMain(this@ItemHighlightActivity)
                    }
                }).show()
            }
        }

        /**
         * Each successful load, including refreshes and retries, rebuilds the grid through
         * setupGrid.
         */
        override fun onLoaded(values: ArrayList<HighlightItem>) {
            // Skips view updates when the activity is already closing and the result arrives late.
            if (isFinishing) {
                return
            }
            (findViewById<View?>(R.id.llConnectError))?.visibility = View.GONE
            findViewById<CustomSwipeToRefresh?>(R.id.swipeRefresh)?.isRefreshing = false
            setupGrid(values)
        }
    }

    private fun setupGrid(highLightData: ArrayList<HighlightItem>) {
        val layoutManager = GridLayoutManager(this, 3).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // With 3 spans per row, an item of view type 1 returns 3 and fills a row alone,
                // while every other item returns 1 and takes a third of a row.
                override fun getSpanSize(position: Int): Int {
                    // View type 1 spans the full row
                    return if (adapter.getItemViewType(position) == 1) 3 else 1
                }
            }
        }
        findViewById<RecyclerView>(R.id.rcvItemsHighlight).layoutManager = layoutManager

        @Suppress("UNCHECKED_CAST")
        adapter.bindItems(user, highLightData as ArrayList<Any>, object : SelectionAdapter.SelectionListener {
            override fun onItemClicked(user: User, item: Any) {
                // A single tap builds a one-item download list, so the dialog is given a count of
                // 1.
                showDownloadDialog(user, arrayListOf(toDownload(item as HighlightItem)), 1)
            }

            override fun onLoadMore() {}
        })
        findViewById<RecyclerView>(R.id.rcvItemsHighlight).adapter = adapter
    }

    private fun setupPopup() {
        // The menu view is inflated once and reused for every drop-down; its select label is
        // rewritten by setSelectLabel.
        popupView = (getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.layout_menu_story, null)

        popupView.findViewById<TextView>(R.id.btnSelect).setOnClickListener {
            selectMode = !selectMode
            applyDownloadBar(selectMode)
            setSelectLabel(selectMode)
            popupWindow.dismiss()
        }
        popupView.findViewById<TextView>(R.id.btnOpenInsta).setOnClickListener {
            openInstagram()
            popupWindow.dismiss()
        }

        popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Focusable plus outside-touchable lets a tap outside the popup or the back key dismiss
        // it.
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
    }

    private fun setSelectLabel(selecting: Boolean) {
        if (selecting) {
            popupView.findViewById<TextView>(R.id.btnSelect).text =
                getString(R.string.label_select_active)
        } else {
            popupView.findViewById<TextView>(R.id.btnSelect).text =
                getString(R.string.label_select_inactive)
        }
    }

    private fun openInstagram() {
        AppUtils.openUserPage(this, "com.instagram.android", "https://www.instagram.com", user.userName)
    }

    override fun initListeners() {
        findViewById<View>(R.id.btnMenu).setOnClickListener {
            // The negative x offset shifts the menu 128 dp to the left of the button's left edge.
            popupWindow.showAsDropDown(findViewById(R.id.btnMenu), -AppUtils.dpToPx(128), 0)
        }

        findViewById<View>(R.id.btnBack).setOnClickListener { onBackPressed() }

        findViewById<View>(R.id.btnDownload).setOnClickListener {
            if (!AppUtils.isNetworkAvailable(this)) {
                ToastUtil.showToastResId(this, R.string.no_internet_connection, android.widget.Toast.LENGTH_SHORT)
                return@setOnClickListener
            }
            startDownload()
        }

        // Unlike the menu's select button, this toggles selection without touching the popup.
        findViewById<View>(R.id.btnCancel).setOnClickListener {
            selectMode = !selectMode
            applyDownloadBar(selectMode)
            setSelectLabel(selectMode)
        }

        findViewById<CustomSwipeToRefresh>(R.id.swipeRefresh).setOnRefreshListener {
            loadHighlights(highlight.id, cookie, accountId)
        }
        findViewById<View>(R.id.btnTryAgain).setOnClickListener {
            loadHighlights(highlight.id, cookie, accountId)
        }
    }

    private fun startDownload() {
        // An empty list from the adapter stops here with a toast and no dialog.
        val highlights = adapter.getHighlights()
        if (highlights.isEmpty()) {
            ToastUtil.showToast(this, getString(R.string.download_list_empty), android.widget.Toast.LENGTH_SHORT)
            return
        }
        showDownloadDialog(user, buildDownloads(highlights), selectedCount)
    }

    private fun showDownloadDialog(user: User, list: ArrayList<Download>, selectedCount: Int) {
        trackPreviewEvent()
        val padding = resources.getDimensionPixelSize(R.dimen.preview_dialog_padding)
        DownloadPreviewDialog(this, "", AppUtils.getWidthWithPadding(this, padding))
            .bind(user, list, selectedCount)
            .show()
    }

    private fun trackPreviewEvent() {
        val context: Context = this
        if (!AdHelper.isAdEnabled(context)) {
            return
        }
        AdHelper.logEvent(context, "_it_preview")
        AdHelper.logEvent(context, "_it_preview")
    }

    private fun buildDownloads(highlights: ArrayList<HighlightItem>): ArrayList<Download> {
        return ArrayList<Download>().apply {
            highlights.forEach { add(toDownload(it)) }
        }
    }

    /**
     * The file number comes from FileStore for this short code, so repeated downloads of one item
     * can be told apart.
     */
    private fun toDownload(item: HighlightItem): Download {
        val shortCode = item.shortCode
        val fileNumber = FileStore.nextFileNumber("", shortCode)
        val url: String
        val isVideo: Boolean
        // This marker value in urlVideo means no video URL was obtained, so the item is saved as
        // an image from urlImage; any other value is treated as a video URL.
        if (item.urlVideo == "request_url_video_error") {
            url = item.urlImage
            isVideo = false
        } else {
            url = item.urlVideo
            isVideo = true
        }
        return Download(item.id, fileNumber, shortCode, "", user.userName, user.userThumb,
            item.urlImage, url, isVideo)
    }

    override fun onBackPressed() {
        // The adapter gets the first chance at the back key; when it returns true, the activity
        // stays open.
        if (adapter.handleBackPressed()) {
            return
        }
        val context: Context = this
        AdHelper.logEvent(context, "_it_highlight_exit")
        AdHelper.logEvent(context, "_it_highlight_exit")
        finish()
    }

    override fun onStart() {
        super.onStart()
        // Registering in onStart and unregistering in onStop means bus events reach this screen
        // only while it is visible.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /**
     * ThreadMode.MAIN delivers these handlers on the main thread, so they can touch views
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: SelectedItemEvent) {
        // Events with isSelect false are ignored, so the stored count and label keep their last
        // values.
        if (!event.isSelect) return
        selectedCount = event.size
        findViewById<TextView>(R.id.txtDownload).text =
            "${getString(R.string.download_selected)} (${event.size})"
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: ClickDownloadEvent) {
        // Sent when a download is started from the selection, which ends selection mode.
        if (!event.isClick) return
        // This hides the bar and turns off adapter selection mode, the flag and the menu label.
        selectMode = false
        applyDownloadBar(false)
        setSelectLabel(false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: SelectModeEvent) {
        selectMode = event.isSelectMode
        applyDownloadBar(selectMode)
        setSelectLabel(selectMode)
    }

    private fun applyDownloadBar(showBar: Boolean) {
        // The adapter's mode is set first, so items reflect selection even while the bar is still
        // animating.
        adapter.setSelectionMode(showBar)
        // Canceling first keeps a show and a hide animation from running on the bar at once.
        animator.cancel()
        if (showBar) {
            // The label restarts at zero each time the bar opens; later SelectedItemEvents replace
            // it.
            findViewById<TextView>(R.id.txtDownload).text = getString(R.string.download_label) + " (0)"
            animator = ViewAnimator.animate(findViewById<View?>(R.id.layoutDownload))
                .alpha(findViewById<View>(R.id.layoutDownload).alpha, 1f)
                .onStart(object : AnimationListener.Start {
                    override fun onStart() {
                        // The bar is made visible when the animation starts, so the fade-in can be
                        // seen.
                        findViewById<View?>(R.id.layoutDownload)?.visibility = View.VISIBLE
                    }
                })
                .translationY(findViewById<View>(R.id.layoutDownload).translationY, 0f)
                .duration(200)
                .start()
            // With the bar shown, the list's bottom margin grows so its last row is not hidden
            // under the bar.
            updateListMargins(resources.getDimension(R.dimen.download_bar_margin).toInt())
        } else {
            animator = ViewAnimator.animate(findViewById<View?>(R.id.layoutDownload))
                .alpha(findViewById<View>(R.id.layoutDownload).alpha, 0f)
                .translationY(findViewById<View>(R.id.layoutDownload).translationY, 50f)
                .duration(200)
                .onStop(object : AnimationListener.Stop {
                    override fun onStop() {
                        // The bar becomes GONE only after the 200 ms slide-down of 50 px finishes,
                        // so it stops taking touches once hidden.
                        findViewById<View?>(R.id.layoutDownload)?.visibility = View.GONE
                    }
                })
                .start()
            updateListMargins(resources.getDimension(R.dimen.list_margin_vertical).toInt())
        }
    }

    private fun updateListMargins(bottomMargin: Int) {
        val horizontal = resources.getDimension(R.dimen.list_margin_horizontal).toInt()
        val top = resources.getDimension(R.dimen.list_margin_vertical).toInt()
        // Keeps the list anchored below the user header, because the params are replaced as a
        // whole.
        listLayoutParams.addRule(RelativeLayout.BELOW, findViewById<RelativeLayout>(R.id.rlUser).id)
        listLayoutParams.setMargins(horizontal, top, horizontal, bottomMargin)
        findViewById<RecyclerView>(R.id.rcvItemsHighlight).layoutParams = listLayoutParams
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: ShowProEvent) {
        // The offer dialog gets a Runnable that does nothing and is opened with the event's source
        // value.
        OfferDialog(this, NoOpRunnable).show(event.from)
    }
}
