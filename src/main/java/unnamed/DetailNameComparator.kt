/*
 * Orders HistoryDetail values lexicographically by their name strings, using String.compareTo.
 */
package unnamed

import com.selnevia.storysaver.entities.HistoryDetail

internal object DetailNameComparator : Comparator<HistoryDetail> {
    override fun compare(first: HistoryDetail, second: HistoryDetail): Int {
        return first.name.compareTo(second.name)
    }
}
