/*
 * The main screen loads a saved Instagram login from Hawk and shows it once the
 * AccountSearchViewModel returns the account. It then fills a two-page pager (user list and feed),
 * the drawer header, a drawer list of the other saved logins, and a user search panel. initViews
 * sets up the view model observers first, then checks the storage permission and calls
 * loadAccount. Every account result comes back through the state observer, whose Account branch
 * rebuilds fragments, tabs, search adapters, header and account rows. Search typing is debounced
 * on a shared Handler into searchRunnable, and the results return through respondListUser.
 * EventBus delivery runs only between onStart and onStop.
 */
package com.selnevia.storysaver.ui.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.Account
import com.selnevia.storysaver.entities.AccountLogin
import com.selnevia.storysaver.entities.User
import com.selnevia.storysaver.utils.LineTabLayout
import com.orhanobut.hawk.Hawk
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.AccountLoginView
import unnamed.AccountSearchViewModel
import unnamed.AdHelper
import unnamed.AppUtils
import unnamed.AccountLogoutEvent
import unnamed.BaseActivity
import unnamed.ConfirmAccountDialog
import org.greenrobot.eventbus.EventBus
import unnamed.FeatureFlags
import unnamed.FeedbackDialog
import unnamed.FragmentTabsAdapter
import unnamed.LoggedOutDialog
import unnamed.NoInternetFragEvent
import unnamed.OfferDialog
import unnamed.PlayStoreLinks
import unnamed.ProStatus
import unnamed.RatingDialog
import unnamed.RecentUsers
import unnamed.NotifyStoryFragEvent
import unnamed.ReloadAccountEvent
import unnamed.ShowProEvent
import unnamed.ToastUtil
import unnamed.StateFeedVideoEvent
import unnamed.UpdateDialog
import unnamed.UserAdapter
import unnamed.UserListFragment
import unnamed.ViewFeedFragment
import unnamed.AccountSelectEvent

class MainActivity : BaseActivity() {


    /**
     * Both fragments are created once with the activity; setupFragments hands these same instances
     * to the pager on every account load.
     */
    private val userListFragment = UserListFragment()
    private val feedFragment = ViewFeedFragment()
    /**
     * Account loading and entering search are both gated on this one permission through
     * hasPermissions.
     */
    private val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * The adapter starts with no pages; the two fragments appear only after an account result
     * calls setupFragments.
     */
    private val pagerAdapter = FragmentTabsAdapter(supportFragmentManager, ArrayList())

    /**
     * True once the system will no longer show a rationale after a denial; the permission error
     * button then opens the app settings screen instead of asking again.
     */
    private var permissionDenied = false
    /**
     * True while the search panel replaces the tabs; the nav button and back press check it to
     * return to main mode.
     */
    private var searchMode = false
    private lateinit var mainActivityViewModel: AccountSearchViewModel
    /**
     * Null until the view model posts an Account; code that dereferences it with !! relies on a
     * load having finished first.
     */
    private var account: Account? = null
    private var searchAdapter: UserAdapter? = null
    private var recentAdapter: UserAdapter? = null
    /**
     * Set by showErrorLayout or showPermissionError; checkPermissions(true) inflates the
     * permission layout before requesting, so it is set when onRequestPermissionsResult reads it.
     */
    private lateinit var layoutError: View
    /**
     * Only true between a successful account result and a later error or logout; signOut does
     * nothing while it is false.
     */
    private var accountLoaded = false
    /**
     * Stays false until setupSearchRecycler has built the adapters, so refreshSearchResults from
     * onResume cannot reach account!! before an account exists.
     */
    private var initialized: Boolean = false
    /**
     * Set by the first back press at the end of onBackPressed and cleared 2000 ms later; a second
     * press inside that window exits.
     */
    private var backPressedOnce = false
    /**
     * Shared by both search adapters: the tapped user is first saved as a recent user of the
     * current account, then opened in StoriesActivity under "intent_user".
     */
    private val searchListener = object : UserAdapter.UserClickListener {
        override fun onUserClick(user: User) {
            RecentUsers.addRecentUser(account!!, user)
            val intent = Intent(this@MainActivity, StoriesActivity::class.java)
            intent.putExtra("intent_user", user)
            this@MainActivity.startActivity(intent)
        }
    }
    /**
     * Used only to debounce searchRunnable; removeCallbacksAndMessages(null) drops every pending
     * post on it, not just the search.
     */
    private val handler = Handler()

