/*
 * Rating dialog whose submit button starts disabled at half opacity and turns on once the rating
 * bar reports a value whose whole part is above zero. Submit passes that whole number to
 * RateListener.onSubmit, Later calls onLater, and each then closes the dialog.
 */
package unnamed

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.selnevia.storysaver.R
import com.willy.ratingbar.ScaleRatingBar

class RatingDialog(
    context: Context,
    private val callback: RateListener
) : BaseDialog(context) {

    private var rating = 0

    interface RateListener {
        fun onLater()
        fun onSubmit(rating: Int)
    }

    override fun getLayoutId(): Int = R.layout.b8

    init {
        Glide.with(context).load(R.drawable.c6).into(findViewById<ImageView>(R.id.imvLogo))
        updateSubmitButton(false)
    }

    override fun initViews() {
        findViewById<ScaleRatingBar>(R.id.ratingBar).setOnRatingChangeListener { _, rate, _ ->
            rating = rate.toInt()
            updateSubmitButton(rating > 0)
        }

        findViewById<TextView>(R.id.btnSubmit).setOnClickListener {
            callback.onSubmit(rating)
            dismiss()
        }

        findViewById<TextView>(R.id.btnLater).setOnClickListener {
            callback.onLater()
            dismiss()
        }
    }

    private fun updateSubmitButton(enabled: Boolean) {
        findViewById<TextView>(R.id.btnSubmit).isEnabled = enabled

        if (enabled) {
            findViewById<TextView>(R.id.btnSubmit).alpha = 1.0f
        } else {
            findViewById<TextView>(R.id.btnSubmit).alpha = 0.5f
        }
    }

    /**
     * True hides the Later button and false shows it again; returns this for chaining.
     */
    fun setLaterVisible(hideLater: Boolean): RatingDialog {
        if (hideLater) {
            findViewById<TextView>(R.id.btnLater).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.btnLater).visibility = View.VISIBLE
        }
        return this
    }
}
