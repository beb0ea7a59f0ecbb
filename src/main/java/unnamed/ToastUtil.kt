/*
 * Shows toasts pinned to the top of the screen, pushed down by the R.dimen.gp dimension plus 16
 * dp; one method takes text and the other a string resource id.
 */
package unnamed

import android.content.Context
import android.view.Gravity
import android.widget.Toast
import com.selnevia.storysaver.R

object ToastUtil {
    fun showToast(context: Context, msg: String, length: Int) {
        val t = Toast.makeText(context, msg, length)
        // length goes straight to Toast.makeText, so it is expected to be Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG.
        t.setGravity(Gravity.TOP, 0, context.resources.getDimensionPixelSize(R.dimen.gp) + AppUtils.dpToPx(16))
        t.show()
    }

    fun showToastResId(context: Context, resId: Int, length: Int) {
        val t = Toast.makeText(context, context.resources.getText(resId), length)
        t.setGravity(Gravity.TOP, 0, context.resources.getDimensionPixelSize(R.dimen.gp) + AppUtils.dpToPx(16))
        t.show()
    }
}
