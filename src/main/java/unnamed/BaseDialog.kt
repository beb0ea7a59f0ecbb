/*
 * Base for the app's dialogs. The constructor gives the window a transparent background and no
 * title, inflates the subclass layout and calls initViews. Subclass init blocks therefore run only
 * after their views exist.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.Window

import com.selnevia.storysaver.R

abstract class BaseDialog(context: Context) : Dialog(context, R.style.iz) {

    protected abstract fun getLayoutId(): Int

    init {
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // This must come before setContentView, which setupDialog calls next.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setupDialog()
    }

    private fun setupDialog() {
        setContentView(getLayoutId())
        setCancelable(true)
        initViews()
    }

    protected fun enableBackToDismiss() {
        setOnKeyListener(BackKeyListener)
    }

    protected abstract fun initViews()

    /**
     * Dismisses on release of the back key unless the key event was canceled, and consumes that
     * event. Key-down and other keys return false so they get default handling.
     */
    private object BackKeyListener : DialogInterface.OnKeyListener {
        override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent?): Boolean {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event!!.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                    dialog.dismiss()
                    return true
                }
            }

            return false
        }
    }
}
