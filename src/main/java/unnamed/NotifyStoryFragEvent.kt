/*
 * Immutable holder for a single notify flag, compared by value as a data class.
 */
package unnamed

data class NotifyStoryFragEvent(val isNotify: Boolean)
