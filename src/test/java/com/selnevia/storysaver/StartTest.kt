/*
 * Exercises the app's start-up and account flows under Robolectric against InstagramStandIn: the
 * splash and its tutorial, sign-in through LoginActivity's WebView, MainActivity's first load and
 * its error layout, the logged-out dialog, and the drawer's account actions. Accounts are set up
 * by writing AccountLogin values straight into Hawk under data_account_in_use and
 * data_account_logged, and outcomes are read back from the same keys. Activities never launch each
 * other here: a test takes the intent one recorded, builds the next with open(), and passes its
 * result back with receiveResult. open() records every controller so destroy() ends them all.
 */
package com.selnevia.storysaver

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.orhanobut.hawk.Hawk
import com.selnevia.storysaver.entities.AccountLogin
import com.selnevia.storysaver.ui.activities.LoginActivity
import com.selnevia.storysaver.ui.activities.MainActivity
import com.selnevia.storysaver.ui.activities.SplashActivity
import com.selnevia.storysaver.ui.activities.TipActivity
import igstub.InstagramStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import unnamed.ConfirmAccountDialog
import unnamed.LoggedOutDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startStandIn() = InstagramStandIn.start()
    }

    private val opened = ArrayList<ActivityController<*>>()

    @After
    fun destroy() = opened.forEach { it.pause().stop().destroy() }

    @Test
    fun splashShowsIntroWithoutAccountAndOpensMainWithSavedOne() {
        // No account has been saved yet, so the splash should stay open with its intro panel
        // showing and its login panel hidden.
        val intro = open(SplashActivity::class.java)
        assertEquals(View.VISIBLE, intro.findViewById<View>(R.id.llStart).visibility)
        assertEquals(View.INVISIBLE, intro.findViewById<View>(R.id.llLogin).visibility)

        // A saved account list with no account in use is enough for the splash to open
        // MainActivity and finish.
        Hawk.put("data_account_logged", arrayListOf(login("anna.lindqvist")))
        val splash = open(SplashActivity::class.java)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        // The splash also marks that account as the one in use; 2001 is the id in its cookie.
        assertEquals("2001", Hawk.get<AccountLogin>("data_account_in_use").accountId)
    }

    @Test
    fun tutorialPagesThroughFourPagesBackToLoginPanel() {
        val splash = open(SplashActivity::class.java)
        splash.findViewById<View>(R.id.btnStart).performClick()
        // The tutorial is started for a result, and that intent is reused to build TipActivity the
        // way the system would.
        val started = shadowOf(splash).nextStartedActivityForResult
        val tip = open(TipActivity::class.java, started.intent)
        val pager = tip.findViewById<ViewPager>(R.id.vpgTip)
        val next = tip.findViewById<TextView>(R.id.btnNext)
        assertEquals(4, pager.adapter!!.count)
        // Three taps go from page 0 to page 3, the last of four, and idling the looper lets the
        // pager settle.
        repeat(3) { next.performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, pager.currentItem)
        assertEquals(tip.getString(R.string.ft), next.text.toString())
        val page = (pager.adapter as FragmentStatePagerAdapter).getItem(3).requireView()
        assertEquals(tip.getString(R.string.fy), page.findViewById<TextView>(R.id.txtTitle).text.toString())

        next.performClick()
        assertTrue(tip.isFinishing)
        // Robolectric's back press finishes without calling the activity's finish(); Android's does.
        tip.finish()
        // The tutorial's result code goes back to the splash, which then shows its login panel.
        shadowOf(splash).receiveResult(started.intent, shadowOf(tip).resultCode, null)
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.llLogin).visibility)
    }

    @Test
    fun signInSavesTheSessionAsTheAccountInUse() {
        Hawk.put("is_started", true)
        val splash = open(SplashActivity::class.java)
        splash.findViewById<View>(R.id.btnSignInsta).performClick()
        val started = shadowOf(splash).nextStartedActivityForResult
        val login = open(LoginActivity::class.java, started.intent)
        // signInWebView plays the web page's part; the login activity then saves the session and
        // finishes without more input.
        signInWebView(login, "anna.lindqvist")

        assertEquals("2001", Hawk.get<AccountLogin>("data_account_in_use").accountId)
        assertEquals(listOf("2001"), Hawk.get<ArrayList<AccountLogin>>("data_account_logged").map { it.accountId })
        assertTrue(login.isFinishing)
        shadowOf(splash).receiveResult(started.intent, shadowOf(login).resultCode, null)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun mainScreenLoadsTheAccountInUse() {
        signedIn(login("anna.lindqvist"))
        val main = openMain()
        // The name and avatar arrive from background work, so both are polled rather than read
        // once.
        waitFor { main.findViewById<TextView>(R.id.txtName).text == "Anna Lindqvist" }
        waitFor { main.findViewById<ImageView>(R.id.imvThumb).drawable != null }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.rlContainer).visibility)
        // The first load also leaves the user name in the saved login list.
        assertEquals("anna.lindqvist", Hawk.get<ArrayList<AccountLogin>>("data_account_logged")[0].userName)
    }

    @Test
    fun storagePermissionAndOfflineLayoutsHoldTheLoadUntilRetry() {
        signedIn(login("anna.lindqvist"))
        // Opened without openMain, so the storage permission is missing and the error layout shows
        // the cx message instead of loading.
        val main = open(MainActivity::class.java)
        val error = main.findViewById<ViewGroup>(R.id.llError)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(main.getString(R.string.cx), error.findViewById<TextView>(R.id.txt).text.toString())
        // The request MainActivity made is kept so the test can answer it with the same request
        // code and permissions.
        val asked = shadowOf(main).lastRequestedPermission

        val manager = main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The active network is kept so it can be restored once the offline case has been checked.
        val network = manager.activeNetworkInfo
        // With no active network, granting the permission moves the error layout to the af message
        // rather than loading.
        shadowOf(manager).setActiveNetworkInfo(null)
        shadowOf(main.application).grantPermissions(*asked.requestedPermissions)
        // Robolectric does not call this callback for a grant, so the test delivers the result
        // itself.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(main.getString(R.string.af), error.findViewById<TextView>(R.id.txt).text.toString())

        shadowOf(manager).setActiveNetworkInfo(network)
        // With the network back, the layout's button retries and the account loads.
        error.findViewById<View>(R.id.btn).performClick()
        waitFor { main.findViewById<TextView>(R.id.txtName).text == "Anna Lindqvist" }
    }

    @Test
    fun unknownSessionOpensLoggedOutDialogThatSwitchesToTheOtherAccount() {
        // The account in use has a session id InstagramStandIn does not know, so loading it should
        // raise LoggedOutDialog; the second account is valid.
        signedIn(AccountLogin("2001", "ds_user_id=2001; sessionid=unknown", "", "", ""), login("tomas.reyes"))
        val main = openMain()
        waitFor { dialog<LoggedOutDialog>() != null }
        dialog<LoggedOutDialog>()!!.findViewById<View>(R.id.btnSwitch).performClick()
        waitFor { main.findViewById<TextView>(R.id.txtName).text == "Tomas Reyes" }
        assertEquals(listOf("2002"), Hawk.get<ArrayList<AccountLogin>>("data_account_logged").map { it.accountId })
    }

    @Test
    fun logBackInStartsMainOnceThoughMorePagesFinish() {
        // Only the unknown-session account is saved, so the dialog's way out is logging back in.
        signedIn(AccountLogin("2001", "ds_user_id=2001; sessionid=unknown", "", "", ""))
        val main = openMain()
        waitFor { dialog<LoggedOutDialog>() != null }
        dialog<LoggedOutDialog>()!!.findViewById<View>(R.id.btnLogBackIn1).performClick()
        val login = open(LoginActivity::class.java, shadowOf(main).nextStartedActivity)
        signInWebView(login, "anna.lindqvist")
        // A redirect after the login finishes one more page with the session cookies there.
        val web = login.findViewById<WebView>(R.id.webInsta)
        shadowOf(web).webViewClient.onPageFinished(web, "https://www.instagram.com/")
        // One MainActivity start and then nothing: the extra finished page must not start it a
        // second time.
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun drawerAddsAndSwitchesAccounts() {
        signedIn(login("anna.lindqvist"))
        val main = openMain()
        val name = main.findViewById<TextView>(R.id.txtName)
        waitFor { name.text == "Anna Lindqvist" }

        main.findViewById<View>(R.id.btnAddAccount).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        val login = open(LoginActivity::class.java, started.intent)
        signInWebView(login, "tomas.reyes")
        shadowOf(main).receiveResult(started.intent, shadowOf(login).resultCode, null)
        waitFor { name.text == "Tomas Reyes" }
        // The new account is saved ahead of the old one: 2002, then 2001.
        assertEquals(listOf("2002", "2001"), Hawk.get<ArrayList<AccountLogin>>("data_account_logged").map { it.accountId })

        val others = main.findViewById<ViewGroup>(R.id.llAccountContainer)
        // The drawer lists only the accounts not in use, so two accounts give one row.
        assertEquals(1, others.childCount)
        others.getChildAt(0).performClick()
        waitFor { name.text == "Anna Lindqvist" }
        assertEquals("2001", Hawk.get<AccountLogin>("data_account_in_use").accountId)
    }

    @Test
    fun signOutOfTheLastAccountReturnsToSplash() {
        signedIn(login("anna.lindqvist"))
        val main = openMain()
        waitFor { main.findViewById<TextView>(R.id.txtName).text == "Anna Lindqvist" }
        main.findViewById<View>(R.id.btnSignOut).performClick()
        // Sign-out asks first through ConfirmAccountDialog, and dialog() picks the latest one
        // still showing.
        dialog<ConfirmAccountDialog>()!!.findViewById<View>(R.id.btnYes).performClick()
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        // Signing out of the last account removes the saved list from Hawk rather than leaving it
        // empty.
        assertNull(Hawk.get("data_account_logged"))
    }

    private fun login(user: String): AccountLogin {
        val cookie = InstagramStandIn.cookie(user)
        // The id is the text between ds_user_id= and the next semicolon, so a cookie starting
        // ds_user_id=2002; gives 2002, and the other three fields stay empty.
        return AccountLogin(cookie.substringAfter("ds_user_id=").substringBefore(";"), cookie, "", "", "")
    }

    private fun signedIn(vararg logins: AccountLogin) {
        Hawk.put("data_account_in_use", logins[0])
        Hawk.put("data_account_logged", arrayListOf(*logins))
    }

    /** Plays the WebView's part of a login: the session cookie is set, then the page finishes. */
    private fun signInWebView(login: LoginActivity, user: String) {
        val web = login.findViewById<WebView>(R.id.webInsta)
        // The cookies are set for the URL the login page last loaded, so they are the ones that
        // page sees.
        val page = shadowOf(web).lastLoadedUrl
        // Split on "; " because setCookie takes one name=value pair per call.
        InstagramStandIn.cookie(user).split("; ").forEach { CookieManager.getInstance().setCookie(page, it) }
        shadowOf(web).webViewClient.onPageFinished(web, page)
    }

    private fun openMain(): MainActivity {
        // MainActivity holds its load until this permission is granted, as the permission test
        // shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return open(MainActivity::class.java)
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { opened.add(it) }.get()

    private inline fun <reified T : Dialog> dialog(): T? =
        ShadowDialog.getShownDialogs().filterIsInstance<T>().lastOrNull { it.isShowing }
}
