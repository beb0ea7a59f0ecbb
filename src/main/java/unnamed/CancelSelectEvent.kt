/*
 * Event pairing a cancel flag with a view pager position index.
 */
package unnamed

data class CancelSelectEvent constructor(val isCancel: Boolean, val positionViewPager: Int) {
    override fun toString(): String {
        return "CancelSelectEvent(isCancel=$isCancel, positionViewPager=$positionViewPager)"
    }

}
