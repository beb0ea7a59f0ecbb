/*
 * Immutable holder for a single download URL string, compared by value.
 */
package unnamed

data class StateVideoEvent(val urlDownload: String)
