/*
 * Immutable pair of a logged-out flag and the account id it concerns.
 */
package unnamed

data class LoggedOutEvent(val isLoggedOut: Boolean, val accountId: String)
