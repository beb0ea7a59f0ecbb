/*
 * Immutable holder for one string naming where it came from.
 */
package unnamed

data class ShowProEvent(val from: String)
