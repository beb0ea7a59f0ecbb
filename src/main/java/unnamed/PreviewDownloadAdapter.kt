/*
 * Shows a list of download previews, using one holder for images and another for videos, and each
 * holder is given the parent width. The view type comes from each entry's isVideo flag. Video
 * holders also get their click listener on every bind. animateFirstItem rebinds the first entry
 * once, and only when it is a video.
 */
package unnamed

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.PreviewDownload

class PreviewDownloadAdapter(
    private val widthParent: Int,
    private val downloadItems: ArrayList<PreviewDownload>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var firstItemAnimated = false

    companion object {
        private const val VIEW_TYPE_IMAGE = 0
        private const val VIEW_TYPE_VIDEO = 1
    }

    /**
     * The flag is set before the checks, so only the first call can rebind. A later call does
     * nothing even if the list was empty or started with an image on the first call.
     */
    fun animateFirstItem() {
        if (firstItemAnimated) return
        firstItemAnimated = true
        if (downloadItems.isEmpty()) return
        if (!downloadItems[0].isVideo) return
        // Rebinding position 0 runs onBindViewHolder again, which calls bind and
        // setupClickListener on the video holder.
        notifyItemChanged(0)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than VIEW_TYPE_IMAGE gets the video holder.
        return if (viewType == VIEW_TYPE_IMAGE) {
            PreviewViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.cs, parent, false),
                widthParent
            )
        } else {
            PreviewVideoHolder2(
                LayoutInflater.from(parent.context).inflate(R.layout.ct, parent, false),
                widthParent
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == VIEW_TYPE_IMAGE) {
            val viewHolder = holder as PreviewViewHolder
            viewHolder.bind(downloadItems[position])
        } else {
            val viewHolder = holder as PreviewVideoHolder2
            viewHolder.bind(downloadItems[position])
            viewHolder.setupClickListener()
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (downloadItems[position].isVideo) VIEW_TYPE_VIDEO else VIEW_TYPE_IMAGE
    }

    override fun getItemCount(): Int {
        return downloadItems.size
    }

}
