/*
 * Immutable pairing of a HistoryDetail entry with a play status flag.
 */
package unnamed

import com.selnevia.storysaver.entities.HistoryDetail

data class ViewPlayStatusEvent(val historyDetail: HistoryDetail, val isPlay: Boolean)
