/*
 * Fragment base whose setItems does nothing unless a subclass overrides it.
 */
package unnamed

abstract class ItemsFragment : BaseFragment() {

    open fun setItems(items: ArrayList<Any>) {}
}
