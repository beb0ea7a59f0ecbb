/*
 * Shows a Pro offer and reports its closing through one callback. show chooses the dialog from the
 * from tag, logs that tag as an analytics event, and ties onClosed to dismissal. Both dialogs send
 * Continue to buyPro, which toasts and then dismisses that same dialog. The dialog field is set in
 * show before any listener can fire, so buyPro depends on show having run first.
 */
package unnamed

import android.app.Activity
import android.app.Dialog
import com.selnevia.storysaver.R
import com.selnevia.storysaver.ui.dialogs.Pro2Dialog
import com.selnevia.storysaver.ui.dialogs.ProDialog

/**
 * Offers Pro. The offer that shows by itself at start ("offer_from_auto_show") is the full-screen
 * ProDialog with its carousel and delayed Skip; every other opening, which follows something the
 * user did, is the Pro2Dialog card that back closes. onClosed runs once the offer closes, and at
 * once for a Pro user, who is offered nothing.
 */
class OfferDialog(private val activity: Activity, private val onClosed: Runnable) {

    /**
     * Assigned on each show that gets past the finishing and Pro checks; buyPro reads it, so it is
     * never touched before that assignment.
     */
    private lateinit var dialog: Dialog

    fun show(from: String) {
        // A finishing activity returns here without a dialog and without calling onClosed.
        if (activity.isFinishing) return
        if (ProStatus.isPro(activity)) {
            onClosed.run()
            return
        }
        // Logged only for openings that are really offered, so a Pro user's call records nothing
        // and the event name is the from tag itself.
        AnalyticsLogger.logEvent(activity, from, null)
        dialog = if (from == "offer_from_auto_show") {
            ProDialog(activity, object : ProDialog.ProDialogListener {
                override fun onContinue() {
                    buyPro()
                }

                // ProDialog dismisses itself right after this.
                override fun onSkip() {}
            })
        } else {
            Pro2Dialog(activity, object : Pro2Dialog.ContinueListener {
                override fun onContinue() {
                    buyPro()
                }
            })
        }
        // Skip, back and Continue all end in dismiss, so onClosed runs once whichever closes it.
        dialog.setOnDismissListener { onClosed.run() }
        // The dismiss listener is attached before showing, so even a dismissal that comes at once
        // reaches onClosed.
        dialog.show()
    }

    /**
     * The billing stand-in has no store to buy from, so the purchase cannot start: the user hears
     * so and the offer closes unpaid.
     */
    private fun buyPro() {
        ToastUtil.showToastResId(activity, R.string.offer_store_unavailable, 0)
        // This dismissal fires the listener set in show, so onClosed runs after the toast.
        dialog.dismiss()
    }
}
