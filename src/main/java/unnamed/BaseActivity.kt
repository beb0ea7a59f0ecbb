/*
 * Gives each screen a shared setup path. onCreate inflates the subclass's layout, calls initViews
 * and initListeners, and applies the system bar styling last. The protected helpers change window
 * flags or size a status bar spacer only when a subclass calls them. findViewCached keeps
 * findViewById results in a map that it creates on first use.
 */
package unnamed

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import java.util.HashMap

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Keys are view ids. It stays null until the first findViewCached call.
     */
    private var viewCache: HashMap<Int, View?>? = null

    protected abstract fun getLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        // initViews runs after setContentView so its lookups find the inflated views, and
        // initListeners runs after initViews so it can use them.
        initViews()
        initListeners()
        setupSystemBars()
    }

    protected fun applyStatusBarHeight(statusBar: View) {
        val statusBarHeight = AppUtils.getStatusBarHeight(this)
        // A height of zero or less leaves the view's size unchanged. Otherwise the width fills the
        // parent and the height becomes the bar height plus AppUtils.dpToPx(3). The existing
        // params object is changed in place.
        if (statusBarHeight > 0) {
            val params = statusBar.layoutParams
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = statusBarHeight + AppUtils.dpToPx(3)
        }
    }

    protected fun keepScreenOn() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    protected fun clearLightStatusBarFlag() {
        val decorView = window.decorView
        var systemUiVisibility = decorView.systemUiVisibility
        // AND with the inverse clears only the light-status-bar bit and keeps every other flag.
        // Below API 23 the value is written back unchanged.
        systemUiVisibility = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        } else {
            systemUiVisibility
        }
        decorView.systemUiVisibility = systemUiVisibility
    }

    open fun findViewCached(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A cached null counts as a miss, so an id that was not found is looked up again on the
        // next call. Views that were found come from the map after that.
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    protected abstract fun initViews()
    protected abstract fun initListeners()

    override fun attachBaseContext(newBase: Context?) {
        // A null base context is passed through as null, not wrapped.
        super.attachBaseContext(newBase?.let { LocaleUtils.wrap(it) })
    }

    private fun setupSystemBars() {
        val decorView = window.decorView
        // This replaces all earlier system UI flags and lets content lay out under the status bar.
        // The translucent flag is then cleared because the window ignores statusBarColor while
        // that flag is set.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        setWindowFlag(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            false
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().statusBarColor = Color.TRANSPARENT
            getWindow().navigationBarColor = Color.BLACK
        }
    }

    protected fun allowLayoutOutsideScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }
    }

    /**
     * Reads the window attributes, sets or clears the given bits, and assigns the attributes back,
     * because the window only picks up the change on reassignment.
     */
    private fun setWindowFlag(bits: Int, on: Boolean) {
        val winParams = window.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        window.attributes = winParams
    }
}
