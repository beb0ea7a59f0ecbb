/*
 * Non-cancelable dialog asking the user to confirm an account: the title is a string resource, a
 * space and the account's full name, No only closes, and Yes hands the same account to
 * ConfirmListener and then closes.
 */
package unnamed

import android.content.Context
import android.widget.TextView
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.Account

class ConfirmAccountDialog(
    context: Context,
    private val account: Account,
    private val callback: ConfirmListener
) : BaseDialog(context) {

    interface ConfirmListener {
        fun onConfirm(account: Account)
    }

    init {
        setCancelable(false)
        setupDialog()
    }

    override fun getLayoutId(): Int = R.layout.b2

    private fun setupDialog() {
        val title = context.getString(R.string.co) + " " + account.fullName
        findViewById<TextView>(R.id.txtTitle).text = title
    }

    override fun initViews() {
        findViewById<TextView>(R.id.btnNo).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.btnYes).setOnClickListener {
            // The listener runs before dismiss, while the dialog is still showing.
            callback.onConfirm(account)
            dismiss()
        }
    }
}
