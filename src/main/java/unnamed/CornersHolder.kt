/*
 * Four corner radii, listed clockwise from the top left.
 */
package unnamed

data class CornersHolder(
    val topLeftCornerRadius: Float,
    val topRightCornerRadius: Float,
    val bottomRightCornerRadius: Float,
    val bottomLeftCornerRadius: Float
)
