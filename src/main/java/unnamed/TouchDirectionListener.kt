/*
 * Turns one touch sequence on a view into callbacks. A press records its raw start point and
 * schedules onHold after 500 ms, and moving more than 200 px on either axis cancels that hold. On
 * release the start and end points are compared to choose one directional callback. Timing runs on
 * a main-looper Handler, and the listener returns false for every event.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View

class TouchDirectionListener(directionCallback: DirectionCallback) : View.OnTouchListener {

    private val callback: DirectionCallback = directionCallback

    private var startX: Float = 0f
    private var startY: Float = 0f
    private var endX: Float = 0f
    private var endY: Float = 0f

    /**
     * Only the hold runnable is posted here, so clearing all callbacks and messages cancels
     * exactly that pending hold.
     */
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        const val DISTANCE_THRESHOLD = 200.0f
        const val HOLD_DELAY = 500L
    }

    /**
     * Every method is a no-op, so a subclass overrides only the gestures it needs.
     */
    open class DirectionCallback {
        open fun onHold() {}
        open fun onDown() {}
        open fun onUp() {}
        open fun onSwipeUp() {}
        open fun onDiagonalUp() {}
        open fun onCenter() {}
        open fun onSwipeLeft() {}
        open fun onSwipeRight() {}
        open fun onDiagonalDown() {}
        open fun onSwipeDown() {}
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                scheduleHold()

                callback.onDown()
                startX = event.rawX
                startY = event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                checkMoveAndCancel(startX, startY, event.rawX, event.rawY)
            }
            MotionEvent.ACTION_UP -> {
                callback.onUp()
                endX = event.rawX
                endY = event.rawY

                dispatchDirection(v!!, startX, startY, endX, endY)
            }
        }
        return false
    }

    // region Helper
    private fun scheduleHold() {
        cancelHold()
        handler.postDelayed({
            callback.onHold()
        }, HOLD_DELAY)
    }

    private fun cancelHold() {
        handler.removeCallbacksAndMessages(null)
    }

    private fun checkMoveAndCancel(sx: Float, sy: Float, ex: Float, ey: Float) {
        // Either axis alone passing the threshold cancels the hold. Distance is always measured
        // from the press point, since the start is not updated on move.
        if (isBeyondThreshold(sx, ex)) cancelHold()
        if (isBeyondThreshold(sy, ey)) cancelHold()
    }

    private fun dispatchDirection(
        view: View,
        sx: Float,
        sy: Float,
        ex: Float,
        ey: Float
    ) {
        // A hold that has not fired yet is dropped on release, but one that already fired is still
        // followed by a direction callback.
        cancelHold()
        // Within 200 px on both axes, the end x alone decides. On a view 800 wide, ex 50 gives
        // onSwipeLeft, ex 750 gives onSwipeRight and ex 400 gives onCenter.
        when {
            !isBeyondThreshold(sx, ex) -> when {
                !isBeyondThreshold(sy, ey) -> {
                    when {
                        ex < edgeZone(view.width.toFloat()) -> callback.onSwipeLeft()
                        ex > rightZoneStart(view.width.toFloat()) -> callback.onSwipeRight()
                        else -> callback.onCenter()
                    }
                }
                // Horizontal travel is small here, so only the vertical sign matters: ending lower
                // on screen calls onDiagonalDown, and ending higher calls onSwipeDown.
                isIncreasing(sy, ey) -> {
                    callback.onDiagonalDown()
                }
                else -> {
                    callback.onSwipeDown()
                }
            }
            isIncreasing(sx, ex) -> {
                when {
                    !isBeyondThreshold(sy, ey) -> callback.onDiagonalUp()
                    isIncreasing(sy, ey) -> {
                        when {
                            // Both axes passed the threshold, so the larger one decides. Start
                            // (100,100) to end (500,400) has dx 400 over dy 300 and calls
                            // onDiagonalUp.
                            isHorizontalMove(sx, ex, sy, ey) -> callback.onDiagonalUp()
                            else -> callback.onDiagonalDown()
                        }
                    }
                    else -> {
                        when {
                            isHorizontalMove(sx, ex, sy, ey) -> callback.onDiagonalUp()
                            else -> callback.onSwipeDown()
                        }
                    }
                }
            }
            else -> {
                // This branch is leftward travel beyond the threshold. The same dominant-axis rule
                // applies, with onSwipeUp for the horizontal outcomes.
                when {
                    !isBeyondThreshold(sy, ey) -> callback.onSwipeUp()
                    isIncreasing(sy, ey) -> {
                        when {
                            isHorizontalMove(sx, ex, sy, ey) -> callback.onSwipeUp()
                            else -> callback.onDiagonalDown()
                        }
                    }
                    else -> {
                        when {
                            isHorizontalMove(sx, ex, sy, ey) -> callback.onSwipeUp()
                            else -> callback.onSwipeDown()
                        }
                    }
                }
            }
        }
    }

    /**
     * The edge zone is one eighth of the width: width 800 gives 100, so the right zone starts at
     * 700.
     */
    private fun edgeZone(width: Float): Float = width / 8f

    private fun rightZoneStart(width: Float): Float = width - edgeZone(width)

    private fun isIncreasing(start: Float, end: Float): Boolean = end > start

    /**
     * The comparison is strictly greater, so a move of exactly 200 px still counts as within the
     * threshold.
     */
    private fun isBeyondThreshold(a: Float, b: Float): Boolean = Math.abs(a - b) > DISTANCE_THRESHOLD

    private fun isHorizontalMove(sx: Float, ex: Float, sy: Float, ey: Float): Boolean =
            Math.abs(sx - ex) > Math.abs(sy - ey)

    // endregion
}
