package unnamed

import com.github.florent37.viewanimator.ViewAnimator
import org.greenrobot.eventbus.EventBus

abstract class AnimatedListFragment : BaseFragment() {

    protected lateinit var adapter: SelectionAdapter
    protected var animator: ViewAnimator = ViewAnimator()

    protected open fun setSelectionMode(enabled: Boolean) {}

    /**
     * Returns true only when the back press is used to leave selection mode. Any exception, such as
     * an uninitialized adapter, gives false.
     */
    fun handleBackPressed(position: Int): Boolean {
        try {
            if (!adapter.isSelectionMode) {
                return false
            }
            setSelectionMode(false)
            EventBus.getDefault().post(CancelSelectEvent(true, position))
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }
}
