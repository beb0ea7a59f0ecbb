/*
 * Event carrying a selection flag together with an integer size.
 */
package unnamed

data class IgItemEvent constructor(val isSelect: Boolean, val size: Int){
    override fun toString(): String {
        return "IgItemEvent(isSelect=$isSelect, size=$size)"
    }
}
