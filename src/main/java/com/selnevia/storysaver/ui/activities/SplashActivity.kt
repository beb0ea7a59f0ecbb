/*
 * Shows a splash image and, when ads are enabled, a start ad, then either opens the main screen
 * for a stored account or shows the start panel or the login panel. Routing begins in initViews,
 * either directly or from the ad's completion callback. The account in use, the saved account list
 * and the started flag all come from Hawk. The tip and login screens report back through
 * onActivityResult with request codes 3 and 1.
 */
package com.selnevia.storysaver.ui.activities

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.selnevia.storysaver.R
import com.selnevia.storysaver.entities.AccountLogin
import com.orhanobut.hawk.Hawk
import unnamed.AdHelper
import unnamed.BaseActivity
import unnamed.PlayStoreLinks

class SplashActivity : BaseActivity() {

    /**
     * Set once by openMainActivity, so the main screen is started at most once even if both the ad
     * route and a login result reach it.
     */
    private var mainLaunched = false

    override fun initViews() {
        Glide.with(applicationContext).load(R.drawable.da).into(findViewById<ImageView>(R.id.imvBg))
        startDelayedRoute()
    }

    // Shows the start ad first when one is available, then routes to the next screen.
    private fun startDelayedRoute() {
        if (!AdHelper.isAdEnabled(this)) {
            routeToNextScreen()
            return
        }
        // Both panels stay hidden while the ad shows; routeToNextScreen picks the visible one once
        // the ad callback runs.
        findViewById<LinearLayout>(R.id.llStart).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.llLogin).visibility = View.INVISIBLE
        AdHelper.showAd(this, "_it_start", Runnable { routeToNextScreen() })
    }

    private fun routeToNextScreen() {
        // If no account is in use, the first saved account is promoted and stored as in use, so
        // the next launch finds it directly. For example, with no account in use and two saved
        // accounts, the first saved one becomes the account in use.
        var currentAccount = Hawk.get<AccountLogin>("data_account_in_use")
        if (currentAccount == null) {
            val saved = Hawk.get<ArrayList<AccountLogin>>("data_account_logged", ArrayList())
            if (saved.isNotEmpty()) {
                currentAccount = saved[0]
                Hawk.put("data_account_in_use", currentAccount)
            }
        }

        if (currentAccount != null) {
            openMainActivity()
        } else {
            showIntroPanels()
        }
    }

    private fun showIntroPanels() {
        // Defaults to false when the flag was never stored, which shows the start panel rather
        // than the login panel.
        val isStarted = Hawk.get("is_started", false)
        if (isStarted) {
            findViewById<LinearLayout>(R.id.llStart).visibility = View.INVISIBLE
            findViewById<LinearLayout>(R.id.llLogin).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.llStart).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llLogin).visibility = View.INVISIBLE
        }
    }

    override fun getLayoutId(): Int = R.layout.ab

    override fun initListeners() {
        findViewById<RelativeLayout>(R.id.btnSignInsta).setOnClickListener {
            openLoginActivity("https://www.instagram.com/accounts/login/")
        }

        findViewById<RelativeLayout>(R.id.btnSignFb).setOnClickListener {
            openLoginActivity("https://www.instagram.com/accounts/login/")
        }

        findViewById<TextView>(R.id.btnStart).setOnClickListener {
            val tipIntent = Intent(this, TipActivity::class.java)
            // Request code 3 makes onActivityResult swap to the login panel when the tip screen
            // returns RESULT_OK.
            startActivityForResult(tipIntent, 3)
            // Uses the same close-then-load call order on the start ad slot as openMainActivity.
            AdHelper.closeAd(this, "_it_start")
            AdHelper.loadAd(this, "_it_start")
        }

        findViewById<TextView>(R.id.btnPrivacy).setOnClickListener {
            // The catch also covers a device with no app that can open the link; the error is only
            // printed and the click has no other effect.
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(PlayStoreLinks.getPrivacyUrl(this))
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        findViewById<LinearLayout>(R.id.btnHowToUse).setOnClickListener {
            val tipIntent = Intent(this, TipActivity::class.java)
            startActivityForResult(tipIntent, 3)
        }
    }

    private fun openLoginActivity(loginWebsite: String) {
        val loginIntent = Intent(this, LoginActivity::class.java)
        loginIntent.putExtra("intent_login_url", loginWebsite)
        // Request code 1 sends a successful login straight to the main screen in onActivityResult.
        startActivityForResult(loginIntent, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK keeps the panels as they are, whichever screen returned.
        if (resultCode != RESULT_OK) return

        if (requestCode == 1) {
            openMainActivity()
        }

        if (requestCode == 3) {
            findViewById<LinearLayout>(R.id.llStart).visibility = View.INVISIBLE
            findViewById<LinearLayout>(R.id.llLogin).visibility = View.VISIBLE
        }
    }

    private fun openMainActivity() {
        // Makes repeated calls no-ops, so finish and the ad reload run only once.
        if (mainLaunched) return
        mainLaunched = true
        startActivity(Intent(this, MainActivity::class.java))
        AdHelper.closeAd(this, "_it_start")
        AdHelper.loadAd(this, "_it_start")
        finish()
    }
}
