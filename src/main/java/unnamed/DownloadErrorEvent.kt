/*
 * Event for a failed item; toString prints its private id.
 */
package unnamed

data class DownloadErrorEvent constructor(private val itemId: String){
    override fun toString(): String {
        return "DownloadErrorEvent(itemId=$itemId)"
    }
}
