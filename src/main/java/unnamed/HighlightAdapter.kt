/*
 * Shows a user's highlight items, with ad slots among them, and lets the user pick several items
 * in a selection mode. bindItems stores the user and listener, then clears and sets the items.
 * Each item holder loads its image, shows or hides an info icon, and wires tap and long-press
 * handlers. Requests to enter or leave selection mode, and the selected count after each selection
 * update, are posted on the default EventBus. A tap outside selection mode goes to the stored
 * listener. Ad holders show a ready ad at once, or start a load and reveal their container only
 * when it succeeds.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.HighlightItem
import com.selnevia.storysaver.entities.User
import org.greenrobot.eventbus.EventBus

class HighlightAdapter : SelectionAdapter() {

    /**
     * When ads are disabled, bindAd returns at once, so the container keeps whatever visibility
     * the layout or an earlier bind left it with.
     */
    class AdViewHolder(itemView: View) : AdapterState.AdHolder(itemView) {
        override fun bindAd(keyAd: String) {
            if (!AdHelper.isAdEnabled(itemView.context)) return
            // A ready ad is shown right away and recorded as shown. Otherwise a load starts and
            // the container stays hidden until it succeeds.
            if (AdHelper.isAdLoaded(itemView.context, keyAd)) {
                showAd(keyAd)
                AdHelper.markAdShown(itemView.context, keyAd)
            } else {
                loadAd(keyAd)
            }
        }

        /**
         * Makes the container visible before handing it to AdHelper to fill. If the layout has no
         * container view, nothing happens.
         */
        fun showAd(keyAd: String) {
            itemView.findViewById<RelativeLayout>(R.id.rlAdContainer)?.let { container ->
                container.visibility = View.VISIBLE
                AdHelper.showAd(
                    itemView.context,
                    keyAd,
                    container,
                    R.layout.bo
                )
            }
        }

        fun loadAd(keyAd: String) {
            // Hidden first so the empty slot takes no space while the load runs.
            itemView.findViewById<RelativeLayout>(R.id.rlAdContainer)?.apply {
                visibility = View.GONE
            }
            // On success the ad is shown through showAd. On failure the container is hidden again,
            // so a failed slot collapses.
            AdHelper.loadAd(itemView.context, keyAd, object : AdListener {
                override fun onAdLoaded() {
                    showAd(keyAd)
                }

                override fun onAdFailed() {
                    itemView.findViewById<RelativeLayout>(R.id.rlAdContainer)?.apply {
                        visibility = View.GONE
                    }
                }
            })
        }
    }

    /**
     * Inner so it can read the adapter's items, user, callback, isSelectionMode and selectedItems.
     */
    inner class HighlightViewHolder(itemView: View) : SelectionViewHolder(itemView) {

        override fun bind(item: Any, position: Int) {
            item as HighlightItem
            Glide.with(itemView.context)
                .load(item.urlImage)
                .into(itemView.findViewById(R.id.imvContainer))

            // Reset to visible on every bind because a recycled holder may still have the icon
            // hidden from an earlier item. Only items whose urlVideo equals the error marker
            // string hide it again.
            itemView.findViewById<ImageView>(R.id.imvInfo).visibility = View.VISIBLE
            if (item.urlVideo == "request_url_video_error") {
                itemView.findViewById<ImageView>(R.id.imvInfo).visibility = View.GONE
            }

            // Check selection state
            updateSelection(item, false)
        }

        /**
         * Posts a SelectedItemEvent with the count after the base update on every call. This
         * includes the isClicked=false call from bind, so rebinding a row also posts the current
         * count.
         */
        override fun updateSelection(item: Any, isClicked: Boolean) {
            super.updateSelection(item, isClicked)
            EventBus.getDefault().post(
                SelectedItemEvent(
                    isClicked,
                    selectedItems.size
                )
            )
        }

        fun setSelectModeVisible(isVisible: Boolean) {
            if (isVisible) itemView.findViewById<View>(R.id.rlSelectMode).visibility = View.VISIBLE
            else itemView.findViewById<View>(R.id.rlSelectMode).visibility = View.GONE
        }

        fun bindClickListeners(position: Int) {
            // A long press only asks to enter selection mode: in this branch isSelectionMode is
            // false, so the posted flag is true. Returning true consumes the long press, so the
            // click listener does not also run.
            itemView.findViewById<View>(R.id.btnItem)
                .setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(view: View): Boolean {
                        if (!isSelectionMode) {
                            EventBus.getDefault().post(
                                SelectModeEvent(
                                    -1,
                                    !isSelectionMode, true
                                )
                            )
                        }
                        return true
                    }
                })

            itemView.findViewById<View>(R.id.btnItem)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (isSelectionMode) {
                            // position is the one captured at bind time, and the item at that
                            // index is read when the tap happens.
                            updateSelection(items[position] as HighlightItem, true)
                        } else {
                            callback.onItemClicked(user, items[position] as HighlightItem)
                        }
                    }
                })
        }
    }

    /**
     * user and callback are set only in bindItems. A tap outside selection mode before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var user: User
    private lateinit var callback: SelectionAdapter.SelectionListener

    override fun getItemLayoutId(): Int {
        return R.layout.c0
    }

    /**
     * The cast throws ClassCastException if selectedItems does not return an ArrayList. The
     * element type is not checked.
     */
    fun getHighlights(): ArrayList<HighlightItem> {
        return selectedItems as ArrayList<HighlightItem>
    }

    /**
     * Stores the user and listener before replacing the items, so holders bound from the new items
     * see them.
     */
    override fun bindItems(user: User, items: ArrayList<Any>, callback: SelectionListener) {
        this.user = user
        this.callback = callback
        clearItems()
        setItems(items, -1)
    }

    /**
     * Returns false outside selection mode so the caller can handle Back itself. Otherwise it
     * posts a request to leave selection mode and reports Back as consumed; the posted flag is
     * false because isSelectionMode is true here. The mode flag itself is not changed in this
     * method.
     */
    fun handleBackPressed(): Boolean {
        if (!isSelectionMode) return false
        EventBus.getDefault().post(
            SelectModeEvent(
                -1,
                !isSelectionMode, true
            )
        )
        return true
    }

    override fun getAdLayoutId(): Int {
        return R.layout.bu
    }

    /**
     * View type 0 builds an item holder, and every other type builds an ad holder.
     */
    override fun createHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            HighlightViewHolder(inflate(getItemLayoutId(), parent))
        } else {
            AdViewHolder(inflate(getAdLayoutId(), parent))
        }
    }

    /**
     * Casts to HighlightViewHolder. bind runs first, then the selection overlay visibility is set,
     * then listeners tied to this position are attached.
     */
    override fun onBindViewHolder(position: Int, holder: AdapterState.BaseAccountViewHolder) {
        (holder as HighlightViewHolder).apply {
            bind(items[position] as HighlightItem, position)
            setSelectModeVisible(isSelectionMode)
            bindClickListeners(position)
        }
    }

    /**
     * Every ad slot uses the same fixed ad key.
     */
    override fun onBindAdViewHolder(position: Int, holder: AdapterState.AdHolder) {
        holder.bindAd("12_ad_highlight")
    }
}
