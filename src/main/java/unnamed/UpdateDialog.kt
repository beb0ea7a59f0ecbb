/*
 * Prompts the user to update. It shows the app logo and the installed version name, and its button
 * opens this package's Play Store page and closes the dialog.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.selnevia.storysaver.R

class UpdateDialog(context: Context) : BaseDialog(context) {

    init {
        // Runs after BaseDialog has inflated the layout, so txtAppVersion and imvLogo can be
        // found.
        setupDialog()

        Glide.with(context.applicationContext).load(R.drawable.g2).into(findViewById<ImageView>(R.id.imvLogo))
    }

    override fun getLayoutId(): Int = R.layout.av

    override fun initViews() {
        val btnCheckUpdate: TextView = findViewById(R.id.btnCheckUpdate)
        btnCheckUpdate.setOnClickListener {
            AppUtils.openUrl(context, "https://play.google.com/store/apps/details?id=${context.packageName}")
            dismiss()
        }
    }

    private fun setupDialog() {
        try {
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            val versionLabel = context.resources.getString(R.string.a4)
            // Joins the localized label and versionName with a single space.
            val appVersion = "$versionLabel ${packageInfo.versionName}"
            findViewById<TextView>(R.id.txtAppVersion).text = appVersion
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }
}
