/*
 * Lists a user's posts with ad slots and a loading footer, and supports multi-selection. bindItems
 * stores the user and listener, then clears and sets the items, and both of those overrides
 * refresh the footer after the base change. Each post holder loads a thumbnail, picks an indicator
 * for multi-item or video posts, and wires its taps. In selection mode a tap updates the selection
 * and posts the new count; otherwise the tap goes to the listener. The footer shows either a
 * spinner or a retry button, and retry asks the listener to load more.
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
import com.selnevia.storysaver.entities.PostUserItem
import com.selnevia.storysaver.entities.User
import org.greenrobot.eventbus.EventBus

class PostUserAdapter : SelectionAdapter() {

    /**
     * When ads are disabled, nothing happens. A ready ad is shown and marked shown; otherwise the
     * container is hidden until a load succeeds.
     */
    class PostAdViewHolder(itemView: View) : AdapterState.AdHolder(itemView) {
        override fun bindAd(keyAd: String) {
            if (!AdHelper.isAdEnabled(itemView.context)) return
            if (AdHelper.isAdLoaded(itemView.context, keyAd)) {
                showAd(keyAd)
                AdHelper.markAdShown(itemView.context, keyAd)
            } else {
                loadAd(keyAd)
            }
        }

        /**
         * Does nothing if the layout has no container view.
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
            // The container is hidden during the load and hidden again on failure, so an ad that
            // never arrives leaves no empty space.
            itemView.findViewById<RelativeLayout>(R.id.rlAdContainer)?.apply {
                visibility = View.GONE
            }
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
     * Inner so setupRetry can reach the adapter's callback.
     */
    inner class LoadingFooterViewHolder(itemView: View) :
        AdapterState.BaseLoadMoreHolder(itemView) {

        /**
         * INVISIBLE rather than GONE keeps the hidden view's space in the layout. showError uses
         * the same approach with the two views swapped.
         */
        override fun showLoading() {
            itemView.findViewById<RelativeLayout>(R.id.rlContainer)?.visibility = View.VISIBLE
            itemView.findViewById<ProgressBar>(R.id.pgbLoading)?.visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.btnTryAgain)?.visibility = View.INVISIBLE
        }

        override fun showError() {
            itemView.findViewById<RelativeLayout>(R.id.rlContainer)?.visibility = View.VISIBLE
            itemView.findViewById<ProgressBar>(R.id.pgbLoading)?.visibility = View.INVISIBLE
            itemView.findViewById<TextView>(R.id.btnTryAgain)?.visibility = View.VISIBLE
        }

        /**
         * GONE collapses the whole footer so it takes no space.
         */
        override fun hideContent() {
            itemView.findViewById<RelativeLayout>(R.id.rlContainer)?.visibility = View.GONE
        }

        override fun setupRetry() {
            // callback is lateinit, so bindItems must have run before a retry tap.
            itemView.findViewById<TextView>(R.id.btnTryAgain)?.setOnClickListener {
                callback.onLoadMore()
            }
        }

    }

    override fun getAdLayoutId(): Int {
        return R.layout.bu
    }

    /**
     * Inner so it can read the adapter's items, user, callback, isSelectionMode and selectedItems.
     */
    inner class PostViewHolder(itemView: View) : SelectionViewHolder(itemView) {

        override fun bind(item: Any, position: Int) {
            item as PostUserItem
            Glide.with(itemView.context)
                .load(item.urlThumb)
                .into(itemView.findViewById(R.id.imvContainer))

            updateMediaIndicator(item)

            // Check selection state
            updateSelection(item, false)
        }

        /**
         * Expects item.items to be non-empty, because items[0] is read whenever the size check
         * fails. For example, 3 entries load the first indicator drawable, and 1 video entry loads
         * the second. 1 non-video entry hides the icon but keeps its space.
         */
        private fun updateMediaIndicator(item: PostUserItem) {
            // Reset first because a recycled holder may still have the icon INVISIBLE from an
            // earlier post.
            itemView.findViewById<ImageView>(R.id.imvInfo).visibility = View.VISIBLE

            when {
                item.items.size > 1 -> Glide.with(itemView.context)
                    .load(R.drawable.f1)
                    .into(itemView.findViewById(R.id.imvInfo))

                item.items[0].isVideo -> Glide.with(itemView.context)
                    .load(R.drawable.f2)
                    .into(itemView.findViewById(R.id.imvInfo))

                else -> itemView.findViewById<ImageView>(R.id.imvInfo).visibility = View.INVISIBLE
            }
        }

        /**
         * Only taps post a PostItemEvent. The isClicked=false call from bind posts nothing, so
         * binding rows sends no selection counts.
         */
        override fun updateSelection(item: Any, isClicked: Boolean) {
            super.updateSelection(item, isClicked)
            if (!isClicked) return
            EventBus.getDefault().post(
                PostItemEvent(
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
            itemView.findViewById<View>(R.id.btnItem)
                .setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(view: View): Boolean {
                        // Only outside selection mode is a request to enter it posted. Returning
                        // true consumes the long press, so no click follows.
                        if (!isSelectionMode) {
                            EventBus.getDefault().post(
                                SelectModeEvent(
                                    1,
                                    true, true
                                )
                            )
                        }
                        return true
                    }
                })

            itemView.findViewById<View>(R.id.btnItem)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // position was captured at bind time. If the list has since shrunk to that
                        // size or below, the tap is ignored instead of reading past the end.
                        if (position >= items.size) return
                        if (isSelectionMode) {
                            updateSelection(items[position] as PostUserItem, true)
                        } else {
                            callback.onItemClicked(user, items[position] as PostUserItem)
                        }
                    }

                })
        }
    }

    /**
     * Set only in bindItems. Taps outside selection mode and retry taps use them, and before
     * bindItems the lateinit access throws UninitializedPropertyAccessException.
     */
    private lateinit var user: User
    private lateinit var callback: SelectionAdapter.SelectionListener
    private val footerLayout: Int = R.layout.bx

    override fun getItemLayoutId(): Int {
        return R.layout.c0
    }

    /**
     * clearItems and setItems each call refreshFooter, so binding items refreshes the footer
     * twice.
     */
    override fun bindItems(user: User, items: ArrayList<Any>, callback: SelectionListener) {
        this.user = user
        this.callback = callback
        clearItems()
        setItems(items, -1)
    }

    override fun createHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 0 builds a post holder and type 1 an ad holder. Any other type builds the loading
        // footer from footerLayout.
        return when (viewType) {
            0 -> {
                PostViewHolder(inflate(getItemLayoutId(), parent))
            }

            1 -> {
                PostAdViewHolder(inflate(getAdLayoutId(), parent))
            }

            else -> LoadingFooterViewHolder(inflate(footerLayout, parent))
        }
    }

    /**
     * Casts to PostViewHolder. bind runs first, then the selection overlay visibility is set, then
     * listeners tied to this position are attached.
     */
    override fun onBindViewHolder(position: Int, holder: AdapterState.BaseAccountViewHolder) {
        (holder as PostViewHolder).apply {
            bind(items[position] as PostUserItem, position)
            setSelectModeVisible(isSelectionMode)
            bindClickListeners(position)
        }
    }

    override fun onBindAdViewHolder(position: Int, holder: AdapterState.AdHolder) {
        holder.bindAd("")
    }

    /**
     * The footer refresh comes after the base update so it sees the new items.
     */
    override fun setItems(items: ArrayList<Any>, position: Int) {
        super.setItems(items, position)
        refreshFooter()
    }

    /**
     * Same order here: the footer is refreshed after the items are cleared.
     */
    override fun clearItems() {
        super.clearItems()
        refreshFooter()
    }

}
