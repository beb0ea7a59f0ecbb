/*
 * Shares the stored file through shareMedia when the warning dialog's OK fires.
 */
package unnamed

import android.content.Context

class RepostCallback(private val context: Context,
    private val path: String,
    private val isVideo: Boolean) : RepostWarningDialog.OkListener {
    override fun onOk() {
        AppUtils.shareMedia(context, path, isVideo)
    }
}
