/*
 * Asks the user to confirm an action on a HistoryFeed and reports Yes through
 * ConfirmListener.onConfirm before closing. On show it posts a ViewPauseEvent on the default
 * EventBus with true for the feed's first item, and on dismiss it posts one with false.
 */
package unnamed

import android.content.Context
import android.widget.TextView

import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.HistoryFeed
import org.greenrobot.eventbus.EventBus

class ConfirmDialog(context: Context, private val historyFeed: HistoryFeed, private val callback: ConfirmListener) :
    BaseDialog(context) {
    init {
        // This replaces the cancelable true set by BaseDialog. The back key still closes the
        // dialog through enableBackToDismiss, and that path goes through the dismiss override.
        setCancelable(false)
        setupDialog()
    }

    override fun getLayoutId(): Int = R.layout.aw

    override fun initViews() {
        enableBackToDismiss()

        val btnNo: TextView = findViewById(R.id.btnNo)
        btnNo.setOnClickListener { dismiss() }

        val btnYes: TextView = findViewById(R.id.btnYes)
        btnYes.setOnClickListener {
            callback.onConfirm(historyFeed)
            dismiss()
        }
    }

    private fun setupDialog() {
        // Feeds with two or more items get string aj, and feeds with one item or none get ai.
        if (historyFeed.items.size > 1) {
            val tvDesc: TextView = findViewById(R.id.txtTitle)
            tvDesc.text = context.resources.getString(R.string.aj)
        } else {
            val tvDesc: TextView = findViewById(R.id.txtTitle)
            tvDesc.text = context.resources.getString(R.string.ai)
        }
    }

    interface ConfirmListener {
        fun onConfirm(historyFeed: HistoryFeed)
    }

    override fun show() {
        // Reads items[0], so the feed must hold at least one item before show or dismiss is
        // called.
        EventBus.getDefault().post(ViewPauseEvent(true, historyFeed.items[0]))
        super.show()
    }

    override fun dismiss() {
        EventBus.getDefault().post(ViewPauseEvent(false, historyFeed.items[0]))
        super.dismiss()
    }
}
