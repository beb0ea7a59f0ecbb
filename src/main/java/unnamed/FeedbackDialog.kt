/*
 * Shows a logo, a text field and two buttons. Each button calls its FeedbackCallback method before
 * dismissing the dialog; Submit passes the field's text as entered, which may be empty.
 */
package unnamed

import android.content.Context
import com.bumptech.glide.Glide
import com.selnevia.storysaver.R
import kotlinx.android.synthetic.main.b0.*

class FeedbackDialog(context: Context, private val callback: FeedbackCallback) : BaseDialog(context){

    interface FeedbackCallback {
        fun onSubmit(feedback: String)
        fun onLater()
    }

    init {
        Glide.with(context).load(R.drawable.c4).into(imvLogo)
    }

    override fun getLayoutId() = R.layout.b0

    override fun initViews() {
        btnSubmit.setOnClickListener {
            callback.onSubmit(edtFeedback.text.toString())
            dismiss()
        }
        btnLater.setOnClickListener {
            callback.onLater()
            dismiss()
        }
    }

}
