/*
 * Builds one selectable account row. The constructor inflates the layout into this LinearLayout.
 * bindAccount then loads the thumbnail with Glide, sets the name and installs a click handler that
 * reports the account to the listener. Child views are memoized in viewCache.
 */
package unnamed

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.AccountLogin
import com.makeramen.roundedimageview.RoundedImageView

import java.util.HashMap

class AccountLoginView(context: Context, private val callback: AccountSelectListener) :
    LinearLayout(context) {
    private val viewCache = HashMap<Int, View?>()

    init {
        inflate(context, R.layout.bk, this)
    }

    /**
     * Returns this so construction and binding can be chained. Calling it again rebinds the same
     * row and replaces the click handler.
     */
    fun bindAccount(accountLogin: AccountLogin): AccountLoginView {
        Glide.with(context).load(accountLogin.urlThumb).into(getChildView(R.id.imvUserThumb) as RoundedImageView)
        (getChildView(R.id.txtUserName) as TextView).text = accountLogin.fullName
        bindClickListener(accountLogin)
        return this
    }

    private fun bindClickListener(accountLogin: AccountLogin) {
        setOnClickListener { callback.onAccountSelected(accountLogin) }
    }

    /**
     * HashMap.get returns null both for a missing key and for a stored null, so an id with no
     * matching view is searched again on every call.
     */
    fun getChildView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            viewCache[id] = view
        }
        return view
    }

    interface AccountSelectListener {
        fun onAccountSelected(accountLogin: AccountLogin)
    }
}
