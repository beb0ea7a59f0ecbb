/*
 * Shows one user's profile in a three-page pager, with a story viewer, posts and stories, for the
 * account saved in Hawk. initViews needs that account's cookie and then checks the network and
 * wires the tab icons. It then takes a User from the intent, or looks one up by name in the
 * background, before it builds the pager. Select mode is kept as one flag per tab. The popup's
 * select button flips the current tab's flag and posts a SelectModeEvent, while events from
 * fragments flip flags without posting back. Events arrive only between onStart and onStop.
 */
package com.selnevia.storysaver.ui.activities

import android.content.Context
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.AccountLogin
import com.selnevia.storysaver.entities.User
import com.selnevia.storysaver.utils.LineTabLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.orhanobut.hawk.Hawk
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.AdHelper
import unnamed.AnimatedListFragment
import unnamed.BaseActivity
import unnamed.CancelSelectEvent
import unnamed.AppUtils
import org.greenrobot.eventbus.EventBus
import unnamed.FragmentTabsAdapter
import unnamed.LoggedOutDialog
import unnamed.LoggedOutEvent
import unnamed.MessageDialog
import unnamed.OfferDialog
import unnamed.SelectModeEvent
import unnamed.ShowProEvent
import unnamed.StoryViewerFragment
import unnamed.ToastUtil
import unnamed.UserPostsFragment
import unnamed.UserStoriesFragment
import unnamed.UsersLoadTask

class StoriesActivity : BaseActivity() {
    /**
     * Created by initPopup, which initViews reaches only after the cookie check passes.
     */
    private lateinit var popupWindow: PopupWindow
    private lateinit var popupView: View
    /**
     * One select-mode flag per pager page; toggleTab maps index 0 to story, 1 to feed and 2 to ig.
     */
    private var isSelectStory = false
    private var isSelectFeed = false
    private var isSelectIg = false

    /**
     * Kept so that showLoginDialog builds the dialog once and later only shows it again.
     */
    private var loginDialog: LoggedOutDialog? = null
    /**
     * Read from Hawk when the activity object is constructed; null means no saved account, and
     * initViews then finishes.
     */
    private val accountLogin: AccountLogin? = Hawk.get<AccountLogin>("data_account_in_use")
    /**
     * Assigned from the intent extra or from the name lookup; openInstagram checks isInitialized
     * before reading it.
     */
    private lateinit var user: User
    /**
     * Set by setupPager; onBackPressed reads fragments only once this is true.
     */
    private var isPagerReady = false
    /**
     * List order is the page order and matches tab indices 0 to 2.
     */
    private val fragments = ArrayList<Fragment>()

    override fun getLayoutId(): Int {
        return R.layout.ac
    }

    override fun initViews() {
        applyStatusBarHeight(findViewById<View>(R.id.viewStatusBar))
        // If the account or its cookie is null, shows a toast, finishes and returns, so the popup
        // and ad are never set up.
        val cookie = accountLogin?.cookie ?: run {
            ToastUtil.showToastResId(this, R.string.fg, Toast.LENGTH_SHORT)
            finish()
            return
        }
        loadStories(cookie, accountLogin.accountId)
        initPopup()
        showPreviewAd()
    }

    private fun showPreviewAd() {
        if (!AdHelper.isAdEnabled(this)) return
        AdHelper.showAd(this, "_it_preview")
    }

    private fun loadStories(cookie: String, accountId: String) {
        // Without network, only a toast is shown; no tabs, pager or error panel are set up.
        if (!AppUtils.isNetworkAvailable(this)) {
            ToastUtil.showToastResId(this, R.string.dm, Toast.LENGTH_SHORT)
            return
        }
        setupTabs()
        // A parcelled User takes priority over a name lookup; with neither extra the method
        // returns and the pager stays empty.
        val extraUser = intent.getParcelableExtra<User>("intent_user")
        if (extraUser != null) {
            user = extraUser
            bindUser(user)
            setupPager(user, cookie, accountId)
        } else {
            val userName: String = intent.getStringExtra("intent_user_name") ?: return
            findUserAndSetup(userName, cookie, accountId)
        }
    }