    override fun getLayoutId(): Int {
        return R.layout.a9
    }

    override fun initViews() {
        // The view model must exist before loadAccount, because loadAccount calls requestAccount
        // on it.
        Hawk.put("is_started", true)
        setupViewModel()
        applyStatusBarHeight(viewStatusBar)
        checkPermissions(true)
        hideRepostaView()

        swipeSearch.setColorSchemeColors(resources.getColor(R.color.cp))
        swipeRefresh.setColorSchemeColors(resources.getColor(R.color.cp))
        // Pull-to-refresh on this layout stays off; it only shows a spinner until the account
        // observer or an error turns it off.
        swipeRefresh.isEnabled = false
        swipeRefresh.isRefreshing = true

        // Without the permission, nothing is loaded here; onRequestPermissionsResult loads the
        // stored login after a grant.
        if (hasPermissions(*permissions)) {
            val accountLogin: AccountLogin? = Hawk.get("data_account_in_use")
            if (accountLogin != null) {
                loadAccount(accountLogin.accountId, accountLogin.cookie)
            }
        }

        viewPager.adapter = pagerAdapter
        setupTabs()

        showOfferDialog("offer_from_auto_show")

        PlayStoreLinks.checkRatePrompt(this)
    }

    private fun hideRepostaView() {
        rlViewReposta.visibility = View.GONE
    }

    /**
     * The stored login list keeps the account in use at index 0, so rows are built only from index
     * 1. With fewer than two logins the container is left empty. Picking a row moves that login to
     * the front and saves it, e.g. [A, B, C] with C picked becomes [C, A, B], before loading it.
     */
    private fun rebuildAccountList() {
        llAccountContainer?.removeAllViews()
        val allLogins = Hawk.get<ArrayList<AccountLogin>>("data_account_logged", ArrayList())
        if (allLogins.size < 2) return

        for (i in 1 until allLogins.size) {
            val loginView = AccountLoginView(this, object : AccountLoginView.AccountSelectListener {
                override fun onAccountSelected(accountLogin: AccountLogin) {
                    closeDrawer()
                    Hawk.delete("data_account_in_use")
                    Hawk.put("data_account_in_use", accountLogin)
                    val idx = allLogins.indexOf(accountLogin)
                    // If the picked login is not found in the list, the order stays as it was, but
                    // the account is still loaded.
                    if (idx != -1) {
                        allLogins.removeAt(idx)
                        allLogins.add(0, accountLogin)
                        Hawk.put("data_account_logged", allLogins)
                    }
                    loadAccount(accountLogin.accountId, accountLogin.cookie)
                }
            })
            val accountView = loginView.bindAccount(allLogins[i])
            llAccountContainer?.addView(accountView)
        }
    }

    /**
     * Offline, the login-type error layout is shown, whose button retries with the stored login.
     * Online, the result arrives later through the state observer in setupViewModel.
     */
    private fun loadAccount(accountId: String, cookie: String) {
        if (!AppUtils.isNetworkAvailable(this)) {
            llError?.visibility = View.VISIBLE
            rlContainer?.visibility = View.INVISIBLE
            showErrorLayout(true)
            return
        }
        mainActivityViewModel.requestAccount(accountId, cookie)
    }

