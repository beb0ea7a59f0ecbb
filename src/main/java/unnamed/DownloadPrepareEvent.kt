/*
 * Event pairing an item id with its short code, both public fields.
 */
package unnamed

data class DownloadPrepareEvent constructor(val itemId: String, val shortCode: String){
    override fun toString(): String {
        return "DownloadPrepareEvent(itemId=$itemId, shortCode=$shortCode)"
    }
}
