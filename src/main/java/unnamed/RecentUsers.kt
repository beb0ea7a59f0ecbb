/*
 * Keeps a per-account list of recently viewed users in Hawk, newest first and capped at 50
 * entries.
 */
package unnamed

import com.selnevia.storysaver.entities.Account
import com.selnevia.storysaver.entities.User
import com.orhanobut.hawk.Hawk

class RecentUsers {
    companion object {
        fun addRecentUser(account: Account, user: User) {
            val key = "list_user_search_recent" + account.accountId
            val listRecentUser: ArrayList<User> = Hawk.get(key, ArrayList())
            // A user already present with the same userName is removed first, so adding them again
            // moves them to the front instead of duplicating.
            for (i in listRecentUser.indices) {
                if (listRecentUser[i].userName == user.userName) {
                    listRecentUser.removeAt(i)
                    break
                }
            }
            listRecentUser.add(0, user)
            // Everything from index 50 on is dropped. Example: 50 stored users plus a new one
            // gives 51, and the oldest at index 50 is removed.
            if (listRecentUser.size > 50) {
                val iterator = listRecentUser.listIterator(50)
                while (iterator.hasNext()) {
                    iterator.next()
                    iterator.remove()
                }
            }
            Hawk.put(key, listRecentUser)
        }

        fun getRecentUsers(account: Account): ArrayList<User> {
            // Gives an empty list when the account has nothing saved yet.
            return Hawk.get("list_user_search_recent" + account.accountId, ArrayList())
        }
    }
}
