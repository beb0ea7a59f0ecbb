/*
 * Supplies a view's outline as a rounded rectangle covering its measured size with the stored
 * radii, so outline effects follow the rounded corners.
 */
package unnamed

import android.graphics.Outline
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.ViewOutlineProvider

class RoundedCornerOutlineProvider(
    private val cornersHolder: CornersHolder
) : ViewOutlineProvider() {

    override fun getOutline(view: View, outline: Outline) {
        // Uses the measured size from the latest measure pass.
        val rectF = RectF(
            0f,
            0f,
            view.measuredWidth.toFloat(),
            view.measuredHeight.toFloat()
        )

        val path = Path()
        path.addRoundedPath(rectF, cornersHolder)
        path.close()
        outline.setConvexPath(path)
    }
}
