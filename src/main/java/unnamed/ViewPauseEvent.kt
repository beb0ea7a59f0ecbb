/*
 * Immutable pairing of a pause flag with its HistoryDetail entry.
 */
package unnamed

import com.selnevia.storysaver.entities.HistoryDetail

data class ViewPauseEvent(val isPause: Boolean, val historyDetail: HistoryDetail)