    private fun closeDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout?.closeDrawers()
    }

    /**
     * The dialog lets the user log in again through the login page, or switch to another login,
     * which goes through loadAccount. The dialog is not shown once the activity is finishing.
     */
    private fun showAccountPicker(accountId: String) {
        val dialog = LoggedOutDialog(this, accountId, object : LoggedOutDialog.LoggedOutCallback {
            override fun onLogBackIn() {
                AppUtils.startLoginActivity(this@MainActivity, "https://www.instagram.com/accounts/login/")
            }
            override fun onSwitchAccount(accountLogin: AccountLogin) {
                loadAccount(accountLogin.accountId, accountLogin.cookie)
            }
        })
        if (!isFinishing) dialog.show()
    }

    /**
     * Each call replaces llError's content with a freshly inflated layout. With isLogin the button
     * reloads the stored login. Otherwise the button does nothing while offline; once online it
     * restores the content and posts ReloadAccountEvent(true) for other subscribers.
     */
    private fun showErrorLayout(isLogin: Boolean) {
        llError?.removeAllViews()
        layoutError = View.inflate(this, R.layout.c3, null)
        Glide.with(applicationContext).load(R.drawable.c5)
            .into(layoutError.findViewById<ImageView>(R.id.imv))
        layoutError.findViewById<TextView>(R.id.txt).text = getString(R.string.af)
        layoutError.findViewById<TextView>(R.id.btn).text = getString(R.string.d1)
        llError?.addView(layoutError)

        if (isLogin) {
            layoutError.findViewById<TextView>(R.id.btn).setOnClickListener {
                // Read with a non-null type, so this relies on a login being stored under
                // "data_account_in_use".
                val accountLogin: AccountLogin = Hawk.get("data_account_in_use")
                loadAccount(accountLogin.accountId, accountLogin.cookie)
            }
        } else {
            layoutError.findViewById<TextView>(R.id.btn).setOnClickListener {
                if (AppUtils.isNetworkAvailable(this)) {
                    llError?.visibility = View.INVISIBLE
                    rlContainer?.visibility = View.VISIBLE
                    EventBus.getDefault().post(ReloadAccountEvent(true))
                }
            }
        }
    }

    /**
     * Copies the loaded account's thumbnail, user name and full name into its stored login, so the
     * drawer rows built afterwards show current profile data. Only the first matching id is
     * updated and saved; with no match nothing is written.
     */
    private fun refreshAccountList() {
        val allLoggedUser = Hawk.get<ArrayList<AccountLogin>>("data_account_logged")
        for (i in allLoggedUser.indices) {
            if (allLoggedUser[i].accountId == account?.accountId) {
                allLoggedUser[i].urlThumb = account!!.thumb
                allLoggedUser[i].userName = account!!.userName
                allLoggedUser[i].fullName = account!!.fullName
                Hawk.put("data_account_logged", allLoggedUser)
                break
            }
        }
    }

    private fun bindAccountHeader() {
        Glide.with(applicationContext).load(account?.thumb).into(imvThumb)
        txtName?.text = account?.fullName
    }

    /**
     * Runs on every account load, so both adapters are rebuilt for the new account. Results use
     * NORMAL mode with an ad key, and the recent list uses SEARCH_RECENT mode. It then sets
     * initialized and fills the recent list.
     */
    private fun setupSearchRecycler() {
        searchAdapter = UserAdapter(searchListener, UserAdapter.ViewMode.Mode.NORMAL)
        rcvSearch?.layoutManager = LinearLayoutManager(this)
        searchAdapter?.setAccount(account!!)
        searchAdapter?.setKeyAd("12_ad_search")
        rcvSearch?.adapter = searchAdapter

        recentAdapter = UserAdapter(searchListener, UserAdapter.ViewMode.Mode.SEARCH_RECENT)
        rcvSearchRecent?.layoutManager = LinearLayoutManager(this)
        recentAdapter?.setAccount(account!!)
        rcvSearchRecent?.adapter = recentAdapter
        initialized = true
        refreshSearchResults(initialized)
    }

    override fun onResume() {
        super.onResume()
        // Passing false only shows the error when the permission is missing, so a resume never
        // prompts again.
        checkPermissions(false)
        // Reloads recent users, which may have changed after a user was opened from search.
        refreshSearchResults(initialized)
        refreshAdapters()
        updateProVisibility()
        updateNavLabels()
    }

    private fun refreshAdapters() {
        searchAdapter?.notifyDataSetChanged()
    }

    /** Shows the "new" badges until the matching features have been seen. */
    private fun updateNavLabels() {
        imgNewNav.visibility = if (FeatureFlags.isNavNewShown(this)) View.GONE else View.VISIBLE

        val hasNewFeatures = !FeatureFlags.isFeatureSeen("new_feature_update_pro_")
        imgNewUpdatePro.visibility = if (hasNewFeatures) View.VISIBLE else View.GONE
    }

    /** Updates the ad trigger button and the Pro UI for the current pro status. */
    private fun updateProVisibility() {
        btnTrigger.visibility = if (AdHelper.isTriggerEnabled(this)) View.VISIBLE else View.GONE

        // Update Pro banner
        val isPro = ProStatus.isPro(this)
        btnNavUpdatePro.visibility = if (isPro) View.GONE else View.VISIBLE

        // Update Pro animated button
        btnUpdatePro.visibility = if (isPro) View.GONE else View.VISIBLE

        // Pro label on toolbar
        labelPro.visibility = if (isPro) View.VISIBLE else View.GONE
    }

    /**
     * Clears and refills the recent list for the current account. With no recent users it switches
     * to the results view rather than showing an empty recent list.
     */
    private fun refreshSearchResults(init: Boolean) {
        if (!init) return
        recentAdapter?.clearItems()
        val recentUsers = RecentUsers.getRecentUsers(account!!)
        if (recentUsers.isNotEmpty()) {
            recentAdapter?.updateUsers(recentUsers, false)
        } else {
            setSearchState(View.INVISIBLE)
        }
    }

    /**
     * Does nothing when the permission is held. Otherwise it hides the content and shows the
     * permission error, and it asks the system only when request is true.
     */
    private fun checkPermissions(request: Boolean) {
        if (!hasPermissions(*permissions)) {
            rlContainer.visibility = View.INVISIBLE
            showPermissionError()
            llError.visibility = View.VISIBLE
            if (request) requestPermissions(*permissions)
        }
    }

    private fun showPermissionError() {
        llError.removeAllViews()
        layoutError = View.inflate(this, R.layout.c3, null)
        Glide.with(applicationContext).load(R.drawable.c_)
            .into(layoutError.findViewById<ImageView>(R.id.imv))
        layoutError.findViewById<TextView>(R.id.txt).text = getString(R.string.cx)
        layoutError.findViewById<TextView>(R.id.btn).text = getString(R.string.cp)
        llError.addView(layoutError)
        // Once permissionDenied is set, asking again would not show a dialog, so the button opens
        // this app's details page in system settings.
        layoutError.findViewById<TextView>(R.id.btn).setOnClickListener {
            if (permissionDenied) {
                val intent = Intent()
                intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                intent.data = Uri.fromParts("package", packageName, null)
                startActivity(intent)
            } else {
                requestPermissions(*permissions)
            }
        }
    }

    private fun requestPermissions(vararg permissions: String) {
        // Request code 2 is the only one onRequestPermissionsResult handles.
        ActivityCompat.requestPermissions(this, permissions, 2)
    }

    private fun hasPermissions(vararg permissions: String): Boolean {
        // Before Marshmallow, permissions are granted at install, so the check always passes.
        if (!AppUtils.isAtLeastMarshmallow()) return true
        for (permission in permissions) {
            if (!AppUtils.hasPermission(this, permission)) return false
        }
        return true
    }

    /**
     * Stops at the first denied permission. If a rationale can still be shown, the button keeps
     * asking. If not, permissionDenied is set and the button label switches to the settings
     * action. Only when every result is granted does it load the stored login. With empty arrays
     * the loop is skipped and 0 equals 0, so the load branch runs.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        if (requestCode != 2) return
        var countGranted = 0
        for (i in permissions.indices) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) countGranted++
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                if (AppUtils.isAtLeastMarshmallow()) {
                    if (shouldShowRequestPermissionRationale(permissions[i])) {
                        permissionDenied = false
                        layoutError.findViewById<TextView>(R.id.btn).setText(R.string.cp)
                    } else {
                        permissionDenied = true
                        layoutError.findViewById<TextView>(R.id.btn).setText(R.string.ct)
                    }
                }
                return
            }
        }
        if (countGranted == permissions.size) {
            // Now that the permission is held, this call only returns without acting.
            checkPermissions(true)
            val accountLogin: AccountLogin? = Hawk.get("data_account_in_use")
            if (accountLogin != null) loadAccount(accountLogin.accountId, accountLogin.cookie)
        }
    }

    /**
     * Called from initViews and again on each account load; the listener colours the two text
     * buttons to match the selected page.
     */
    private fun setupTabs() {
        if (lineTabLayout != null) {
            lineTabLayout.setupWithViewPager(
                viewPager, 4, AppUtils.getScreenWidth(this),
                object : LineTabLayout.OnTabSelectedListener {
                    private val selectColor = resources.getColor(R.color.ct)
                    private val unSelectColor = resources.getColor(R.color.ci)
                    // Pager index 0 is the user list and index 1 is the feed, matching
                    // setupFragments and showPage.
                    override fun onTabSelected(position: Int) {
                        // Page 0 posts StateFeedVideoEvent(false) and any other page posts true.
                        if (position == 0) {
                            btnStory.setTextColor(selectColor)
                            btnFeed.setTextColor(unSelectColor)
                            postTabEvent(false)
                        } else {
                            btnStory.setTextColor(unSelectColor)
                            btnFeed.setTextColor(selectColor)
                            postTabEvent(true)
                        }
                    }
                }
            )
        }
    }

    private fun postTabEvent(isShow: Boolean) {
        EventBus.getDefault().post(StateFeedVideoEvent(isShow))
    }

    /**
     * Order matters: index 0 must be the user list and index 1 the feed, because the tab listener,
     * drawer items and back press use those indices.
     */
    private fun setupFragments() {
        val fragments = ArrayList<Fragment>()
        fragments.add(userListFragment)
        fragments.add(feedFragment)
        pagerAdapter.setFragments(fragments)
    }

    private fun showPage(page: Int) {
        viewPager.currentItem = page
    }

    override fun initListeners() {
        setupToolbar()
        setupTabButtons()
        setupSearchListeners()
        // Nav listeners
        btnReposta.setOnClickListener {
            if (AppUtils.isPackageInstalled("", packageManager)) {
                AppUtils.launchApp(this, "", packageManager)
            } else {
                AppUtils.openUrl(this, "")
            }
        }
        rlNavHeader.setOnClickListener { toggleAccountPanel() }
        // Update Pro banner in drawer
        btnNavUpdatePro.setOnClickListener {
            drawerLayout.closeDrawers()
            showOfferDialog("offer_from_navigation")
            FeatureFlags.markFeatureSeen("new_feature_update_pro_")
            updateNavLabels()
        }
        btnNavStory.setOnClickListener { drawerLayout.closeDrawers(); showPage(0) }
        btnNavFeed.setOnClickListener { drawerLayout.closeDrawers(); showPage(1) }
        btnDownloads.setOnClickListener {
            drawerLayout.closeDrawers()
            startActivity(Intent(this, HistoryActivity::class.java))
        }
        btnFavorite.setOnClickListener { openFavorites(); drawerLayout.closeDrawers() }
        btnPolicy.setOnClickListener { openPrivacyPolicy() }
        btnShare.setOnClickListener { shareApp() }
        btnRate.setOnClickListener { showRateDialog(true) }
        btnFeedback.setOnClickListener { showFeedback(0, false) }
        btnAbout.setOnClickListener { showAbout() }
        btnSignOut.setOnClickListener { signOut() }
        btnAddAccount.setOnClickListener { addAccount() }
    }

    /**
     * The from tag identifies the caller to OfferDialog. The Runnable given to the dialog notifies
     * the story fragment and refreshes the Pro UI.
     */
    private fun showOfferDialog(from: String) {
        val dialog = OfferDialog(this, Runnable {
            EventBus.getDefault().post(NotifyStoryFragEvent(true))
            updateProVisibility()
        })
        if (!isFinishing) dialog.show(from)
    }

    private fun showAbout() { UpdateDialog(this).show() }

    private fun openFavorites() {
        val intent = Intent(this, FavoriteActivity::class.java)
        intent.putExtra("intent_account", account)
        startActivity(intent)
    }

    private fun openPrivacyPolicy() {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(PlayStoreLinks.getPrivacyUrl(this))
            startActivity(intent)
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun shareApp() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(
            Intent.EXTRA_TEXT,
            "https://play.google.com/store/apps/details?id=${applicationContext.packageName}"
        )
        startActivity(Intent.createChooser(intent, getString(R.string.f6)))
    }

    /**
     * From the back press canLater is false, so choosing later finishes the activity. From the
     * drawer it is true, and later keeps the screen open.
     */
    private fun showRateDialog(canLater: Boolean) {
        RatingDialog(this, object : RatingDialog.RateListener {
            override fun onSubmit(star: Int) { handleRating(star) }
            override fun onLater() { if (!canLater) this@MainActivity.finish() }
        }).setLaterVisible(canLater).show()
    }

    /**
     * finish is true only when reached from a rating, so the activity closes after submit or
     * later.
     */
    private fun showFeedback(star: Int, finish: Boolean) {
        FeedbackDialog(this, object : FeedbackDialog.FeedbackCallback {
            override fun onSubmit(message: String) {
                AppUtils.showToast(this@MainActivity, star, message)
                ToastUtil.showToast(this@MainActivity, getString(R.string.c3), Toast.LENGTH_SHORT)
                if (finish) this@MainActivity.finish()
            }
            override fun onLater() {
                if (finish) this@MainActivity.finish()
            }
        }).show()
    }

    /**
     * Saving "is_rate" stops the back press from showing the rating dialog again. For example, 3
     * stars or fewer opens feedback. 4 or 5 stars opens the store page and finishes.
     */
    private fun handleRating(star: Int) {
        Hawk.put("is_rate", true)
        if (star <= 3) showFeedback(star, true)
        else {
            AppUtils.showToast(this, star, "")
            AppUtils.openUrl(this, "https://play.google.com/store/apps/details?id=$packageName")
            finish()
        }
    }

    /**
     * Request code 1 is matched in onActivityResult, which then loads whatever login is stored
     * under "data_account_in_use".
     */
    private fun addAccount() {
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("is_add_account", true)
        intent.putExtra("intent_login_url", "https://www.instagram.com/accounts/login/")
        startActivityForResult(intent, 1)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == RESULT_OK) {
            val accountLogin: AccountLogin = Hawk.get("data_account_in_use")
            loadAccount(accountLogin.accountId, accountLogin.cookie)
        }
    }

    /**
     * Removes the confirmed account's login, stopping at the first match since removal shifts
     * indices. If logins remain, the first becomes the one in use and is loaded. If none remain,
     * both keys are deleted and the app returns to SplashActivity.
     */
    private fun signOut() {
        if (!accountLoaded) return
        ConfirmAccountDialog(this, account!!, object : ConfirmAccountDialog.ConfirmListener {
            override fun onConfirm(account: Account) {
                val list = Hawk.get<ArrayList<AccountLogin>>("data_account_logged", ArrayList())
                for (i in list.indices) {
                    if (list[i].accountId == account.accountId) { list.removeAt(i); break }
                }
                if (list.isNotEmpty()) {
                    val accountLogin = list[0]
                    Hawk.put("data_account_in_use", accountLogin)
                    Hawk.put("data_account_logged", list)
                    loadAccount(accountLogin.accountId, accountLogin.cookie)
                } else {
                    Hawk.delete("data_account_in_use")
                    Hawk.delete("data_account_logged")
                    startActivity(Intent(this@MainActivity, SplashActivity::class.java))
                    finish()
                }
            }
        }).show()
    }

    /**
     * Swaps the drawer between the account list with sign-out and the menu, and rotates the arrow
     * 0→180 when opening and back when closing.
     */
    private fun toggleAccountPanel() {
        if (llNavAccount.visibility == View.GONE) {
            llNavAccount.visibility = View.VISIBLE
            btnSignOut.visibility = View.VISIBLE
            llNavContainer.visibility = View.GONE
            ViewAnimator.animate(imvArrow).rotation(0f, 180f).duration(200).start()
        } else {
            llNavAccount.visibility = View.GONE
            btnSignOut.visibility = View.GONE
            llNavContainer.visibility = View.VISIBLE
            ViewAnimator.animate(imvArrow).rotation(180f, 0f).duration(200).start()
        }
    }

    /**
     * Returns true when it closed the panel, so onBackPressed stops there.
     */
    private fun collapseAccountPanel(): Boolean {
        return if (llNavAccount.visibility != View.GONE) {
            llNavAccount.visibility = View.GONE
            btnSignOut.visibility = View.GONE
            llNavContainer.visibility = View.VISIBLE
            ViewAnimator.animate(imvArrow).rotation(180f, 0f).duration(200).start()
            true
        } else false
    }

    private fun setupSearchListeners() {
        // Pull-to-refresh runs the search at once, discarding any pending debounced run.
        swipeSearch.setOnRefreshListener {
            handler.removeCallbacksAndMessages(null)
            handler.post(searchRunnable)
        }
        btnDeleteTextSearch.setOnClickListener {
            edtSearch.setText("")
        }
    }

    private fun setupTabButtons() {
        btnStory.setOnClickListener { showPage(0) }
        btnFeed.setOnClickListener { showPage(1) }
    }

    private fun setupToolbar() {
        btnHistory.setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }
        btnTrigger.setOnClickListener { AppUtils.openAdTrigger(this) }
        // Update Pro animated button in toolbar
        btnUpdatePro.setOnClickListener { showOfferDialog("offer_from_toolbar") }
        btnNav.setOnClickListener {
            if (searchMode) { searchMode = false; showMainMode() }
            else drawerLayout.openDrawer(GravityCompat.START)
        }
        btnSearch.setOnClickListener {
            if (!hasPermissions(*permissions)) return@setOnClickListener
            searchMode = true
            toggleSearchMode()
        }
        // onTextChanged cancels the pending search, and afterTextChanged schedules a new one 500
        // ms later. For example, typing "abc" quickly sends one search for "abc". Empty text shows
        // the recent list if any exist and fades out the clear button. Other text shows the
        // results view.
        edtSearch?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (edtSearch == null || s == null || edtSearch.text == null) return
                val text = if (edtSearch != null) edtSearch.text?.toString() else null
                if (TextUtils.isEmpty(text)) {
                    if (account != null) {
                        val recentUsers = RecentUsers.getRecentUsers(account!!)
                        if (recentUsers.isEmpty()) setSearchState(View.INVISIBLE)
                        else setSearchState(View.VISIBLE)
                        ViewAnimator.animate(btnDeleteTextSearch)
                            .alpha(btnDeleteTextSearch.alpha, 0f).duration(300)
                            .start().onStop(StopHideListener(btnDeleteTextSearch))
                    }
                } else {
                    setSearchState(View.INVISIBLE)
                    btnDeleteTextSearch?.visibility = View.VISIBLE
                    ViewAnimator.animate(btnDeleteTextSearch)
                        .alpha(btnDeleteTextSearch.alpha, 1f).duration(300).start()
                }
                // Scheduled for empty text too, so clearing the field also runs searchRunnable.
                handler.postDelayed(searchRunnable, 500)
            }
            override fun beforeTextChanged(cs: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(cs: CharSequence?, start: Int, before: Int, count: Int) {
                handler.removeCallbacksAndMessages(null)
            }
        })
    }

    // INVISIBLE shows the search results and hides the recent list; anything else does the opposite
    private fun setSearchState(state: Int) {
        if (state == View.INVISIBLE) {
            rcvSearch?.visibility = View.VISIBLE
            llSearchRecent?.visibility = View.INVISIBLE
        } else {
            rcvSearch?.visibility = View.INVISIBLE
            llSearchRecent?.visibility = View.VISIBLE
        }
    }

    /**
     * state carries mixed values: phase strings, an Account on success, or an AccountLogoutEvent.
     * Both observers are tied to this activity's lifecycle.
     */
    private fun setupViewModel() {
        mainActivityViewModel = ViewModelProvider(this).get(AccountSearchViewModel::class.java)
        mainActivityViewModel.state.observe(this, object : Observer<Any> {
            override fun onChanged(state: Any) {
                if (state == "request_account_pre") {
                    swipeSearch.isRefreshing = true
                    rlContainer.visibility = View.INVISIBLE
                    llError.visibility = View.INVISIBLE
                } else if (state is Account) {
                    // A result arriving after the activity is finishing or destroyed is ignored,
                    // since the steps below touch views and Glide.
                    if (this@MainActivity.isFinishing || this@MainActivity.isDestroyed) return
                    closeDrawer()
                    // account must be set first, because refreshAccountList, setupSearchRecycler
                    // and bindAccountHeader all read it.
                    account = state
                    Hawk.put("account_using", account)
                    swipeSearch?.isRefreshing = false
                    accountLoaded = true
                    rlContainer?.visibility = View.VISIBLE
                    llError?.visibility = View.INVISIBLE
                    // Runs before rebuildAccountList so the drawer rows use the updated names and
                    // thumbnails.
                    refreshAccountList()
                    swipeRefresh?.isRefreshing = false
                    setupFragments()
                    setupTabs()
                    setupSearchRecycler()
                    bindAccountHeader()
                    rebuildAccountList()
                } else if (state == "request_account_error") {
                    accountLoaded = false
                    swipeRefresh?.isRefreshing = false
                    swipeSearch?.isRefreshing = false
                    llError?.visibility = View.VISIBLE
                    rlContainer?.visibility = View.INVISIBLE
                    showErrorLayout(true)
                } else if (state is AccountLogoutEvent) {
                    accountLoaded = false
                    swipeSearch?.isRefreshing = false
                    llError?.visibility = View.VISIBLE
                    rlContainer?.visibility = View.INVISIBLE
                    showAccountPicker(state.id)
                } else if (state == "request_search_pre") {
                    swipeSearch?.isRefreshing = true
                    searchAdapter?.clearItems()
                } else if (state == "request_search_error") {
                    swipeSearch?.isRefreshing = false
                    Log.d("onError", "RequestSearch")
                }
            }
        })
        mainActivityViewModel.respondListUser.observe(this, object : Observer<Any?> {
            override fun onChanged(response: Any?) {
                // The response is cast to a list of users, and setUsers stops the spinner and
                // passes it to the results adapter.
                setUsers(response as ArrayList<User>?)
            }
            fun setUsers(users: ArrayList<User>?) {
                swipeSearch?.isRefreshing = false
                searchAdapter?.updateUsers(users as ArrayList<User>, true)
            }
        })
    }

    private fun toggleSearchMode() { if (searchMode) enterSearchMode() else showMainMode() }

    /**
     * Hides the tabs, shows the search bar, focuses the field and opens the keyboard;
     * StateFeedVideoEvent(false) is posted first.
     */
    private fun enterSearchMode() {
        postTabEvent(false)
        btnNav?.setImageResource(R.drawable.ea)
        txtTitle?.text = getString(R.string.cq)
        btnSearch?.visibility = View.INVISIBLE
        rlTabLayout?.visibility = View.INVISIBLE
        rlTabSearch?.visibility = View.VISIBLE
        setSearchBarVisible(true)
        edtSearch?.isFocusable = true
        edtSearch?.requestFocus()
        AppUtils.showKeyboard(edtSearch)
        if (!AdHelper.isAdLoaded(this, "12_ad_search")) {
            AdHelper.markAdShown(this, "12_ad_search")
        }
    }

    /**
     * Restores the tabs and notifies listeners with StateFeedVideoEvent(true) and
     * NotifyStoryFragEvent. Clearing the text also fires the text watcher, which schedules a
     * search.
     */
    private fun showMainMode() {
        postTabEvent(true)
        EventBus.getDefault().post(NotifyStoryFragEvent(true))
        btnNav?.setImageResource(R.drawable.ey)
        txtTitle?.text = getString(R.string.d0)
        btnSearch?.visibility = View.VISIBLE
        rlTabLayout?.visibility = View.VISIBLE
        rlTabSearch?.visibility = View.INVISIBLE
        setSearchBarVisible(false)
        searchAdapter?.clearItems()
        edtSearch?.setText("")
        AppUtils.hideKeyboard(edtSearch)
    }

    /**
     * Showing slides the bar from 100 px below and fades it in, skipped when already fully opaque.
     * Hiding animates out and sets GONE when the animation stops, skipped when already GONE.
     */
    private fun setSearchBarVisible(visible: Boolean) {
        if (visible) {
            rlSearch.visibility = View.VISIBLE
            if (rlSearch.alpha != 1f) {
                ViewAnimator.animate(rlSearch).translationY(100f, 0f)
                    .alpha(rlSearch.alpha, 1f).duration(200).start()
            }
        } else {
            if (rlSearch.visibility != View.GONE) {
                ViewAnimator.animate(rlSearch).translationY(0f, 100f)
                    .alpha(rlSearch.alpha, 0f).duration(200)
                    .start().onStop(object : AnimationListener.Stop {
                        override fun onStop() {
                            rlSearch?.visibility = View.GONE
                        }
                    })
            }
        }
    }

    /**
     * Each step consumes the press in this order: account panel, drawer, search mode, feed scroll,
     * non-first page, first-time rating dialog. Only then does the two-press exit apply.
     */
    override fun onBackPressed() {
        if (collapseAccountPanel()) return
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) { drawerLayout.closeDrawers(); return }
        if (searchMode) { searchMode = false; showMainMode(); return }
        if (feedFragment.scrollToTop()) return
        if (viewPager.currentItem != 0) { showPage(0); return }
        if (!Hawk.get("is_rate", false)) { showRateDialog(false); return }
        if (backPressedOnce) super.onBackPressed()
        else {
            backPressedOnce = true
            ToastUtil.showToastResId(this, R.string.cr, Toast.LENGTH_SHORT)
            Handler().postDelayed({ backPressedOnce = false }, 2000L)
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered only while started, so the subscribers below receive events only between
        // onStart and onStop, on the main thread.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: NoInternetFragEvent) {
        if (event.isNoInternet) {
            llError?.visibility = View.VISIBLE
            rlContainer?.visibility = View.INVISIBLE
            showErrorLayout(false)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: AccountSelectEvent) {
        if (event.loggedOut) showAccountPicker(event.accountId)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: ShowProEvent) {
        showOfferDialog(event.from)
    }

    /**
     * Runs on the main thread via handler. Offline it only shows a toast. Online it sends the
     * field's text with the stored login's cookie, and the results arrive through respondListUser.
     */
    private val searchRunnable = Runnable {
        if (!AppUtils.isNetworkAvailable(this)) {
            ToastUtil.showToastResId(this, R.string.dm, Toast.LENGTH_SHORT)
        } else {
            val login: AccountLogin = Hawk.get("data_account_in_use")
            if (edtSearch != null) {
                mainActivityViewModel.searchUsers(edtSearch?.text?.toString(), login.cookie)
            }
        }
    }
}
