/*
 * Reports which list item is the main one on screen while a RecyclerView scrolls. On each scroll
 * event it measures, for every visible position, what percentage of the item's height lies inside
 * the RecyclerView's visible area. It then picks the highest share and calls positionVisible with
 * that position when the share reaches at least 60 percent. The last reported position is kept so
 * the callback fires only when the chosen item changes.
 */
package unnamed

import android.graphics.Rect
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class InfiniteScrollListener(recyclerView: RecyclerView, private val positionVisible: (Int) -> Unit) {

    private val layoutManager: LinearLayoutManager

    init {
        // The RecyclerView must already have a LinearLayoutManager when this object is built;
        // otherwise the assertion or the cast throws.
        layoutManager = recyclerView.layoutManager!! as LinearLayoutManager

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Starts at -1, so the first item that qualifies is reported no matter which position
            // it has.
            private var lastPosition = -1
            private val holders = ArrayList<PositionVisibleHolder>()

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                var targetHolder: PositionVisibleHolder
                val first = layoutManager.findFirstVisibleItemPosition()
                val last = layoutManager.findLastVisibleItemPosition()
                // Nothing is laid out, e.g. while the adapter is empty
                if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) {
                    return
                }

                val rectRecyclerview = Rect()

                recyclerView.getGlobalVisibleRect(rectRecyclerview)

                holders.clear()
                var i = first
                while (i <= last) {
                    val rectItem = Rect()

                    layoutManager.findViewByPosition(i)?.getGlobalVisibleRect(rectItem)

                    // An item running past the list's bottom is measured from its top to the
                    // list's bottom, otherwise from the list's top to its own bottom. Example: a
                    // 400px item whose bottom sits 300px below the list's top gives 300*100/400 =
                    // 75.
                    var percentHeight: Int = if (rectItem.bottom >= rectRecyclerview.bottom) {
                        (rectRecyclerview.bottom - rectItem.top) * 100 / layoutManager.findViewByPosition(i)!!.height
                    } else {
                        (rectItem.bottom - rectRecyclerview.top) * 100 / layoutManager.findViewByPosition(i)!!.height
                    }
                    // An item fully inside the list, away from both edges, can compute above 100,
                    // so the value is capped.
                    if (percentHeight > 100) {
                        percentHeight = 100
                    }

                    holders.add(PositionVisibleHolder(i, percentHeight))

                    if (i == last) {
                        break
                    }
                    i++
                }

                // Strict greater-than keeps the first of equal shares, so ties go to the upper
                // position.
                targetHolder = holders[0]
                for (pvHolder in holders) {
                    if (pvHolder.percent > targetHolder.percent) {
                        targetHolder = pvHolder
                    }
                }

                // lastPosition is left unchanged here, so scrolling back to the same item without
                // another item passing 60 percent reports nothing.
                if (targetHolder.percent < 60) {
                    return
                }

                if (targetHolder.position != lastPosition) {
                    lastPosition = targetHolder.position
                    positionVisible.invoke(lastPosition)
                }
            }
        })
    }

    /**
     * Pairs a position with its visible percentage; equality and hashing cover both fields.
     */
    class PositionVisibleHolder(val position: Int, val percent: Int) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PositionVisibleHolder) return false
            return position == other.position && percent == other.percent
        }

        override fun hashCode(): Int {
            var result = position
            result = 31 * result + percent
            return result
        }

        override fun toString(): String {
            return "PositionVisibleHolder(position=$position, percent=$percent)"
        }
    }
}
