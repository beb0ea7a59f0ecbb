/*
 * Event for a completed item; toString prints its private id.
 */
package unnamed

data class DownloadCompleteEvent constructor(private val itemId: String){
    override fun toString(): String {
        return "DownloadCompleteEvent(itemId=$itemId)"
    }
}
