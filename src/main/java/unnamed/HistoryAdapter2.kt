/*
 * Binds history feeds and ad slots to a RecyclerView on top of AdapterState, which holds the
 * items. createHolder picks a feed holder or an ad holder by view type. Binding a feed loads its
 * first saved file as a thumbnail and shows a badge for feeds with several entries or for videos.
 * Each row's button reports its click through the listener given to setCallback. An ad holder
 * either shows an ad AdHelper already has loaded or hides the slot while one loads.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.HistoryDetail
import com.selnevia.storysaver.entities.HistoryFeed

class HistoryAdapter2 : AdapterState() {
    /**
     * Read only inside click lambdas, so binding works before setCallback, but a click before it
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var callback: OnItemClickListener

    override fun getItemLayoutId(): Int {
        return R.layout.c0
    }

    override fun getAdLayoutId(): Int {
        return R.layout.bu
    }

    override fun createHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 0 gets the feed holder, and any other value gets the ad holder.
        return if (viewType == 0) {
            HistoryFeedHolder(inflate(getItemLayoutId(), parent))
        } else {
            HistoryAdHolder(inflate(getAdLayoutId(), parent))
        }
    }

    override fun onBindViewHolder(position: Int, holder: BaseAccountViewHolder) {
        // Rows bound here must hold a HistoryFeed, or the cast throws ClassCastException.
        holder.bind(items[position] as HistoryFeed, position)
        holder.itemView.findViewById<View>(R.id.btnItem).setOnClickListener { callback.onItemClick(getRealPosition(position)) }
    }

    override fun onBindAdViewHolder(position: Int, holder: AdHolder) {
        holder.bindAd("12_ad_history")
    }

    fun setCallback(callback: OnItemClickListener) {
        this.callback = callback
    }

    class HistoryFeedHolder(itemView: View) : BaseAccountViewHolder(itemView) {
        public override fun bind(item: Any, position: Int) {
            val feed = item as HistoryFeed
            Glide.with(itemView.context.applicationContext)
                .load((feed.items[0] as HistoryDetail).pathAbsolute)
                .into(itemView.findViewById<ImageView>(R.id.imvContainer))
            // feed.items must not be empty because items[0] is read. A feed of three entries gets
            // badge f1 even when its first entry is a video, and only a single-entry feed checks
            // isVideo.
            if (feed.items.size > 1) {
                itemView.findViewById<ImageView>(R.id.imvInfo).visibility = View.VISIBLE
                Glide.with(itemView.context.applicationContext)
                    .load(R.drawable.f1)
                    .into(itemView.findViewById<ImageView>(R.id.imvInfo))
            } else if ((feed.items[0] as HistoryDetail).isVideo) {
                itemView.findViewById<ImageView>(R.id.imvInfo).visibility = View.VISIBLE
                Glide.with(itemView.context.applicationContext)
                    .load(R.drawable.f2)
                    .into(itemView.findViewById<ImageView>(R.id.imvInfo))
            } else {
                // Holders are recycled, so the badge is reset here. INVISIBLE keeps its space in
                // the layout, unlike GONE.
                itemView.findViewById<ImageView>(R.id.imvInfo).visibility = View.INVISIBLE
            }
        }
    }

    class HistoryAdHolder(itemView: View) : AdHolder(itemView) {
        public override fun bindAd(keyAd: String) {
            // With ads disabled, the method returns without touching rlAdContainer, so it stays as
            // the layout or an earlier bind left it.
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
            // The slot stays hidden until onAdLoaded calls showAd, and it stays GONE if the ad
            // fails.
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

    fun interface OnItemClickListener {
        fun onItemClick(position: Int)
    }
}
