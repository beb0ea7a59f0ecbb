/*
 * Cancelable dialog whose single button, btnView, only closes it and reports no result.
 */
package unnamed

import android.content.Context
import android.widget.TextView
import com.selnevia.storysaver.R

class SimpleViewDialog(context: Context) : BaseDialog(context) {

    init {
        setCancelable(true)
    }

    override fun getLayoutId(): Int = R.layout.b3

    override fun initViews() {
        findViewById<TextView>(R.id.btnView).setOnClickListener {
            dismiss()
        }
    }
}
