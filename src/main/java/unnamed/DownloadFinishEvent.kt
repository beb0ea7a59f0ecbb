/*
 * Event carrying a finish flag with the DownloadComplete entries; toString prints the whole list
 * element by element.
 */
package unnamed

import com.selnevia.storysaver.entities.DownloadComplete

data class DownloadFinishEvent constructor(val isFinish: Boolean, val itemsComplete: ArrayList<DownloadComplete>) {
    override fun toString(): String {
        return "DownloadFinishEvent(isFinish=$isFinish, itemsComplete=$itemsComplete)"
    }
}
