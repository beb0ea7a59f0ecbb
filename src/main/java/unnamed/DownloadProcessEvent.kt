/*
 * Event reporting an item id together with an integer progress value.
 */
package unnamed

data class DownloadProcessEvent constructor(val itemId: String, val progress: Int){
    override fun toString(): String {
        return "DownloadProcessEvent(itemId=$itemId, progress=$progress)"
    }
}
