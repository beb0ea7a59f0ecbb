package com.selnevia.storysaver

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds: background work posts its results there. */
fun waitFor(timeoutMillis: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
