/*
 * Event holding one click flag, printed under the class name.
 */
package unnamed

data class ClickDownloadEvent constructor(val isClick: Boolean){
    override fun toString(): String {
        return "ClickDownloadEvent(isClick=$isClick)"
    }
}
