/*
 * Shows a user's downloadable items before a download starts. Callers use bind or bindWithInfo,
 * which fill the header (background drawable, avatar, name, count) and rebuild a horizontal,
 * snapping preview list; both return the dialog so show can be chained. Pressing Download while
 * online opens a REPOST DownloadProgressDialog with the stored items, count and any info items,
 * posts a ClickDownloadEvent and closes this dialog.
 */
package unnamed

import android.content.Context
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.Download
import com.selnevia.storysaver.entities.ObjInfo
import com.selnevia.storysaver.entities.PreviewDownload
import com.selnevia.storysaver.entities.User
import com.selnevia.storysaver.view.ContainerMaxHeight
import com.makeramen.roundedimageview.RoundedImageView
import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator
import org.greenrobot.eventbus.EventBus

class DownloadPreviewDialog(
    context: Context,
    private val prefixDownload: String,
    private val widthParent: Int
) : BaseDialog(context) {

    /**
     * Taken from the caller, not derived from downloadItems.size; it is what the header shows and
     * what gets forwarded.
     */
    private var downloadCount = 0
    private val downloadItems = ArrayList<Download>()
    /**
     * Filled only by bindWithInfo; whether it is empty decides which DownloadProgressDialog setter
     * openRepostDialog uses.
     */
    private val infoItems = ArrayList<ObjInfo>()
    private val snapHelper = PreviewSnapHelper()

    // Moves at most one item per fling, clamped to the list bounds
    class PreviewSnapHelper : LinearSnapHelper() {
        // Ignores fling speed and picks the neighbour of the current snap view: negative velocity
        // steps back, zero or positive steps forward, and if both axes scroll the vertical result
        // wins. E.g. on item 3 of 5, velocityX -800 gives 2; on item 4 a forward fling gives 5,
        // clamped to 4; with neither axis scrollable, -1 is clamped to 0.
        override fun findTargetSnapPosition(
            layoutManager: RecyclerView.LayoutManager,
            velocityX: Int,
            velocityY: Int
        ): Int {
            // With no view to snap to, no target is reported.
            val centerView = findSnapView(layoutManager) ?: return RecyclerView.NO_POSITION
            val position = layoutManager.getPosition(centerView)

            var targetPosition = -1
            if (layoutManager.canScrollHorizontally()) {
                targetPosition = if (velocityX < 0) position - 1 else position + 1
            }
            if (layoutManager.canScrollVertically()) {
                targetPosition = if (velocityY < 0) position - 1 else position + 1
            }

            val lastItem = layoutManager.itemCount - 1
            return lastItem.coerceAtMost(targetPosition.coerceAtLeast(0))
        }
    }

    init {
        setCancelable(false)
    }

    override fun getLayoutId(): Int = R.layout.b5

    fun bindWithInfo(
        user: User,
        downloadItems: ArrayList<Download>,
        downloadCount: Int,
        infoItems: ArrayList<ObjInfo>
    ): DownloadPreviewDialog {
        // bind must run first because it clears infoItems; adding them earlier would lose them.
        bind(user, downloadItems, downloadCount)
        this.infoItems.addAll(infoItems)
        return this
    }

    fun bind(
        user: User,
        downloadItems: ArrayList<Download>,
        downloadCount: Int
    ): DownloadPreviewDialog {
        this.downloadCount = downloadCount
        infoItems.clear()

        // A positive gap between the latest reel time and the seen time selects drawable de,
        // otherwise df.
        val isUnseen = user.timeLatestReelMedia - user.timeSeen > 0
        if (isUnseen) {
            findViewById<RelativeLayout>(R.id.rlThumbUser)
                .background = context.resources.getDrawable(R.drawable.de)
        } else {
            findViewById<RelativeLayout>(R.id.rlThumbUser)
                .background = context.resources.getDrawable(R.drawable.df)
        }

        Glide.with(context.applicationContext)
            .load(user.userThumb)
            .into(findViewById<RoundedImageView>(R.id.imvThumbUser))

        findViewById<TextView>(R.id.txtNameUser).text = user.userName

        // For a count of 0 or 1 the text is not set here, so it keeps what the layout or an
        // earlier bind left.
        if (downloadCount > 1) {
            findViewById<AppCompatTextView>(R.id.txtNumberDownload).text =
                "(${downloadCount})"
        }

        this.downloadItems.clear()
        this.downloadItems.addAll(downloadItems)

        setupPreviewList()
        return this
    }

    /**
     * One preview per download, in the same order, carrying the video flag, thumbnail and download
     * URL.
     */
    private fun buildPreviewItems(): ArrayList<PreviewDownload> {
        val previewItems = ArrayList<PreviewDownload>()
        for (i in 0 until downloadItems.size) {
            previewItems.add(
                PreviewDownload(
                    downloadItems[i].isVideo,
                    downloadItems[i].urlThumb,
                    0,
                    0,
                    downloadItems[i].urlDownload
                )
            )
        }
        return previewItems
    }

    private fun setupPreviewList() {
        findViewById<ContainerMaxHeight>(R.id.rcvPreview).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        findViewById<ContainerMaxHeight>(R.id.rcvPreview).adapter =
            PreviewDownloadAdapter(widthParent, buildPreviewItems())

        // The pager indicator is attached only when there is more than one item to page through.
        if (downloadItems.size > 1) {
            findViewById<ScrollingPagerIndicator>(R.id.indicator)
                .attachToRecyclerView(findViewById<ContainerMaxHeight>(R.id.rcvPreview))
        }

        snapHelper.attachToRecyclerView(findViewById<ContainerMaxHeight>(R.id.rcvPreview))

        findViewById<ContainerMaxHeight>(R.id.rcvPreview)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // Every scroll callback, whatever dx and dy, asks the adapter to run its
                // first-item animation; the cast holds because setupPreviewList set that adapter.
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    (findViewById<ContainerMaxHeight>(R.id.rcvPreview).adapter as PreviewDownloadAdapter)
                        .animateFirstItem()
                }
            })
    }

    override fun initViews() {
        enableBackToDismiss()

        findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            dismiss()
        }
        findViewById<RelativeLayout>(R.id.btnDownload).setOnClickListener {
            // Offline, only a toast appears and this dialog stays open; online, the progress
            // dialog opens before this one is dismissed.
            if (!AppUtils.isNetworkAvailable(context)) {
                ToastUtil.showToastResId(
                    context, R.string.dm, Toast.LENGTH_SHORT
                )
            } else {
                openRepostDialog()
                dismiss()
            }
        }
    }

    override fun show() {
        super.show()
        // Posted after super.show(), so subscribers hear of it only once the dialog is shown.
        EventBus.getDefault().post(StateFeedVideoEvent(false))
    }

    private fun openRepostDialog() {
        // Both branches build the same REPOST dialog; the info-aware setter is used only when
        // bindWithInfo supplied info items.
        if (infoItems.isEmpty()) {
            DownloadProgressDialog(
                context, prefixDownload,
                DownloadProgressDialog.DialogType.REPOST
            )
                .setDownloadItems(downloadItems, downloadCount).show()
        } else {
            DownloadProgressDialog(
                context, prefixDownload,
                DownloadProgressDialog.DialogType.REPOST
            )
                .setItemsWithInfo(downloadItems, downloadCount, infoItems).show()
        }

        EventBus.getDefault().post(ClickDownloadEvent(true))
        AdHelper.logEvent(context, "_it_download")
        AdHelper.logEvent(context, "_it_download")
    }
}
