/*
 * Gathers helpers used across the app: URL and file-name builders, time and count formatting,
 * system-UI and keyboard control, permission and package checks, file creation and deletion, and
 * intents that share media, open pages or restart into specific activities. The only state held by
 * the object is its two SimpleDateFormat instances, while deletion and the repost prompt read or
 * write Hawk keys. copyCaptionAndShare either calls shareMedia directly or shows
 * RepostWarningDialog, whose OK goes through RepostCallback back to shareMedia.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.selnevia.storysaver.R
import com.selnevia.storysaver.ui.activities.AdTriggerActivity
import com.selnevia.storysaver.ui.activities.LoginActivity
import com.selnevia.storysaver.ui.activities.MainActivity
import com.selnevia.storysaver.ui.activities.TipActivity
import com.orhanobut.hawk.Hawk

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

@SuppressLint("SimpleDateFormat")
object AppUtils {
    /**
     * Both formats are created once and handed out by the getters below, so every caller shares
     * the same instances and the default locale captured when they were built.
     */
    private val simpleDateTimeFormat = SimpleDateFormat("MMMM d, yyyy hh:mm a")
    private val dateFormat = SimpleDateFormat("MMMM d, yyyy")

    fun getPostUrl(postCode: String): String = "https://www.instagram.com/p/$postCode/"

    fun getTvUrl(igCode: String): String = "https://www.instagram.com/tv/$igCode/"

    fun buildFileName(prefix: String, userName: String, number: Int, shortCode: String,
                      index: Int, extension: String): String =
        "$prefix$userName@$number@$shortCode@$index$extension"

    /**
     * Lays content out behind the status and navigation bars without hiding them; LAYOUT_STABLE
     * keeps the insets constant when the bars later show or hide.
     */
    fun enterFullscreen(view: View?) {
        if(view != null)
            view.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    /**
     * Adds HIDE_NAVIGATION and FULLSCREEN to the layout flags so both bars are hidden, and
     * IMMERSIVE keeps them hidden until the user swipes from an edge rather than on the first
     * touch.
     */
    fun hideSystemBars(view: View?) {
        if(view != null)
            view.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE)
    }

    /**
     * Splits a second count into h:mm:ss and drops the hour field when it is zero. For example
     * 3725 gives hours 1, minutes 62-60=2 and seconds 5, so 1:02:05, while 125 gives 02:05.
     */
    fun formatDuration(seconds: Long): String {
        val hours = seconds / 3600
        val minutes = seconds / 60 - hours * 60
        val remainingSeconds = seconds - hours * 3600 - minutes * 60
        return if (hours > 0) {
            String.format("%d:%02d:%02d", hours, minutes, remainingSeconds)
        } else {
            String.format("%02d:%02d", minutes, remainingSeconds)
        }
    }

    /**
     * Subtracts the same padding from both sides, so a 1080 px screen with 16 px padding gives
     * 1048.
     */
    fun getWidthWithPadding(activity: Activity, padding: Int): Int {
        return getScreenWidth(activity) - 2 * padding
    }

    fun getScreenWidth(activity: Activity): Int {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels
    }

    fun getDateTimeFormat(): SimpleDateFormat {
        return simpleDateTimeFormat
    }

    fun getDateFormat(): SimpleDateFormat {
        return dateFormat
    }

    /**
     * The input is Unix time in seconds and Date expects milliseconds, hence the factor of 1000.
     */
    fun formatTimestamp(seconds: Long): String {
        return getDateTimeFormat().format(Date(seconds * 1000))
    }

    /**
     * Returns only the unit padded with spaces, pluralised with s or S when count exceeds 1. Zero
     * and negative counts keep the singular, so (2, "day", false) gives " days " and (0, "day",
     * false) gives " day ".
     */
    fun formatUnit(count: Long, unit: String, upperCase: Boolean): String {
        return if (count > 1) {
            if (upperCase) " " + unit + "S " else " " + unit + "s "
        } else {
            " $unit "
        }
    }

    /**
     * Like formatUnit but prefixes the count and returns an empty string for zero or negative
     * counts. For example (1, "like", false) gives "1 like " and (3, "like", true) gives "3 likeS
     * ".
     */
    fun formatCountUnit(count: Long, unit: String, upperCase: Boolean): String {
        return if (count > 1) {
            if (upperCase) {
                count.toString() + " " + unit + "S "
            } else {
                count.toString() + " " + unit + "s "
            }
        } else if (count == 1L) {
            "$count $unit "
        } else {
            ""
        }
    }

    /**
     * A null context makes this a no-op, as it does in openTip.
     */
    fun openAdTrigger(context: Context?) {
        if (context != null) {
            val intent = Intent(context, AdTriggerActivity::class.java)
            context.startActivity(intent)
        }
    }

    fun openTip(context: Context?) {
        if (context != null) {
            val intent = Intent(context, TipActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * getIdentifier returns 0 when the platform has no resource with this name, and the method
     * then returns 0 as the height.
     */
    fun getStatusBarHeight(context: Context): Int {
        var result = 0
        val resourceId = context.resources.getIdentifier("status_bar_height",
                "dimen", "android")
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    fun dpToPx(dp: Int): Int {
        // Uses the system density rather than a context's. For example 10 dp at density 2.75 is
        // 27.5, truncated to 27.
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }

    fun showToast(context: Context, contentId: Int, body: String) {
        PlayStoreLinks.showToast(context, contentId, body)
    }

    fun hideKeyboard(view: View) {
        val inputMethod = view.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag value 0 puts no implicit-only restriction on hiding, so the keyboard is closed
        // however it was opened.
        inputMethod.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard(view: View) {
        val inputMethod = view.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethod.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun isAtLeastMarshmallow(): Boolean {
        return isAtLeastSdk(Build.VERSION_CODES.M)
    }

    fun isAtLeastSdk(api: Int): Boolean {
        return Build.VERSION.SDK_INT >= api
    }

    /**
     * Runtime permissions exist only from API 23, so older releases return true without checking.
     */
    fun hasPermission(context: Context, permission: String): Boolean {
        return (!isAtLeastMarshmallow()
                || ContextCompat.checkSelfPermission(
                context, permission
        ) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Exceptions are caught and dropped, so the method returns normally whether or not the write
     * happened.
     */
    fun writeTextFile(str: String, name: String) {
        try {
            val path = Environment.getExternalStorageDirectory().toString() + File.separator + name
            val file = File(path)

            // If file does not exists, then create it
            if (!file.exists()) {
                file.createNewFile()
            }
            // append is false, so any existing content is replaced by the UTF-8 bytes; use closes
            // the stream even when the write throws.
            FileOutputStream(file, false).use { fw ->
                fw.write(str.toByteArray(Charsets.UTF_8))
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Only NameNotFoundException, thrown for an unknown package, yields false; other exceptions
     * reach the caller.
     */
    fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        var found = true
        try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            found = false
        }
        return found
    }

    fun getRelativeTime(context: Context, timestamp: Long): String {
        // timestamp is in seconds while currentTimeMillis is in milliseconds, so the timestamp is
        // scaled before subtracting.
        return formatRelativeTime(context, System.currentTimeMillis() - timestamp * 1000)
    }

    /**
     * Picks the largest whole unit among hours, minutes and seconds, chooses a singular or plural
     * string, then appends a trailing string. For example diff 7260000 ms gives 7260 s, 121 min
     * and 2 h, so the plural hour string is used. Days are never produced, so three days shows as
     * 72 hours.
     */
    private fun formatRelativeTime(context: Context, diff: Long): String {
        val seconds = diff / 1000
        val minutes = seconds / 60
        val hours = minutes / 60

        var result = if (hours > 0) {
            if (hours == 1L) {
                hours.toString() + " " + context.resources.getString(R.string.fh)
            } else {
                hours.toString() + " " + context.resources.getString(R.string.fi)
            }
        } else if (minutes > 0) {
            if (minutes == 1L) {
                minutes.toString() + " " + context.resources.getString(R.string.fj)
            } else {
                minutes.toString() + " " + context.resources.getString(R.string.fk)
            }
        } else {
            // A future timestamp makes every unit zero or negative, so this branch runs and shows
            // a negative second count with the plural string.
            if (seconds == 1L) {
                seconds.toString() + " " + context.resources.getString(R.string.fm)
            } else {
                seconds.toString() + " " + context.resources.getString(R.string.fn)
            }
        }

        result += " " + context.resources.getString(R.string.fe)

        return result
    }

    /**
     * Returns true when anything already exists at the path, even a regular file; otherwise
     * returns whether mkdirs created it together with missing parents.
     */
    fun createDirectory(path: String): Boolean {
        val file = File(path)
        if (!file.exists()) {
            return file.mkdirs()
        }
        return true
    }

    fun shareFiles(context: Context, paths: ArrayList<String>): Boolean {
        val uris = java.util.ArrayList<Uri>()
        for (filePath in paths) {
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured roots; this happens before the try, so it reaches the caller.
            uris.add(FileProvider.getUriForFile(context, "com.selnevia.storysaver.provider", File(filePath)))
        }
        val shareFilesIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        // The wildcard type lets a single send mix images and videos.
        shareFilesIntent.type = "*/*"
        shareFilesIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        // Without this grant the receiving app could not open the content URIs it is handed.
        shareFilesIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(Intent.createChooser(shareFilesIntent, context.resources.getString(R.string.f6)))
            return true
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return false
    }

    fun copyCaptionAndShare(context: Context, username: String, descriptionPost: String, filePath: String, isVideo: Boolean) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The caption is copied before either branch, so it is on the clipboard whether or not the
        // warning dialog appears.
        clipboard.text = context.getString(R.string.eo) + "\n—\n@$username\n$descriptionPost"
        val isDoNotShowAgain: Boolean = Hawk.get("repost_do_not_show_again", false)
        if (!isDoNotShowAgain) {
            RepostWarningDialog(context, RepostCallback(context, filePath, isVideo)).show()
        } else shareMedia(context, filePath, isVideo)
    }

    fun shareMedia(context: Context, filePath: String, isVideo: Boolean) {
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                    "com.selnevia.storysaver.provider", File(filePath)))
            // NEW_TASK allows the start from a context that is not an Activity.
            shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            if (isVideo) {
                shareIntent.type = "video/*"
            } else {
                shareIntent.type = "image/*"
            }

            // Limits the intent to one package. Any exception thrown in this block, including one
            // from getUriForFile, shows SimpleViewDialog instead.
            shareIntent.setPackage("com.instagram.android")
            context.startActivity(Intent.createChooser(shareIntent, context.resources.getString(R.string.el)))
        } catch (exception: Exception) {
            SimpleViewDialog(context).show()
        }
    }

    fun openUrl(context: Context, url: String) {
        val browserIntent = Intent(Intent.ACTION_VIEW)
        browserIntent.data = Uri.parse(url)
        // There is no try here, so ActivityNotFoundException reaches the caller when nothing can
        // handle the URL.
        context.startActivity(browserIntent)
    }

    fun launchApp(context: Context, packageName: String, packageManager: PackageManager) {
        // No launch intent when the app is missing or has no launcher activity.
        val intent = packageManager.getLaunchIntentForPackage(packageName) ?: return
        context.startActivity(intent)
    }

    fun openUserPage(context: Context, packageName: String, urlApp: String, userName: String) {
        // File.separator is a slash on Android, so the URI becomes urlApp/userName.
        val uri = Uri.parse(urlApp + File.separator + userName)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Only the given package may handle the intent. If it is absent, startActivity throws
        // ActivityNotFoundException and SimpleViewDialog is shown.
        intent.setPackage(packageName)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            SimpleViewDialog(context).show()
        }
    }

    fun openPost(context: Context, packageName: String, shortCode: String) {
        // Same package-restricted open as openUserPage, using the URL that getPostUrl builds from
        // shortCode.
        val uri = Uri.parse(getPostUrl(shortCode))
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.setPackage(packageName)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            SimpleViewDialog(context).show()
        }
    }

    /**
     * The Hawk entry keyed by fileName is removed in both paths, and a missing file counts as
     * success. is_need_read_metadata is written only when a real delete was attempted, and it
     * records whether that delete succeeded.
     */
    fun deleteFile(fileName: String, filePath: String): Boolean {
        val fileResult: Boolean
        val file = File(filePath)
        if (!file.exists()) {
            Hawk.delete(fileName)
            return true
        }
        fileResult = file.delete()
        Hawk.delete(fileName)
        Hawk.put("is_need_read_metadata", fileResult)
        return fileResult
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Reports only that some network is active, not that it reaches the internet.
        return connectivity.activeNetworkInfo != null
    }

    fun scanMediaFile(context: Context, path: String) {
        if (TextUtils.isEmpty(path)) {
            return
        }
        val file = File(path)
        val uri = Uri.fromFile(file)
        // Asks the media scanner to index this file so that media apps can list it.
        val scanFileIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
        context.sendBroadcast(scanFileIntent)
    }

    fun startLoginActivity(context: Context, urlLogin: String) {
        val intent = Intent(context, LoginActivity::class.java)
        // NEW_TASK together with CLEAR_TASK discards the existing back stack, so the login screen
        // becomes the only activity in the task. The extras carry the login URL and two true flags
        // under these exact keys.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.putExtra("is_start_to_main", true)
        intent.putExtra("is_add_account", true)
        intent.putExtra("intent_login_url", urlLogin)
        context.startActivity(intent)
    }

    fun openMain(context: Context) {
        val intent = Intent(context, MainActivity::class.java)
        // Clears the task the same way, so Back cannot return to the screens that were open
        // before.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
    }
}
