/*
 * Immutable holder for a select flag plus a size count.
 */
package unnamed

data class StoryItemEvent(val isSelect: Boolean, val size: Int)
