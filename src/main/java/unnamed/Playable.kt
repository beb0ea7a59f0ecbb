/*
 * Declares one method that hands back the root view of a preview row.
 */
package unnamed

import android.view.View

/**
 * A preview row of the download carousel, image or video.
 */
interface Playable {
    fun getItemView(): View
}
