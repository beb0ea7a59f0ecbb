/*
 * Non-cancelable message dialog whose text is a string resource, a space, then the user name given
 * to the chainable setUserName; Close calls CloseListener.onClose and then dismisses.
 */
package unnamed

import android.content.Context
import android.widget.TextView
import com.selnevia.storysaver.R

class MessageDialog(
    context: Context,
    private val callback: CloseListener
) : BaseDialog(context) {

    interface CloseListener {
        fun onClose()
    }

    init {
        setCancelable(false)
    }

    override fun getLayoutId(): Int = R.layout.b4

    /**
     * Returns this so the call can be chained with show.
     */
    fun setUserName(userName: String): MessageDialog {
        findViewById<TextView>(R.id.txtContent).text =
            context.getString(R.string.dp) + " " + userName
        return this
    }

    override fun initViews() {
        findViewById<TextView>(R.id.btnClose).setOnClickListener {
            callback.onClose()
            dismiss()
        }
    }
}
