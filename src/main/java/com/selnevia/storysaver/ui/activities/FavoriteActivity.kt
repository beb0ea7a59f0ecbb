package com.selnevia.storysaver.ui.activities

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.Account
import com.selnevia.storysaver.entities.User
import com.orhanobut.hawk.Hawk
import kotlinx.android.synthetic.main.activity_favorite.*
import unnamed.BaseActivity
import unnamed.UserAdapter

/**
 * The favourite users of the account passed as intent_account, as the tray's star saved them.
 * A tap opens that user's stories.
 */
class FavoriteActivity : BaseActivity() {

    private var account: Account? = null
    private val userAdapter = UserAdapter(object : UserAdapter.UserClickListener {
        override fun onUserClick(user: User) {
            val intent = Intent(this@FavoriteActivity, StoriesActivity::class.java)
            intent.putExtra("intent_user", user)
            startActivity(intent)
        }
    }, UserAdapter.ViewMode.Mode.FAVORITE)

    override fun getLayoutId(): Int {
        return R.layout.activity_favorite
    }

    override fun initViews() {
        applyStatusBarHeight(viewStatusBar)
        account = intent.getSerializableExtra("intent_account") as Account?
        account?.let { userAdapter.setAccount(it) }
        rcvContainer.layoutManager = LinearLayoutManager(this)
        rcvContainer.adapter = userAdapter
    }

    override fun initListeners() {
        btnBack.setOnClickListener { onBackPressed() }
    }

    override fun onResume() {
        super.onResume()
        // Read again on every return, so stars changed meanwhile are shown.
        loadFavorites()
    }

    private fun loadFavorites() {
        val account = account
        val favorites: ArrayList<User> =
            if (account == null) ArrayList() else Hawk.get("list_favorite${account.id}", ArrayList())
        userAdapter.updateUsers(favorites, true)
        llNoItem.visibility = if (favorites.isEmpty()) View.VISIBLE else View.INVISIBLE
        rcvContainer.visibility = if (favorites.isEmpty()) View.INVISIBLE else View.VISIBLE
    }
}
