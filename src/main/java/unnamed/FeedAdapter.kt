/*
 * Backs a feed list with three row kinds chosen by view type: post rows, ad rows, and a footer
 * that shows loading or a retry button. Post rows fill a header, caption, time and location, and
 * show a horizontal carousel of the post's media that snaps one page per fling and keeps an
 * "n/total" counter. The download, repost and share buttons turn the post into a list of Download
 * objects and a User, then open a dialog. The adapter also listens on EventBus: when told a row
 * became visible, it reports that row's first video URL. The item list comes from AdapterState,
 * and the footer is refreshed after every add or clear.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.Download
import com.selnevia.storysaver.entities.FeedAccountItem
import com.selnevia.storysaver.entities.FeedUrlItem
import com.selnevia.storysaver.entities.ObjInfo
import com.selnevia.storysaver.entities.PreviewDownload
import com.selnevia.storysaver.entities.User
import com.selnevia.storysaver.ui.activities.StoriesActivity
import com.selnevia.storysaver.view.ExpandableTextView
import com.makeramen.roundedimageview.RoundedImageView

import im.ene.toro.widget.Container

import java.text.NumberFormat
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator

/**
 * widthParent is handed to every post holder as its item width, and callback is called only from
 * the footer's retry button. The constructor registers with EventBus, so the instance receives
 * ItemVisibleEvent for as long as it stays registered.
 */
