/*
 * Answers Pro questions through a swappable ProStatusCheck held in the ProStatus object,
 * defaulting to one that always says no. register swaps the check by reflection for the whole
 * process. querySkus always reports failure on the main thread, and Initializer always tells
 * AppInitCallback it is not connected, which then logs an analytics event.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.SkuDetails
import java.util.HashMap

/**
 * Stand-in for the billing service. There is no store here: every query fails and nobody is Pro.
 * Pro comes only from the registered check, and only a test registers another one.
 */
object ProStatus {
    private var check: ProStatusCheck = ProStatusCheck()

    fun register(checkClass: Class<out ProStatusCheck>) {
        // newInstance needs a no-argument constructor; the new check answers every later isPro
        // call until register is called again.
        check = checkClass.newInstance()
    }

    @JvmStatic
    fun isPro(context: Context): Boolean {
        return check.isPro(context)
    }

    @JvmStatic
    fun querySkus(context: Context, skus: List<String>, listener: SkuQueryListener) {
        // Posted rather than called directly, so onQueryFailed runs on the main thread after
        // querySkus has returned, never inside it; onSkusLoaded is never called.
        Handler(Looper.getMainLooper()).post { listener.onQueryFailed() }
    }

    @JvmStatic
    fun formatPrice(details: SkuDetails): String {
        return details.price
    }
}

/**
 * Whether the purchase is owned. With no store nothing is owned.
 */
open class ProStatusCheck {
    open fun isPro(context: Context): Boolean {
        return false
    }
}

interface SkuQueryListener {
    fun onSkusLoaded(detailsMap: HashMap<String, SkuDetails>)
    fun onQueryFailed()
}

/**
 * Connects to the store at start. There is no store, so the callback hears that it is missing.
 */
object Initializer {
    fun init(context: InitContext, callback: AppInitCallback) {
        callback.onInitFinished(false)
    }
}

class InitContext private constructor(val context: Context) {
    companion object {
        fun of(context: Context): InitContext {
            return InitContext(context.applicationContext)
        }
    }
}

class AppInitCallback(private val app: Application) {
    fun onInitFinished(connected: Boolean) {
        // Only a failed connection is logged, under the event name billing_unavailable.
        if (!connected) AnalyticsLogger.logEvent(app, "billing_unavailable", null)
    }
}
