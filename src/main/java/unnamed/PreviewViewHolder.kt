/*
 * Shows one carousel media item by loading its download URL into an image view. When the item has
 * a known size, the view is first resized to the parent width while keeping the item's aspect
 * ratio.
 */
package unnamed

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.selnevia.storysaver.entities.PreviewDownload
import com.selnevia.storysaver.R

class PreviewViewHolder(itemView: View, widthParent: Int) : RecyclerView.ViewHolder(itemView), Playable {
    private val widthParent: Int

    override fun getItemView(): View {
        return itemView
    }

    fun bind(previewDownload: PreviewDownload) {
        // A zero width or height skips resizing, so the view keeps its layout size from any
        // earlier bind.
        if (previewDownload.widthThumb != 0 && previewDownload.heightThumb != 0) {
            resizeImage(previewDownload.widthThumb, previewDownload.heightThumb)
        }

        Glide.with(itemView.context.applicationContext).load(previewDownload.urlDownload).into(itemView.findViewById<ImageView>(R.id.imvContainer))
    }

    // Resize item's width and height follow widthParent
    private fun resizeImage(widthOrig: Int, heightOrig: Int) {
        // Multiplying before dividing keeps integer precision. For example, a 1080x1350 item with
        // widthParent 720 gives a height of 1350 * 720 / 1080 = 900.
        val heightNew = heightOrig * widthParent / widthOrig
        itemView.findViewById<ImageView>(R.id.imvContainer).layoutParams.width = widthParent
        itemView.findViewById<ImageView>(R.id.imvContainer).layoutParams.height = heightNew
    }

    init {
        this.widthParent = widthParent
    }
}
