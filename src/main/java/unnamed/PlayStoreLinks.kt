/*
 * Holds small store helpers: a store URL built from the running package name, a rating check with
 * an empty body, and a short toast.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.widget.Toast

/**
 * Store links and the store's rating prompt. The prompt is the store's own service, which is not
 * here, so checkRatePrompt shows nothing.
 */
object PlayStoreLinks {
    fun getPrivacyUrl(context: Context): String {
        return "https://play.google.com/store/apps/details?id=" + context.packageName
    }

    fun checkRatePrompt(activity: Activity) {}

    fun showToast(context: Context, contentId: Int, body: String) {
        // An empty body shows no toast, and contentId is not read.
        if (body.isNotEmpty()) Toast.makeText(context, body, Toast.LENGTH_SHORT).show()
    }
}
