/*
 * Shows one highlight as a tappable thumbnail and title. The init block inflates the layout, binds
 * the views once and sends taps to the listener with the same highlight. Child views are memoized
 * in viewCache, as in AccountLoginView.
 */
package unnamed

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.Highlight
import com.makeramen.roundedimageview.RoundedImageView

import java.util.HashMap

class HighlightView(context: Context, private val highlight: Highlight,
    private val callback: HighlightSelectListener
) :
    LinearLayout(context) {
    private val viewCache = HashMap<Int, View?>()

    init {
        inflate(context, R.layout.bt, this)
        bindViews()
        setClickListener()
    }

    private fun setClickListener() {
        setOnClickListener { callback.onHighlightSelected(highlight) }
    }

    private fun bindViews() {
        // Glide is given the application context, so the load is not tied to an Activity's
        // lifecycle.
        Glide.with(context.applicationContext).load(highlight.urlThumb).into(getChildView(R.id.imvThumb) as RoundedImageView)
        (getChildView(R.id.txtName) as TextView).text = highlight.title
    }

    fun getChildView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            viewCache[id] = view
        }
        return view
    }

    interface HighlightSelectListener {
        fun onHighlightSelected(highlight: Highlight)
    }
}
