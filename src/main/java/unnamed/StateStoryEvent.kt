/*
 * Immutable holder for one play-state flag, compared by value as a data class.
 */
package unnamed

data class StateStoryEvent(val isPlay: Boolean)
