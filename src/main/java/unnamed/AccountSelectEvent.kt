package unnamed

/**
 * Asks the main screen to let the user pick an account: loggedOut when accountId's session has
 * ended.
 */
data class AccountSelectEvent(val loggedOut: Boolean, val accountId: String)