    private fun findUserAndSetup(name: String, cookie: String, accountId: String) {
        // The task gets the name and the cookie as parameters and runs on the shared thread pool.
        UsersLoadTask(object : UsersLoadTask.UserListCallback {
            override fun onStart() {}

            override fun onLoaded(users: ArrayList<User>) {
                findViewById<View>(R.id.llConnectError)?.visibility = View.GONE

                // Uses exact, case-sensitive equality; the first match wins and later duplicates
                // are ignored.
                for (i in users.indices) {
                    if (users[i].userName == name) {
                        user = users[i]
                        bindUser(user)
                        setupPager(user, cookie, accountId)
                        return
                    }
                }

                // Reached when no user matches, including on an empty list; closing the dialog
                // finishes the activity.
                showMessageDialog(name)
            }

            override fun onFailed() {
                // Shows the retry panel, whose btnTryAgain runs loadStories again.
                findViewById<View>(R.id.llConnectError)?.visibility = View.VISIBLE
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name, cookie)
    }

    private fun showMessageDialog(name: String) {
        MessageDialog(this, object : MessageDialog.CloseListener {
            override fun onClose() {
                finish()
            }
        }).setUserName(name).show()
    }

    private fun setupPager(user: User, cookie: String, accountId: String) {
        // Clearing first lets a retry rebuild the list instead of appending a second set of three.
        fragments.clear()
        fragments.add(StoryViewerFragment.newInstance(user, cookie, accountId))
        fragments.add(UserPostsFragment.newInstance(user, cookie))
        fragments.add(UserStoriesFragment.newInstance(user, cookie, accountId))
        findViewById<ViewPager>(R.id.vpgStories).adapter = FragmentTabsAdapter(supportFragmentManager, fragments)
        // The limit equals the page count of 3, so no page is destroyed while swiping between
        // them.
        findViewById<ViewPager>(R.id.vpgStories).offscreenPageLimit = fragments.size
        isPagerReady = true
    }

    private fun setupTabs() {
        val selectedColor = resources.getColor(R.color.ct)
        val normalColor = resources.getColor(R.color.ci)

        // The initial tint marks the story icon, matching page 0.
        tintTabIcons(selectedColor, normalColor, normalColor)

        findViewById<LineTabLayout>(R.id.lineTabLayout).setupWithViewPager(
            findViewById<ViewPager>(R.id.vpgStories), 3, AppUtils.getScreenWidth(this),
            object : LineTabLayout.OnTabSelectedListener {
                // Index 0 highlights story and 1 highlights feed; any other index highlights ig.
                override fun onTabSelected(index: Int) {
                    when (index) {
                        0 -> tintTabIcons(selectedColor, normalColor, normalColor)
                        1 -> tintTabIcons(normalColor, selectedColor, normalColor)
                        else -> tintTabIcons(normalColor, normalColor, selectedColor)
                    }
                }
            })
    }

    /**
     * The arguments are colour filters for the story, feed and ig icons, in that order.
     */
    private fun tintTabIcons(story: Int, feed: Int, ig: Int) {
        findViewById<ImageView>(R.id.btnStory).setColorFilter(story)
        findViewById<ImageView>(R.id.btnFeed).setColorFilter(feed)
        findViewById<ImageView>(R.id.btnIg).setColorFilter(ig)
    }

    private fun selectPage(index: Int) {
        findViewById<ViewPager>(R.id.vpgStories).currentItem = index
    }

    private fun bindUser(user: User) {
        // An empty thumbnail URL falls back to a bundled drawable.
        if (user.userThumb != "") {
            Glide.with(applicationContext).load(user.userThumb).into(findViewById<RoundedImageView>(R.id.imvThumb))
        } else {
            Glide.with(applicationContext).load(R.drawable.ac).into(findViewById<RoundedImageView>(R.id.imvThumb))
        }
        findViewById<TextView>(R.id.txtUserName).text = user.userName
        // Coming from the feed (extra = 1) always gets a fixed background. Otherwise the ring
        // depends on unseen media: latest 1000 and seen 900 gives 100 > 0 and uses de, while equal
        // times use df.
        if (intent.getIntExtra("intent_user_from_feed", 0) == 1) {
            findViewById<RelativeLayout>(R.id.rlThumb).background = resources.getDrawable(R.drawable.dg)
        } else {
            if (user.timeLatestReelMedia - user.timeSeen > 0) findViewById<RelativeLayout>(R.id.rlThumb).background = resources.getDrawable(R.drawable.de)
            else findViewById<RelativeLayout>(R.id.rlThumb).background = resources.getDrawable(R.drawable.df)
        }
    }

    override fun initListeners() {
        findViewById<ImageView>(R.id.btnMenu).setOnClickListener {
            // Drops the popup below the menu button, shifted 128 dp to the left and converted to
            // pixels.
            popupWindow.showAsDropDown(findViewById<ImageView>(R.id.btnMenu), -AppUtils.dpToPx(128), 0)
        }
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { onBackPressed() }
        findViewById<ImageView>(R.id.btnStory).setOnClickListener { selectPage(0) }
        findViewById<ImageView>(R.id.btnFeed).setOnClickListener { selectPage(1) }
        findViewById<ImageView>(R.id.btnIg).setOnClickListener { selectPage(2) }
        findViewById<ViewPager>(R.id.vpgStories).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // flip is false, so swiping never flips a flag. It only refreshes the popup
                // label to the new page's state.
                toggleTab(false, false, position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // The button is looked up with a safe call. A retry repeats the same account check as
        // initViews.
        findViewById<LinearLayout>(R.id.btnTryAgain)?.setOnClickListener {
            val cookie = accountLogin?.cookie ?: run {
                ToastUtil.showToastResId(this, R.string.fg, Toast.LENGTH_SHORT)
                finish()
                return@setOnClickListener
            }
            loadStories(cookie, accountLogin.accountId)
        }
    }

    private fun initPopup() {
        // Inflated with no parent; its size comes from the WRAP_CONTENT values given to
        // PopupWindow below.
        popupView = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.c5, null)
        popupView.findViewById<TextView>(R.id.btnSelect).setOnClickListener {
            // Select mode applies to the page currently shown.
            val index = findViewById<ViewPager>(R.id.vpgStories).currentItem
            toggleTab(true, true, index)
            popupWindow.dismiss()
        }
        popupView.findViewById<TextView>(R.id.btnOpenInsta).setOnClickListener {
            openInstagram()
            popupWindow.dismiss()
        }
        popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Focusable and outside-touchable, so a touch outside the popup closes it.
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
    }

    // Flips the tab's select mode when asked and optionally tells the fragments about it
    private fun toggleTab(flip: Boolean, notifyFragments: Boolean, tabIndex: Int) {
        // For example, select on tab 1 with isSelectFeed false sets it to true, updates the label
        // and posts SelectModeEvent(1, true, false). An index outside 0 to 2 yields false and
        // leaves the label unchanged.
        val selected = when (tabIndex) {
            0 -> {
                if (flip) isSelectStory = !isSelectStory
                updateSelectLabel(isSelectStory)
                isSelectStory
            }
            1 -> {
                if (flip) isSelectFeed = !isSelectFeed
                updateSelectLabel(isSelectFeed)
                isSelectFeed
            }
            2 -> {
                if (flip) isSelectIg = !isSelectIg
                updateSelectLabel(isSelectIg)
                isSelectIg
            }
            else -> false
        }
        if (notifyFragments) EventBus.getDefault().post(SelectModeEvent(tabIndex, selected, false))
    }

    override fun onBackPressed() {
        // A fragment whose handleBackPressed returns true consumes the back press, for example to
        // leave select mode. Every fragment is cast to AnimatedListFragment.
        if (isPagerReady && findViewById<ViewPager>(R.id.vpgStories) != null && findViewById<ViewPager>(R.id.vpgStories).currentItem <= fragments.size) {
            // The current page's fragment decides first; the activity finishes only if the
            // fragment declines.
            if ((fragments[findViewById<ViewPager>(R.id.vpgStories).currentItem] as AnimatedListFragment).handleBackPressed(findViewById<ViewPager>(R.id.vpgStories).currentItem)) return
            finish()
        } else {
            finish()
        }
    }

    private fun updateSelectLabel(isSelected: Boolean) {
        // Called from toggleTab with the flag of the tab being handled, so the label reflects that
        // tab's mode.
        popupView.findViewById<TextView>(R.id.btnSelect).text = if (isSelected) getString(R.string.d5) else getString(
            R.string.d4
        )
    }

    private fun openInstagram() {
        // user is assigned by loadStories or findUserAndSetup; until then there is no page to open.
        if (!::user.isInitialized) return
        // Passes the app package name, the web base URL and the user name to openUserPage.
        AppUtils.openUserPage(this, "com.instagram.android", "https://www.instagram.com", user.userName)
    }

    public override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop means events posted while the activity is
        // stopped are not delivered to it.
        EventBus.getDefault().register(this)
    }

    public override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: CancelSelectEvent) {
        if (!event.isCancel) return
        // Reached only when isCancel is true, so notifyFragments is always false. The flag flips without
        // posting back to the fragments.
        toggleTab(true, !event.isCancel, event.positionViewPager)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: SelectModeEvent) {
        // Only long-click events act here: they flip the flag for positionTab and, because
        // notifyFragments is false, post nothing back.
        if (!event.isLongClick) return
        toggleTab(true, false, event.positionTab)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: LoggedOutEvent) {
        // Events with isLoggedOut false are ignored.
        if (event.isLoggedOut) showLoginDialog(event.accountId)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiverEventBus(event: ShowProEvent) {
        // Shows the offer dialog with a no-op callback, passing the event's source.
        OfferDialog(this, Runnable { }).show(event.from)
    }

    private fun showLoginDialog(accountId: String) {
        // The first event builds the dialog through setupDialog; later events only show it again,
        // and only when it is not already showing.
        if (loginDialog == null) {
            loginDialog = LoggedOutDialog(this, accountId, object : LoggedOutDialog.LoggedOutCallback {
                override fun onLogBackIn() {
                    // Opens the login screen at the web login URL.
                    AppUtils.startLoginActivity(this@StoriesActivity, "https://www.instagram.com/accounts/login/")
                }

                override fun onSwitchAccount(accountLogin: AccountLogin) {
                    // Switching account returns to the main screen.
                    AppUtils.openMain(this@StoriesActivity)
                }
            }).setupDialog()
        } else if (!loginDialog!!.isShowing) {
            loginDialog?.show()
        }
    }

    companion object
}
