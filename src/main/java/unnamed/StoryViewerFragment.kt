/*
 * Shows one user's stories as a three-column grid and their highlights as a horizontal row, and
 * lets the viewer download single items or a multi-selection. The user, cookie and account id come
 * from the argument bundle built by newInstance, and initViews reads them before loadContent
 * starts two background tasks at once. Each task callback sets its own loaded flag, so the refresh
 * spinner stops only once both have reported back. Selection mode is driven from outside through
 * EventBus events and from the cancel button, and it slides a download bar in or out while
 * resizing the list's bottom margin.
 */
package unnamed

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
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
import com.selnevia.storysaver.entities.Highlight
import com.selnevia.storysaver.entities.Story
import com.selnevia.storysaver.entities.StoryItem
import com.selnevia.storysaver.entities.User
import com.selnevia.storysaver.ui.activities.ItemHighlightActivity
import com.selnevia.storysaver.utils.CustomSwipeToRefresh
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus

class StoryViewerFragment : AnimatedListFragment() {
    /**
     * Set in initViews from the arguments and then used to build download records and highlight
     * intents, so none of these lateinit fields may be read before initViews runs.
     */
    private lateinit var user: User
    private lateinit var cookie: String
    private lateinit var accountId: String
    /**
     * Paired with highlightsLoaded; both must be true before stopRefreshIfDone hides the spinner.
     */
    private var storyLoaded: Boolean = false
    private var highlightsLoaded: Boolean = false
    /**
     * Last selection size reported by a StoryItemEvent, passed to the download dialog as its
     * count.
     */
    private var downloadCount: Int = 0

