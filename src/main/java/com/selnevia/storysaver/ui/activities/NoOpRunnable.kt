/*
 * Runnable whose run does nothing, for callers that require a callback.
 */
package com.selnevia.storysaver.ui.activities

internal object NoOpRunnable : Runnable {
    override fun run() { /* no-op */ }
}
