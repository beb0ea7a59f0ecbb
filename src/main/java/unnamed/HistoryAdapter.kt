/*
 * Shows download history entries in a list that may contain one ad row, and reports taps on an
 * entry through a Callback that must be set before any tap. createHolder picks the history holder
 * for view type 0 and the ad holder for any other type. A history row takes its texts from
 * FeedCache when FeedCache has data for the entry, and otherwise from the entry's own name and
 * duration. An ad row shows its container only once an ad is loaded. A tap passes the history
 * entries, with the ad placeholder removed, and the tapped position to the callback.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.HistoryDetail
import com.selnevia.storysaver.entities.IgUserItem
import java.text.NumberFormat
import java.util.Locale

class HistoryAdapter : AdapterState() {
    /**
     * Set through setCallback. A tap before that throws, because a lateinit property has no value
     * until it is assigned.
     */
    private lateinit var callback: Callback

    interface Callback {
        fun onHistoryClick(items: ArrayList<HistoryDetail>, position: Int)
    }

    override fun createHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            HistoryItemHolder(inflate(getItemLayoutId(), parent))
        } else {
            AdHolder(inflate(getAdLayoutId(), parent))
        }
    }

    // Item positions after the ad row are shifted by one.
    fun refreshItem(position: Int) {
        if (adPosition == -1) notifyItemRangeChanged(position, 1)
        else {
            // For example, with adPosition 3, position 2 refreshes row 2 and position 5 refreshes
            // row 6. An adPosition of -1 leaves every position unshifted.
            if (position < adPosition) notifyItemRangeChanged(position, 1)
            else notifyItemRangeChanged(position + 1, 1)
        }
    }

    override fun onBindViewHolder(position: Int, holder: BaseAccountViewHolder) {
        val item = items[position]
        holder.bind(item, position)
        // The listener is set again on every bind, so a recycled row reports the position it was
        // last bound to. That position is converted through getRealPosition before it reaches the
        // callback.
        holder.findCachedViewById(R.id.btnContainer)!!.setOnClickListener(View.OnClickListener {
            callback.onHistoryClick(filterHistoryItems(ArrayList(items)), getRealPosition(position))
        })
    }


    override fun onBindAdViewHolder(position: Int, holder: AdapterState.AdHolder) {
        // Every ad row in this list uses the same ad key.
        holder.bindAd("12_ad_history")
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    class HistoryItemHolder(itemView: View) : BaseAccountViewHolder(itemView) {
        private var viewCache: HashMap<Int, View?>? = null

        override fun bind(item: Any, position: Int) {
            val detail = item as HistoryDetail
            Glide.with(itemView.context)
                    .load(detail.pathAbsolute)
                    .into(findCachedViewById(R.id.imvContainer) as ImageView)
            // Part 3 from extractNamePart with "tv@" is the FeedCache key, while the fallback
            // branch shows part 1 as the user name.
            val userName = FileNameParser.extractNamePart(detail.name, "tv@", 3)
            val igUserItem: IgUserItem? = FeedCache.getIgUserItem(userName)
            // With cached data, the view count is printed with English digit grouping, for example
            // 12345 as "12,345", followed by whatever AppUtils.formatUnit returns for it. The
            // cached duration is passed as is, while the entry's own duration in the else branch
            // is divided by 1000 first.
            if (igUserItem != null) {
                (findCachedViewById(R.id.txtContent) as TextView).text = igUserItem.title
                (findCachedViewById(R.id.txtViewNumber) as TextView).text = NumberFormat.getNumberInstance(Locale.ENGLISH).format(igUserItem.videoViewCount) +
                        AppUtils.formatUnit(igUserItem.videoViewCount, itemView.resources.getString(R.string.g5), true)
                (findCachedViewById(R.id.txtDuration) as TextView).text = AppUtils.formatDuration(igUserItem.duration.toLong())
                (findCachedViewById(R.id.txtUserName) as TextView).text = igUserItem.userName
            } else {
                // A recycled row may still show another entry's title and views.
                (findCachedViewById(R.id.txtContent) as TextView).text = ""
                (findCachedViewById(R.id.txtViewNumber) as TextView).text = ""
                (findCachedViewById(R.id.txtDuration) as TextView).text = AppUtils.formatDuration(detail.duration / 1000)
                (findCachedViewById(R.id.txtUserName) as TextView).text = FileNameParser.extractNamePart(detail.name, "tv@", 1)
            }
        }

        // Looks up views under the item view once and keeps them by id.
        override fun findCachedViewById(id: Int): View? {
            if (viewCache == null) {
                viewCache = HashMap()
            }
            var view = viewCache!![id]
            // A stored null reads the same as a missing entry, so an id that is not in the layout
            // is searched again on every call.
            if (view == null) {
                // Returns null without caching anything while containerView is null.
                val containerView = containerView ?: return null
                view = containerView.findViewById(id)
                viewCache!![id] = view
            }
            return view
        }
    }

    class AdHolder(itemView: View) : AdapterState.AdHolder(itemView) {
        private var viewCache: HashMap<Int, View?>? = null

        override fun bindAd(keyAd: String) {
            // With ads disabled nothing changes, so the container keeps whatever visibility the
            // layout or an earlier bind gave it.
            if (!AdHelper.isAdEnabled(itemView.context)) return
            if (AdHelper.isAdLoaded(itemView.context, keyAd)) {
                showAdView(keyAd)
                AdHelper.showAd(itemView.context, keyAd)
            } else {
                // Without a loaded ad, the container stays hidden until the load reports success.
                loadAd(keyAd)
            }
        }

        fun loadAd(keyAd: String) {
            (findCachedViewById(R.id.rlAdContainer) as RelativeLayout?)?.let {
                it.visibility = View.GONE
            }
            AdHelper.loadAd(itemView.context, keyAd, object : AdListener {
                override fun onAdFailed() {
                    (findCachedViewById(R.id.rlAdContainer) as RelativeLayout?)?.let {
                        it.visibility = View.GONE
                    }
                }

                override fun onAdLoaded() {
                    showAdView(keyAd)
                }
            })
        }

        fun showAdView(keyAd: String) {
            (findCachedViewById(R.id.rlAdContainer) as RelativeLayout?)?.let {
                it.visibility = View.VISIBLE
                // The container is made visible before the ad is placed into it.
                AdHelper.showAd(itemView.context, keyAd, it, R.layout.bo)
            }
        }

        // Looks up views under the item view once and keeps them by id.
        override fun findCachedViewById(id: Int): View? {
            if (viewCache == null) {
                viewCache = HashMap()
            }
            var view = viewCache!![id]
            if (view == null) {
                val containerView = containerView ?: return null
                view = containerView.findViewById(id)
                viewCache!![id] = view
            }
            return view
        }
    }

    // Drops the ad placeholder from the given list and hands back the history entries.
    private fun filterHistoryItems(items: ArrayList<Any>): ArrayList<HistoryDetail> {
        // Removes the placeholder from the passed list itself, here a copy of the adapter's list.
        if (items.contains(adPlaceholder)) items.remove(adPlaceholder)
        // The unchecked cast holds only while every remaining element is a HistoryDetail.
        // ArrayList.remove drops only the first placeholder it finds.
        return items as ArrayList<HistoryDetail>
    }

    override fun getItemLayoutId(): Int {
        return R.layout.by
    }

    override fun getAdLayoutId(): Int {
        return R.layout.bu
    }
}
