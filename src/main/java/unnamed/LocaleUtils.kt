/*
 * Gives an activity a context whose view inflation passes through ViewPump, by delegating to
 * ViewPumpContextWrapper.wrap and keeping no state.
 */
package unnamed

import android.content.Context
import io.github.inflationx.viewpump.ViewPumpContextWrapper

object LocaleUtils {
    /**
     * Wraps an activity's base context so ViewPump's interceptors (the app's fonts) reach every
     * view it inflates.
     */
    fun wrap(context: Context): Context {
        return ViewPumpContextWrapper.wrap(context)
    }
}
