/*
 * Immutable pairing of a HistoryDetail entry with an integer progress value.
 */
package unnamed

import com.selnevia.storysaver.entities.HistoryDetail

data class ViewSeekBarEvent(val historyDetail: HistoryDetail, val progress: Int)
