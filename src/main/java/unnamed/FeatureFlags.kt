/*
 * Keeps per-key "seen" flags in Hawk storage: a key reads false until markFeatureSeen stores true
 * for it, and isNavNewShown reads one fixed key.
 */
package unnamed

import android.content.Context
import com.orhanobut.hawk.Hawk

/**
 * "New" badges: a feature counts as new until it is marked seen.
 */
object FeatureFlags {
    fun isFeatureSeen(key: String): Boolean {
        return Hawk.get(key, false)
    }

    fun markFeatureSeen(key: String) {
        Hawk.put(key, true)
    }

    /** The drawer button's badge goes once the drawer's new entry has been seen. */
    fun isNavNewShown(context: Context): Boolean {
        return isFeatureSeen("new_feature_update_pro_")
    }
}
