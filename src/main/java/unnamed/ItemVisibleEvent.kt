/*
 * Immutable holder for a single list position; as a data class it gets equality and copy.
 */
package unnamed

data class ItemVisibleEvent(val position: Int)