    /**
     * One params object reused by every updateListMargin call, so its rules and margins carry over
     * between calls.
     */
    private val containerParams = RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT
    )

    override fun initViews() {
        adapter = UserStoryAdapter()
        // The !! calls throw if the fragment was built without a bundle, which newInstance always
        // supplies.
        user = arguments!!.getParcelable<Parcelable>(BUNDLE_USER) as User
        cookie = arguments!!.getString(BUNDLE_COOKIE, "")
        accountId = arguments!!.getString(BUNDLE_ACCOUNT_ID, "")
        loadContent()
    }

    /**
     * Resets both flags, hides every content view, then either starts both loads or shows the
     * connection-error view.
     */
    private fun loadContent() {
        highlightsLoaded = false
        // Both flags become false here, so neither task can stop the spinner until the other has
        // finished too.
        storyLoaded = highlightsLoaded
        // hideViews matches keys by substring, so this joined string hides the highlight, story,
        // empty and connection-error views in one call.
        hideViews("view_highlightview_storyview_no_itemview_connect_error")
        if (AppUtils.isNetworkAvailable(requireContext())) {
            loadStories()
            loadHighlights()
        } else {
            view?.findViewById<CustomSwipeToRefresh>(R.id.swipeRefresh)?.isRefreshing = false
            // errorView true makes the "view_no_item" key show llConnectError instead of llNoItem.
            showViews("view_no_item", true)
        }
    }

    /**
     * Passes the user id and cookie to the task. Success rebuilds the highlight row and empty
     * hides it, while neither callback touches the story views.
     */
    private fun loadHighlights() {
        HighlightsTask(object :
            HighlightsTask.HighlightsCallback {
            override fun onStart() {
                highlightsLoaded = false
                view?.findViewById<CustomSwipeToRefresh>(R.id.swipeRefresh)?.isRefreshing =
                    true
            }

            override fun onSuccess(list: java.util.ArrayList<Highlight>) {
                highlightsLoaded = true
                stopRefreshIfDone()
                showViews("view_highlight", false)
                showHighlights(list)
            }

            override fun onEmpty() {
                highlightsLoaded = true
                stopRefreshIfDone()
                hideViews("view_highlight")
            }

        }).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            user.userId.toString(),
            cookie
        )
    }

    // The refresh indicator stops only once both stories and highlights have finished loading.
    private fun stopRefreshIfDone() {
        if (storyLoaded && highlightsLoaded) {
            view?.findViewById<CustomSwipeToRefresh>(R.id.swipeRefresh)?.isRefreshing =
                false
        }
    }

    /**
     * Returns early once the fragment is detached, because HighlightView needs requireContext.
     */
    private fun showHighlights(list: ArrayList<Highlight>) {
        if (context == null) return
        // Clears the row first so a pull-to-refresh does not append duplicate highlights.
        view?.findViewById<LinearLayout>(R.id.llHighlight)?.removeAllViews()
        val iterator: Iterator<Highlight> = list.iterator()
        while (iterator.hasNext()) {
            val entry: Highlight = iterator.next()
            val highlightView = HighlightView(
                requireContext(),
                entry,
                object :
                    HighlightView.HighlightSelectListener {
                    // Opens the highlight screen with the same user, cookie and account id this
                    // fragment was given.
                    override fun onHighlightSelected(highlight: Highlight) {
                        val intent =
                            Intent(context, ItemHighlightActivity::class.java)
                        intent.putExtra("intent_user", user)
                        intent.putExtra("intent_highlight", highlight)
                        intent.putExtra("intent_cookie", cookie)
                        intent.putExtra("intent_account_id", accountId)
                        startActivity(intent)
                    }
                })
            view?.findViewById<LinearLayout>(R.id.llHighlight)?.addView(highlightView)
        }
    }

    /**
     * Passes user id, cookie and account id to the task. A loaded story shows either the grid or
     * the empty view; a failure shows the connection-error view.
     */
    private fun loadStories() {
        StoryLoadTask(object :
            StoryLoadTask.StoryCallback {
            override fun onStart() {
                storyLoaded = false
                view?.findViewById<CustomSwipeToRefresh>(R.id.swipeRefresh)?.isRefreshing =
                    true
            }

            override fun onLoaded(story: Story) {
                storyLoaded = true
                stopRefreshIfDone()
                if (story.items.isEmpty()) {
                    showViews("view_no_item", false)
                    hideViews("view_story")
                } else {
                    showViews("view_story", false)
                    hideViews("view_no_item")
                }
                // Binds the story even when it has no items, which leaves the grid empty behind
                // the no-item view.
                showStory(story)
            }

            override fun onFailed() {
                // Only this callback posts to the main looper, so its flag change and view updates
                // run on the UI thread.
                Handler(Looper.getMainLooper()).post {
                    storyLoaded = true
                    stopRefreshIfDone()
                    showViews("view_no_item", true)
                    hideViews("view_story")
                }
            }

            // Does not touch the loaded flags; it only posts a LoggedOutEvent carrying the account
            // id the task supplies.
            override fun onRetry(selectedAccountId: String) {
                EventBus.getDefault().post(
                    LoggedOutEvent(
                        true,
                        selectedAccountId
                    )
                )
            }
        }).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR,
            user.userId.toString(),
            cookie,
            accountId
        )
    }

    private fun showStory(story: Story) {
        val gridLayoutManager = GridLayoutManager(context, 3)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Items of view type 1 fill a whole row, while others take one of three columns, so a
            // header at position 0 followed by six items takes three rows.
            override fun getSpanSize(position: Int): Int {
                return if (adapter.getItemViewType(position) == 1) 3 else 1
            }
        }
        view?.findViewById<RecyclerView>(R.id.rcvContainer)?.layoutManager =
            gridLayoutManager
        @Suppress("UNCHECKED_CAST")
        adapter.bindItems(
            user,
            story.items as ArrayList<Any>,
            object :
                SelectionAdapter.SelectionListener {
                override fun onItemClicked(user: User, item: Any) {
                    val selectedItem = item as StoryItem
                    val downloads = arrayListOf(toDownload(selectedItem))
                    showDownloadDialog(downloads, 1)
                }

                override fun onLoadMore() {}

            })
        view?.findViewById<RecyclerView>(R.id.rcvContainer)?.adapter = adapter
    }

    /**
     * Shows the preview ad first, then sizes the dialog to the screen width minus the R.dimen.fs
     * padding.
     */
    private fun showDownloadDialog(list: ArrayList<Download>, count: Int) {
        showPreviewAd()
        val width = AppUtils.getWidthWithPadding(
            activity!!, resources.getDimensionPixelSize(
                R.dimen.fs
            )
        )
        DownloadPreviewDialog(context!!, "", width).bind(user, list, count)
            .show()
    }

    private fun showPreviewAd() {
        // Showing and marking use the same placement key, and both are skipped when ads are
        // disabled.
        if (AdHelper.isAdEnabled(context)) {
            AdHelper.showAd(
                context,
                "_it_preview"
            )
            AdHelper.markAdShown(
                context,
                "_it_preview"
            )
        }
    }

    /**
     * Builds a Download from a story item, using the user's name and thumbnail as owner details.
     */
    private fun toDownload(storyItem: StoryItem): Download {
        val mediaCode: String = storyItem.shortCode
        val nextFileNumber =
            FileStore.nextFileNumber("", mediaCode)
        var mediaUrl: String
        val isVideo: Boolean
        // A failed video lookup falls back to the image URL.
        if (storyItem.urlVideo == "request_url_video_error") {
            mediaUrl = storyItem.urlImage
            isVideo = false
        } else {
            mediaUrl = storyItem.urlVideo
            isVideo = true
        }
        // The image URL is always passed alongside mediaUrl, so in the fallback case both
        // arguments hold the same URL.
        return Download(
            storyItem.id,
            nextFileNumber,
            mediaCode,
            "",
            user.userName,
            user.userThumb,
            storyItem.urlImage,
            mediaUrl,
            isVideo
        )
    }

    // "views" may contain several view keys concatenated together.
    private fun showViews(views: String, errorView: Boolean) {
        if (views.contains("view_story")) {
            view?.findViewById<RecyclerView>(R.id.rcvContainer)?.visibility =
                View.VISIBLE
        }
        if (views.contains("view_no_item")) {
            if (errorView) {
                view?.findViewById<View>(R.id.llConnectError)?.visibility =
                    View.VISIBLE
            } else {
                view?.findViewById<View>(R.id.llNoItem)?.visibility = View.VISIBLE
            }
        }
        if (views.contains("view_highlight")) {
            view?.findViewById<LinearLayout>(R.id.llHighlightContainer)?.visibility =
                View.VISIBLE
        }
    }

    private fun hideViews(views: String) {
        if (views.contains("view_story")) {
            view?.findViewById<RecyclerView>(R.id.rcvContainer)?.visibility =
                View.INVISIBLE
        }
        // Hides only llNoItem; the connection-error view needs its own "view_connect_error" key.
        if (views.contains("view_no_item")) {
            view?.findViewById<View>(R.id.llNoItem)?.visibility = View.INVISIBLE
        }
        if (views.contains("view_highlight")) {
            view?.findViewById<LinearLayout>(R.id.llHighlightContainer)?.visibility =
                View.INVISIBLE
        }
        if (views.contains("view_connect_error")) {
            view?.findViewById<View>(R.id.llConnectError)?.visibility =
                View.INVISIBLE
        }
    }

    override fun setListeners() {
        // Pull-to-refresh and the try-again button both rerun the full loadContent cycle.
        requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeRefresh)
            .setOnRefreshListener {
                this.loadContent() }
        requireView().findViewById<RelativeLayout>(R.id.btnCancel)
            .setOnClickListener {
            // Leaves selection mode locally and posts a CancelSelectEvent so other listeners can
            // follow.
            this.setSelectionMode(
                false
            )
            EventBus.getDefault().post(CancelSelectEvent(true, 0))
        }
        requireView().findViewById<RelativeLayout>(R.id.btnDownload)
            .setOnClickListener {
            // Checks the network before building downloads and shows a toast instead when offline.
            if (!AppUtils.isNetworkAvailable(requireContext())) {
                ToastUtil.showToastResId(
                    requireContext(),
                    R.string.dm,
                    Toast.LENGTH_SHORT
                )
            } else {
                downloadSelected()
            }
        }
        requireView().findViewById<LinearLayout>(R.id.btnHowToUse)
            .setOnClickListener { AppUtils.openTip(context) }
        requireView().findViewById<LinearLayout>(R.id.btnTryAgain)
            .setOnClickListener {
            loadContent() }
    }

    /**
     * Shows a toast and stops when nothing is selected; otherwise converts every selected item and
     * opens one dialog for all of them.
     */
    private fun downloadSelected() {
        val list = adapter.selectedList
        if (list.isEmpty()) {
            ToastUtil.showToast(
                requireContext(),
                getString(R.string.b3),
                Toast.LENGTH_SHORT
            )
            return
        }
        val downloads = ArrayList<Download>()
        for (item in list) {
            downloads.add(
                toDownload(
                    item as StoryItem
                )
            )
        }
        // Uses the count from the last StoryItemEvent rather than downloads.size.
        showDownloadDialog(downloads, downloadCount)
    }

    override fun onStart() {
        super.onStart()
        // The subscriber methods below receive events only between onStart and onStop.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(selectModeEvent: SelectModeEvent) {
        // Only selection events for tab 0 apply to this fragment.
        if (selectModeEvent.positionTab != 0) {
            return
        }
        setSelectionMode(selectModeEvent.isSelectMode)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(storyItemEvent: StoryItemEvent) {
        if (!storyItemEvent.isSelect) {
            return
        }
        // Stores the size for downloadSelected and shows it in the download button label.
        downloadCount = storyItemEvent.size
        requireView().findViewById<TextView>(R.id.txtDownload).text =
            "${getString(R.string.b2)} (${storyItemEvent.size})"
    }

    override fun setSelectionMode(selectMode: Boolean) {
        adapter.setSelectionMode(selectMode)
        // Cancelling first stops an unfinished fade from overriding the new one.
        animator.cancel()
        val layoutDownload =
            requireView().findViewById<View>(R.id.layoutDownload)
        if (selectMode) {
            requireView().findViewById<TextView>(R.id.txtDownload).text =
                "${getString(R.string.b2)} (0)"
            // Starts from the bar's current alpha and offset, so an interrupted animation
            // continues from where it stopped instead of jumping.
            animator = ViewAnimator.animate(layoutDownload)
                .alpha(
                    layoutDownload.alpha,
                    1.0f
                ).onStart {
                    view?.findViewById<View>(R.id.layoutDownload)?.visibility = View.VISIBLE
                }.translationY(
                    layoutDownload.translationY,
                    0.0f
                ).duration(200).start()
            // The list gets the larger R.dimen.dq bottom margin so the visible download bar does
            // not cover its last row.
            updateListMargin(resources.getDimension(R.dimen.dq).toInt())
            return
        }
        // Fades the bar out while moving it down 50 pixels over 200 ms, and sets it to GONE only
        // after the animation stops.
        animator = ViewAnimator.animate(layoutDownload)
            .alpha(
                layoutDownload.alpha,
                0.0f
            ).translationY(
                layoutDownload.translationY,
                50.0f
            ).duration(200).onStop {
                view?.findViewById<View>(R.id.layoutDownload)?.visibility = View.GONE
            }.start()
        updateListMargin(resources.getDimension(R.dimen.fx).toInt())
    }

    // Positions the list below the highlight row with the given bottom margin.
    private fun updateListMargin(bottomMargin: Int) {
        val sideMargin = resources.getDimension(R.dimen.fw).toInt()
        val topMargin = resources.getDimension(R.dimen.fx).toInt()
        containerParams.addRule(
            RelativeLayout.BELOW,
            requireView().findViewById<LinearLayout>(
                R.id.llHighlightContainer
            ).id
        )
        containerParams.setMargins(sideMargin, topMargin, sideMargin, bottomMargin)
        requireView().findViewById<RecyclerView>(R.id.rcvContainer).layoutParams = containerParams
    }

    /**
     * The layout must contain every view id this fragment looks up.
     */
    override fun getLayoutId(): Int {
        return R.layout.bg
    }

    companion object Factory {
        const val BUNDLE_USER = "bundle_user"
        const val BUNDLE_COOKIE = "bundle_cookie"
        const val BUNDLE_ACCOUNT_ID = "bundle_account_id"

        /**
         * Stores the arguments under the keys that initViews reads back, so those keys must match
         * on both sides.
         */
        fun newInstance(
            user: User,
            cookie: String,
            accountId: String
        ): StoryViewerFragment {
            val storyViewerFragment = StoryViewerFragment()
            val bundle = Bundle()
            bundle.putParcelable(BUNDLE_USER, user)
            bundle.putString(BUNDLE_COOKIE, cookie)
            bundle.putString(BUNDLE_ACCOUNT_ID, accountId)
            storyViewerFragment.arguments = bundle
            return storyViewerFragment
        }
    }
}
