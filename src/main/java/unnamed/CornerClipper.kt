/*
 * Keeps a rounded-rectangle path matching a view's size and clips canvas drawing to it. setSize
 * must run before clipAndDraw, because until then the path is empty. The radii are read from the
 * CornersHolder each time the path is rebuilt.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF

class CornerClipper constructor(
    private val cornersHolder: CornersHolder
) {

    val topLeftRadius get() = cornersHolder.topLeftCornerRadius
    val topRightRadius get() = cornersHolder.topRightCornerRadius
    val bottomRightRadius get() = cornersHolder.bottomRightCornerRadius
    val bottomLeftRadius get() = cornersHolder.bottomLeftCornerRadius

    private val path = Path()
    private var bounds = RectF(0f, 0f, 0f, 0f)

    /**
     * Clips the canvas to the rounded path, calls the given function with the canvas and restores it.
     */
    fun clipAndDraw(canvas: Canvas, drawFunction: (Canvas) -> Unit) {
        val saveCount = canvas.save()
        canvas.clipPath(path)
        drawFunction(canvas)
        canvas.restoreToCount(saveCount)
    }

    fun setSize(width: Int, height: Int) {
        // Bounds start at the origin; for example, setSize(200, 100) gives a 200×100 rectangle at
        // 0,0.
        bounds = RectF(0f, 0f, width.toFloat(), height.toFloat())
        updatePath()
    }

    private fun updatePath() {
        // Reset drops the old contour, so repeated resizes do not stack paths.
        path.reset()
        path.addRoundedRectPath(bounds, topLeftRadius, topRightRadius, bottomRightRadius, bottomLeftRadius)
        path.close()
    }
}
