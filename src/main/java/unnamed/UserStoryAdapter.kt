/*
 * Binds a user's story items and ad rows in a RecyclerView that supports multi-selection.
 * `bindItems` must run before any click, because it sets the `lateinit` user and callback the
 * click handlers read. A long press posts `SelectModeEvent` on the default EventBus. While
 * `isSelectionMode` is set, taps toggle selection and post `StoryItemEvent` with the selected
 * count; otherwise a tap goes to `callback.onItemClicked`. Ad rows show a cached ad if one is
 * loaded, or request one and reveal the container on success.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.StoryItem
import com.selnevia.storysaver.entities.User
import org.greenrobot.eventbus.EventBus

class UserStoryAdapter : SelectionAdapter() {

    /**
     * Set only by `bindItems`; reading it earlier throws `UninitializedPropertyAccessException`.
     */
    private lateinit var user: User
    private lateinit var callback: SelectionAdapter.SelectionListener

    override fun getItemLayoutId(): Int {
        return R.layout.c0
    }

    override fun getAdLayoutId(): Int {
        return R.layout.bu
    }


    override fun createHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 0 creates a story holder, and any other value creates an ad holder.
        return if (viewType == 0) {
            StoryViewHolder(
                inflate(
                    getItemLayoutId(),
                    parent
                )
            )
        } else {
            AdViewHolder(
                inflate(
                    getAdLayoutId(),
                    parent
                )
            )
        }
    }

    override fun onBindViewHolder(position: Int, baseHolder: AdapterState.BaseAccountViewHolder) {
        baseHolder.bind(items[position] as StoryItem, position)
        // This cast assumes that only story holders reach this method.
        val holder = baseHolder as StoryViewHolder
        holder.setSelectMode(isSelectionMode)
        holder.bindActions(position)
    }


    override fun onBindAdViewHolder(position: Int, baseHolder: AdapterState.AdHolder) {
        // Every ad row uses the same key, so they share one loaded ad state in `AdHelper`.
        baseHolder.bindAd("12_ad_story")
    }


    override fun bindItems(
        user: User,
        items: ArrayList<Any>,
        callback: SelectionAdapter.SelectionListener
    ) {
        this.user = user
        this.callback = callback
        // Clearing first makes the new list replace the old one instead of adding to it.
        clearItems()
        setItems(items, -1)

    }


    inner class StoryViewHolder(itemView: View) :
        SelectionAdapter.SelectionViewHolder(itemView) {

        override fun bind(item: Any, pos: Int) {
            val storyItem = item as StoryItem
            Glide.with(itemView.context).load(storyItem.urlImage).into(itemView.findViewById<ImageView>(R.id.imvContainer))
            // Visibility is reset first because holders are recycled, so a GONE left from a
            // previous item would otherwise stick.
            itemView.findViewById<ImageView>(R.id.imvInfo).visibility = View.VISIBLE
            // No video indicator when the video URL could not be fetched
            if (storyItem.urlVideo == "request_url_video_error")
                itemView.findViewById<ImageView>(R.id.imvInfo).visibility = View.GONE
            // Passing false restores the selection look without posting a count event.
            updateSelection(storyItem, false)

        }

        fun bindActions(position: Int) {
            // Returning true consumes the long press, so the click listener does not also fire.
            itemView.findViewById<View>(R.id.btnItem).setOnLongClickListener(View.OnLongClickListener {
                if (!isSelectionMode)
                    EventBus.getDefault().post(SelectModeEvent(0, true, true))
                true
            })
            itemView.findViewById<View>(R.id.btnItem).setOnClickListener {
                if (isSelectionMode) {
                    // `position` is captured when the holder is bound, so it refers to the index
                    // at bind time.
                    updateSelection(items[position] as StoryItem, true)
                } else {
                    callback.onItemClicked(user, items[position] as StoryItem)
                }
            }
        }

        override fun updateSelection(item: Any, isClick: Boolean) {
            super.updateSelection(item, isClick)
            // Only taps by the user broadcast the new selection count.
            if (!isClick)
                return
            EventBus.getDefault().post(
                StoryItemEvent(
                    isClick,
                    selectedItems.size
                )
            )
        }

        fun setSelectMode(selectMode: Boolean) {
            if (selectMode) {
                itemView.findViewById<View>(R.id.rlSelectMode).visibility = View.VISIBLE
            } else {
                itemView.findViewById<View>(R.id.rlSelectMode).visibility = View.GONE
            }
        }
    }

    class AdViewHolder(itemView: View) :
        AdapterState.AdHolder(itemView) {

        override fun bindAd(keyAd: String) {
            // With ads disabled the container keeps whatever visibility it already has.
            if (!AdHelper.isAdEnabled(itemView.context))
                return


            if (AdHelper.isAdLoaded(itemView.context, keyAd)) {
                showAd(keyAd)

                // After it is shown, the loaded ad is marked as shown with `AdHelper`.
                AdHelper.markAdShown(itemView.context, keyAd)
            } else {

                loadAd(keyAd)
            }
        }

        fun loadAd(keyAd: String) {
            // The container stays hidden while loading; `onAdLoaded` shows it through `showAd`,
            // and a failure keeps it hidden.
            itemView.findViewById<RelativeLayout>(R.id.rlAdContainer)?.visibility = View.GONE
            AdHelper.loadAd(itemView.context, keyAd, object : AdListener {
                override fun onAdLoaded() {
                    showAd(keyAd)
                }

                override fun onAdFailed() {
                    itemView.findViewById<RelativeLayout>(R.id.rlAdContainer)?.visibility = View.GONE
                }

            })

        }

        fun showAd(keyAd: String) {

            val rlAdContainer = itemView.findViewById<RelativeLayout>(R.id.rlAdContainer)
            // Does nothing if the layout has no `rlAdContainer`.
            if (rlAdContainer != null) {
                rlAdContainer.visibility = View.VISIBLE

                AdHelper.showAd(itemView.context, keyAd, rlAdContainer, R.layout.bo)
            }
        }
    }

}
