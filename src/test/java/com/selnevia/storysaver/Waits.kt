/*
 * Shared helpers for the Robolectric tests: waitFor drains the main looper until a condition
 * holds, and saveLogin writes a signed-in account to Hawk.
 */
package com.selnevia.storysaver

import android.os.Looper
import com.orhanobut.hawk.Hawk
import com.selnevia.storysaver.entities.AccountLogin
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds: background work posts its results there. */
fun waitFor(timeoutMillis: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
        shadowOf(Looper.getMainLooper()).idle()
        // The pause lets background threads post; a condition still false after 15 s fails the
        // test.
        Thread.sleep(20)
    }
}

/** Saves a finished login with the session cookie as the account in use, as LoginActivity does. */
fun saveLogin(cookie: String) {
    val login = AccountLogin(cookie.substringAfter("ds_user_id=").substringBefore(";"), cookie, "", "", "")
    Hawk.put("data_account_in_use", login)
    Hawk.put("data_account_logged", arrayListOf(login))
}
