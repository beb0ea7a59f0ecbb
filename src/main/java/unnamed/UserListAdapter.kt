/*
 * Shows a user's media items in a RecyclerView built on SelectionAdapter, with ad slots and a
 * load-more footer. bindItems stores the user and the listener, empties the list and appends the
 * first items. Later pages arrive through addItems, which also updates the footer. A long press
 * posts an event to enter selection mode. While that mode is on, a tap passes the item to
 * updateSelection and posts the selected count over EventBus instead of calling the listener. The
 * footer shows either a spinner or a retry button that asks the listener for more items.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.IgUserItem
import com.selnevia.storysaver.entities.User
import java.text.NumberFormat
import java.util.Locale
import org.greenrobot.eventbus.EventBus

class UserListAdapter : SelectionAdapter() {
    private lateinit var user: User
    private lateinit var callback: SelectionListener
    /**
     * Used for every view type other than 0 and 1.
     */
    private val loadMoreLayoutId = R.layout.bx

    override fun bindItems(user: User, items: ArrayList<Any>, callback: SelectionListener) {
        this.user = user
        this.callback = callback
        clearItems()
        addItems(items, -1)
    }

    override fun addItems(items: ArrayList<Any>, action: Int) {
        this.items.addAll(items)
        // Items are appended before notifying, so the start index is the old size. With 10
        // existing items and 5 new ones it is 15 - 5 = 10.
        updateLoadMore(action)
        notifyItemRangeChanged(this.items.size - items.size, this.items.size)
        refreshFooter()
    }

    override fun clearItems() {
        super.clearItems()
        refreshFooter()
    }

    override fun getItemLayoutId(): Int {
        return R.layout.by
    }

    override fun getAdLayoutId(): Int {
        return R.layout.bu
    }

    override fun createHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> UserHolder(inflate(getItemLayoutId(), parent))
            1 -> UserAdHolder(inflate(getAdLayoutId(), parent))
            else -> LoadMoreHolder(inflate(loadMoreLayoutId, parent))
        }
    }

    override fun onBindViewHolder(position: Int, holder: BaseAccountViewHolder) {
        // Rows that are neither ads nor the footer must hold an IgUserItem in a UserHolder, or the
        // casts throw ClassCastException.
        holder.bind(items[position] as IgUserItem, position)
        val userHolder = holder as UserHolder
        // Set on every bind because holders are recycled and the mode may have changed since the
        // view was last shown.
        userHolder.setSelectMode(isSelectionMode)
        // The listeners capture the position at bind time and read items at that index when
        // clicked.
        userHolder.setClickListeners(position)
    }

    override fun onBindAdViewHolder(position: Int, holder: AdHolder) {
        holder.bindAd("")
    }

    /**
     * Inner so it can read the adapter's isSelectionMode, items, user and callback. bindItems must
     * run before any click, because user and callback are lateinit.
     */
    inner class UserHolder(itemView: View) : SelectionViewHolder(itemView) {
        override fun bind(item: Any, position: Int) {
            val userItem = item as IgUserItem
            Glide.with(itemView.context)
                .load(userItem.urlThumb)
                .into(itemView.findViewById<ImageView>(R.id.imvContainer))
            itemView.findViewById<TextView>(R.id.txtContent).text = userItem.title
            // The count uses English digit grouping, so 12345 becomes 12,345. It is followed by
            // whatever AppUtils.formatUnit returns for the count and string g5.
            itemView.findViewById<TextView>(R.id.txtViewNumber).text =
                NumberFormat.getNumberInstance(Locale.ENGLISH)
                    .format(userItem.videoViewCount) + AppUtils.formatUnit(
                    userItem.videoViewCount, itemView.resources.getString(R.string.g5), true
                )
            itemView.findViewById<TextView>(R.id.txtDuration).text =
                AppUtils.formatDuration(userItem.duration.toLong())
            itemView.findViewById<TextView>(R.id.txtUserName).text = userItem.userName
            // With notify set to false, the override returns before posting IgItemEvent, so
            // binding never sends selection events.
            updateSelection(userItem, false)
        }

        fun setClickListeners(position: Int) {
            itemView.findViewById<View>(R.id.btnContainer)
                .setOnLongClickListener {
                    if (!isSelectionMode) {
                        EventBus.getDefault().post(SelectModeEvent(2, true, true))
                    }
                    // Returning true consumes the long press, even in selection mode, where it
                    // does nothing else.
                    true
                }

            itemView.findViewById<View>(R.id.btnContainer).setOnClickListener {
                if (isSelectionMode) {
                    updateSelection(items[position] as IgUserItem, true)
                } else {
                    callback.onItemClicked(user, items[position] as IgUserItem)
                }
            }
        }

        fun setSelectMode(selectMode: Boolean) {
            if (selectMode) {
                itemView.findViewById<View>(R.id.rlSelectMode)
                    .setVisibility(View.VISIBLE)
            } else {
                itemView.findViewById<View>(R.id.rlSelectMode)
                    .visibility = View.GONE
            }
        }

        override fun updateSelection(item: Any, notify: Boolean) {
            // super runs first so selectedItems.size already includes the change when the event is
            // posted.
            super.updateSelection(item, notify)
            if (!notify) return
            EventBus.getDefault()
                .post(IgItemEvent(notify, selectedItems.size))
        }
    }

    /**
     * Nested rather than inner, since it uses nothing from the adapter.
     */
    class UserAdHolder(itemView: View) : AdHolder(itemView) {
        public override fun bindAd(keyAd: String) {
            if (!AdHelper.isAdEnabled(itemView.context)) {
                return
            }
            if (AdHelper.isAdLoaded(itemView.context, keyAd)) {
                showAd(keyAd)
                AdHelper.markAdShown(itemView.context, keyAd)
            } else {
                loadAd(keyAd)
            }
        }

        fun loadAd(keyAd: String) {
            val rlAdContainer = itemView.findViewById<RelativeLayout>(R.id.rlAdContainer)
            // Hidden until onAdLoaded calls showAd. onAdFailed keeps it GONE.
            rlAdContainer?.visibility = View.GONE
            AdHelper.loadAd(itemView.context, keyAd, object : AdListener {
                override fun onAdLoaded() {
                    showAd(keyAd)
                }

                override fun onAdFailed() {
                    rlAdContainer?.visibility = View.GONE
                }
            })
        }

        fun showAd(keyAd: String) {
            val rlAdContainer = itemView.findViewById<RelativeLayout>(R.id.rlAdContainer)
            if (rlAdContainer != null) {
                rlAdContainer.visibility = View.VISIBLE
                AdHelper.showAd(itemView.context, keyAd, rlAdContainer, R.layout.bo)
            }
        }
    }

    inner class LoadMoreHolder(itemView: View) : BaseLoadMoreHolder(itemView) {
        override fun showLoading() {
            // Every lookup uses ?., so a footer layout that lacks one of these views skips that
            // view instead of throwing.
            itemView.findViewById<RelativeLayout>(R.id.rlContainer)?.visibility = View.VISIBLE
            itemView.findViewById<ProgressBar>(R.id.pgbLoading)?.visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.btnTryAgain)?.visibility = View.INVISIBLE
        }

        override fun showError() {
            itemView.findViewById<RelativeLayout>(R.id.rlContainer)?.visibility = View.VISIBLE
            itemView.findViewById<ProgressBar>(R.id.pgbLoading)?.visibility = View.INVISIBLE
            itemView.findViewById<TextView>(R.id.btnTryAgain)?.visibility = View.VISIBLE
        }

        override fun hideContent() {
            // Hides the whole footer. The progress bar and retry button keep their last visibility
            // until the next showLoading or showError.
            itemView.findViewById<RelativeLayout>(R.id.rlContainer)?.visibility = View.GONE
        }

        override fun setupRetry() {
            // This only wires the click. showError decides whether the button is visible.
            itemView.findViewById<TextView>(R.id.btnTryAgain)
                ?.setOnClickListener { callback.onLoadMore() }
        }
    }
}
