/*
 * Immutable triple of tab position, select-mode flag and long-click flag.
 */
package unnamed

data class SelectModeEvent(val positionTab: Int, val isSelectMode: Boolean, val isLongClick: Boolean)
