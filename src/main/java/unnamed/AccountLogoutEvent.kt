/*
 * Event holding an account id; toString prints it as AccountLogout.
 */
package unnamed

data class AccountLogoutEvent constructor(val id: String){
    override fun toString(): String {
        return "AccountLogout(id=$id)"
    }
}
