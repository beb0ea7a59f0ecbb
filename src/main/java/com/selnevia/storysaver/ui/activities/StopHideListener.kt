/*
 * Hides the given image view when a ViewAnimator animation stops, after the fade-out finishes.
 */
package com.selnevia.storysaver.ui.activities

import android.view.View
import android.widget.ImageView
import com.github.florent37.viewanimator.AnimationListener

internal class StopHideListener(private val view: ImageView?) : AnimationListener.Stop {
    override fun onStop() {
        view?.visibility = View.GONE
    }
}
