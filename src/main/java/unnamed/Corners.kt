package unnamed

import android.content.res.TypedArray
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.view.View

/**
 * Sets the View's outline provider to a RoundedCornerOutlineProvider if
 * the system API level is at least 21.
 *
 * @param cornersHolder The radius of the corners corresponds to the top left, top right, bottom right, and bottom left
 * corners of a view if they are drawn in that order.
 */
fun View.applyCornersOutline(cornersHolder: CornersHolder) {
    // ViewOutlineProvider exists only from API 21; older devices get no outline.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        outlineProvider = RoundedCornerOutlineProvider(cornersHolder)
    }
}

fun Path.addRoundedPath(rectF: RectF, cornersHolder: CornersHolder) {
    with(cornersHolder) {
        addRoundedRectPath(
            rectF, topLeftCornerRadius, topRightCornerRadius, bottomRightCornerRadius, bottomLeftCornerRadius
        )
    }
}

/**
 * Adds a new rounded rectangle contour to the path.
 */
fun Path.addRoundedRectPath(
    rectF: RectF,
    topLeftRadius: Float,
    topRightRadius: Float,
    bottomRightRadius: Float,
    bottomLeftRadius: Float
) {
    // addRoundRect takes an x and a y radius for each corner, clockwise from the top left. Equal
    // pairs give circular corners.
    addRoundRect(rectF, floatArrayOf(
        topLeftRadius, topLeftRadius,
        topRightRadius, topRightRadius,
        bottomRightRadius, bottomRightRadius,
        bottomLeftRadius, bottomLeftRadius
    ), Path.Direction.CW)
}

fun TypedArray.cornersFromTypedArray(
    radiusRes: Int,
    topLeftRes: Int,
    topRightRes: Int,
    bottomRightRes: Int,
    bottomLeftRes: Int
): CornersHolder {
    // Each corner falls back to the shared radius, which falls back to 0. For example, a radius of
    // 8 with only top left set to 2 gives 2, 8, 8, 8.
    val radius = getDimension(radiusRes, 0f)
    val topLeftRadius = getDimension(topLeftRes, radius)
    val topRightRadius = getDimension(topRightRes, radius)
    val bottomRightRadius = getDimension(bottomRightRes, radius)
    val bottomLeftRadius = getDimension(bottomLeftRes, radius)

    return CornersHolder(topLeftRadius, topRightRadius, bottomRightRadius, bottomLeftRadius)
}
