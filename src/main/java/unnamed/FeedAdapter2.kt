/*
 * Shows saved feed posts as a scrolling list. setItems turns each HistoryFeed into a
 * FeedAccountItem, taking the user id and thumbnail from local data and the name, location, likes,
 * caption and time from FeedCache when it has an entry, and hands the rows to the AdapterState
 * base. createHolder makes a feed row for view type 0 and an ad row for any other type. Each feed
 * row binds a header, a horizontal media carousel with its own snap helper and page counter, and
 * click handlers for download, repost, share, a popup menu and the user's stories. FeedCache is
 * read both at conversion and on every bind, so details cached after conversion show on the next
 * bind.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.FeedAccountItem
import com.selnevia.storysaver.entities.FeedUrlItem
import com.selnevia.storysaver.entities.HistoryFeed
import com.selnevia.storysaver.entities.PreviewDownload
import com.selnevia.storysaver.entities.User
import com.selnevia.storysaver.entities.UserInfo
import com.selnevia.storysaver.ui.activities.StoriesActivity
import com.selnevia.storysaver.view.ExpandableTextView
import com.makeramen.roundedimageview.RoundedImageView

import im.ene.toro.widget.Container

import java.io.File
import java.text.NumberFormat
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator

/**
 * widthParent is passed to every FeedViewHolder's PreviewAdapter. callback hears about an emptied
 * list from removeItem and about delete taps from the row popup.
 */
