/*
 * Lists preview downloads and shows each one as an image row or a video row, chosen by its isVideo
 * flag. Both holder types are sized to the width given at construction. setItems replaces the
 * adapter's own copy of the list and redraws all rows. The adapter listens on EventBus for
 * StateVideoEvent and redraws the first row when that row is a video with the event's URL. It
 * registers at construction, and once attached to a RecyclerView it stays registered only while
 * that view is attached to a window, using keepRegisteredWhileAttached, which the video holders
 * also use.
 */
package unnamed

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.PreviewDownload
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PreviewAdapter(private val widthParent: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val downloadItems = ArrayList<PreviewDownload>()

    /**
     * Copies the items, so later changes to the caller's list do not reach the adapter. Returns
     * this so calls can be chained.
     */
    fun setItems(items: ArrayList<PreviewDownload>): PreviewAdapter {
        downloadItems.clear()
        downloadItems.addAll(items)
        notifyDataSetChanged()
        return this
    }

    init {
        // Because the adapter is already registered here, the attach listener's first attach finds
        // it registered and skips registering again.
        EventBus.getDefault().register(this)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        recyclerView.keepRegisteredWhileAttached(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: StateVideoEvent) {
        // Only the first row is compared. No rows, a non-video first row or a different URL leaves
        // every row untouched.
        if (downloadItems.isEmpty() || !downloadItems[0].isVideo) return

        if (downloadItems[0].urlDownload != event.urlDownload) return

        // Rebinding calls bindDownload and setupVolumeToggle again on that row's holder.
        notifyItemChanged(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cs, parent, false)
            PreviewViewHolder(view, widthParent)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.bb, parent, false)
            PreviewVideoHolder(view, widthParent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == 0) {
            (holder as PreviewViewHolder)
                    .bind(downloadItems[position])
        } else {
            Log.e("TestPreview", "PreviewAdapter PreviewVideoHolder")
            (holder as PreviewVideoHolder)
                    .bindDownload(downloadItems[position])
            holder.setupVolumeToggle()
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Type 1 means video and 0 means image, and onCreateViewHolder and onBindViewHolder rely
        // on the same numbers.
        return if (downloadItems[position].isVideo) 1 else 0
    }

    override fun getItemCount(): Int {
        return downloadItems.size
    }

    companion object {

    }
}

/**
 * Keeps subscriber on the event bus only while this view is attached to a window, so a list that
 * leaves the screen, or a closed screen, no longer holds it there.
 */
fun View.keepRegisteredWhileAttached(subscriber: Any) {
    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            // EventBus throws when an already registered subscriber registers again, so this check
            // is needed on every attach.
            if (!EventBus.getDefault().isRegistered(subscriber)) EventBus.getDefault().register(subscriber)
        }

        override fun onViewDetachedFromWindow(v: View) {
            // Each call to this function adds another listener, and detaching unregisters the
            // subscriber no matter how it was registered.
            EventBus.getDefault().unregister(subscriber)
        }
    })
}
