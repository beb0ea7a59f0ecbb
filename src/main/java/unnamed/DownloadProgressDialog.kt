/*
 * Shows a dialog that cannot be cancelled, starts DownloadService for a batch of Download items
 * and follows its progress through EventBus events. The caller passes the batch through
 * setDownloadItems or setItemsWithInfo. Once the progress bar has been laid out, the service
 * starts with the downloads and infos. DownloadPrepareEvent picks the pager page and counter for
 * the item in progress, DownloadProcessEvent moves the bar for that item only, and
 * DownloadFinishEvent adds the results to completedItems and shows either the done state or the
 * error state. The user can then retry failed items, open history, or repost and share finished
 * files; dismiss unregisters from the bus.
 */
package unnamed

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.Download
import com.selnevia.storysaver.entities.DownloadComplete
import com.selnevia.storysaver.entities.FeedAccountItem
import com.selnevia.storysaver.entities.IgUserItem
import com.selnevia.storysaver.entities.ObjInfo
import com.selnevia.storysaver.service.DownloadService
import com.selnevia.storysaver.ui.activities.HistoryActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.Serializable
import org.greenrobot.eventbus.EventBus
import kotlinx.android.synthetic.main.az.*

class DownloadProgressDialog(context: Context, private val downloadPrefix: String, private val type: DialogType) : BaseDialog(context) {

    // Denominator of the "position/total" counter; positions are counted over short-code groups,
    // not over single downloads.
    private var totalCount = 0
    private var progressBarWidth = 0
    // Scale for the progress bar, read from resources in setupPager; percent values are mapped
    // onto it.
    private var progressMax = 0
    // Set only by finish events and cleared by every progress event; it gates page taps.
    private var downloadFinished = false
    // Empty until the first prepare event, so progress events arriving before it are ignored.
    private var currentItemId = ""
    private var downloads = ArrayList<Download>()
    // Extra objects passed to the service with the downloads; on retry they are filtered by short
    // code.
    private var infos = ArrayList<ObjInfo>()
    // Results gathered across finish events; a retry keeps only the successful entries, and the
    // retried results are appended after them.
    private var completedItems = ArrayList<DownloadComplete>()

    enum class DialogType {
        REPOST, SHARE
    }

    // Registering before the service starts means no event is missed; dismiss unregisters.
    init {
        EventBus.getDefault().register(this)
        // Not cancelable, so the back key only closes the dialog through BackKeyDismissListener.
        setCancelable(false)
        setButtonLabel(type)
        setupDialog()
    }

    private fun setButtonLabel(type: DialogType) {
        when(type) {
            DialogType.REPOST -> {
                btnRepost.text = context.getString(R.string.b6)
            }
            DialogType.SHARE -> {
                btnRepost.text = context.getString(R.string.b7)
            }
        }
    }

    override fun getLayoutId() = R.layout.az

    // The ad container stays hidden unless ads are enabled and an ad is either already loaded or
    // loads now; markAdShown follows each display.
    private fun setupDialog() {
        rlAdParent?.visibility = View.GONE
        if (!AdHelper.isAdEnabled(context)) {
            return
        }
        if (AdHelper.isAdLoaded(context, "12_ad_download")) {
            showAd()
            AdHelper.markAdShown(context, "12_ad_download")
            return
        }
        AdHelper.loadAd(context, "12_ad_download", object : AdListener {
            override fun onAdLoaded() {
                showAd()
                AdHelper.markAdShown(context, "12_ad_download")
            }

            override fun onAdFailed() {
                rlAdParent?.visibility = View.GONE
            }
        })
    }

    private fun showAd() {
        // rlAdParent may be null, so the ad is shown only when the container exists.
        rlAdParent?.let {
            it.visibility = View.VISIBLE
            AdHelper.showAd(context, "12_ad_download", it, R.layout.bo)
        }
    }

    // Every close posts StateFeedVideoEvent(true) and unregisters, but the offer event is
    // rate-limited by lastOfferTime.
    override fun dismiss() {
        EventBus.getDefault().post(StateFeedVideoEvent(true))
        EventBus.getDefault().unregister(this)
        AdHelper.logEvent(context, "_it_download_close")
        AdHelper.logEvent(context, "_it_download_close")
        // lastOfferTime lives in the companion, so the 10 s window is shared by all instances;
        // closing 5 s after the previous offer posts none.
        if (System.currentTimeMillis() - lastOfferTime > 10000) {
            EventBus.getDefault().post(ShowProEvent("offer_from_close_download"))
            lastOfferTime = System.currentTimeMillis()
        }
        super.dismiss()
    }

    // Builds the pager, then defers the service start until the progress bar's first layout;
    // returns this for chaining.
    fun setDownloadItems(downloadItems: ArrayList<Download>, count: Int): DownloadProgressDialog {
        totalCount = count
        downloads.clear()
        downloads.addAll(downloadItems)
        setupPager()
        setupProgressBar()
        return this
    }

