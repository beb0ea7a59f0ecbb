package unnamed

import android.content.Context
import android.view.ViewGroup

/**
 * Stand-in for the ad and analytics services: no ad is ever loaded or shown, and the callbacks
 * the screens wait on still run.
 */
object AdHelper {
    private var enabled = false

    fun init(context: Context, testMode: Boolean) {
        enabled = true
    }

    fun isAdEnabled(context: Context?): Boolean {
        return enabled && context != null && !ProStatus.isPro(context)
    }

    fun isTriggerEnabled(context: Context): Boolean {
        return isAdEnabled(context)
    }

    fun isAdLoaded(context: Context?, key: String): Boolean {
        return false
    }

    fun markAdShown(context: Context?, key: String) {}

    fun loadAd(context: Context?, key: String) {}

    fun loadAd(context: Context?, key: String, listener: AdListener) {
        listener.onAdFailed()
    }

    fun showAd(context: Context?, key: String) {}

    fun showAd(context: Context?, key: String, onClosed: Runnable) {
        onClosed.run()
    }

    fun showAd(context: Context?, key: String, container: ViewGroup, layoutId: Int) {}

    fun closeAd(context: Context?, key: String) {}

    fun logEvent(context: Context?, name: String) {}
}

interface AdListener {
    fun onAdLoaded()
    fun onAdFailed()
}

/**
 * Stand-in for the analytics service: events go nowhere.
 */
object AnalyticsLogger {
    @JvmStatic
    fun logEvent(context: Context?, name: String, params: android.os.Bundle?) {}
}
