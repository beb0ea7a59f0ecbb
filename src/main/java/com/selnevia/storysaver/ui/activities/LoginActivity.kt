/*
 * Shows a web login page in a WebView and, after each page load, checks the cookies for the URL
 * passed in the intent; once a session cookie appears it saves an account built from that cookie
 * and closes. initViews clears old cookies and turns on cookie acceptance before setupWebView
 * loads the page, so any session cookie found afterward comes from this login. completeLogin
 * stores the account through Hawk under "data_account_in_use", creates or updates the
 * "data_account_logged" list, optionally starts MainActivity and returns RESULT_OK. The
 * loginCompleted flag stops a second save when further pages finish loading.
 */
package com.selnevia.storysaver.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.AccountLogin
import com.orhanobut.hawk.Hawk

import unnamed.AppUtils
import unnamed.BaseActivity

class LoginActivity : BaseActivity() {
    private val cookieManager: CookieManager = CookieManager.getInstance()
    // Created on first use, once the activity has its context.
    private val cookieSyncManager: CookieSyncManager by lazy { CookieSyncManager.createInstance(this) }
    /**
     * Set only by completeLogin, because onPageFinished runs for every page load, including those
     * after the session cookie exists.
     */
    private var loginCompleted = false
    private val webViewClient: WebViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            // Cookies are read for the login URL extra rather than the finished page's url, so the
            // check looks at that host whichever page just loaded.
            val cookies = cookieManager.getCookie(intent.getStringExtra("intent_login_url"))
            Log.e("onPageFinished", "url = $url")
            // Login is complete once the session cookies are present; later pages change nothing.
            if (!loginCompleted && cookies != null && cookies != "null" && (cookies.contains("ds_user_id") || cookies.contains("sessionid"))) {
                completeLogin(cookies)
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Returning false lets the WebView load every navigation itself, inside this activity.
            return false
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_login

    override fun initListeners() {}

    override fun initViews() {
        applyStatusBarHeight(findViewById<View>(R.id.viewStatusBar))
        clearLightStatusBarFlag()
        // Clearing before the page loads keeps an earlier session's cookies from satisfying the
        // check in onPageFinished at once.
        clearCookies()
        cookieSyncManager.startSync()
        cookieManager.setAcceptCookie(true)
        if (AppUtils.isAtLeastSdk(Build.VERSION_CODES.LOLLIPOP)) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(findViewById(R.id.webInsta), true)
        }
        setupWebView()
    }

    private fun setupWebView() {
        val webInsta: WebView = findViewById(R.id.webInsta)
        with(webInsta.settings) {
            javaScriptEnabled = true
            pluginState = WebSettings.PluginState.ON
            // Only below Lollipop are a fixed user agent and DOM storage set; newer versions keep
            // the defaults.
            if (!AppUtils.isAtLeastSdk(Build.VERSION_CODES.LOLLIPOP)) {
                userAgentString = "Mozilla/5.0 (Linux; U; Android 4.1.1; en-gb; Build/KLP) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30"
                domStorageEnabled = true
            }
        }
        webInsta.webViewClient = webViewClient
        webInsta.loadUrl(intent.getStringExtra("intent_login_url").orEmpty())
    }

    private fun completeLogin(cookie: String) {
        loginCompleted = true
        saveAccount(cookie)
        // Without is_start_to_main the caller only receives RESULT_OK.
        if (intent.getBooleanExtra("is_start_to_main", false)) {
            startActivity(Intent(this, MainActivity::class.java))
        }
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun saveAccount(cookie: String) {
        val id = extractUserId(cookie)
        // Only the id and the cookie are filled in; the other three fields are empty strings.
        val account = AccountLogin(
                id,
                cookie,
                "",
                "",
                ""
        )
        Hawk.put("data_account_in_use", account)
        // On a first login the list is created with just this account. If is_add_account is also
        // set, updateAccountList then replaces that same entry rather than adding a duplicate.
        if (Hawk.get<ArrayList<AccountLogin>>("data_account_logged") == null) {
            val accounts: ArrayList<AccountLogin> = ArrayList()
            accounts.add(0, account)
            Hawk.put("data_account_logged", accounts)
        }

        if (intent.getBooleanExtra("is_add_account", false)) {
            updateAccountList(account)
        }
    }

    private fun updateAccountList(account: AccountLogin) {
        // The list exists here because saveAccount creates it first when it is missing.
        val accountLogins = Hawk.get<ArrayList<AccountLogin>>("data_account_logged")
        // Removes at most the first entry with the same accountId, then inserts the account at
        // index 0, so the latest login comes first.
        for (i in accountLogins.indices) {
            if (accountLogins[i].accountId.equals(account.accountId)) {
                accountLogins.removeAt(i)
                break
            }
        }
        accountLogins.add(0, account)
        Hawk.put("data_account_logged", accountLogins)
    }

    private fun extractUserId(cookie: String): String {
        for (s in cookie.split(";").toTypedArray()) {
            if (s.contains("ds_user_id")) {
                // For example, the token " ds_user_id=123" gives "=123" from indexOf, and then
                // "123". If only sessionid matched, the id stays "".
                return s.substring(s.indexOf("=")).substring(1)
            }
        }
        return ""
    }

    private fun clearCookies() {
        // From Lollipop on, cookies are removed asynchronously and flushed; older versions wrap
        // the removal in CookieSyncManager start, stop and sync calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null)
            cookieManager.flush()
        } else {
            cookieSyncManager.startSync()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncManager.stopSync()
            cookieSyncManager.sync()
        }
    }

    override fun onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is no page
        // to go back to.
        if (findViewById<WebView>(R.id.webInsta).canGoBack()) {
            findViewById<WebView>(R.id.webInsta).goBack()
        } else {
            super.onBackPressed()
        }
    }

    companion object
}