class FeedAdapter2(
    private val widthParent: Int,
    private val callback: FeedCallback
) : AdapterState() {

    // Giữ HistoryFeed items (raw data)
    private val historyFeeds = ArrayList<HistoryFeed>()
    // Cache UserInfo
    private val userInfos: ArrayList<UserInfo>

    init {
        // Registered so visibility events reach onReceiverEventBus on the main thread, while its
        // list is on screen.
        EventBus.getDefault().register(this)
        // Loaded once here and only read by findUserId, which searches it for each converted post.
        userInfos = FileStore.loadUserInfos()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        recyclerView.keepRegisteredWhileAttached(this)
    }

    /**
     * The adapter does not remove anything on onDelete. The receiver decides, and removeItem is
     * the public way to take a row out.
     */
    interface FeedCallback {
        fun onEmpty()
        fun onDelete(item: FeedAccountItem, position: Int)
    }

    override fun createHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Only type 0 gets a feed row. Every other type gets an AdViewHolder, whose bindAd does
        // nothing.
        return when (viewType) {
            0 -> {
                val view = inflate(getItemLayoutId(), parent)
                FeedViewHolder(widthParent, view)
            }
            else -> {
                val view = inflate(getAdLayoutId(), parent)
                AdViewHolder(view)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(visibleEvent: ItemVisibleEvent) {
        val position = visibleEvent.position
        // Events for positions past the end are dropped, and so are ad rows, since they are not
        // FeedAccountItem.
        if (position >= items.size) return
        if (items[position] !is FeedAccountItem) return
        val item = items[position] as FeedAccountItem
        // Only the first media counts. A post whose first media is an image and second is a video
        // posts nothing.
        if (!item.urlItems[0].isVideo) return
        // The event carries the first media's urlDownload, which toFeedAccountItem set to that
        // file's absolute path.
        EventBus.getDefault().post(
            StateVideoEvent(item.urlItems[0].urlDownload)
        )
    }

    // ---- Data management ----

    override fun setItems(newItems: ArrayList<Any>, delay: Int) {
        // Convert HistoryFeed list → FeedAccountItem list
        val accountItems = convertFeeds(newItems as ArrayList<HistoryFeed>)
        // The cast needs every element to be a HistoryFeed. The base receives the converted rows
        // with the same delay, and historyFeeds is refreshed afterwards, so it holds the latest
        // raw list.
        super.setItems(accountItems as ArrayList<Any>, delay)
        // Giữ raw HistoryFeed
        historyFeeds.clear()
        historyFeeds.addAll(newItems as ArrayList<HistoryFeed>)
    }

    /**
     * Builds one FeedAccountItem per HistoryFeed, in the same order as the input.
     */
    private fun convertFeeds(
        feedItems: ArrayList<HistoryFeed>
    ): ArrayList<FeedAccountItem> {
        val result = ArrayList<FeedAccountItem>()
        for (i in feedItems.indices) {
            val feed = feedItems[i]
            val accountItem = toFeedAccountItem(feed)
            result.add(accountItem)
        }
        return result
    }

    /**
     * With no items the list is empty. With two or more it is not. With exactly one left, it
     * counts as empty when adPosition is not -1.
     */
    private fun isListEmpty(): Boolean {
        if (items.isEmpty()) return true
        if (items.size > 1) return false
        return adPosition != -1
    }

    // ---- Convert HistoryFeed → FeedAccountItem ----

    private fun toFeedAccountItem(feed: HistoryFeed): FeedAccountItem {
        // Needs feed.items to have at least one entry, because the user name and the time both
        // come from the first saved file.
        val shortCode = feed.shortCode
        // Lấy userName từ filename
        val userName = FileNameParser.extractNamePart(
            feed.items[0].name, "p@", 1
        )
        // The thumbnail is an empty string when no file exists for this user name.
        val thumb = findThumbPath(userName)
        // Gives 0 when the name is not in userInfos.
        val userId = findUserId(userName)
        // The stored date is in milliseconds and bindHeader works in seconds. For example, 90_500
        // ms becomes 90.
        var time = feed.items[0].date / 1000L
        // Build UrlItems
        val urlItems = ArrayList<FeedUrlItem>()
        run {
            var i = 0
            val n = feed.items.size
            while (i < n) {
                val isVideo = feed.items[i].isVideo
                val urlDownload = feed.items[i].pathAbsolute
                val width = feed.items[i].width
                val height = feed.items[i].height
                // Each saved file becomes one media entry, in file order, with its local path
                // passed twice.
                urlItems.add(
                    FeedUrlItem("", isVideo, urlDownload, width, height, urlDownload)
                )
                i++
            }
        }
        // Check cache
        val cacheItem = FeedCache.getFeedAccountItem(feed.shortCode)
        val fullName: String
        val location: String
        val likes: Long
        val caption: String
        // A cache hit replaces the file-derived time with the cached one.
        if (cacheItem != null) {
            fullName = cacheItem.fullName
            location = cacheItem.location
            likes = cacheItem.likes
            caption = cacheItem.caption
            time = cacheItem.time
        } else {
            fullName = ""
            location = ""
            // With no cache entry, likes is -1, which bindHeader reads as "hide the likes row".
            likes = -1L
            caption = ""
        }
        return FeedAccountItem(
            userId, shortCode, thumb, userName, fullName,
            location, likes, caption, time, urlItems
        )
    }

    /**
     * A linear search that stops at the first match by user name.
     */
    private fun findUserId(userName: String): Long {
        var i = 0
        val size = userInfos.size
        while (i < size) {
            if (userInfos[i].userName == userName) {
                break
            }
            i++
        }
        // Không tìm thấy user
        if (i >= size) return 0L
        var userId = 0L
        try {
            // userId is stored as a string. If it does not parse, the exception is printed and 0
            // is returned, the same as for an unknown user.
            userId = userInfos[i].userId.toLong()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return userId
    }

    private fun findThumbPath(userName: String): String {
        // userName is already taken from the file name; the thumbnail is saved as "<userName>.jpg".
        val thumbName = userName + ".jpg"
        val thumbPath = StoragePaths.thumbUserDir +
                File.separator + thumbName
        val thumbFile = File(thumbPath)
        // The empty string tells the caller there is no thumbnail. loadThumb checks the disk again
        // on each bind and does not read this value.
        return if (!thumbFile.exists()) "" else thumbPath
    }

    fun removeItem(item: FeedAccountItem) {
        // The index is taken before removal, so it names the row that is about to disappear.
        val index = items.indexOf(item)
        items.remove(item)
        // When the list counts as empty, only onEmpty is called and no change is notified.
        if (isListEmpty()) {
            callback.onEmpty()
        } else {
            notifyItemRangeRemoved(index, 1)
        }
    }

    override fun onBindViewHolder(
        position: Int,
        holder: AdapterState.BaseAccountViewHolder
    ) {
        // showPopupMenu must run on every bind. The menu button click uses the lateinit
        // popupWindow it assigns, and the delete and open actions capture this item.
        val viewHolder = holder as FeedViewHolder
        // items[position] must be a FeedAccountItem here, because ad rows go through
        // onBindAdViewHolder.
        val item = items[position] as FeedAccountItem
        viewHolder.bind(item, position)
        viewHolder.showPopupMenu(items[position] as FeedAccountItem, position)
    }

    override fun onBindAdViewHolder(position: Int, holder: AdapterState.AdHolder) {
        val viewHolder = holder as AdViewHolder
        // AdViewHolder ignores the key, so the empty string has no effect.
        viewHolder.bindAd("")
    }

    override fun getItemLayoutId(): Int {
        return R.layout.bw
    }

    override fun getAdLayoutId(): Int {
        return R.layout.bu
    }

    /**
     * Holds per-row state: the bound item, its popup and a carousel adapter reused across binds.
     */
    inner class FeedViewHolder(
        itemWidth: Int,
        itemView: View
    ) : AdapterState.BaseAccountViewHolder(itemView) {

        private lateinit var feedItem: FeedAccountItem
        private lateinit var popupWindow: PopupWindow
        /**
         * One PreviewAdapter per holder. bindMedia replaces its items on each bind.
         */
        private val mediaAdapter = PreviewAdapter(itemWidth)
        /**
         * The total used in the "page/total" text. It is set by bindMedia before the first
         * updatePageCount call.
         */
        private var itemCount: Int = 0

        /**
         * Sets up the carousel once per holder, scrolling horizontally.
         */
        init {
            itemView.findViewById<Container>(R.id.rcvContainer).layoutManager =
                LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            itemView.findViewById<Container>(R.id.rcvContainer).adapter = mediaAdapter
        }

        /**
         * Inflates a new popup on each call and replaces the previous one. Both listeners capture
         * the item given here.
         */
        fun showPopupMenu(item: FeedAccountItem, position: Int) {
            val inflater = itemView.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater
            val popupView = inflater.inflate(R.layout.c4, null)
            val btnDelete = popupView.findViewById<TextView>(R.id.btnDelete)

            btnDelete.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The row's position now: rows below a deleted one move up without a rebind.
                    callback.onDelete(item, getRealPosition(adapterPosition))
                    popupWindow.dismiss()
                }
            })

            // This action passes a fixed package name and the post's shortCode to
            // AppUtils.openPost.
            val btnOpenInsta = popupView.findViewById<TextView>(R.id.btnOpenInsta)
            btnOpenInsta.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    openInstagram(item)
                    popupWindow.dismiss()
                }
            })

            // Both listeners above read popupWindow only when clicked, so assigning it after they
            // are set is fine.
            popupWindow = PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Focusable plus outside-touchable lets a touch outside the popup close it.
            popupWindow.isFocusable = true
            popupWindow.isOutsideTouchable = true
        }

        private fun openInstagram(item: FeedAccountItem) {
            AppUtils.openPost(
                itemView.context,
                "com.instagram.android",
                item.shortCode
            )
        }

        // ---- Bind ----

        override fun bind(data: Any, position: Int) {
            val item = data as FeedAccountItem
            feedItem = item
            // The cache is re-read on every bind. feedItem is the same object as the list element,
            // so the copied fields also update the adapter's data.
            val cacheItem = FeedCache.getFeedAccountItem(item.shortCode)
            if (cacheItem != null) {
                feedItem.fullName = cacheItem.fullName
                feedItem.location = cacheItem.location
                feedItem.likes = cacheItem.likes
                feedItem.caption = cacheItem.caption
                feedItem.time = cacheItem.time
            }
            // Runs the header first, then the media, then the buttons. The buttons capture
            // feedItem after it has been refreshed from the cache.
            bindHeader(feedItem)
            bindMedia(feedItem.urlItems)
            setupButtons(feedItem)
        }

        private fun bindHeader(item: FeedAccountItem) {
            // Skips the work when the given item is not the one now bound. The download callback
            // calls this later, and the holder may have been rebound to another post by then.
            if (feedItem.shortCode != item.shortCode) return

            Glide.with(itemView.context.applicationContext)
                .load(R.drawable.fc)
                .into(itemView.findViewById<ImageView>(R.id.btnDownload))

            loadThumb(item.userName)
            itemView.findViewById<TextView>(R.id.txtUserName).setText(item.userName)

            // -1 is the "unknown" value from toFeedAccountItem. It hides both the heart and the
            // count.
            if (item.likes != -1L) {
                itemView.findViewById<ImageView>(R.id.imvHeart).setVisibility(View.VISIBLE)
                itemView.findViewById<TextView>(R.id.txtLikes).setVisibility(View.VISIBLE)
                itemView.findViewById<TextView>(R.id.txtLikes).setText(formatLikes(item.likes))
            } else {
                itemView.findViewById<ImageView>(R.id.imvHeart).setVisibility(View.GONE)
                itemView.findViewById<TextView>(R.id.txtLikes).setVisibility(View.GONE)
            }

            // An empty caption hides the view. A non-empty one shows it with the text.
            if (item.caption == "") {
                itemView.findViewById<ExpandableTextView>(R.id.txtCaption).setVisibility(View.GONE)
            } else {
                itemView.findViewById<ExpandableTextView>(R.id.txtCaption).setVisibility(View.VISIBLE)
                itemView.findViewById<ExpandableTextView>(R.id.txtCaption).setText(item.caption)
            }

            val timeSec = System.currentTimeMillis() / 1000L
            val txtTime = itemView.findViewById<TextView>(R.id.txtTime)
            // Posts older than 86,400 s (one day) get an absolute timestamp. A post 3,600 s old
            // gets relative text.
            if (timeSec - item.time > 24 * 3600L) {
                txtTime.setText(AppUtils.formatTimestamp(item.time))
            } else {
                txtTime.setText(
                    AppUtils.getRelativeTime(itemView.context, item.time)
                )
            }

            if (item.location == "") {
                itemView.findViewById<TextView>(R.id.txtLocation).setVisibility(View.GONE)
            } else {
                itemView.findViewById<TextView>(R.id.txtLocation).setVisibility(View.VISIBLE)
                itemView.findViewById<TextView>(R.id.txtLocation).setText(item.location)
            }
        }

        /**
         * Looks for "<userName>.jpg" in the thumbnail folder on each bind. If no file exists, it
         * shows a fixed drawable.
         */
        private fun loadThumb(userName: String) {
            val thumbName = userName + ".jpg"
            val thumbPath = StoragePaths.thumbUserDir +
                    File.separator + thumbName
            val file = File(thumbPath)
            if (!file.exists()) {
                Glide.with(itemView.context.applicationContext)
                    .load(R.drawable.ac)
                    .into(itemView.findViewById<RoundedImageView>(R.id.imvThumb))
                return
            }
            Glide.with(itemView.context.applicationContext)
                .load(thumbPath)
                .into(itemView.findViewById<RoundedImageView>(R.id.imvThumb))
        }

        private fun formatLikes(likes: Long): String {
            // Groups digits in English style, so 12345 becomes "12,345". The result of formatUnit
            // is then appended.
            val formatted = NumberFormat.getNumberInstance(Locale.ENGLISH)
                .format(likes)
            val unit = itemView.resources.getString(R.string.g2)
            return formatted + AppUtils.formatUnit(likes, unit, false)
        }

        /**
         * Passes the post time for all three time fields of User, with both flags false.
         */
        private fun toUser(item: FeedAccountItem): User {
            return User(
                item.userId,
                item.time,
                item.time,
                item.time,
                item.userName,
                item.fullName,
                item.thumb,
                false,
                false
            )
        }

        /**
         * Replaces every listener on each bind. Each one captures the item bound now.
         */
        private fun setupButtons(item: FeedAccountItem) {
            // Download
            itemView.findViewById<ImageView>(R.id.btnDownload).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Fetches the post by URL on the thread pool. The callback's parameter,
                        // also named item, shadows the outer one.
                        val urlPost = AppUtils.getPostUrl(item.shortCode)
                        AccountLoadTask(object : AccountLoadTask.AccountCallback {
                            override fun onLoaded(item: FeedAccountItem) {
                                ToastUtil.showToast(
                                    itemView.context,
                                    itemView.resources.getString(R.string.ek),
                                    Toast.LENGTH_SHORT
                                )
                                // Stores the fetched item under the "feed@" key with its
                                // shortCode, then redraws the header. bindHeader's shortCode guard
                                // drops the redraw if this holder now shows another post.
                                FeedCache.putItem(
                                    "feed@",
                                    item.shortCode,
                                    item
                                )
                                bindHeader(item)
                            }

                            override fun onFailed() {
                                ToastUtil.showToast(
                                    itemView.context,
                                    itemView.resources.getString(R.string.ej),
                                    Toast.LENGTH_SHORT
                                )
                            }

                            // Nothing is shown when loading starts.
                            override fun onStart() {}
                        }).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, urlPost
                        )
                    }
                }
            )

            // Repost
            itemView.findViewById<ImageView>(R.id.btnRepost).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val layoutManager = itemView
                            .findViewById<Container>(R.id.rcvContainer)
                            .layoutManager as LinearLayoutManager
                        // The first visible carousel page chooses which media is reposted. With
                        // one-page snapping, that is the page on screen.
                        val visiblePos = layoutManager.findFirstVisibleItemPosition()
                        AppUtils.copyCaptionAndShare(
                            itemView.context,
                            item.userName,
                            item.caption,
                            item.urlItems[visiblePos].urlDownload,
                            item.urlItems[visiblePos].isVideo
                        )
                    }
                }
            )

            // Share
            itemView.findViewById<ImageView>(R.id.btnShare).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Shares every media path of the post, in order, not just the visible one.
                        val paths = ArrayList<String>()
                        for (i in item.urlItems.indices) {
                            paths.add(item.urlItems[i].urlDownload)
                        }
                        AppUtils.shareFiles(itemView.context, paths)
                    }
                }
            )

            // Menu
            itemView.findViewById<ImageView>(R.id.btnMenu).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Shows the popup from the latest showPopupMenu call, shifted 120 dp to
                        // the left of the menu button.
                        popupWindow.showAsDropDown(
                            itemView.findViewById<ImageView>(R.id.btnMenu),
                            -AppUtils.dpToPx(120),
                            0
                        )
                    }
                }
            )

            // User tap → StoriesActivity
            itemView.findViewById<RelativeLayout>(R.id.btnUser).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Opens the stories screen with a User built from this post. The extra set
                        // to 1 marks that the screen was opened from the feed.
                        val intent = Intent(itemView.context, StoriesActivity::class.java)
                        intent.putExtra("intent_user", toUser(item))
                        intent.putExtra("intent_user_from_feed", 1)
                        itemView.context.startActivity(intent)
                    }
                }
            )
        }

        private fun bindMedia(urlItems: ArrayList<FeedUrlItem>) {
            val previewItems = toPreviewItems(urlItems)
            // Set before updatePageCount so the first text is correct. For example, three media
            // show "1/3".
            itemCount = previewItems.size
            mediaAdapter.setItems(previewItems)

            if (previewItems.size > 1) {
                itemView.findViewById<TextView>(R.id.txtItemCount).setVisibility(View.VISIBLE)
                updatePageCount(1)
                itemView.findViewById<ScrollingPagerIndicator>(R.id.indicator).setVisibility(View.VISIBLE)
                itemView.findViewById<ScrollingPagerIndicator>(R.id.indicator)
                    .attachToRecyclerView(itemView.findViewById<Container>(R.id.rcvContainer))
            } else {
                // With one media or none, the counter and indicator are hidden with INVISIBLE,
                // which keeps their space in the layout.
                itemView.findViewById<TextView>(R.id.txtItemCount).setVisibility(View.INVISIBLE)
                itemView.findViewById<ScrollingPagerIndicator>(R.id.indicator).setVisibility(View.INVISIBLE)
            }

            // Called on every bind. SnapHelper returns early when attached again to the same
            // RecyclerView.
            snapHelper.attachToRecyclerView(
                itemView.findViewById<Container>(R.id.rcvContainer)
            )
        }

        /**
         * Makes one PreviewDownload per media entry, in the same order, for the carousel adapter.
         */
        private fun toPreviewItems(
            urlItems: ArrayList<FeedUrlItem>
        ): ArrayList<PreviewDownload> {
            val result = ArrayList<PreviewDownload>()
            for (i in urlItems.indices) {
                result.add(
                    PreviewDownload(
                        urlItems[i].isVideo,
                        urlItems[i].urlThumb,
                        urlItems[i].widthThumb,
                        urlItems[i].heightThumb,
                        urlItems[i].urlDownload
                    )
                )
            }
            return result
        }

        /**
         * Moves exactly one page per fling, in the direction of the fling, however fast it is.
         */
        private val snapHelper: LinearSnapHelper = object : LinearSnapHelper() {
            override fun findTargetSnapPosition(
                layoutManager: RecyclerView.LayoutManager,
                velocityX: Int,
                velocityY: Int
            ): Int {
                val centerView = findSnapView(layoutManager)
                var targetPosition = -1
                // -1 means there is no view to snap from. SnapHelper then makes no fling snap.
                if (centerView == null) return targetPosition

                var position = layoutManager.getPosition(centerView)

                if (layoutManager.canScrollHorizontally()) {
                    // Negative velocity goes back a page. Zero or positive goes forward. For
                    // example, from index 1 a forward fling targets 2.
                    targetPosition = if (velocityX < 0) position - 1 else position + 1
                }
                // The carousel scrolls only horizontally, so in practice this branch is not taken.
                if (layoutManager.canScrollVertically()) {
                    position = if (velocityY < 0) position - 1 else position + 1
                    targetPosition = position
                }

                // Clamps to valid indices. For three items, a forward fling from index 2 gives 3,
                // which is clamped back to 2.
                targetPosition = targetPosition.coerceAtLeast(0)
                targetPosition = targetPosition.coerceAtMost(layoutManager.itemCount - 1)

                // Page numbers start at 1, so index 2 shows "3/3". SnapHelper calls this method on
                // flings, and that is when the counter text changes.
                updatePageCount(targetPosition + 1)
                return targetPosition
            }
        }

        /**
         * Writes "page/total" using itemCount from the last bindMedia.
         */
        private fun updatePageCount(page: Int) {
            itemView.findViewById<TextView>(R.id.txtItemCount).setText(
                page.toString() + "/" + itemCount
            )
        }
    }

    /**
     * A placeholder for ad rows. It binds nothing, so those rows keep their inflated layout.
     */
    class AdViewHolder(itemView: View) : AdapterState.AdHolder(itemView) {
        override fun bindAd(keyAd: String) {
            // Không có ads
        }
    }
}
