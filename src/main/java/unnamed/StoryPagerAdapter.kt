/*
 * Turns each Download into a pager page: it inflates bs, loads the thumbnail with Glide, shows the
 * type icon for videos and reports page clicks by position. The inflated view itself is the page
 * key, so it is added to the container on create and removed on destroy.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.Download

class StoryPagerAdapter constructor(
    private val downloadItems: ArrayList<Download>,
    private val callback: PageClickListener
) : PagerAdapter() {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView = LayoutInflater.from(container.context)
            .inflate(R.layout.bs, container, false)
        // Glide is bound to the application context, so the load follows the application's
        // lifecycle rather than the pager's screen.
        Glide.with(container.context.applicationContext)
            .load(downloadItems[position].urlThumb)
            .into(itemView.findViewById<ImageView>(R.id.imvContainer))

        if (downloadItems[position].isVideo) {
            itemView.findViewById<ImageView>(R.id.imvType).visibility = View.VISIBLE
        } else {
            // INVISIBLE, unlike GONE, keeps the icon's space in the layout.
            itemView.findViewById<ImageView>(R.id.imvType).visibility = View.INVISIBLE
        }

        // The position is captured when the page is created, so a click reports that index.
        itemView.setOnClickListener {
            callback.onPageClick(position)
        }
        container.addView(itemView)
        return itemView
    }

    interface PageClickListener {
        fun onPageClick(position: Int)
    }

    override fun isViewFromObject(view: View, any: Any): Boolean {
        return view == any
    }

    override fun getCount(): Int {
        return downloadItems.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
        container.removeView(any as View)
    }
}