class FeedAdapter(
        private val widthParent: Int,
        private val callback: FeedAdapter.RetryCallback
) : AdapterState() {
    /**
     * Used for every view type other than 0 (post) and 1 (ad).
     */
    private val footerLayoutId = R.layout.bx

    interface RetryCallback {
        fun retry()
    }

    init {
        EventBus.getDefault().register(this)
    }

    /**
     * Inner, so the retry button can reach the adapter's callback. Each lookup uses ?., so a
     * layout without one of these views is skipped silently.
     */
    inner class StatusViewHolder(itemView: View) : BaseLoadMoreHolder(itemView) {
        override fun setupRetry() {
            itemView.findViewById<TextView>(R.id.btnTryAgain)?.setOnClickListener { callback.retry() }
        }

        override fun showLoading() {
            itemView.findViewById<RelativeLayout>(R.id.rlContainer)?.visibility = View.VISIBLE
            itemView.findViewById<ProgressBar>(R.id.pgbLoading)?.visibility = View.VISIBLE
            // INVISIBLE rather than GONE keeps the retry button's space in the layout, so swapping
            // it with the progress bar does not change the footer's size.
            itemView.findViewById<TextView>(R.id.btnTryAgain)?.visibility = View.INVISIBLE
        }

        override fun showError() {
            itemView.findViewById<RelativeLayout>(R.id.rlContainer)?.visibility = View.VISIBLE
            itemView.findViewById<ProgressBar>(R.id.pgbLoading)?.visibility = View.INVISIBLE
            itemView.findViewById<TextView>(R.id.btnTryAgain)?.visibility = View.VISIBLE
        }

        override fun hideContent() {
            itemView.findViewById<RelativeLayout>(R.id.rlContainer)?.visibility = View.GONE
        }
    }

    /**
     * itemWidth is reused as the width for the carousel's PreviewAdapter and for
     * DownloadPreviewDialog.
     */
    class AccountViewHolder(private val itemWidth: Int, itemView: View) : BaseAccountViewHolder(itemView) {

        private val previewAdapter: PreviewAdapter = PreviewAdapter(itemWidth)
        private lateinit var menuPopup: PopupWindow
        /**
         * Number of media items in the bound post. bindUrlItems sets it before any counter update,
         * because updatePageCounter uses it as the denominator.
         */
        private var pageCount = 0

        /**
         * Replaces speed-based snapping so that any fling moves exactly one page from the view
         * currently nearest the snap point.
         */
        private val snapHelper: LinearSnapHelper = object : LinearSnapHelper() {
            override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int {
                // With no view to snap from, it returns NO_POSITION, so no snap happens and the
                // counter is left unchanged.
                val centerView = findSnapView(layoutManager) ?: return RecyclerView.NO_POSITION

                val position = layoutManager.getPosition(centerView)
                var targetPosition = -1
                if (layoutManager.canScrollHorizontally()) {
                    // A negative velocity means a fling back toward earlier items. Zero or
                    // positive velocity always advances one item.
                    if (velocityX < 0) {
                        targetPosition = position - 1
                    } else {
                        targetPosition = position + 1
                    }
                }

                // This runs after the horizontal check and would override it, but the carousel's
                // layout manager is horizontal, so only the first branch applies here.
                if (layoutManager.canScrollVertically()) {
                    if (velocityY < 0) {
                        targetPosition = position - 1
                    } else {
                        targetPosition = position + 1
                    }
                }

                // For example, with 3 items (lastItem 2), a forward fling from position 2 gives 3,
                // which is clamped to 2, and the counter shows "3/3". A backward fling from 0
                // gives -1, which is clamped to 0.
                val lastItem = layoutManager.itemCount - 1
                targetPosition = Math.min(lastItem, Math.max(0, targetPosition))
                updatePageCounter(targetPosition + 1)
                return targetPosition
            }
        }

        /**
         * The layout manager and adapter are attached once per holder. Later binds only replace
         * the adapter's items.
         */
        init {
            itemView.findViewById<Container>(R.id.rcvContainer).layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            itemView.findViewById<Container>(R.id.rcvContainer).adapter = previewAdapter
        }

        /**
         * The item must be a FeedAccountItem, or the cast throws.
         */
        override fun bind(item: Any, position: Int) {
            val accountItem = item as FeedAccountItem
            Glide.with(itemView.context.applicationContext).load(accountItem.thumb).into(itemView.findViewById<RoundedImageView>(R.id.imvThumb))
            itemView.findViewById<TextView>(R.id.txtUserName).text = accountItem.userName
            itemView.findViewById<TextView>(R.id.txtLikes).text = formatLikes(accountItem.likes)

            // An empty caption hides the view entirely. Otherwise the view is made visible again,
            // which matters because the holder may have been hidden by an earlier bind.
            if (accountItem.caption == "") {
                itemView.findViewById<ExpandableTextView>(R.id.txtCaption).visibility = View.GONE
            } else {
                itemView.findViewById<ExpandableTextView>(R.id.txtCaption).visibility = View.VISIBLE
                itemView.findViewById<ExpandableTextView>(R.id.txtCaption).setTrim(true)
                itemView.findViewById<ExpandableTextView>(R.id.txtCaption).text = accountItem.caption
            }

            // time is in seconds, since it is compared with currentTimeMillis / 1000. A post more
            // than 86400 seconds (one day) old gets an absolute timestamp; a newer one gets a
            // relative time.
            itemView.findViewById<TextView>(R.id.txtTime).text = if (System.currentTimeMillis() / 1000 - accountItem.time > 86400) {
                AppUtils.formatTimestamp(accountItem.time)
            } else {
                AppUtils.getRelativeTime(itemView.context, accountItem.time)
            }

            if (accountItem.location == "") {
                itemView.findViewById<TextView>(R.id.txtLocation).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.txtLocation).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.txtLocation).text = accountItem.location
            }

            // bindPopupMenu must run before setupActions, because the menu button's listener uses
            // menuPopup. Both run on every bind, so the listeners always hold the item that is
            // currently bound.
            bindPopupMenu(accountItem)
            bindUrlItems(accountItem.urlItems)
            setupActions(accountItem)
        }

        /**
         * The full count is grouped with English separators (1234 becomes "1,234"), then a suffix
         * from AppUtils.formatUnit, applied to the string resource, is appended.
         */
        private fun formatLikes(likes: Long): String {
            val likesNumber = NumberFormat.getNumberInstance(Locale.ENGLISH).format(likes)
            var likesFormat = itemView.resources.getString(R.string.g2)
            likesFormat = AppUtils.formatUnit(likes, likesFormat, false)
            return likesNumber + likesFormat
        }

        /**
         * The post time fills all three timestamp arguments of User, and both boolean flags are
         * set to false.
         */
        private fun toUser(accountItem: FeedAccountItem): User {
            return User(accountItem.userId, accountItem.time, accountItem.time, accountItem.time, accountItem.userName, accountItem.fullName, accountItem.thumb, false, false)
        }

        /**
         * Builds one Download per media item, in the same order as urlItems. All of them share the
         * post's short code, name, caption and avatar.
         */
        private fun toDownloads(accountItem: FeedAccountItem): ArrayList<Download> {
            val downloads = ArrayList<Download>()
            val shortCode = accountItem.shortCode
            val accountName = accountItem.userName
            val accountCaption = accountItem.caption
            val accountThumb = accountItem.thumb
            val feedUrlItems = accountItem.urlItems
            // A single batch id is requested per call and shared by the whole post. Every button
            // click calls this again, so each click gets a new number from FileStore.
            val batchId = FileStore.nextFileNumber("p@", shortCode)

            for (i in feedUrlItems.indices) {
                val feedUrlItem = feedUrlItems[i]
                downloads.add(Download(
                        feedUrlItem.id,
                        batchId,
                        shortCode,
                        "p@",
                        accountName,
                        accountCaption,
                        accountThumb,
                        feedUrlItem.urlThumb,
                        feedUrlItem.widthThumb,
                        feedUrlItem.heightThumb,
                        feedUrlItem.urlDownload,
                        feedUrlItem.isVideo))
            }

            return downloads
        }

        /**
         * Wraps the post in a one-element list. The callers then cast it to ArrayList<ObjInfo> for
         * the dialogs.
         */
        private fun toSingleList(accountItem: FeedAccountItem): ArrayList<FeedAccountItem> {
            val list = ArrayList<FeedAccountItem>()
            list.add(accountItem)
            return list
        }

        private fun openInInstagram(accountItem: FeedAccountItem) {
            // Passes an app package name and the post's short code to AppUtils.openPost, which
            // handles the opening.
            AppUtils.openPost(itemView.context, "com.instagram.android", accountItem.shortCode)
        }

        // Build the overflow popup menu with the "open in Instagram" action
        private fun bindPopupMenu(accountItem: FeedAccountItem) {
            // A new popup view is inflated on every bind, and it replaces the previous PopupWindow
            // held in menuPopup.
            val layoutInflater = itemView.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val popupView = layoutInflater.inflate(R.layout.c4, null)

            val btnDelete = popupView.findViewById<TextView>(R.id.btnDelete)
            // The shared menu layout has a delete action, which is hidden for feed posts.
            btnDelete.visibility = View.GONE

            val btnOpenInsta = popupView.findViewById<TextView>(R.id.btnOpenInsta)
            btnOpenInsta.setOnClickListener {
                openInInstagram(accountItem)
                // The popup is dismissed after the action, so it does not stay open over the feed.
                menuPopup.dismiss()
            }

            menuPopup = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Being focusable and touchable outside lets the popup take input focus and react to
            // taps outside its own bounds.
            menuPopup.isFocusable = true
            menuPopup.isOutsideTouchable = true
        }

        private fun setupActions(accountItem: FeedAccountItem) {
            itemView.findViewById<ImageView>(R.id.btnDownload).setOnClickListener {
                // The user and download list are rebuilt on each click from the item captured at
                // bind time.
                val downloadPreviewDialog = DownloadPreviewDialog(itemView.context, "p@", itemWidth)
                downloadPreviewDialog.bindWithInfo(toUser(accountItem), toDownloads(accountItem), accountItem.urlItems.size, toSingleList(accountItem) as ArrayList<ObjInfo>).show()
            }

            itemView.findViewById<ImageView>(R.id.btnRepost).setOnClickListener {
                val context = itemView.context
                // Without a network connection, only a toast is shown and no dialog or event is
                // created.
                if (!AppUtils.isNetworkAvailable(context)) {
                    ToastUtil.showToastResId(context, R.string.dm, Toast.LENGTH_SHORT)
                } else {
                    val dialog = DownloadProgressDialog(context, "p@", DownloadProgressDialog.DialogType.REPOST)
                    dialog.setItemsWithInfo(toDownloads(accountItem), accountItem.urlItems.size, toSingleList(accountItem) as ArrayList<ObjInfo>).show()
                    // ClickDownloadEvent(true) is posted only after the dialog has been shown, and
                    // only when the network check passes.
                    EventBus.getDefault().post(ClickDownloadEvent(true))
                }
            }

            itemView.findViewById<ImageView>(R.id.btnShare).setOnClickListener {
                val context = itemView.context
                if (!AppUtils.isNetworkAvailable(context)) {
                    ToastUtil.showToastResId(context, R.string.dm, Toast.LENGTH_SHORT)
                } else {
                    val dialog = DownloadProgressDialog(context, "p@", DownloadProgressDialog.DialogType.SHARE)
                    dialog.setItemsWithInfo(toDownloads(accountItem), accountItem.urlItems.size, toSingleList(accountItem) as ArrayList<ObjInfo>).show()
                    // This follows the same sequence as repost. Only the dialog type differs.
                    EventBus.getDefault().post(ClickDownloadEvent(true))
                }
            }

            itemView.findViewById<ImageView>(R.id.btnMenu).setOnClickListener {
                // The popup opens below the menu button, shifted 120 dp to the left.
                menuPopup.showAsDropDown(itemView.findViewById<ImageView>(R.id.btnMenu), -AppUtils.dpToPx(120), 0)
            }

            itemView.findViewById<RelativeLayout>(R.id.btnUser).setOnClickListener {
                val intentStories = Intent(itemView.context, StoriesActivity::class.java)
                intentStories.apply {
                    putExtra("intent_user", toUser(accountItem))
                    // The extra flag 1 tells StoriesActivity that the user was opened from the
                    // feed.
                    putExtra("intent_user_from_feed", 1)
                }
                itemView.context.startActivity(intentStories)
            }
        }

        private fun bindUrlItems(urlItems: ArrayList<FeedUrlItem>) {
            val previewDownloads = toPreviews(urlItems)
            // The page count is stored before setItems and updatePageCounter, so the first counter
            // text is already "1/n".
            pageCount = previewDownloads.size
            previewAdapter.setItems(previewDownloads)
            // The counter and indicator appear only for posts with two or more items. A single
            // item hides them with INVISIBLE, which keeps their space in the layout.
            if (previewDownloads.size > 1) {
                itemView.findViewById<TextView>(R.id.txtItemCount).visibility = View.VISIBLE
                updatePageCounter(1)
                itemView.findViewById<ScrollingPagerIndicator>(R.id.indicator).visibility = View.VISIBLE
                itemView.findViewById<ScrollingPagerIndicator>(R.id.indicator).attachToRecyclerView(itemView.findViewById<Container>(R.id.rcvContainer))
            } else {
                itemView.findViewById<TextView>(R.id.txtItemCount).visibility = View.INVISIBLE
                itemView.findViewById<ScrollingPagerIndicator>(R.id.indicator).visibility = View.INVISIBLE
            }
            // The snap helper is attached in both branches. A single item then stays clamped at
            // position 0.
            snapHelper.attachToRecyclerView(itemView.findViewById<Container>(R.id.rcvContainer))
        }

        private fun updatePageCounter(current: Int) {
            // For example, with pageCount 4 and snapping to index 2, the caller passes 3 and the
            // text becomes "3/4".
            itemView.findViewById<TextView>(R.id.txtItemCount).text = "$current/$pageCount"
        }

        /**
         * Copies each media item's video flag, thumbnail URL, size and download URL into a
         * preview, keeping the same order.
         */
        private fun toPreviews(items: ArrayList<FeedUrlItem>): ArrayList<PreviewDownload> {
            val previews = ArrayList<PreviewDownload>()
            for (i in items.indices) {
                previews.add(PreviewDownload(items[i].isVideo, items[i].urlThumb, items[i].widthThumb, items[i].heightThumb, items[i].urlDownload))
            }
            return previews
        }
    }

    override fun getItemLayoutId(): Int {
        return R.layout.bw
    }

    override fun getAdLayoutId(): Int {
        return R.layout.bu
    }

    /**
     * View type 0 is a post row and 1 is an ad row. Any other value falls back to the status
     * footer.
     */
    override fun createHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> AccountViewHolder(widthParent, inflate(getItemLayoutId(), parent))
            1 -> AdViewHolder(inflate(getAdLayoutId(), parent))
            else -> StatusViewHolder(inflate(footerLayoutId, parent))
        }
    }

    // Subscribe to EventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: ItemVisibleEvent) {
        // Positions past the end of the list are ignored.
        if (event.position >= items.size) {
            return
        }
        // Ad and footer rows hold other object types and are skipped.
        if (items[event.position] !is FeedAccountItem) {
            return
        }
        // Only the post's first media item is checked. A post whose first item is a photo sends
        // nothing, even if later items are videos.
        if (!(items[event.position] as FeedAccountItem).urlItems[0].isVideo) {
            return
        }

        val accountItem: FeedAccountItem = items[event.position] as FeedAccountItem
        // The first item's download URL identifies the video in the StateVideoEvent.
        EventBus.getDefault().post(StateVideoEvent(accountItem.urlItems[0].urlDownload))
    }

    override fun onBindViewHolder(position: Int, holder: BaseAccountViewHolder) {
        // This relies on createHolder having made an AccountViewHolder for every post row.
        val accountViewHolder = holder as AccountViewHolder
        val item = items[position]
        accountViewHolder.bind(item, position)
    }

    override fun onBindAdViewHolder(position: Int, holder: AdHolder) {
        val adHolder = holder as AdViewHolder
        // AdViewHolder.bindAd has an empty body, so an ad row shows only its inflated layout.
        adHolder.bindAd("")
    }

    class AdViewHolder(itemView: View) : AdHolder(itemView) {
        override fun bindAd(keyAd: String) {

        }
    }

    override fun addItems(accountItems: java.util.ArrayList<Any>, type: Int) {
        super.addItems(accountItems, type)
        // The footer is refreshed after the list changes so that its state matches the new
        // contents.
        refreshFooter()
    }

    override fun clearItems() {
        super.clearItems()
        // The footer is refreshed after the list is emptied as well, so it never reflects the old
        // contents.
        refreshFooter()
    }
}
