/*
 * Immutable holder for a HistoryDetail entry, an integer progress and a Long time.
 */
package unnamed

import com.selnevia.storysaver.entities.HistoryDetail

data class ViewProcessEvent(val historyDetail: HistoryDetail, val progress: Int, val time: Long)
