/*
 * Handles a logged-out account in a dialog that cannot be cancelled. On construction it clears the
 * in-use account from Hawk and removes the account with the given id from the stored logged list.
 * It then offers logging back in or switching to the first remaining account; every button clears
 * the in-use key again before calling back and dismissing.
 */
package unnamed

import android.content.Context
import android.view.View
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.AccountLogin
import com.orhanobut.hawk.Hawk
import kotlinx.android.synthetic.main.b1.*

class LoggedOutDialog(context: Context, private val accountId: String, private val callback: LoggedOutCallback) : BaseDialog(context) {

    interface LoggedOutCallback {
        fun onLogBackIn()
        fun onSwitchAccount(nextAccount: AccountLogin)
    }

    init {
        setCancelable(false)
        // The layout is chosen before the removal, so it counts the logged-out account: more than
        // one stored account means at least one other remains.
        updateLayoutForAccounts()
        removeCurrentAccount()
    }

    private fun removeCurrentAccount() {
        Hawk.delete("data_account_in_use")
        val accounts = Hawk.get<ArrayList<AccountLogin>>("data_account_logged", ArrayList())
        for (i in 0 until accounts.size) {
            if (accounts[i].accountId != accountId) continue
            // The message is filled only when the id is found; otherwise the text is unchanged and
            // the list is written back as it was.
            txtContent.text = String.format(context.getString(R.string.cj), accounts[i].userName)
            accounts.removeAt(i)
            break
        }
        Hawk.put("data_account_logged", accounts)
    }

    private fun updateLayoutForAccounts() {
        if (Hawk.get<ArrayList<AccountLogin>>("data_account_logged", ArrayList()).size > 1) {
            llMultiAccount.visibility = View.VISIBLE
            llSingleAccount.visibility = View.GONE
        } else {
            llMultiAccount.visibility = View.GONE
            llSingleAccount.visibility = View.VISIBLE
        }
    }

    override fun getLayoutId() = R.layout.b1

    override fun initViews() {
        btnLogBackIn1.setOnClickListener {
            Hawk.delete("data_account_in_use")
            callback.onLogBackIn()
            dismiss()
        }
        btnLogBackIn2.setOnClickListener {
            Hawk.delete("data_account_in_use")
            callback.onLogBackIn()
            dismiss()
        }
        btnSwitch.setOnClickListener {
            Hawk.delete("data_account_in_use")
            // Takes the first account left after the removal in init and stores it as the account
            // in use.
            val nextAccount = Hawk.get<ArrayList<AccountLogin>>("data_account_logged", ArrayList())[0]

            Hawk.put("data_account_in_use", nextAccount)
            callback.onSwitchAccount(Hawk.get<ArrayList<AccountLogin>>("data_account_logged", ArrayList())[0])
            dismiss()
        }
    }

    // Shows the dialog and returns it for chaining.
    fun setupDialog(): LoggedOutDialog {
        super.show()
        return this
    }

}
