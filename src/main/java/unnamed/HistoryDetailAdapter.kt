/*
 * Binds the saved files of one history entry, together with ad slots, to a RecyclerView through
 * AdapterState. Each detail row loads its file as a thumbnail and shows the info icon for videos.
 * A click gives the listener a new list of the HistoryDetail items, without the ad placeholder,
 * plus the index from getRealPosition. The receiver therefore gets a list separate from the
 * adapter's own. An ad holder shows an ad that is already loaded, or it hides the slot and loads
 * one.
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

class HistoryDetailAdapter : AdapterState() {
    /**
     * lateinit and read only in the click lambda, so setCallback must run before the first click.
     */
    private lateinit var callback: OnDetailClickListener

    override fun getItemLayoutId(): Int {
        return R.layout.c0
    }

    override fun getAdLayoutId(): Int {
        return R.layout.bu
    }

    override fun createHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            HistoryDetailHolder(inflate(getItemLayoutId(), parent))
        } else {
            DetailAdHolder(inflate(getAdLayoutId(), parent))
        }
    }

    override fun onBindViewHolder(position: Int, holder: BaseAccountViewHolder) {
        holder.bind(items[position], position)
        holder.itemView.findViewById<View>(R.id.btnItem).setOnClickListener {
            // The list is built when the row is clicked, not when it is bound, so it reflects the
            // items as they are at that moment.
            callback.onItemClick(
                toDetailList(ArrayList(items)),
                getRealPosition(position)
            )
        }
    }

    override fun onBindAdViewHolder(position: Int, holder: AdHolder) {
        holder.bindAd("12_ad_history")
    }

    fun setCallback(callback: OnDetailClickListener) {
        this.callback = callback
    }

    // Drops the ad entry from the list so only history details remain
    private fun toDetailList(list: ArrayList<Any>): ArrayList<HistoryDetail> {
        // remove acts on the list passed in, a copy of the adapter's items, which keep the
        // placeholder. Only the first match is removed.
        if (list.contains(adPlaceholder)) {
            list.remove(adPlaceholder)
        }
        return list as ArrayList<HistoryDetail>
    }

    class HistoryDetailHolder(itemView: View) : BaseAccountViewHolder(itemView) {
        public override fun bind(item: Any, position: Int) {
            val detail = item as HistoryDetail
            Glide.with(itemView.context)
                .load(detail.pathAbsolute)
                .into(itemView.findViewById<ImageView>(R.id.imvContainer))
            // Only isVideo controls imvInfo here, and no image is loaded into it. The else branch
            // resets holders that are recycled.
            if (detail.isVideo) {
                itemView.findViewById<View>(R.id.imvInfo).visibility = View.VISIBLE
            } else {
                itemView.findViewById<View>(R.id.imvInfo).visibility = View.INVISIBLE
            }
        }
    }

    class DetailAdHolder(itemView: View) : AdHolder(itemView) {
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
            // Hidden first so a recycled slot shows nothing until onAdLoaded calls showAd.
            // onAdFailed keeps it GONE.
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
            // With a layout that has no rlAdContainer, showAd does nothing.
            if (rlAdContainer != null) {
                rlAdContainer.visibility = View.VISIBLE
                AdHelper.showAd(itemView.context, keyAd, rlAdContainer, R.layout.bo)
            }
        }
    }

    /**
     * This is a plain interface, not a fun interface, so Kotlin callers pass an object expression
     * rather than a lambda.
     */
    interface OnDetailClickListener {
        fun onItemClick(list: ArrayList<HistoryDetail>, position: Int)
    }
}
