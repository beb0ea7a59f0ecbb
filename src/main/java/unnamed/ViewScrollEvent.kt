/*
 * Immutable holder for a single HistoryDetail entry, compared by value.
 */
package unnamed

import com.selnevia.storysaver.entities.HistoryDetail

data class ViewScrollEvent(val historyDetail: HistoryDetail)
