/*
 * Repost warning with a logo that outside touches don't close; pressing OK stores the checkbox
 * state in Hawk under repost_do_not_show_again, checked or not, then calls OkListener.onOk and
 * closes.
 */
package unnamed

import android.content.Context
import android.widget.CheckBox
import android.widget.TextView
import com.bumptech.glide.Glide
import com.selnevia.storysaver.R
import com.makeramen.roundedimageview.RoundedImageView
import com.orhanobut.hawk.Hawk

class RepostWarningDialog(
    context: Context,
    private val callback: OkListener
) : BaseDialog(context) {

    interface OkListener {
        fun onOk()
    }

    init {
        Glide.with(context.applicationContext).load(R.drawable.c0)
            .into(findViewById<RoundedImageView>(R.id.imvLogo))
        setCanceledOnTouchOutside(false)
        enableBackToDismiss()
    }

    override fun getLayoutId(): Int = R.layout.b9

    override fun initViews() {
        findViewById<TextView>(R.id.btnOk).setOnClickListener {
            // The flag is written before onOk, so the listener can already read the new value.
            Hawk.put(
                "repost_do_not_show_again",
                findViewById<CheckBox>(R.id.checkbox).isChecked
            )
            callback.onOk()
            dismiss()
        }
    }
}