    // infos is filled after setDownloadItems, but before the deferred layout callback reads it, so
    // the service still gets them.
    fun setItemsWithInfo(downloadItems: ArrayList<Download>, count: Int, infoItems: ArrayList<ObjInfo>): DownloadProgressDialog {
        setDownloadItems(downloadItems, count)
        infos.clear()
        infos.addAll(infoItems)
        return this
    }

    private fun setupProgressBar() {
        // The listener removes itself on its first call, so one setup starts the service only
        // once.
        pgbDownloading.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                pgbDownloading.viewTreeObserver.removeOnGlobalLayoutListener(this)
                progressBarWidth = pgbDownloading.width
                startDownloadService(downloads, infos)
            }
        })
    }

    private fun startDownloadService(downloadItems: ArrayList<Download>, infoItems: ArrayList<ObjInfo>) {
        val intent = Intent(context, DownloadService::class.java)
        // ArrayList is Serializable; the cast chooses the Serializable overload of putExtra.
        intent.putExtra("intent_service_downloads", downloadItems as Serializable)
        intent.putExtra("intent_service_clear_notify", true)
        intent.putParcelableArrayListExtra("intent_service_info", infoItems)
        context.startService(intent)
    }

    override fun initViews() {
        setOnKeyListener(BackKeyDismissListener)
        initButtons()
    }

    object BackKeyDismissListener: DialogInterface.OnKeyListener {

        /**
         * Consumes only a back-key ACTION_UP that was not canceled; the down event and all other
         * keys return false and pass through.
         */
        override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event!!.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                    dialog!!.dismiss()
                    return true
                }
            }
            return false
        }
    }

    private fun setupPager() {
        progressMax = context.resources.getInteger(R.integer.j)
        vpgDownloading.adapter = StoryPagerAdapter(downloads, object : StoryPagerAdapter.PageClickListener {
            override fun onPageClick(position: Int) {
                // downloadFinished is set from isFinish, so page taps open history only after a
                // finished batch and before the next progress event.
                if (!downloadFinished) return
                openHistory()
            }
        })
        // The page indicator is attached only when there is more than one page.
        if (downloads.size > 1) {
            indicator.attachToPager(vpgDownloading)
        }
    }

    // For example position 2 with totalCount 5 shows "2/5".
    private fun updateCounter(position: Int) {
        txtInfo.text = "$position/$totalCount"
    }

    private fun initButtons() {
        btnView.setOnClickListener { openHistory() }
        btnCloseX.setOnClickListener { dismiss() }
        btnCloseError.setOnClickListener { dismiss() }
        btnTryAgain.setOnClickListener { retryDownloads() }
        btnRepost.setOnClickListener {
            // The current page's result, found by item id: after a retry, completedItems holds the
            // retried results last.
            val pageItemId = downloads[vpgDownloading.currentItem].itemId
            // If the current page has no result yet, the tap does nothing.
            val complete = completedItems.firstOrNull { it.download.itemId == pageItemId } ?: return@setOnClickListener
            if (!complete.isComplete) return@setOnClickListener
            when(type) {
                DialogType.REPOST -> {
                    // With an empty prefix the media is shared alone; otherwise the user name and
                    // description go along as the caption.
                    if (complete.download.prefix == "") {
                        AppUtils.shareMedia(context, complete.path, complete.download.isVideo)
                    } else {
                        AppUtils.copyCaptionAndShare(context, complete.download.userName, complete.download.description,
                            complete.path, complete.download.isVideo)
                    }

                }
                DialogType.SHARE -> {
                    // SHARE sends the path of every entry in completedItems, not just the current
                    // page's entry.
                    AppUtils.shareFiles(context, collectPaths(completedItems))
                }
            }
            AdHelper.logEvent(context, "_it_repost")
            AdHelper.logEvent(context, "_it_repost")

        }
    }

    private fun collectPaths(list: ArrayList<DownloadComplete>): ArrayList<String> {
        val paths = ArrayList<String>()
        for (i in 0 until list.size) {
            paths.add(list[i].path)
        }
        return paths
    }

    private fun openHistory() {
        val intent = Intent(context, HistoryActivity::class.java)
        intent.putExtra("intent_history_tab", getHistoryTab())
        context.startActivity(intent)
    }

    // Maps the download prefix to the history tab index
    private fun getHistoryTab(): Int {
        // "" maps to tab 0, "p@" to tab 1, and any other prefix to tab 2.
        if (downloadPrefix == "") {
            return 0
        } else if (downloadPrefix == "p@") {
            return 1
        }
        return 2
    }

    private fun retryDownloads() {
        // Infos are read first: extractIncompleteDownloads drops the failed entries they are
        // matched by.
        val incompleteInfos = extractIncompleteInfos()
        val incompleteDownloads = extractIncompleteDownloads()
        // Only the failed items go back to the service; the next finish event appends their new
        // results.
        startDownloadService(incompleteDownloads, incompleteInfos)
    }

    private fun extractIncompleteDownloads(): ArrayList<Download>{
        val reDownloads = ArrayList<Download>()
        val keptItems = ArrayList<DownloadComplete>()
        // Splits completedItems into failed downloads, which are returned, and successful entries,
        // which are kept.
        for (i in 0 until completedItems.size) {
            if (completedItems[i].isComplete == false) {
                reDownloads.add(completedItems[i].download)
            } else {
                keptItems.add(completedItems[i])
            }
        }
        completedItems.clear()
        completedItems.addAll(keptItems)
        return reDownloads
    }

    private fun extractIncompleteInfos(): ArrayList<ObjInfo> {
        val reInfos = ArrayList<ObjInfo>()
        for (i in 0 until completedItems.size) {
            if (completedItems[i].isComplete == false) {
                // One info per post or IGTV item, found by the download's short code; stories
                // have none.
                val code = completedItems[i].download.shortCode
                // The `!in reInfos` check adds each info only once when several failed downloads
                // share a short code.
                reInfos.addAll(infos.filter { it !in reInfos &&
                    (it is FeedAccountItem && it.shortCode == code || it is IgUserItem && it.shortCode == code) })
            }
        }
        return reInfos
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: DownloadProcessEvent) {
        downloadFinished = false
        if (currentItemId != event.itemId) return
        showState(0)
        txtPercentDownload.text = "${event.progress} %"
        pgbDownloading.progress = ((event.progress * progressMax) / 100)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: DownloadPrepareEvent) {
        showState(0)
        for (i in 0 until downloads.size) {
            if (downloads[i].itemId != event.itemId) continue
            vpgDownloading.currentItem = i
            currentItemId = event.itemId
            updateCounterByShortCode(event.shortCode)
            break
        }
    }

    // Position is counted over distinct consecutive short codes
    private fun updateCounterByShortCode(currentShortCode: String) {
        var shortCodeCache = ""
        var position = 1
        for (i in 0 until downloads.size) {
            if (downloads[i].shortCode == currentShortCode) {
                updateCounter(position)
                break
            }
            if (downloads[i].shortCode != shortCodeCache) {
                position++
            }
            shortCodeCache = downloads[i].shortCode
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: DownloadFinishEvent) {
        // Updated from every finish event, including those with isFinish false.
        downloadFinished = event.isFinish
        if (event.isFinish) {
            var isError = false
            // One incomplete result is enough to show the error state.
            for (i in 0 until event.itemsComplete.size) {
                if (!event.itemsComplete[i].isComplete) {
                    isError = true
                    break
                }
            }
            if (isError) {
                txtTitle.text = context.getString(R.string.b8)
                showState(2)
            } else {
                txtTitle.text = context.getString(R.string.b4)
                showState(1)
            }
            completedItems.addAll(event.itemsComplete)
            updateRemainingCount()
            vpgDownloading.currentItem = findFirstIncompleteIndex(event.itemsComplete)
        }
    }

    // Counts failed runs with distinct consecutive short codes. With total 5 and two failed groups
    // the counter shows 5-2+1 = "4/5"; with none failed it shows "5/5".
    private fun updateRemainingCount() {
        var lastShortCode = ""
        var incompleteCount = 0
        for (i in 0 until completedItems.size) {
            if (completedItems[i].isComplete) continue
            if (lastShortCode != completedItems[i].download.shortCode) {
                incompleteCount++
                lastShortCode = completedItems[i].download.shortCode
            }
        }
        if (incompleteCount == 0) {
            updateCounter(totalCount)
        } else {
            updateCounter(totalCount - incompleteCount + 1)
        }
    }

    // Returns the pager index of the first failed item, or 0 when all succeeded; indexOfFirst
    // gives -1 when the item is not in downloads.
    private fun findFirstIncompleteIndex(list: ArrayList<DownloadComplete>): Int {
        for (i in 0 until list.size) {
            if (list[i].isComplete) continue
            // The page of that item: after a retry, list holds only the retried items.
            return downloads.indexOfFirst { it.itemId == list[i].download.itemId }
        }
        return 0
    }

    // 0 = downloading, 1 = downloaded, 2 = error
    private fun showState(state: Int) {
        llDownloaded.visibility = View.INVISIBLE
        llDownloading.visibility = View.INVISIBLE
        llDownloadError.visibility = View.INVISIBLE
        if (state == 0)
            llDownloading.visibility = View.VISIBLE
        if (state == 1)
            llDownloaded.visibility = View.VISIBLE
        if (state == 2)
            llDownloadError.visibility = View.VISIBLE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: DownloadErrorEvent) {
        showState(2)
    }

    companion object {
        /**
         * Kept for the life of the process and shared by every dialog instance.
         */
        private var lastOfferTime = 0L
    }

}
