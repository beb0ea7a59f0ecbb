/*
 * Feeds LoopingPagerAdapter a list of drawable ids and builds each page as a full-size ImageView
 * that Glide fills. isInfinite passes straight to the base adapter, which decides whether the
 * pages wrap around.
 */
package unnamed

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.asksira.loopingviewpager.LoopingPagerAdapter
import com.bumptech.glide.Glide

/**
 * The Pro offer's carousel: one page per drawable id, the image fitted inside the page.
 */
class PremiumPagerAdapter(context: Context, images: List<Int>, isInfinite: Boolean) :
    LoopingPagerAdapter<Int>(context, images, isInfinite) {

    override fun createView(container: ViewGroup, listPosition: Int): View {
        val imageView = ImageView(context)
        imageView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        // listPosition indexes itemList, the images list handed to the base class; Glide loads
        // that drawable id into the new view.
        Glide.with(context).load(itemList[listPosition]).into(imageView)
        return imageView
    }
}
